/*
 * Drives the meeting participant screen: it loads the roster list from LiveMeetManager, ranks
 * rosters by RSVP state, forwards mute, role and invite requests, and relays meeting events to the
 * view. setData must run before attachView, because it creates the BinderInteractor and reads the
 * teams permission that attachView relies on; detachView then unregisters from the event bus and
 * disconnects that interactor. Results arrive asynchronously, so every callback checks the view,
 * which destroy clears. The myself field comes from the last roster load, and teams is filled from
 * binder subscribers and kept current through the member listener.
 */
package com.belrazo.binder.ui.meet.participant;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.BinderCallbackLogs;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.binder.SessionManager;
import org.greenrobot.eventbus.Subscribe;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.SessionRoster;
import app.model.UserTeam;
import app.update.SyncState;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParticipantPresenterImpl implements ParticipantPresenter, BinderService.MemberListener {
    private static final String TAG = "B";

    private ParticipantView view;
    private BinderInteractor subscriber;

    /**
     * Set by loadMembers from the roster flagged isMyself; the biz mute and unmute paths send this
     * roster, so they depend on an earlier load.
     */
    private SessionRoster myself = null;
    private SessionRoster host = null;

    /**
     * Live list returned by getTeams; subscribeTeams refills it and the member listener adds and
     * removes entries, so callers see changes without asking again.
     */
    private List<BoardUserGroup> teams = new ArrayList();
    /**
     * Copied from the session's teams permission in setData; it gates both team fetching and the
     * member listener.
     */
    private boolean shouldSubscribeTeams = false;

    @Override
    public void attachView(ParticipantView view) {
        this.view = view;
        // Only onUpToDate and onSessionsUpdated act; every other callback just logs.
        subscriber.setBinderCallbacks(new BinderService.BinderEventListener() {
            @Override
            public void onSyncStarted() {
                BinderCallbackLogs.onBinderUpdated(this);
            }

            @Override
            public void onSyncFinished() {
                BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
            }

            @Override
            public void onUpToDate(boolean fromDB) {
                // Teams are fetched when the binder is up to date, and again on each later
                // up-to-date notice, since subscribeTeams clears the list before refetching.
                if (shouldSubscribeTeams) {
                    subscribeTeams();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                BinderCallbackLogs.onBinderLoadError(this, errorCode, errorMessage);
            }

            @Override
            public void onLoadFailed(int fromDB, String errorMessages) {
                BinderCallbackLogs.onBinderUpToDateFailed(this, fromDB, errorMessages);
            }

            @Override
            public void onUpToDateFailed(int errorCode, String errorMessage) {
                BinderCallbackLogs.onBinderLoadFailed(this, errorCode, errorMessage);
            }

            @Override
            public void onPermissionChanged(int updaterAction) {
                BinderCallbackLogs.onBaseObjectContentEdited(this, updaterAction);
            }

            @Override
            public void onBinderLoaded() {
                BinderCallbackLogs.onBinderSessionsUpdated(this);
            }

            @Override
            public void onBinderUpdated() {
                BinderCallbackLogs.onBinderThumbnailUpdated(this);
            }

            @Override
            public void onThumbnailUpdated() {
                BinderCallbackLogs.onBinderUpToDate(this);
            }

            @Override
            public void onBinderDeleted() {
                BinderCallbackLogs.onBinderDeleted(this);
            }

            @Override
            public void onSessionsUpdated() {
                Log.d(TAG, "onBinderRSVPUpdated");
                // Each sessions update reloads the whole roster list and reranks it.
                loadMembers();
            }

            @Override
            public void onItemsAdded(List items) {
                BinderCallbackLogs.onBinderMembersDeleted(this, items);
            }

            @Override
            public void onItemsRemoved(List userIds) {
                BinderCallbackLogs.onBinderMembersUpdated(this, userIds);
            }

            @Override
            public void onItemUpdated(BinderService.ItemState itemState) {
                BinderCallbackLogs.onUserEnterBinder(this, itemState);
            }

            @Override
            public void onMemberTyping(BoardUserGroup roster, long updatedAt) {
                BinderCallbackLogs.onBinderMemberTyping(this, roster, updatedAt);
            }

            @Override
            public void onMembersCreated(List members) {
                BinderCallbackLogs.onBinderMembersCreated(this, members);
            }
        });

        // With the teams permission, member additions and removals reach onMembersAdded and
        // onMembersRemoved and keep teams current.
        if (shouldSubscribeTeams) {
            subscriber.registerMemberListener(this);
        }

        // The fetch result itself is ignored and only errors are logged; without a binder object
        // the fetch is skipped but members still load.
        EntityBase object = LiveMeetManager.getInstance().getBinderObject();
        if (object != null) {
            subscriber.fetchBinderById(object.getObjectId(), new ResultCallback2<SyncState>() {

                @Override
                public void onResult(SyncState result) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "load errorCode={},message={}", errorCode, errorMessage);
                }

            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }

        // Members load on every attach, independent of the binder fetch.
        loadMembers();
    }

    @Override
    public void detachView() {
        // Pairs with the registration in setData.
        EventBusHelper.unregister(this);
        if (subscriber != null) {
            subscriber.disconnect();
            // Nulled so retrieveMembersRSVPStatus skips its work after detach.
            subscriber = null;
        }
    }

    @Override
    public void destroy() {
        // Callbacks still pending after this find a null view and skip their UI updates.
        this.view = null;
    }

    @Override
    public void setData(Void data) {
        EventBusHelper.register(this);
        // Read once per setData; a permission change afterwards has no effect until setData runs
        // again.
        shouldSubscribeTeams = SessionManager.getInstance().getPermissions().hasTeams();

        // A fresh interactor per setData; detachView disconnects and drops it.
        subscriber = new BinderInteractor();
    }

    private void loadMembers() {
        // Load members
        List<MeetParticipant> rosters = LiveMeetManager.getInstance().getAllRosters();
        // When several rosters match, the last one wins; when none matches, the earlier value is
        // kept.
        for (MeetParticipant member : rosters) {
            // Every participant from getAllRosters is cast to SessionRoster, so a participant of
            // another type throws ClassCastException.
            SessionRoster roster = (SessionRoster)member;
            if (roster.isHost()) {
                host = roster;
            }

            if (member.isMyself()) {
                myself = (SessionRoster)member;
            }
        }

        // retrieveMembersRSVPStatus sets each roster's order in place and passes the same list
        // back, so showing rosters here shows the updated order; its failures come through
        // onResult with unchanged rosters, not through onError.
        retrieveMembersRSVPStatus(rosters, new ResultCallback2<List<MeetParticipant>>() {

            @Override
            public void onResult(List<MeetParticipant> result) {
                if (view != null) {
                    view.setListItems(rosters);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "retrieveMembersRSVPStatus errorCode={},message={}", errorCode, errorMessage);
            }

        });

    }

    private void subscribeTeams() {
        // Cleared before the fetch, so getTeams returns an empty list until the result arrives,
        // and it stays empty if the fetch fails.
        teams.clear();
        subscriber.fetchSubscribers(new ResultCallback2<List<BoardUserGroup>>() {

            @Override
            public void onResult(List<BoardUserGroup> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                if (result != null) {
                    teams.addAll(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeTeams errorCode={},message={}", errorCode, errorMessage);
            }

        });
    }

    @Override
    public void muteMyself() {
        // With an audio provider the local audio is muted directly; otherwise a mute request for
        // myself goes through mutePeers2 while a floating view is shown, hidden again on success
        // or error.
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            Log.i(TAG, "muteMyself: send mute request to mms.");
            LiveMeetManager.getInstance().getAudioProvider().mute(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.ensureFloatView();
            }
            List<MeetParticipant> participants = new ArrayList<>();
            participants.add(myself);
            LiveMeetManager.getInstance().mutePeers2(participants, new MeetCallback<Void>() {

                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.showError(R.string.Audio_connection_failed_Please_try_again);
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }

            });
        }
    }

    @Override
    public void muteAll() {
        // Without an own roster, or while the meeting is not in progress, no mute is sent and the
        // view is not told.
        if (LiveMeetManager.getInstance().getMyRoster() == null) {
            return;
        }

        if (LiveMeetManager.getInstance().isMeetInProgress()) {
            LiveMeetManager.getInstance().muteAll3(new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.showError(R.string.Failed_to_Mute);
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.showMessage(R.string.Muted_Successfully);
                    }
                }
            });
        }
    }

    @Override
    public void updateRole(SessionRoster roster) {
        // Makes the given roster host; no result reaches the view.
        LiveMeetManager.getInstance().setHostTo2(roster);
    }

    @Override
    public boolean isMeetingActive() {
        return LiveMeetManager.getInstance().isMeetInProgress();
    }

    @Override
    public void assignPresenter(SessionRoster roster) {
        LiveMeetManager.getInstance().setPresenterTo2(roster);
    }

    @Override
    public void removeParticipant(SessionRoster roster) {
        // Removal goes through updateParticipant; the outcome is only logged and the view is not
        // told.
        LiveMeetManager.getInstance().updateParticipant(roster, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.i(TAG, "onRemoveParticipant sucess");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "invonRemoveParticipantite(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void mute(SessionRoster roster) {
        // The floating view is shown before either path and hidden on both outcomes; only the biz
        // path also shows an error.
        if (view != null) {
            view.ensureFloatView();
        }

        // Only your own roster uses the audio provider directly; any other roster, or yourself
        // without a provider, goes through mutePeers2.
        if (roster.isMyself() && LiveMeetManager.getInstance().getAudioProvider() != null) {
            Log.i(TAG, "mute: sent mute request to mms.");
            // send mute request to mms
            LiveMeetManager.getInstance().getAudioProvider().mute(new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }
            });
        } else {
            Log.i(TAG, "mute: sent mute request to biz.");
            // send mute request to biz
            List<MeetParticipant> participants = new ArrayList<>();
            participants.add(roster);
            LiveMeetManager.getInstance().mutePeers2(participants, new MeetCallback<Void>() {

                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.showError(R.string.Audio_connection_failed_Please_try_again);
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }

            });
        }
    }

    @Override
    public void unmuteMyself() {
        if (view != null) {
            view.ensureFloatView();
        }

        // Same split as muteMyself: the provider unmutes locally, otherwise an unmute request for
        // myself goes through unmutePeers2, and only that path shows an error on failure.
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            Log.i(TAG, "unmuteMyself: send unmute request to mms.");
            // send unmute request to mms
            LiveMeetManager.getInstance().getAudioProvider().unmute(new MeetCallback<Void>() {

                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }

            });
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.ensureFloatView();
            }
            List<MeetParticipant> participants = new ArrayList<>();
            participants.add(myself);
            LiveMeetManager.getInstance().unmutePeers2(participants, new MeetCallback<Void>() {

                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.showError(R.string.Audio_connection_failed_Please_try_again);
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }

            });
        }
    }

    @Override
    public void reInvite(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "reInvite(), <roster> cannot be null!");
            return;
        }
        String email = roster.getEmail();
        String name = roster.getName();
        String userId = roster.getUniqueId2();
        String phoneNumber = roster.getPhoneNumber();

        List<String> emailAddresses = new ArrayList<>();
        List<String> belrazoId = new ArrayList<>();
        List<String> uniqueIds = new ArrayList<>();
        List<String> phoneNumbers = new ArrayList<>();

        List<String> teamIds = new ArrayList<>();

        // Team rosters are invited only by team id; a missing team or empty team id leaves every
        // list empty.
        if (roster.isTeam()) {
            UserTeam team = roster.getTeam();
            if (team != null && !StringUtils.isEmpty(team.getTeamId())) {
                teamIds.add(team.getTeamId());
            }
        } else {
            // Exactly one identifier is chosen, in the order email, phone number, unique id, name;
            // for example a roster with no email but a phone number and a user id is invited by
            // phone number only. The name goes into the belrazoId list.
            if (!StringUtils.isEmpty(email)) {
                emailAddresses.add(email);
            } else if (!StringUtils.isEmpty(phoneNumber)) {
                phoneNumbers.add(phoneNumber);
            } else if (!StringUtils.isEmpty(userId)) {
                uniqueIds.add(userId);
            } else if (!StringUtils.isEmpty(name)) {
                belrazoId.add(name);
            }
        }

        // With no usable identifier nothing is sent and only a warning is logged.
        if (emailAddresses.size() > 0
                || belrazoId.size() > 0
                || teamIds.size() > 0
                || uniqueIds.size() > 0
                || phoneNumbers.size() > 0) {
            LiveMeetManager.getInstance().inviteToMeet3(phoneNumbers, emailAddresses, belrazoId, uniqueIds,
                    teamIds, null, null, new MeetCallback<Void>() {
                        @Override
                        public void onError(MeetError error) {
                            Log.e(TAG, "invite(), errorCode={}, message={}", error.getErrorCode(), error.getMessage());
                        }

                        @Override
                        public void onSuccess(Void result) {
                            // Failures are only logged; the view hears only about success.
                            if (view != null) {
                                view.onInviteSuccess();
                            }
                        }
                    });
        } else {
            Log.w(TAG, "reInvite(), invalid parameters!");
        }
    }

    @Override
    public void unmuteAll() {
        if (view != null) {
            view.ensureFloatView();
        }
        // Success and failure both just hide the floating view; no message is shown.
        LiveMeetManager.getInstance().unmuteAll(new MeetCallback<Void>() {

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }

            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }

        });
    }

    @Override
    public void retrieveMembersRSVPStatus(final List<MeetParticipant> participants, final ResultCallback2<List<MeetParticipant>> callback) {
        // User ids are collected in participant order and sent in one count request; every
        // participant is cast to SessionRoster.
        List<String> users = new ArrayList<>();
        for (MeetParticipant p : participants) {
            SessionRoster roster = (SessionRoster)p;
            users.add(roster.getUserId());
        }
        // With no subscriber, as after detachView, the callback is never called, so the view is
        // not updated.
        if (subscriber != null) {
            Board binder = LiveMeetManager.getInstance().getBinderObject();
            if (binder != null) {
                // Binder user groups are read before the request so the result can be matched
                // against their status.
                final List<BoardUserGroup> users_b = binder.getUserGroups(true);
                subscriber.countItemsByType(LiveMeetManager.getInstance().getMeetObject(), users, false, new ResultCallback2<Map<String, Integer>>() {
                    @Override
                    public void onResult(Map<String, Integer> memberTypes) {
                        Log.d(TAG, "retrieveMembersRSVPStatus: {}", memberTypes);
                        for (MeetParticipant p : participants) {
                            SessionRoster roster = (SessionRoster)p;
                            final String uid = roster.getUserId();
                            // Rosters without an entry in the map keep their previous order.
                            Integer type = memberTypes.get(uid);
                            if(type!=null){
                                // The returned count becomes the roster's order; a value of 0 is
                                // raised to 10 when the binder holds a user group with the same
                                // user id and status 0. For example uid u1 mapped to 0 with a
                                // matching group of status 0 ends with order 10, while uid u2
                                // mapped to 3 keeps order 3.
                                roster.setOrder(type);
                                if(type.intValue() == 0 && users_b!=null){
                                    for (BoardUserGroup u : users_b) {
                                        if(TextUtils.equals(u.getUserId(), uid) && u.getStatus() == 0){
                                            Log.d(TAG, "retrieveMembersRSVPStatus: {} RSVP_ACCEPTED", roster.getEmail());
                                            roster.setOrder(10);
                                        }
                                    }
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onResult(participants);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Errors still return the participants, unchanged, through onResult, so
                        // the caller's list is shown either way.
                        Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, errorMessage);
                        if (callback != null) {
                            callback.onResult(participants);
                        }
                    }
                });
            } else {
                // Without a binder object the participants are returned at once with their orders
                // untouched.
                if (callback != null) {
                    callback.onResult(participants);
                }
            }
        }
    }

    @Override
    public List<BoardUserGroup> getTeams() {
        // Returns the live list itself, which later fetches and member events change.
        return teams;
    }

    @Override
    public void unmuteParticipant(SessionRoster roster) {
        // Unlike mute, a failure here only hides the floating view and shows no error.
        List<MeetParticipant> participants = new ArrayList<>();
        participants.add(roster);
        if (view != null) {
            view.ensureFloatView();
        }
        LiveMeetManager.getInstance().unmutePeers2(participants, new MeetCallback<Void>() {

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }

            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }

        });
    }

    /**
     * Receives event-bus events while registered between setData and detachView; type 1802 passes
     * its value to setAudioList, type 1797 to onAudioStatusChanged, and other types are ignored.
     */
    @Subscribe
    public void onAudioEvent(EventBusHelper.ObjectEvent event) {
        switch (event.getType()) {
            case 1802:
                // The cast checks only that the value is a List; an element of another type fails
                // later, when it is read.
                List<MeetParticipant> audioParticipants = (List<MeetParticipant>) event.getValue();
                if (view != null) {
                    view.setAudioList(audioParticipants);
                }
                break;
            case 1797:
                if (view != null) {
                    view.onAudioStatusChanged((List) event.getValue());
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.DualValueEvent event) {
        switch (event.getType()) {
            // Type 267 carries a Boolean in first that goes to onHostChanged; a null there throws
            // NullPointerException when unboxed.
            case 267:
                if (view != null) {
                    view.onHostChanged((Boolean) event.first);
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.UserValueEvent event) {
        // Types 1025, 1026 and 1027 forward the event's user to the join, update and leave
        // handlers; 1028 and 1034 both trigger a full roster refresh on the view.
        switch (event.getType()) {
            case 1025:
                if(view != null) {
                    view.onParticipantJoined(event.user);
                }
                break;
            case 1026:
                if(view != null) {
                    view.onParticipantUpdated(event.user);
                }
                break;
            case 1027:
                if(view != null) {
                    view.onParticipantLeft(event.user);
                }
                break;
            case 1028:
            case 1034:
                if (view != null) {
                    view.onRostersChanged();
                }
                break;
        }
    }

    @Override
    public void onMembersAdded(List<BoardUserGroup> deleted) {
        // Entries are appended as reported, with no duplicate check.
        teams.addAll(deleted);
    }

    @Override
    public void onMembersUpdated(List<BoardUserGroup> deleted) {

    }

    @Override
    public void onMembersRemoved(List<BoardUserGroup> deleted) {
        // removeAll matches by BoardUserGroup.equals and removes every equal entry.
        teams.removeAll(deleted);
    }

}

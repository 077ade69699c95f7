/*
 * Runs a one-to-one audio call on top of a meet and that meet's user binder, turning binder and
 * roster changes into CallState updates for the event listener. The constructor registers with
 * MeetEventHub and resolves the peer. It then binds a BinderInteractor whose listener reacts to
 * binder loads, member deletions and RSVP changes. When already in a meet with a binder at
 * revision 0, it invites the peer first to the binder and then to the meet. Roster events from the
 * hub move the state to CONNECTING and then CONNECTED, or turn the call into a full meet when more
 * people join. The callState field, the interactor and the hub registration are shared across
 * callbacks; releaseSession clears all three, and code that uses the interactor checks it for
 * null.
 */
package com.belrazo.sdk2.meet.impl;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.app.SessionCheck;
import com.belrazo.binder.common.event.PromptEvent;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.ContactName;
import com.belrazo.binder.model.entity.Creator;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.AppSession;
import app.binder.BinderInteractor;
import app.binder.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.meet.MeetEventHub;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.OrgChecks;
import com.belrazo.meetsdk.ErrorInfo;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.AbsCallSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import lib.commons.lang.text.util.OrgUtils;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Audio call backed by the meet's user binder: invites the peer to the binder
 * and then to the meet, and tracks the call state from roster and RSVP changes.
 */
public class AudioCallSessionImpl extends AbsCallSession {

    static private final String logTag = AudioCallSessionImpl.class.getSimpleName();

    /**
     * State last reported to the listener; null until set and reset to null by releaseSession, and
     * onSessionEnded treats null like an active call and turns it into ENDED.
     */
    private CallState callState;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the session; onCallTimeout runs its check through it.
     */
    private Handler handler = new Handler();
    /********************
     * meet event
     ********************/
    private boolean registered;

    private final Meet meet;
    /**
     * Taken from the meet in the constructor: the fallback peer is looked up among its members,
     * its revision decides whether invitations are sent, and every interactor call works on it.
     */
    private final Binder userBinder;
    /**
     * May be replaced after a successful binder invitation when a refetched member list shows the
     * peer; getPeer returns it only when the base class has no peer.
     */
    private User peer;

    /**
     * Set to null by cleanupBinderInteractor, after which invitations and meet-flag updates are
     * skipped.
     */
    private BinderInteractor binderInteractor;

    /**
     * Registration with MeetEventHub comes first so roster events reach this session at once;
     * registered records it so releaseSession unregisters only once.
     */
    public AudioCallSessionImpl(User peer, Meet meet, MeetSession meetSession) {
        super(meetSession);

        this.meet = meet;
        MeetEventHub.register(this);
        registered = true;

        userBinder = ((MeetImpl) meet).getUserBinder();
        // With no peer given, the first binder member that is not the current user becomes the
        // peer; with a null member list or only self, peer stays null and later invitations log a
        // warning and return.
        if (peer == null) {
            List<Creator> members = userBinder.getBinder().getMembers();
            if (members != null) {
                for (Creator c : members) {
                    if (!c.isMyself()) {
                        peer = new UserImpl(c);
                        break;
                    }
                }
            }
        }
        this.peer = peer;

        // The listener runs checkPeerJoined on each binder load or update, and treats either a
        // shrinking member list or a matching RSVP status as a decline.
        binderInteractor = new BinderInteractorImpl();
        binderInteractor.setListener(new BinderInteractor.Listener() {
            @Override
            public void onBinderUpdated() {
                checkPeerJoined();
            }

            @Override
            public void onBinderLoaded(boolean success) {
                checkPeerJoined();
            }

            @Override
            public void onBinderMembersDeleted(List<Creator> members) {
                // Deletions matter only while in the meet; fewer than two joined participants
                // during a call, for example only self left with a count of 1, is handled as a
                // decline.
                if (!MeetManager.getInstance().isInMeet()) {
                    return;
                }
                int userCount = countJoinedParticipants();
                if (userCount < 2 && AudioCallSessionImpl.this.isInCall()) {
                    handleUserDeclined();
                }
            }

            @Override
            public void onBinderRSVPUpdated() {
                if (!MeetManager.getInstance().isInMeet()) {
                    return;
                }
                // Only the peer's RSVP is fetched, by user id; a missing entry in the returned map
                // is ignored and nothing changes.
                if (AudioCallSessionImpl.this.peer != null) {
                    final String userId = ((UserImpl) AudioCallSessionImpl.this.peer).getUserObject().getUserId();
                    Log.d(logTag, "onBinderRSVPUpdated: userId={}", userId);
                    binderInteractor.retrieveMembersRSVPStatus(userBinder, Arrays.asList(userId), false, new ResultCallback<Map<String, Integer>>() {
                        @Override
                        public void onCompleted(Map<String, Integer> rsvpMap) {
                            Log.d(logTag, "retrieveMembersRSVPStatus: {}", rsvpMap);
                            Integer rsvp = rsvpMap.get(userId);
                            if (rsvp != null) {
                                checkRSVPStatus(rsvp);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(logTag, "retrieveMembersRSVPStatus: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }
            }
        }, null);
        // Binding starts loading the binder, whose completion fires onBinderLoaded and so
        // checkPeerJoined.
        binderInteractor.bindBinder(userBinder, null);

        // Already in the meet, startSessionTimer runs and a binder at revision 0 leads to the
        // invitations; outside the meet the call waits in CONNECTING.
        if (MeetManager.getInstance().isInMeet()) {
            startSessionTimer();
            if (userBinder != null && userBinder.getRevision() == 0) {
                sendBinderInvitation(peer);
            }
        } else {
            callState = CallState.CONNECTING;
        }
    }

    /**
     * Looks only at the first roster that is not the current user and marks the call CONNECTED
     * when it has joined by VoIP or telephone; later rosters are not examined, and if that peer
     * has not joined the state is left as it is.
     */
    private void checkPeerJoined() {
        if (meetSession == null) {
            Log.w(logTag, "checkPeerJoined: no meet session");
            return;
        }

        List<MeetParticipant> participants = meetSession.getParticipants();
        if (participants != null) {
            for (MeetParticipant participant : participants) {
                ContactName roster = ((MeetParticipantImpl) participant).getSessionRoster();
                if (roster != null && !roster.isMyself()) {

                    boolean isVoipJoined = roster.isVoipJoined();
                    boolean isTelJoined = roster.isTelJoined();
                    Log.i(logTag, "checkPeerJoined: isVoipJoined={}, isTelJoined={}", isVoipJoined, isTelJoined);
                    if (isVoipJoined || isTelJoined) {
                        callState = CallState.CONNECTED;
                        if (eventListener != null) {
                            eventListener.onCallStateChanged(callState);
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Only an RSVP value of 20 leads to handleUserDeclined; any other value is just logged.
     */
    private void checkRSVPStatus(int rsvp) {
        Log.d(logTag, "checkRSVPStatus: rsvpStatus={}", rsvp);
        if (rsvp == 20) {
            handleUserDeclined();
        }
    }

    /**
     * Sets DECLINED and notifies; while in the meet, with the meet visible and
     * SessionCheck.isSessionValid passing, a PromptEvent with code 5001 is posted on the default
     * EventBus instead of hanging up, otherwise the base hangup runs with no callback.
     */
    private void handleUserDeclined() {
        Log.d(logTag, "handleUserDeclined: ");
        callState = CallState.DECLINED;
        if (eventListener != null) {
            eventListener.onCallStateChanged(callState);
        }

        Log.i(logTag, "onBinderMembersDeleted: declined by peer");
        if (MeetManager.getInstance().isInMeet() && MeetManager.getInstance().isMeetVisible() && SessionCheck.isSessionValid()) {
            PromptEvent event2 = PromptEvent.create(5001);
            org.greenrobot.eventbus.EventBus.getDefault().k(event2);
        } else {
            super.hangup(null);
        }
    }

    /**
     * Invites the peer to the binder and then to the meet, whether the binder invite succeeds or
     * fails.
     */
    private void sendBinderInvitation(User peer) {
        Log.d(logTag, "sendBinderInvitation: peer={}", peer);

        if (binderInteractor == null) {
            Log.w(logTag, "sendBinderInvitation: no interactor!");
            return;
        }

        if (peer == null) {
            Log.w(logTag, "sendBinderInvitation: no peer info");
            return;
        }

        UserObject userObject = ((UserImpl) peer).getUserObject();

        List<String> emails = null;
        List<String> user_ids = null;
        List<String> org_user_ids = new ArrayList<>();
        List<Map<String, Object>> orgUserList = new ArrayList<>();
        // One identifier is used, by preference: user id, else email, else the unique id, placed
        // in org_user_ids when the peer shares the current user's org and otherwise in an
        // org_id/unique_ids entry of orgUserList. For example, a peer with no user id but an email
        // is invited by email only and both org lists stay empty.
        if (!OrgUtils.isEmpty(userObject.getUserId())) {
            user_ids = new ArrayList<>();
            user_ids.add(userObject.getUserId());
        } else if (!OrgUtils.isEmpty(userObject.getEmail())) {
            emails = new ArrayList<>();
            emails.add(userObject.getEmail());
        } else {
            if (OrgChecks.isSameOrg(AppSession.getInstance().getCurrentUser().getOrgId(), peer.getOrgId())) {
                org_user_ids.add(peer.getUniqueId());
            } else {
                Map<String, Object> tmpOrgUserList = new HashMap<>();
                tmpOrgUserList.put("org_id", peer.getOrgId());
                List<String> oids = new ArrayList<>();
                oids.add(peer.getUniqueId());
                tmpOrgUserList.put("unique_ids", oids);
                orgUserList.add(tmpOrgUserList);
            }
        }

        // invite member
        binderInteractor.inviteMembers(
                emails/*emails*/,
                user_ids/*user_ids*/,
                org_user_ids/*org_user_ids*/,
                null,
                orgUserList/*org_user_list*/,
                200,
                null,
                true,
                false,
                true,
                new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.d(logTag, "sendBinderInvitation: onCompleted");
                        // fetch members again to pick up the peer's user id when it was empty
                        binderInteractor.fetchMembers(new ResultCallback<List<Creator>>() {
                            @Override
                            public void onCompleted(List<Creator> result) {
                                // The peer is replaced only while it still has no user id; the
                                // first non-self member becomes the peer and the listener hears of
                                // it through onPeerUpdated.
                                UserObject userObject = ((UserImpl) AudioCallSessionImpl.this.peer).getUserObject();
                                if (result != null && TextUtils.isEmpty(userObject.getUserId())) {
                                    for (Creator c : result) {
                                        if (!c.isMyself()) {
                                            AudioCallSessionImpl.this.peer = new UserImpl(c);
                                            if (eventListener != null) {
                                                eventListener.onPeerUpdated();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {

                            }
                        });

                        // Runs right after fetchMembers is started, without waiting for its
                        // result, and passes this method's peer argument rather than the field the
                        // fetch may replace.
                        sendMeetInvitation(peer);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(logTag, "sendBinderInvitation: errorCode={}, message={}", errorCode, message);
                        // A failed binder invite still goes on to the meet invitation.
                        sendMeetInvitation(peer);
                    }
                });
    }

    /**
     * Same identifier preference as sendBinderInvitation, but here orgUserList maps the peer's org
     * id straight to its unique ids; the outcome is only logged.
     */
    private void sendMeetInvitation(User peer) {
        Log.d(logTag, "sendMeetInvitation: peer={}", peer);

        if (peer == null) {
            Log.w(logTag, "sendMeetInvitation: no peer info");
            return;
        }

        UserObject userObject = ((UserImpl) peer).getUserObject();

        List<String> emails = null;
        List<String> userIds = null;
        List<String> org_user_ids = new ArrayList<>();
        Map<String, List<String>> orgUserList = new HashMap<>();
        if (!OrgUtils.isEmpty(userObject.getUserId())) {
            userIds = new ArrayList<>();
            userIds.add(userObject.getUserId());
        } else if (!OrgUtils.isEmpty(userObject.getEmail())) {
            emails = new ArrayList<>();
            emails.add(userObject.getEmail());
        } else {
            if (OrgChecks.isSameOrg(AppSession.getInstance().getCurrentUser().getOrgId(), peer.getOrgId())) {
                org_user_ids.add(peer.getUniqueId());
            } else {
                List<String> uniqueIds = new ArrayList<>();
                uniqueIds.add(peer.getUniqueId());
                orgUserList.put(peer.getOrgId(), uniqueIds);
            }
        }

        MeetManager.getInstance().inviteToMeet(
                null,
                emails,
                userIds,
                org_user_ids,
                null,
                orgUserList,
                null,
                new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        com.belrazo.util.Log.i(logTag, "sendMeetInvitation: completed");
                    }

                    @Override
                    public void onFailed(ErrorInfo error) {
                        com.belrazo.util.Log.e(logTag, "sendMeetInvitation: error={}", error);
                    }
                });
    }

    /**
     * Writes API_MXCallFlag as "false" into the meet flags and cleans up the interactor only on
     * success; on error it stays bound and keeps delivering binder callbacks.
     */
    private void startMeetSwitch() {
        if (binderInteractor != null) {
            Map<String, String> bizFields = new HashMap<>();
            bizFields.put("API_MXCallFlag", Boolean.FALSE.toString());
            binderInteractor.setMeetFlags(bizFields, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.i(logTag, "switchToMeet: completed");
                        cleanupBinderInteractor();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(logTag, "switchToMeet: errorCode={}, message={}", errorCode, message);

                    }
                }
            );
        }
    }

    /**
     * Repeat calls do nothing once the field is null, so releaseSession, notifyMeetStarted and
     * startMeetSwitch can each call it in any order.
     */
    private void cleanupBinderInteractor() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    /**
     * Clears the state and the interactor, then unregisters from the hub, guarded by registered so
     * a second release does not unregister again.
     */
    @Override
    protected void releaseSession() {
        super.releaseSession();
        callState = null;
        // cleanup the binder interactor
        cleanupBinderInteractor();
        if (registered) {
            MeetEventHub.unregister(this);
            registered = false;
        }
    }

    @Override
    public CallState getCallState() {
        return callState;
    }

    @Override
    public Meet getMeet() {
        return meet;
    }

    @Override
    public User getPeer() {
        // The base class's peer wins; the locally resolved peer is only the fallback.
        User sdkPeer = super.getPeer();
        if (sdkPeer == null) {
            sdkPeer = peer;
        }
        return sdkPeer;
    }

    /**
     * Once the call has become a meet, binder callbacks are dropped right after the base
     * notification.
     */
    @Override
    protected void notifyMeetStarted() {
        super.notifyMeetStarted();
        cleanupBinderInteractor();
    }

    /**
     * Hanging up in the meet with fewer than two joined participants reports CANCELED first; the
     * base hangup then runs in every case.
     */
    @Override
    public void hangup(ApiCallback<String> callback) {
        if (MeetManager.getInstance().isInMeet()) {
            int userCount = countJoinedParticipants();
            if (userCount < 2) {
                callState = CallState.CANCELED;
                if (eventListener != null) {
                    eventListener.onCallStateChanged(callState);
                }
            }
        }
        super.hangup(callback);
    }

    /**
     * The check runs later on the handler's thread; if by then fewer than two have joined and the
     * call is still in progress, the state becomes NO_ANSWER and the same prompt-or-hangup choice
     * as handleUserDeclined follows.
     */
    @Override
    protected void onCallTimeout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int userCount = countJoinedParticipants();
                if (userCount < 2 && AudioCallSessionImpl.this.isInCall()) {
                    Log.i(logTag, "onTimeOut: no answer");
                    callState = CallState.NO_ANSWER;
                    if (eventListener != null) {
                        eventListener.onCallStateChanged(callState);
                    }

                    if (MeetManager.getInstance().isInMeet() && MeetManager.getInstance().isMeetVisible() && SessionCheck.isSessionValid()) {
                        PromptEvent event2 = PromptEvent.create(5001);
                        org.greenrobot.eventbus.EventBus.getDefault().k(event2);
                    } else {
                        AudioCallSessionImpl.super.hangup(null);
                    }
                }
            }
        });
    }

    /**
     * Null, CONNECTED and CONNECTING become ENDED while any other state, such as DECLINED,
     * CANCELED or NO_ANSWER, is kept; NO_ANSWER is not reported again because onCallTimeout
     * already reported it, and onCallSessionEnded fires before releaseSession whenever a listener
     * exists.
     */
    @Override
    public void onSessionEnded() {
        Log.i(logTag, "onSessionEnded: mCallState={}", callState);
        if (callState == null || callState == CallState.CONNECTED || callState == CallState.CONNECTING) {
            callState = CallState.ENDED;
        }
        if (eventListener != null) {
            if (callState != CallState.NO_ANSWER) {
                eventListener.onCallStateChanged(callState);
            }
            eventListener.onCallSessionEnded(this);
        }
        releaseSession();
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventHub.RosterEvent event) {
        switch (event.getType()) {
            // CONNECTING is reported for a joined roster that is neither self nor the current
            // user's id, and only when exactly two have joined; with self and peer in, the count
            // is 2, and a third joiner makes it 3 and switches the call to a meet.
            case 1025: { // Callback_onUserRosterEnter
                int userCount = countJoinedParticipants();
                Log.d(logTag, "Callback_onUserRosterEnter: joinedUserCount={}, roster={}", userCount, event.roster);
                if (eventListener != null
                        && !event.roster.isMyself()
                        && event.roster.getStatus() == ContactName.Status.JOINED
                        && userCount == 2
                        && !TextUtils.equals(event.roster.getUserId(), AppSession.getInstance().getCurrentUser().getUserId())) {
                    callState = CallState.CONNECTING;
                    eventListener.onCallStateChanged(callState);
                }

                // A non-self roster still waiting for a response also switches to a meet once
                // countParticipants, which is not limited to joined users, exceeds two.
                boolean isGuestInWaiting = !event.roster.isMyself()
                        && event.roster.getStatus() == ContactName.Status.WAIT_FOR_RESPONSE;
                if (userCount > 2 || (isGuestInWaiting && countParticipants() > 2)) {
                    startMeetSwitch();
                    notifyMeetStarted();
                }

                break;
            }

            case 1026: { // Callback_onUserRosterUpdated
                ContactName roster = event.roster;
                boolean isVoipJoined = roster.isVoipJoined();
                boolean isTelJoined = roster.isTelJoined();
                // Only a CONNECTING call moves to CONNECTED here, so a roster update cannot bring
                // back a declined, canceled or ended call.
                if (eventListener != null
                        && !roster.isMyself()
                        && callState == CallState.CONNECTING
                        && (isVoipJoined || isTelJoined)
                        && !TextUtils.equals(roster.getUserId(), AppSession.getInstance().getCurrentUser().getUserId())) {

                    Log.d(logTag, "Callback_onUserRosterUpdated: isVoipJoined={}, isTelJoined={}, mCallState={}, roster={}", isVoipJoined, isTelJoined, callState, roster);
                    callState = CallState.CONNECTED;
                    eventListener.onCallStateChanged(callState);
                }
                break;
            }
            // Type 1027 defers to endMeetIfAlone; any type other than 1025, 1026 and 1027 is
            // ignored.
            case 1027: {
                endMeetIfAlone();
                break;
            }
        }
    }

    @Override
    public void sendDtmfCode(char tone) {
        // DTMF tones are not offered for this call type; callers always get an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not support for Belrazo Audio");
    }

    /**
     * After the base switch, the meet flag update runs, which on success also drops the
     * interactor.
     */
    @Override
    public void switchToMeet() {
        super.switchToMeet();
        startMeetSwitch();
    }

    /**
     * After a reconnect the peer's join status is checked again, so a join that happened during
     * the outage still leads to CONNECTED.
     */
    @Override
    public void onEvent(MeetSession.ReconnectState state) {
        super.onEvent(state);
        if (state == MeetSession.ReconnectState.RECONNECTED) {
            checkPeerJoined();
        }
    }

    /**
     * Meet events from the hub are handed straight to the base class's onSubscribeMeetEvent.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventHub.MeetEvent event) {
        onSubscribeMeetEvent(event);
    }
}

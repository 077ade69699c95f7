/*
 * Presents one meeting's detail screen. setData stores the session and creates the binder service.
 * attachView wires that service's events and starts loading, and detachView tears down both the
 * service and the event-bus registration that setData made. Service events refetch the member
 * list, then the subscriber teams when none are held, then per-user counts for the visible
 * members, and each pass ends by handing the rebuilt visibleMembers list to the view. The change
 * checks compare an edited MeetInfo against the session and board options, and subclasses supply
 * the remaining SessionPresenter operations.
 */
package app.meet3;

import com.belrazo.binder.ui.util.TimeUtil;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.MeetInteractor;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserCapInteractorImpl;
import app.binder.UserMeetsInteractor;
import app.collab.MepCoreManager;
import app.common.MeetUtil;
import app.core2.ApplicationDelegate;
import app.core2.CodecHolder;
import org.greenrobot.eventbus.Subscribe;
import app.events2.EventBus;
import app.events2.Payload;
import app.feed.model.ContactInfo;
import app.feed.model.MeetInfo;
import app.image.BinderUtil;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.UserBinder;

import android.text.TextUtils;

import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class AbstractSessionPresenter implements SessionPresenter, BinderService.MemberListener {
    private static final String TAG = "z";
    /**
     * Created in setData and set to null in detachView. attachView, refreshMeetInfo and
     * isMeetInfoChanged use it unchecked, so they need it set, while every other use skips its
     * work when it is null.
     */
    protected BinderService meetingManager;
    protected UserBinder originalSession;
    protected UserBinder session;
    protected MeetDetailListener view;
    protected final MeetInteractor memberLoader = new UserMeetsInteractor();
    private final MyProfile userInfo = MyProfileInteractorImpl.getInstance();
    /**
     * Latest list from fetchRecentMembers, replaced as a whole on each reload; while
     * filterDisabled is true, members that came from a team are kept out of visibleMembers.
     */
    private List<BoardUserGroup> members = new ArrayList<>();
    protected boolean hasChanges = false;
    /**
     * While true, team-derived members are left out of visibleMembers, the subscriber teams are
     * fetched and shown in their place, and attachView registers this presenter as member
     * listener.
     */
    private boolean filterDisabled = true;
    /**
     * Subscriber teams from fetchSubscribers, also grown and shrunk by the member-listener
     * callbacks; an empty list makes the next reload fetch them again.
     */
    private List<BoardUserGroup> teams = new ArrayList<>();
    protected String sessionKey;
    protected Board options;
    protected String originalBoardId;
    /**
     * Defaults to 10 until setSaveType is called.
     */
    protected int saveType = 10;
    /**
     * The one list object handed to the view; retrieveRsvpStatus clears and refills it in place on
     * each pass.
     */
    protected List<BoardUserGroup> visibleMembers = new ArrayList<>();
    /**
     * While true, neither a binder deletion nor a type-194 payload calls the view's onClose.
     */
    protected boolean closing = false;

    /**
     * Narrower than isMeetInfoChanged: it checks only start, end, the meeting id against the
     * session's timezone, and the repeat rule unless ignoreRepeatRule is set. The stored rule goes
     * through the codec's parse and format so both sides are in the codec's text form. Without a
     * codec holder the old rule stays empty, so any non-empty meeting key counts as a change.
     */
    protected boolean isMeetInfoTimeChanged(MeetInfo meetInfo, boolean ignoreRepeatRule) {
        Date startDate = new Date(session.getScheduledStartTime());
        Date endDate = new Date(session.getScheduledEndTime());
        String oldRepeat = "";
        CodecHolder codecHolder = ApplicationDelegate.getInstance().getCodecHolder();
        if (codecHolder != null) {
            RepeatEntity repeatEntity = codecHolder.getCodec().parseRule(session.getRrule());
            oldRepeat = codecHolder.getCodec().formatRule(repeatEntity);
        }

        boolean isChanged = !TimeUtil.isSameTime(meetInfo.getStartTime(), startDate)
                || !TimeUtil.isSameTime(meetInfo.getEndTime(), endDate)
                || !TextUtils.equals(meetInfo.getMeetingId(), session.getMeetTimezone());
        if (!ignoreRepeatRule && !TextUtils.equals(meetInfo.getMeetingKey(), oldRepeat)) {
            isChanged = true;
        }
        Log.d(TAG, "isMeetInfoTimeChanged isChanged = {}", isChanged);
        return isChanged;
    }

    /**
     * Rebuilds visibleMembers, then asks the service for a count per user id and stores each count
     * as that member's sort order. Example with the filter on: members U1 (direct) and U2 (from a
     * team) plus team T give visibleMembers [U1, T] and ids [U1]; a result {U1=2} sets U1's sort
     * order to 2. The list reaches the view on success and on error alike.
     */
    private void retrieveRsvpStatus() {
        List<String> usersId = new ArrayList<>();
        visibleMembers.clear();
        for (BoardUserGroup userGroup : members) {
            if (!filterDisabled || !userGroup.isFromTeam()) {
                visibleMembers.add(userGroup);
                usersId.add(userGroup.getUserId());
            }
        }
        if (filterDisabled) {
            visibleMembers.addAll(teams);
        }
        // With no service the list is rebuilt but never delivered to the view.
        if (meetingManager != null) {
            meetingManager.countItemsByType(session, usersId, true, new ResultCallback2<Map<String, Integer>>() {

                @Override
                public void onResult(Map<String, Integer> result) {
                    Log.d(TAG, "retrieveMembersRSVPStatus: {}", result);
                    for (BoardUserGroup item : visibleMembers) {
                        // Entries without a user id, and ids missing from the result map, keep
                        // their previous sort order.
                        if (!TextUtils.isEmpty(item.getUserId())) {
                            Integer rsvp = result.get(item.getUserId());
                            if (rsvp != null) {
                                item.setSortOrder2(rsvp);
                            }
                        }
                    }
                    if (view != null) {
                        view.setParticipants(visibleMembers);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", code, message);
                    if (view != null) {
                        view.setParticipants(visibleMembers);
                    }
                }
            });
        }
    }

    /**
     * Builds a fresh MeetInfo from the permission checks, the service's syncing state and the
     * board options, then hands it to the view with the session. It needs options from attachView
     * and does nothing once destroy has dropped the view.
     */
    private void refreshMeetInfo() {
        if (view == null) {
            return;
        }
        view.hideFloatingView();
        MeetInfo sessionInfo = new MeetInfo();
        sessionInfo.setJoinMuted(canEditMeeting() || meetingManager.isSyncing());
        sessionInfo.setAudioEnabled(canEditRepeat());
        sessionInfo.setVideoEnabled(canEditMeeting());
        sessionInfo.setStatus(options.getVendorRecordingType());
        sessionInfo.setRecordingEnabled(options.isHostVideoOn());
        sessionInfo.setChatEnabled(options.isParticipantVideoOn());
        sessionInfo.setScreenShareEnabled(options.isMuteParticipantsUponEntry());

        view.onMeetUpdated(session, sessionInfo);
    }

    /**
     * Is the meeting recurring
     */
    @Override
    public boolean isRecurring() {
        return session.isRecurring();
    }

    /**
     * update setting to session
     *
     * @param meetSettings settings
     */
    @Override
    public void updateExtraProperties(Map<String, String> meetSettings) {
        // Does nothing before setData or after detachView, when no service exists.
        if (meetingManager != null) {
            meetingManager.updateUserSettings(meetSettings, null);
        }
    }

    /**
     * Get the original binder's name
     *
     * @return name
     */
    @Override
    public String getOriginalBinderName() {
        // The original board id is used as a board object id and the board's name is returned. With no
        // original board id the result is "".
        if (!TextUtils.isEmpty(originalBoardId)) {
            Board board = new Board();
            board.setObjectId(originalBoardId);
            return board.getName();
        }
        return "";
    }

    /**
     * Get detail members
     *
     * @return member list
     */
    @Override
    public List<BoardUserGroup> getAllMembers() {
        // Returns a new list, direct members first and then teams, unfiltered, so callers can add
        // or remove entries without touching the presenter's own lists.
        List<BoardUserGroup> all = new ArrayList<>(members);
        all.addAll(teams);
        return all;
    }

    /**
     * Get members to notify
     *
     * @param removeTeams removed teams
     * @return list
     */
    @Override
    public List<ContactInfo> getMembersToNotify(List<BoardUserGroup> removeTeams) {
        // Only org-type entries of removeTeams count as removed teams; a null list removes
        // nothing.
        List<String> removeTeamsId = new ArrayList<>();
        if (removeTeams != null) {
            for (BoardUserGroup boardUserGroup : removeTeams) {
                if (boardUserGroup.isOrgType()) {
                    removeTeamsId.add(boardUserGroup.getGroupId());
                }
            }
        }

        List<ContactInfo> invitees = new ArrayList<>();
        // Picks members that came from a team and still keep at least one team not being removed.
        // Example: a member in teams [A, B] with A removed is kept; one in [A] alone is dropped,
        // and so is one with an empty team list, because containsAll of an empty list is true.
        // With filterDisabled false the result is always empty.
        for (BoardUserGroup userGroup : members) {
            if (filterDisabled && userGroup.isFromTeam()) {
                if (!removeTeamsId.containsAll(userGroup.getTeams())) {
                    invitees.add(ContactInfo.createFromUserObject(userGroup));
                }
            }
        }

        return invitees;
    }

    /**
     * detach view
     */
    @Override
    public void detachView() {
        // Undoes setData and attachView: it stops the member loader, disconnects and drops the
        // service so later guarded calls become no-ops, and unregisters from the event bus. The
        // view stays until destroy.
        memberLoader.cleanup();
        if (meetingManager != null) {
            meetingManager.disconnect();
            meetingManager = null;
        }
        EventBus.unregister(this);
    }

    /**
     * destroy
     */
    @Override
    public void destroy() {
        // Only drops the view; callbacks that still arrive check for null and skip the UI update.
        view = null;
    }

    /**
     * is meet information changed
     *
     * @param updated updated info
     */
    @Override
    public boolean isMeetInfoChanged(MeetInfo updated) {
        // Compares each field the edit screen carries with the session, the service's syncing flag
        // and the board options, pairing getters as written (title with display name, agenda with
        // owner id, meeting id with timezone). Any one difference returns true.
        Date startDate = new Date(session.getScheduledStartTime());
        Date endDate = new Date(session.getScheduledEndTime());
        String title = session.getMeetAgenda();
        boolean muted = meetingManager.isSyncing();
        boolean allowRecording = options.isHostVideoOn();
        boolean allowChat = options.isParticipantVideoOn();
        boolean allowScreenShare = options.isMuteParticipantsUponEntry();
        String oldRepeat = "";
        // Same codec step as isMeetInfoTimeChanged; with no codec holder any non-empty repeat key
        // reads as changed.
        CodecHolder codecHolder = ApplicationDelegate.getInstance().getCodecHolder();
        if (codecHolder != null) {
            RepeatEntity repeatEntity = codecHolder.getCodec().parseRule(session.getRrule());
            oldRepeat = codecHolder.getCodec().formatRule(repeatEntity);
        }

        return !TextUtils.equals(updated.getTitle(), session.getDisplayName())
                || !TimeUtil.isSameTime(updated.getStartTime(), startDate)
                || !TimeUtil.isSameTime(updated.getEndTime(), endDate)
                || !TextUtils.equals(title, updated.getOwnerId())
                || muted != updated.isJoinMuted()
                || allowRecording != updated.isRecordingEnabled()
                || allowChat != updated.isChatEnabled()
                || allowScreenShare != updated.isScreenShareEnabled()
                || !TextUtils.equals(updated.getMeetingKey(), oldRepeat)
                || !TextUtils.equals(updated.getMeetingId(), session.getMeetTimezone())
                || updated.getReminderInterval() != session.getMeetReminderInterval()
                || updated.isWaitingRoomEnabled() != session.isWaitingRoomEnabled()
                || updated.getMaxParticipants() != session.getMaxParticipants()
                || updated.isPassword() != session.isPasswordProtected()
                || updated.isPrivate() != session.isPrivate();
    }

    /**
     * Attach the view
     *
     * @param view view
     */
    @Override
    public void attachView(MeetDetailListener view) {
        // The session must already be set by setData, because options, originalBoardId and
        // meetingManager all depend on it.
        this.view = view;

        // A board object keyed by the session's board id; refreshMeetInfo and isMeetInfoChanged
        // read the host video, participant video, mute-on-entry and recording type values from it.
        options = new Board();
        options.setObjectId(session.getBoardId());
        originalBoardId = session.getMeetOriginalBoardId();

        // Every membership or session event refetches members. Up-to-date refreshes the meet info
        // before refetching, and the three failure callbacks only refresh the meet info.
        meetingManager.setEventListener(new BinderService.BinderEventListener() {
            @Override
            public void onSessionsUpdated() {
                Log.d(TAG, "onBinderRSVPUpdated");
                reloadMembers();
            }

            @Override
            public void onMembersCreated(List<BoardUserGroup> items) {
                reloadMembers();
            }

            @Override
            public void onItemsRemoved(List<BoardUserGroup> items) {
                reloadMembers();
            }

            @Override
            public void onItemsAdded(List<BoardUserGroup> items) {
                reloadMembers();
            }

            @Override
            public void onUpToDate(boolean loaded) {
                refreshMeetInfo();

                reloadMembers();
            }

            @Override
            public void onUpToDateFailed(int errorCode, String message) {
                refreshMeetInfo();
            }

            @Override
            public void onLoadFailed(int errorCode, String message) {
                refreshMeetInfo();
            }

            @Override
            public void onError2(int errorCode, String message) {
                refreshMeetInfo();
            }

            @Override
            public void onBinderDeleted() {
                Log.d(TAG, "onBinderDeleted");
                // Reads the field at event time, so a view already dropped by destroy is not
                // closed.
                MeetDetailListener currentView = AbstractSessionPresenter.this.view;
                if (currentView != null && !closing) {
                    currentView.onClose();
                }
            }
        });

        // Starts the load whose results arrive through the listener above, which is why the
        // listener is installed first.
        meetingManager.loadContent(session, null);
        // Team add, update and remove events then come back through onMembersAdded,
        // onMembersUpdated and onMembersRemoved.
        if (filterDisabled) {
            meetingManager.registerMemberListener(this);
        }
    }

    @Override
    public void setData(UserBinder session) {
        // Registers for onSubscribeEvent; detachView unregisters.
        EventBus.register(this);
        this.session = session;
        // Both fields point at the same object here.
        this.originalSession = session;
        Board board = new Board();
        board.setObjectId(session.getBoardId());
        sessionKey = board.getOriginalSessionKey();
        // Each call makes a new service, which attachView then configures.
        meetingManager = new BinderInteractor();
        // Request keyed by the meet session key that nothing here waits for; success does nothing
        // and failure is only logged.
        UserCapInteractorImpl.getInstance().saveRecord(session.getMeetSessionKey(), null, false, new ResultCallback2<Void>() {

            @Override
            public void onResult(Void result) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchSessionOwnerCap errorCode={},message={}", errorCode, message);
            }
        });
    }

    @Override
    public void setSaveType(int saveType) {
        this.saveType = saveType;
    }

    /**
     * Allow to edit
     *
     * @return true/false
     */
    public boolean canEditMeeting() {
        // Needs both the user's schedule-meet permission and the board manager's meet-edit switch.
        return userInfo.getPermissions().canScheduleMeet() && MepCoreManager.getInstance().getBoardManager().isMeetEditAllowed();
    }

    /**
     * Whether the user has editor access (access type 200 or more) to the meet and may change it
     */
    @Override
    public boolean hasEditAccess() {
        return BinderUtil.canEditBinder(session);
    }

    private void reloadMembers() {
        // Replaces members with the service's recent list, then fetches subscriber teams first if
        // none are held, otherwise goes straight to the count step. A failed fetch only logs,
        // leaving the view with its last list.
        Log.d(TAG, "reloadMembers()");
        if (meetingManager != null) {
            meetingManager.fetchRecentMembers(new ResultCallback2<List<BoardUserGroup>>() {
                @Override
                public void onResult(List<BoardUserGroup> list) {
                    Log.d(TAG, "reloadMembers onCompleted");
                    members = list;
                    if (filterDisabled && teams.isEmpty()) {
                        subscribeTeams();
                    } else {
                        retrieveRsvpStatus();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "reloadMembers error, errorCode={}, messge={}", errorCode, message);
                }
            });
        }


    }

    private void subscribeTeams() {
        if (meetingManager == null) {
            return;
        }
        // Clearing first means a failed fetch leaves teams empty, so the count step still runs
        // without teams and the next reload asks for them again.
        teams.clear();
        meetingManager.fetchSubscribers(new ResultCallback2<List<BoardUserGroup>>() {

            @Override
            public void onResult(List<BoardUserGroup> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                AbstractSessionPresenter.this.teams = result;
                retrieveRsvpStatus();
            }


            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeTeams errorCode={},message={}", errorCode, message);
                retrieveRsvpStatus();
            }
        });
    }

    @Subscribe
    public void onSubscribeEvent(Payload event) {
        // Only payloads of type 194 act here; they close the view unless it is gone or closing is
        // set.
        if (event.getType() == 194) {
            if (view != null && !closing) {
                view.onClose();
            }
        }
    }

    @Override
    public void onMembersAdded(List<BoardUserGroup> items) {
        // Items are appended without a duplicate check, so an item already held appears twice.
        teams.addAll(items);
        retrieveRsvpStatus();
    }

    @Override
    public void onMembersUpdated(List<BoardUserGroup> items) {
        // The lists stay as they are; only the rebuild and count pass reruns.
        retrieveRsvpStatus();
    }

    @Override
    public void onMembersRemoved(List<BoardUserGroup> items) {
        teams.removeAll(items);
        retrieveRsvpStatus();
    }

    /**
     * Allow to edit meetings
     *
     * @return true/false
     */
    public boolean canEditRepeat() {
        // Needs both the user's schedule-meet permission and the board manager's repeat-edit
        // switch.
        return userInfo.getPermissions().canScheduleMeet() && MepCoreManager.getInstance().getBoardManager().isRepeatEditAllowed();
    }
}

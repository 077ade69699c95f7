/*
 * Drives a binder screen: it keeps a member list, works out whether the call button is enabled,
 * and starts audio calls or meets from that screen. initialize must run first: it stores the user
 * binder, builds a Board that carries only the board id, creates the BinderService, registers this
 * presenter for its callbacks and listens for deletion of the user binder. bindView then attaches
 * the view, reuses a cached ChatController as the pending task and starts loading content.
 * Repository callbacks refresh the title, rebuild the member cache and re-run updateCallButton,
 * and page events are turned into call starts, tab switches or view refreshes. detachView releases
 * the repository, the connection monitor and both listener registrations.
 */
package app.call5;

import android.text.TextUtils;

import app.addfile.AddFilePresenter;
import app.api.MeetService;
import app.binder.BinderCallbackLogs;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.chat.ChatController;
import app.chat.ChatMemberImpl;
import app.collab.MepCoreManager;
import app.collab.RepositoryListener;
import app.core.InteractorFactory;
import app.core.KeyedCache;
import app.core.ParcelableUser;
import app.core2.ApplicationDelegate;
import app.events2.Payload;
import app.events3.Callback;
import app.image.BinderUtil;
import app.image.ConnectionStatusHelper;
import app.image.ErrorHandler;
import app.livechat.MEPClientDelegate;
import app.meet.MeetInfo;
import app.members.MemberChange;
import app.model.Activity2;
import app.model.BinderPage;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.File2;
import app.model.Feed2;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.TodoEntity;
import app.model.UserBinder;
import app.util.StringUtils;
import app.util2.ItemFilterUtils;
import app.util2.SdkBoardUtils;
import app.controller.CallController;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import flow.Invitees;
import meet.brief.MeetFloatingIndicator;
import meet.call.CallStateManager;
import meet.config.MeetFeatureConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Presenter of a binder screen: members, calls and meets.
 */
public class BinderPresenterImpl extends AddFilePresenter<CallNowView> implements PageEventListener, BinderService.BinderEventListener {

    /**
     * Log tag shared by every log call in this presenter except the one in joinMeet.
     */
    private static final String TAG = "BinderPresenterImpl";

    /**
     * Created in initialize through createRepository and set to null in detachView. Several
     * callbacks check it for null, so results that arrive after detach do nothing further.
     */
    private BinderService binderRepository;
    /**
     * Only exists while onLoadFailed is waiting for the connection to come back; it is released
     * after resubscribing or on detach.
     */
    private ConnectionStatusHelper connectionStatusMonitor;
    /**
     * Cached member list. It stays null until onMembersCreated, onItemsRemoved or the
     * fetchRecentMembers result first sets it, and updateCallButton treats null as "count
     * unknown".
     */
    private List<BoardUserGroup> members;
    /**
     * Options map read by showBinderOptions and canStartMeetFromBinder; while it is null, both
     * methods allow everything.
     */
    private Map<String, String> settings;
    /**
     * The other participant of a one-to-one conversation, found in onBinderLoaded or
     * startAudioCall. It is cleared when a conversation drops below two cached members and on
     * detach.
     */
    private BoardUserGroup peerMember;


    /**
     * Registered with the activity manager in initialize and removed in detachView. Only deletions
     * act; created, loaded and updated events are ignored.
     */
    private final RepositoryListener<UserBinder> binderListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onItemsCreated(Collection<UserBinder> items) { }

        @Override
        public void onItemsLoaded(Collection<UserBinder> items) { }

        @Override
        public void onItemsUpdated(Collection<UserBinder> items) { }

        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
            // contains relies on UserBinder equality to recognise the open binder among the
            // deleted items; a match asks the view to close the screen.
            if (items != null && userBinder != null && items.contains(userBinder)) {
                Log.d(TAG, "on user binder deleted");
                if (view != null) {
                    view.onFinishRequested();
                }
            }
        }
    };

    /**
     * Returns true when there is no map or no key. With the key present it is true only for the
     * exact value "1", so "0" or "true" both give false.
     */
    private boolean showBinderOptions() {
        if (settings == null || !settings.containsKey("Show_Binder_Options")) {
            return true;
        }

        return settings.get("Show_Binder_Options").equals("1");
    }

    /**
     * Same rule as showBinderOptions for the Start_Meet_From_Binder key; the result decides
     * whether a call may be started from this binder.
     */
    private boolean canStartMeetFromBinder() {
        if (settings == null || !settings.containsKey("Start_Meet_From_Binder")) {
            return true;
        }

        return settings.get("Start_Meet_From_Binder").equals("1");
    }

    @Override
    public void onMemberTyping(BoardUserGroup member, long nextNoteSequenceNo) {
        // Typing events are only passed to the log helper; nothing on screen changes here.
        BinderCallbackLogs.onBinderMemberTyping(this, member, nextNoteSequenceNo);
    }

    /**
     * If we need subscribe for updates.
     */
    private void subscribeBinder() {
        // Requests the binder content for the stored user binder. It is called from bindView and
        // again after reconnecting in onLoadFailed, and it does nothing once detachView has
        // cleared the repository.
        if (binderRepository != null) {
            binderRepository.loadContent(userBinder, null);
        }
    }

    /**
     * Requires initialize to have set userBinder, because the board id is read straight away.
     */
    public void bindView(CallNowView view) {
        super.attachView(view);
        // The loading indicator is on only when the board feature is enabled and the binder is not
        // a social meet. onUpToDate and onBinderLoaded recompute it later with isSocialChannel on
        // the loaded Board.
        view.onLoadingChanged(MepCoreManager.getInstance().getBoardManager().isFeatureEnabled() && !BinderUtil.isSocialMeet(userBinder));
        view.showBusyProgress();
        // Looks up a ChatController cached under the board id and the key "ChatController". When
        // there is none, the pending task is null and no upload listener is set.
        setPendingTask((ChatController)KeyedCache.getInstance().get(userBinder.getBoardId(), "ChatController"));
        if (getPendingTask() != null) {
            super.setUploadListener(getPendingTask().getNavigator());
        }

        super.setCustomChatContentListener(MEPClientDelegate.getGeotagCustomListener());
        // The conversation is opened before subscribing, so content loading starts only after the
        // view is attached.
        BinderUtil.openConversationForMeet(userBinder);
        subscribeBinder();
    }

    /**
     * Detach From View
     */
    @Override
    public void detachView() {
        // The base class detaches first; the fields cleared afterwards are the ones callbacks
        // check before touching the repository or monitor.
        super.detachView();
        Log.d(TAG, "cleanup()");
        peerMember = null;
        if (binderRepository != null) {
            binderRepository.disconnect();
            binderRepository = null;
        }

        // Resets the pending upload count so a later bind starts from zero.
        setPendingUploadCount(0);
        if (connectionStatusMonitor != null) {
            connectionStatusMonitor.cleanup();
            connectionStatusMonitor = null;
        }

        // Matches registerInstance in initialize; the activity listener added there is removed on
        // the next line.
        PageImportRouter.unregisterInstance();
        MepCoreManager.getInstance().getActivityManager().removeListener(binderListener);
    }

    @Override
    public void initialize(UserBinder userBinder) {
        // Paired with unregisterInstance in detachView, so each initialize needs a matching
        // detach.
        PageImportRouter.registerInstance();
        this.userBinder = userBinder;
        // load binder by id and then
        binder = new Board();
        binder.setObjectId(this.userBinder.getBoardId());
        binderRepository = createRepository();
        // The presenter receives the repository's binder events through its BinderEventListener
        // methods.
        binderRepository.setBinderCallbacks(this);
        super.initialize(userBinder);
        MepCoreManager.getInstance().getActivityManager().addListener(binderListener);
    }

    @Override
    public void onPageRenamed(Payload payload) {

    }

    /**
     * Package-private factory called once per initialize; overriding it lets a subclass supply a
     * different BinderService.
     */
    BinderService createRepository() {
        return new BinderInteractor();
    }

    @Override
    public void onBinderDeleted() {
        Log.d(TAG, "onBinderDeleted");
        if (view != null) {
            view.onFinishRequested();
        }
    }

    @Override
    public void onPermissionChanged(int userPermission) {
        BinderCallbackLogs.onBaseObjectContentEdited(this, userPermission);
    }

    @Override
    public void onPageAdded(Payload payload) {
        // The payload data is unboxed as a Boolean and the whiteboard toggle gets its negation:
        // true turns it off and false turns it on.
        boolean reorderComplete = (Boolean) payload.getData();
        if (view != null) {
            view.onWhiteboardToggle(!reorderComplete);
        }
    }

    @Override
    public void onPageRotated(Payload payload) {
        if (view != null) {
            // Always switches to the first tab, index 0.
            view.switchToTab(0);
        }
    }

    @Override
    public void onPageSaved(Payload payload) {
        // The payload carries a Task2; the view gets it only when it is present and a view is
        // attached.
        Task2 task = (Task2)payload.getData();
        if (task != null && view != null) {
            view.showTodoIfSameBinder(task);
        }
    }

    @Override
    public void onPageDeleted(Payload payload) {
        UserBinder owner = (UserBinder) payload.getData();
        // Acts only when the event's binder is the same meet as the open one, compared by unique
        // id. The payload target then holds the page id passed to the view.
        if (owner != null && userBinder != null && BinderUtil.isSameMeetByUniqueId(owner, userBinder)) {
            String pageId = (String) payload.getTarget();
            if (view != null) {
                view.onDescriptionUpdated(pageId);
            }
        }
    }

    @Override
    public void onPageReordered(Payload payload) {
        UserBinder owner = (UserBinder) payload.getData();
        // Same guard as onPageDeleted, but the page id goes to onTitleUpdated.
        if (owner != null && userBinder != null && BinderUtil.isSameMeetByUniqueId(owner, userBinder)) {
            String pageId = (String) payload.getTarget();
            if (view != null) {
                view.onTitleUpdated(pageId);
            }
        }
    }

    @Override
    public void onPageExported(Payload payload) {
        if (view != null) {
            view.onPostNewContent();
        }
    }

    @Override
    public void onPageMoved(Payload payload) {
        if (view != null) {
            view.selectActionsTab();
        }
    }

    @Override
    public void onPageLocked(Payload payload) {
        // The payload data picks the call path. With no member, startAudioCall chooses a peer or
        // shows the member picker; with a member, a direct audio call to that member begins.
        BoardUserGroup peer = (BoardUserGroup) payload.getData();
        if (peer == null) {
            startAudioCall();
        } else {
            startChatWithMember(peer);
        }
    }

    /**
     * Starts a one-to-one audio call to the given member, with the join options pointing at this
     * binder. On success the CallController is stored in CallStateManager before navigating; both
     * outcomes hide the floating view.
     */
    private void startChatWithMember(final BoardUserGroup member) {
        if (view != null) {
            view.showConnectingProgress();
        }

        // show connecting and start audio call
        final MeetService.JoinOptions options = new MeetService.JoinOptions();
        options.meet = userBinder;
        LiveMeetManager.getInstance().startAudioCall(null, new ParcelableUser(member), options, new Callback<CallController>() {
            @Override
            public void onSuccess(CallController callController) {
                CallStateManager.getInstance().setCall(callController);
                if (view != null) {
                    view.navigateToAudioCall(member);
                    view.hideFloatingView();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showCallFailedDialog();
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void onBinderUpdated() {
        Log.d(TAG, "onBinderUpdated");
        if (view != null) {
            // The title is recomputed from the Board each time the repository reports an update.
            view.onTitleUpdated(BinderUtil.getChannelDisplayName(binder));
            view.onResumeBinder();
        }
    }

    public void onBinderThumbnailUpdated() {
        Log.d(TAG, "onBinderThumbnailUpdated");
        if (view != null) {
            view.onResumeBinder();
        }
    }

    @Override
    public void onUpToDate(boolean success) {
        Log.d(TAG, "onBinderUpToDate");
        if (view != null) {
            view.onBinderUpToDate();
            // Called with no id and -1, and followed by a new loading-indicator state and the
            // accept step.
            view.openItemById(null, -1);
            view.onLoadingChanged(MepCoreManager.getInstance().getBoardManager().isFeatureEnabled() && !BinderUtil.isSocialChannel(binder));
            // Runs only while a view is attached, while onBinderLoaded calls acceptBinder
            // regardless, so acceptBinder can run twice for one load.
            acceptBinder(userBinder);
        }
    }

    @Override
    public void onSyncFinished() {
        BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
    }

    /**
     * A status of 10 triggers an automatic chat join whose result is only logged. Otherwise, a
     * binder never accessed (accessed time 0) that allows default notification settings and is not
     * owned by the user gets those defaults applied, with no callback. Any other binder is left
     * unchanged.
     */
    private void acceptBinder(final UserBinder userBinder) {
        Log.d(TAG, "acceptBinder: ");
        if (userBinder.getStatus() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            InteractorFactory.getInstance().getNotificationInteractor().autoJoinChat(userBinder, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else if (userBinder.getAccessedTime() == 0 && SdkBoardUtils.canApplyDefaultNotificationSettings(userBinder) && !userBinder.isOwner()) {
            Log.i(TAG, "acceptBinder: already joined, but default notification settings not applied. Apply now.");
            InteractorFactory.getInstance().getNotificationInteractor().applyDefaultNotificationSettings(userBinder, null);
        }
    }

    /**
     * Does nothing when the repository has been released. It passes 200, no extra value and true
     * with the invitees. After a successful invite it may fetch the settings map, but every
     * outcome of that fetch, including its error, ends in onInviteSent, so the owner-delegate
     * value is only logged.
     */
    public void inviteMembers(Invitees invitees) {
        if (binderRepository != null) {
            binderRepository.inviteUsers(invitees, 200, null, true, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    Log.d(TAG, "inviteMembers onCompleted");
                    // The settings fetch is skipped when the presenter was detached during the
                    // invite or the binder is restricted; the view still hears onInviteSent.
                    if (binderRepository != null && BinderUtil.isNotRestricted(binder)) {
                        binderRepository.fetchSettingsMap(new ResultCallback2<Map<String, Object>>() {
                            @Override
                            public void onResult(Map<String, Object> aBoolean) {
                                if(aBoolean.containsKey("has_board_owner_delegate")) {
                                    // The map value is cast to Boolean; both branches below notify
                                    // the view in the same way.
                                    Boolean value = (Boolean) aBoolean.get("has_board_owner_delegate");
                                    Log.d(TAG, "fetchOwnerCap: value={}", value);
                                    if (view != null) {
                                        if (value) {
                                            view.onInviteSent();
                                        } else {
                                            view.onInviteSent();
                                        }
                                    }
                                } else {
                                    if (view != null) {
                                        view.onInviteSent();
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (view != null) {
                                    view.onInviteSent();
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.onInviteSent();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    // The error goes to the shared handler before the view check, so it is handled
                    // even without an attached view.
                    ErrorHandler.handleError(errorCode);
                    if (view != null) {
                        view.onInviteSendFailed(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogs.onBinderRSVPUpdated(this);
    }

    public void onBinderSessionsUpdated() {
        BinderCallbackLogs.onBinderSessionsUpdated(this);
    }

    @Override
    public void onBinderLoaded() {
        String objectId = userBinder.getBoardId();
        Log.d(TAG, "The binder was loaded: {}", objectId);

        // For a conversation, the first member that is not the current user becomes the peer;
        // break keeps that first match.
        if (binder.isConversation()) {
            List<BoardUserGroup> members = binder.getMembers();
            for (BoardUserGroup member : members) {
                if (!member.isMyself2()) {
                    peerMember = member;
                    break;
                }
            }
        }

        if (view != null) {
            view.onTitleUpdated(BinderUtil.getChannelDisplayName(binder));
            view.onBinderReady();
            view.onResumeBinder();
            view.onReady();
            // Chat visibility follows the Show_Binder_Options setting, which defaults to shown.
            view.onChatVisibilityChanged(showBinderOptions());
            view.hideFloatingView();
            updateCallButton();
            view.onLoadingChanged(MepCoreManager.getInstance().getBoardManager().isFeatureEnabled() && !BinderUtil.isSocialChannel(binder));
        }

        // Runs whether or not a view is attached.
        acceptBinder(userBinder);

        // Once loaded, the recent members replace the cached list and the call button is
        // re-evaluated; a failure is only logged and keeps the current cache.
        binderRepository.fetchRecentMembers(new ResultCallback2<List<BoardUserGroup>>() {
            @Override
            public void onResult(List<BoardUserGroup> members) {
                // This replaces the list built up by onMembersCreated and onItemsRemoved with the
                // fetched one.
                BinderPresenterImpl.this.members = members;
                updateCallButton();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeMembers errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * should called when the member list been changed,we want check if we need disable the call button
     *
     * @param members
     */
    @Override
    public void onMembersCreated(List<BoardUserGroup> members) {
        // Appends without checking for duplicates, so a member reported twice is counted twice in
        // the tab count and the call-button check.
        Log.d(TAG, "onBinderMembersCreated");
        if (this.members == null) {
            this.members = new ArrayList<>();
        }

        this.members.addAll(members);

        if(getPendingTask() != null && getPendingTask().getCategoriesCallback() != null) {
            // Only the new batch is forwarded, each wrapped as a JOINED change, and only when the
            // pending ChatController has a categories callback.
            getPendingTask().getCategoriesCallback().onMembersChanged(toMemberItems(members, MemberChange.Type.JOINED));
        }

        if(view != null) {
            updateCallButton();
            // The count passed is the whole cache; for example, 3 cached plus 2 new gives 5.
            view.onTabPositionChanged(this.members.size());
        }
    }

    /**
     * Checks run in order and the first match decides. With no Board or repository, or no view,
     * nothing changes. A read-only binder disables the button. Exactly one member left after
     * excludeType100 disables it. Otherwise a conversation needs a peer with a non-empty user id
     * plus the start-meet setting, and a group needs canEditBoard plus that setting.
     */
    private void updateCallButton() {
        if (binder == null || binderRepository == null) {
            Log.w(TAG, "checkCallButton: no binder object!");
            return;
        }

        if (view == null) {
            Log.w(TAG, "checkCallButton: mView is null!");
            return;
        }

        if (isReadOnly()) {
            view.onCallStatusChanged(false);
            return;
        }

        // A null cache skips this check, so before any member data arrives the decision falls to
        // the conversation or group rules.
        if (members != null && ItemFilterUtils.excludeType100(members).size() == 1) {
            view.onCallStatusChanged(false);
        } else {
            if (binder.isConversation()) {
                if (peerMember != null && !StringUtils.isEmpty(peerMember.getUserId())) {
                    view.onCallStatusChanged(canStartMeetFromBinder());
                } else {
                    view.onCallStatusChanged(false);
                }
            } else {
                // In a group the call button is enabled only for boards the user can edit, and only when
                // settings allow it.
                boolean isLargeGroup = BinderUtil.canEditBoard(binder);
                // The flag holds the canEditBoard result. For example, an editable group with no
                // settings map enables the button, and a non-editable group disables it whatever
                // the setting says.
                boolean isEnable = isLargeGroup && canStartMeetFromBinder();
                view.onCallStatusChanged(isEnable);
            }
        }
    }

    /**
     * Wraps each member in ChatMemberImpl with the given change type. A null or empty input gives
     * an empty list, never null.
     */
    private List<MemberChange> toMemberItems(List<BoardUserGroup> members, MemberChange.Type type) {
        List<MemberChange> items = new ArrayList<>();
        if (members != null && !members.isEmpty()) {
            for (BoardUserGroup member : members) {
                MemberChange item = new MemberChange(type, new ChatMemberImpl(member));
                items.add(item);
            }
        }

        return items;
    }

    /**
     * should called when the member list been changed,we want check if we need disable the call button
     *
     * @param members
     */
    public void onMembersRemoved(List<BoardUserGroup> members) {
        // Leaves the cached list unchanged. The call button is re-checked only when the current
        // user is among the members, once however many entries match, and every member is
        // forwarded as an UPDATED change.
        Log.d(TAG, "onBinderMembersUpdated");
        if (members != null) {
            for (BoardUserGroup member : members) {
                if (member.isMyself2()) {
                    updateCallButton();
                    break;
                }
            }
        }

        if(getPendingTask() != null && getPendingTask().getCategoriesCallback() != null) {
            getPendingTask().getCategoriesCallback().onMembersChanged(toMemberItems(members, MemberChange.Type.UPDATED));
        }
    }

    /**
     * should called when the member list been changed,we want check if we need disable the call button
     *
     * @param members
     */
    @Override
    public void onItemsRemoved(List<BoardUserGroup> members) {
        // Removes from the cached list every entry whose id matches any of the given members.
        Log.d(TAG, "onBinderMembersDeleted");
        // Creates an empty cache when there is none, so the size checks below work on a removal
        // that arrives first.
        if (this.members == null) {
            this.members = new ArrayList<>();
        }

        // Removing through the iterator lets entries go during the scan without a
        // ConcurrentModificationException. Matching is by getId, so cached [a, b, c] minus [b]
        // leaves [a, c].
        Iterator<BoardUserGroup> itr = this.members.iterator();
        while (itr.hasNext()) {
            BoardUserGroup m = itr.next();
            for (BoardUserGroup member : members) {
                if (m.getId().equals(member.getId())) {
                    itr.remove();
                }
            }
        }


        // The removed members are forwarded as LEFT changes, built from the input list whether or
        // not they were cached.
        if(getPendingTask() != null && getPendingTask().getCategoriesCallback() != null) {
            getPendingTask().getCategoriesCallback().onMembersChanged(toMemberItems(members, MemberChange.Type.LEFT));
        }

        // A conversation with fewer than two cached members loses its peer, so the next
        // updateCallButton turns the call button off.
        if (userBinder != null && userBinder.isConversation() && this.members.size() < 2) {
            peerMember = null;
        }

        if (view != null) {
            updateCallButton();
            view.onTabPositionChanged(this.members.size());
        }
    }

    /**
     * A meet already in progress blocks this one. Otherwise a started meet is joined and a
     * scheduled one is started; a null or non-meet binder is only logged.
     */
    public void startScheduledMeet2(UserBinder scheduledMeet) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (scheduledMeet != null && scheduledMeet.isMeet()) {
            if (scheduledMeet.isMeetStarted()) {
                joinMeet(scheduledMeet);
            } else {
                startMeet(scheduledMeet);
            }
        } else {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        }
    }

    /**
     * Shows start progress and starts the scheduled meet. On start, the second meet flag is true
     * only when the meet owner is the current user and host video is on; the share link string
     * goes to the view. Both outcomes hide the floating view.
     */
    private void startMeet(UserBinder bd) {
        if (view != null) {
            view.showStartingProgress();
        }
        LiveMeetManager.getInstance().startScheduledMeet4(bd, null, new LiveMeetManager.StartCallback() {
            @Override
            public void onStarted(String s) {
                MeetInfo meet = new MeetInfo(bd);
                if (meet.getOwner().isMyself() && bd.isHostVideoOn()) {
                    LiveMeetManager.getInstance().setMeetFlagsFrom(true, true);
                } else {
                    LiveMeetManager.getInstance().setMeetFlagsFrom(true, false);
                }

                if (view != null) {
                    view.onSharedLink(s);
                    view.hideFloatingView();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    /**
     * If a meet is running and its session key matches this binder's, the floating indicator
     * switches to full screen; a different running meet is only logged. Without a running meet, an
     * empty session key returns before any progress is shown.
     */
    public void joinMeet(UserBinder bd) {
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isCurrentMeet(bd.getMeetSessionKey())) {
                MeetFloatingIndicator.getInstance().switchToFullScreen();
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }
        } else {
            Log.d("CalendarPresenterImpl", "joinMeet meetId" + bd.getMeetSessionKey());
            if (TextUtils.isEmpty(bd.getMeetSessionKey())) {
                return;
            }

            if (view != null) {
                view.showBusyProgress();
            }
            // The join is anonymous by session key; waiting status updates are ignored, and the
            // last argument is null.
            LiveMeetManager.getInstance().joinMeetAnonymously(bd.getMeetSessionKey(), new LiveMeetManager.JoinCallback() {
                @Override
                public void onWaiting(LiveMeetManager.WaitingStatus waitingStatus) {
                    // Do nothing
                }

                @Override
                public void onSuccess(String s) {
                    // A joined meet always sets the flags (true, false), unlike startMeet, which
                    // can set the second flag to true.
                    LiveMeetManager.getInstance().setMeetFlagsFrom(true, false);
                    if (view != null) {
                        view.onSharedLink(s);
                        view.hideFloatingView();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }
            }, null);
        }
    }

    //***********************************************************************************************
    // Start Audio Call
    //***********************************************************************************************
    public void startAudioCall() {
        // Does nothing without a Board. The direct path applies only when the Board reports
        // exactly two members; any other count opens the member picker.
        Log.d(TAG, "startAudioCall: begin");
        if (binder != null) {
            if (binder.getMembersCount() == 2) {
                boolean hasOrgType = false;
                // Scans every user: one of org type sets the flag and is skipped, and the first
                // non-org user who is not the current user becomes the peer unless one is already
                // stored.
                List<BoardUserGroup> members = binder.getUsers(true);
                if (members != null) {
                    for (BoardUserGroup member : members) {
                        if (member.isOrgType()) {
                            hasOrgType = true;
                            continue;
                        }
                        if(!member.isMyself2() && peerMember == null) {
                            peerMember = member;
                        }
                    }
                }

                Log.d(TAG, "startAudioCall: mPeerMember={}", peerMember);
                // With no peer, or with any org-type member, the view gets the member list to pick
                // from instead of a direct call.
                if (peerMember == null || hasOrgType == true) {
                    // pick the audio of members
                    ((CallNowView) view).onEntitiesLoaded(getMemberVOs());
                } else {
                    // enable VoIP
                    if (MeetFeatureConfig.hasVoipEnabled()) {
                        // show connecting and start audio call
                        view.showConnectingProgress();
                        // When VoIP is enabled, a one-to-one audio call starts directly, with the
                        // same success and failure handling as startChatWithMember.
                        final MeetService.JoinOptions options = new MeetService.JoinOptions();
                        options.meet = userBinder;
                        LiveMeetManager.getInstance().startAudioCall(null, new ParcelableUser(peerMember), options, new Callback<CallController>() {
                            @Override
                            public void onSuccess(CallController callController) {
                                CallStateManager.getInstance().setCall(callController);
                                if (view != null) {
                                    view.navigateToAudioCall(peerMember);
                                    view.hideFloatingView();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (view != null) {
                                    view.showCallFailedDialog();
                                    view.hideFloatingView();
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.showStartingProgress();
                        }
                        // Without VoIP, a meet is started whose title is the _Meet string
                        // formatted with the current user's display name.
                        String label = ApplicationDelegate.getFormattedString(R.string._Meet, MyProfileInteractorImpl.getInstance().getPermissions().getDisplayName());
                        // The peer is captured in a final local, so the invite uses the member
                        // chosen now even if the field is cleared before the meet starts.
                        final BoardUserGroup peer = peerMember;
                        LiveMeetManager.getInstance().startMeetWithTitle(label, null, new LiveMeetManager.StartCallback() {
                            @Override
                            public void onStarted(String s) {
                                Invitees invitees = new Invitees();
                                List<String> emails = new ArrayList<>();
                                // Email is preferred: a peer with an email is invited by email
                                // only, and the user id is used only when the email is empty.
                                if (!StringUtils.isEmpty(peer.getEmail())) {
                                    emails.add(peer.getEmail());
                                }
                                invitees.setEmails(emails);
                                if (emails.isEmpty()) {
                                    List<String> userIds = new ArrayList<>();
                                    userIds.add(peer.getUserId());
                                    invitees.setUserIds(userIds);
                                }
                                // The invitation is sent before the view gets the share link, with
                                // both other arguments null.
                                LiveMeetManager.getInstance().inviteToMeetFromOptions(invitees, null, null);
                                if (view != null) {
                                    view.onSharedLink(s);
                                    view.hideFloatingView();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (view != null) {
                                    view.hideFloatingView();
                                }
                            }
                        });
                    }
                }
            } else {
                ((CallNowView) view).onEntitiesLoaded(getMemberVOs());
            }
        }

        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * True only for an org public board; updateCallButton then disables calling regardless of the
     * members.
     */
    public boolean isReadOnly() {
        return userBinder != null && userBinder.isOrgPublicBoard();
    }

    /**
     * Returns null when there is no Board. Otherwise it builds one BinderMemberVO per user,
     * carrying the object id and the item id, in the order getUsers returns.
     */
    public ArrayList<EntityVO> getMemberVOs() {
        if(binder != null) {
            List<BoardUserGroup> boardUserGroups = binder.getUsers(true);
            ArrayList<EntityVO> vos = new ArrayList<>();
            for (BoardUserGroup group : boardUserGroups) {
                EntityVO vo = new BinderMemberVO();
                vo.setObjectId(group.getObjectId());
                vo.setItemId(group.getId());
                vos.add(vo);
            }

            return vos;
        }

        return null;
    }

    /**
     * A non-empty default wins outright. Otherwise the text after the last File.separator is
     * returned, so "/docs/a.pdf" with no default gives "a.pdf". With both values empty the result
     * is "".
     */
    public static String pickDisplayName(String path, String defaultValue) {
        if (!TextUtils.isEmpty(defaultValue)) {
            return defaultValue;
        }

        if (!TextUtils.isEmpty(path)) {
            int index = path.lastIndexOf(File.separator);
            if (index >= 0) {
                path = path.substring(index + 1);
            }

            return path;
        }

        return "";
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", errorCode, message);
        // Only error code 406 closes the screen, and only when a view is attached; other codes are
        // just logged.
        if (errorCode == 406 && view != null) {
            view.onFinishRequested();
        }
    }

    @Override
    public void onUpToDateFailed(int errorCode, String message) {
        // The failure is logged and nothing else happens.
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", errorCode, message);
    }

    @Override
    public void onLoadFailed(int errorCode, String message) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", errorCode, message);
        // For error code 3000, any earlier monitor is released and a new one watches the
        // connection. When status 1 arrives, the binder is subscribed again and the monitor is
        // released, so this retry runs once. Other statuses leave the monitor waiting.
        if (errorCode == 3000) {
            // resubscribe once the connection status reports 1
            if (connectionStatusMonitor != null) {
                connectionStatusMonitor.cleanup();
            }
            connectionStatusMonitor = new ConnectionStatusHelper();
            connectionStatusMonitor.registerConnectionStatusCallback(new ResultCallback2<Integer>() {
                @Override
                public void onResult(Integer status) {
                    // The Integer status is unboxed for comparison with 1.
                    if (status == 1) {
                        subscribeBinder();
                        if (connectionStatusMonitor != null) {
                            connectionStatusMonitor.cleanup();
                            connectionStatusMonitor = null;
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "registerConnectionStatusCallback errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onItemUpdated(BinderService.ItemState state) {
        // Item updates are only passed to the log helper.
        BinderCallbackLogs.onUserEnterBinder(this, state);
    }

    /**
     * Fetches the entity for an operation and sequence, then opens it with the view method that
     * matches its runtime type. Types outside the checked list are ignored, and errors are only
     * logged.
     */
    public void openItemBySequence(final String operation, final long sequence) {
        Log.d(TAG, "fetchEntityBySequence()");
        if (binderRepository != null) {
            binderRepository.fetchEntityBySequence(operation, sequence, new ResultCallback2<EntityBase>() {
                @Override
                public void onResult(EntityBase e) {
                    Log.d(TAG, "fetchEntityBySequence() onCompleted");
                    if (view != null) {
                        if (e != null) {
                            if (e instanceof Feed2) {
                                view.openFeed((Feed2) e);
                            } else if (e instanceof Activity2) {
                                view.openFlowDetail((Activity2) e);
                            } else if (e instanceof TodoEntity) {
                                view.openTodo((TodoEntity) e);
                            } else if (e instanceof BinderPage) {
                                view.openPageRequest((BinderPage) e);
                            } else if(e instanceof SignatureFile) {
                                view.launchSignatureEditor((SignatureFile)e);
                            } else if(e instanceof File2) {
                                view.openItem((File2)e);
                            }
                        } else if (e == null && (operation.equals("feed") || operation.equals("file")||operation.equals("todo"))) {
                            view.onFeedNotFound(sequence);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchEntityBySequence onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }
}

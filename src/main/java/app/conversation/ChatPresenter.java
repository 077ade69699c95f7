/*
 * Drives the conversation settings screen: it loads a board's members and teams into the view,
 * tracks one peer's presence, and starts a call or meeting with that peer. initWithBoard builds
 * the board stub and member repository, attachView starts loading, and the repository reports back
 * through this presenter's BinderService listener methods, where onUpToDate sets up workflow,
 * member listening and presence. A call on a local-only board first goes through
 * trySyncLocalBoard, SyncLocalBoardCallback and BinderQueryCallback, which post an ActionRequest.
 * startMeetNow sets meetRequested so the sync is skipped. detachView tears down the repository,
 * workflow and presence listener; clearView drops the view.
 */
package app.conversation;

import app.api.MeetService;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.BinderWorkflowInteractor;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback;
import app.binder.WorkflowLibraryInteractor;
import app.callback.Callback;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.collab.RelationManager;
import app.collab.RepositoryListener;
import app.core.ParcelableUser;
import app.events2.ActionRequest;
import app.events2.EventBus;
import app.events2.Payload;
import app.util2.ItemFilterUtils;
import app.util2.ThreadUtils;
import app.image.ActionDispatcher;
import app.image.ActionListener;
import app.image.BinderUtil;
import app.meet.client.FeatureConfig;
import meet.config.MeetFeatureConfig;
import app.model.Board;
import app.model.BizGroupMember;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.mvp.Presenter;

import bus.EventHub;
import org.greenrobot.eventbus.Subscribe;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import flow.Invitees;

import meet.call.CallStateManager;
import meetings.MeetOptionsMapper;
import app.controller.CallController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import android.text.TextUtils;

public class ChatPresenter implements Presenter<ConversationSettingsView, UserBinder>, BinderService.BinderEventListener, BinderService.BinderStateListener {
    /**
     * Package-private so the sync and query callbacks in this package log under the same tag.
     */
    static final String TAG = "ChatContract.Presenter";
    /**
     * Package-private because SyncLocalBoardCallback and BinderQueryCallback read it; it is null
     * after clearView, so asynchronous results check it before use.
     */
    ConversationSettingsView view;
    /**
     * Created by initWithBoard through createMemberRepository, then disconnected and set to null
     * by detachView.
     */
    private BinderService teamRepository;
    private ActionDispatcher boardStateSync;
    private UserBinder boardInfo;
    /**
     * Starts as a stub holding only the object id taken from boardInfo; package-private so
     * BinderQueryCallback can read that id.
     */
    Board binder;
    /**
     * The other party of a one-to-one call, picked by navigateToCall or startAudioCall and cleared
     * by detachView.
     */
    private BoardUserGroup peer;
    /**
     * Set once a local-board sync has started or startMeetNow has run, so trySyncLocalBoard does
     * not sync again; detachView resets it.
     */
    private boolean meetRequested;
    /**
     * Id of a local board to delete once the synced board loads or the load fails; set by
     * startMeetNow and cleared by deleteLocalBoard.
     */
    private String localBoardId;
    private PresenceManager presenceService;
    /**
     * The single user whose presence is shown, set by findPresenceUser or updatePresenceUser.
     */
    private User presenceUser;
    private WorkflowLibraryInteractor listener;
    /**
     * Registered in onUpToDate when the board's own user is of unknown type; any member change
     * only dismisses the progress indicator.
     */
    private BinderService.MemberListener listListener = new BinderService.MemberListener() {
        @Override
        public void onMembersAdded(List<BoardUserGroup> members) {
            if (ChatPresenter.this.view != null) {
                ChatPresenter.this.view.dismissProgress();
            }
        }

        @Override
        public void onMembersUpdated(List<BoardUserGroup> members) {
            if (ChatPresenter.this.view != null) {
                ChatPresenter.this.view.dismissProgress();
            }
        }

        @Override
        public void onMembersRemoved(List<BoardUserGroup> members) {
            if (ChatPresenter.this.view != null) {
                ChatPresenter.this.view.dismissProgress();
            }
        }
    };
    /**
     * Passed to the ActionDispatcher created in onUpToDate; an add only dismisses progress.
     */
    private final ActionListener userListener = new ActionListener() {
        @Override
        public void onAdd(List<? extends EntityBase> entities) {
            if (ChatPresenter.this.view != null) {
                ChatPresenter.this.view.dismissProgress();
            }
        }
    };
    /**
     * Presence updates arrive in batches covering many users; only the entry whose userId matches
     * presenceUser reaches the view.
     */
    private PresenceManager.PresenceUpdateListener presenceListener = new PresenceManager.PresenceUpdateListener() {
        @Override
        public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presenceData) {
            for (PresenceInteractor.PresenceData presence : presenceData) {
                if (ChatPresenter.this.presenceUser != null && presence.userId.equals(ChatPresenter.this.presenceUser.getUserId())) {
                    Log.d(ChatPresenter.TAG, "Presence changed, user={}, data={}", ChatPresenter.this.presenceUser, presence);
                    if (ChatPresenter.this.view != null) {
                        ChatPresenter.this.view.showEditMembers(presence);
                    }
                }
            }
        }
    };

    @Override
    public void onSessionsUpdated() {
    }

    /**
     * When the board no longer qualifies for presence, stops listening for presence batches and
     * switches guest mode off; onItemsAdded does the reverse.
     */
    @Override
    public void onMembersCreated(List<BoardUserGroup> contacts) {
        if (this.view != null) {
            this.view.dismissProgress();
        }
        if (!canStartMeet()) {
            this.presenceService.removeBatchListener(this.presenceListener);
            if (this.view != null) {
                this.view.setGuestMode(false);
            }
        }
    }

    @Override
    public void onItemsAdded(List<BoardUserGroup> list) {
        if (this.view != null) {
            this.view.dismissProgress();
        }
        // Re-resolves the presence user from the board and starts listening and querying only when
        // one is found, but turns guest mode on either way.
        if (canStartMeet()) {
            this.presenceUser = findPresenceUser(this.binder);
            if (this.presenceUser != null) {
                this.presenceService.addBatchListener(this.presenceListener);
                queryPresence();
            }
            if (this.view != null) {
                this.view.setGuestMode(true);
            }
        }
    }

    @Override
    public void onMembersDeleted(List<BoardUserGroup> list) {
        if (this.view != null) {
            this.view.dismissProgress();
        }
    }

    /**
     * A failed sync still removes the local board copy recorded by startMeetNow.
     */
    @Override
    public void onUpToDateFailed(int code, String message) {
        deleteLocalBoard();
    }

    @Override
    public void onSyncStarted() {
        if (this.view != null) {
            this.view.dismissProgress();
        }
    }

    /**
     * Fetches all members and drops those excluded by ItemFilterUtils.excludeType100. When the org
     * feature is on, it also removes pending org members. It then appends the teams and shows the
     * combined list with the board. Does nothing before initWithBoard has created the repository.
     */
    private void loadMembers() {
        if (this.teamRepository != null) {
            this.teamRepository.fetchMembers(new ResultCallback<List<BoardUserGroup>>() {
                @Override
                public void onResult(List<BoardUserGroup> items) {
                    List<BoardUserGroup> members = ItemFilterUtils.excludeType100(items);
                    if (ChatPresenter.this.isOrgFeatureEnabled()) {
                        ChatPresenter.this.removePendingUsers(members, new ResultCallback<List<BoardUserGroup>>() {
                            @Override
                            public void onResult(List<BoardUserGroup> list) {
                                ChatPresenter.this.loadTeamsAndNotify(list);
                            }

                            // removePendingUsers reports lookup failures through onResult with the
                            // unfiltered list, so it never calls this handler.
                            @Override
                            public void onError(int errorCode, String message) {
                            }
                        });
                    } else {
                        ChatPresenter.this.loadTeamsAndNotify(members);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(ChatPresenter.TAG, "retrieveMembers errorCode={}, message={}", Integer.valueOf(errorCode), message);
                }
            });
        }
    }

    // Drops members whose org membership is still pending; on lookup failure the list is passed through unchanged.
    private void removePendingUsers(List<BoardUserGroup> list, final ResultCallback<List<BoardUserGroup>> callback) {
        // Keyed by user id, so entries with an empty id are dropped and a repeated id keeps only
        // its last entry. The returned list follows hash order, not input order. Example: A, B and
        // C with B pending gives A and C.
        final Map<String, BoardUserGroup> allUserMap = new HashMap<>();
        for (BoardUserGroup group : list) {
            String userId = group.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                allUserMap.put(userId, group);
            }
        }
        MepCoreManager.getInstance().getChatManager().queryBizGroupMembers(new ArrayList(allUserMap.keySet()), new ResultCallback<List<BizGroupMember>>() {
            @Override
            public void onResult(List<BizGroupMember> bizGroupMembers) {
                for (BizGroupMember bizMember : bizGroupMembers) {
                    if (bizMember.isPending()) {
                        allUserMap.remove(bizMember.getUserId());
                    }
                }
                if (callback != null) {
                    callback.onResult(new ArrayList(allUserMap.values()));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    // Falls back to the original list, which still holds any entries with an empty
                    // user id and keeps its order.
                    callback.onResult(list);
                }
            }
        });
    }

    /**
     * Members come first and teams follow in the shown list; if the team fetch fails, the error is
     * only logged and nothing is shown.
     */
    private void loadTeamsAndNotify(final List<BoardUserGroup> members) {
        this.teamRepository.fetchBinders(new ResultCallback<List<BoardUserGroup>>() {
            @Override
            public void onResult(List<BoardUserGroup> teams) {
                List<BoardUserGroup> list = new ArrayList<>();
                list.addAll(members);
                list.addAll(teams);
                if (ChatPresenter.this.view != null) {
                    ChatPresenter.this.view.showMemberList(list, ChatPresenter.this.binder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(ChatPresenter.TAG, "retrieveTeams errorCode={}, message={}", Integer.valueOf(errorCode), message);
            }
        });
    }

    /**
     * Same pipeline as loadMembers, but it starts from the recent-members fetch and ends in the
     * view's search results.
     */
    public void loadFilteredMembers() {
        if (this.teamRepository != null) {
            this.teamRepository.fetchRecentMembers(new ResultCallback<List<BoardUserGroup>>() {
                @Override
                public void onResult(List<BoardUserGroup> items) {
                    List<BoardUserGroup> members = ItemFilterUtils.excludeType100(items);
                    if (ChatPresenter.this.isOrgFeatureEnabled()) {
                        ChatPresenter.this.removePendingUsers(members, new ResultCallback<List<BoardUserGroup>>() {
                            @Override
                            public void onResult(List<BoardUserGroup> list) {
                                ChatPresenter.this.loadTeamsAndRefresh(list);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                            }
                        });
                    } else {
                        ChatPresenter.this.loadTeamsAndRefresh(members);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(ChatPresenter.TAG, "filterOutPendingUser errorCode={}, message={}", Integer.valueOf(errorCode), message);
                }
            });
        }
    }

    /**
     * Mirrors loadTeamsAndNotify; only the view method that receives the list differs.
     */
    private void loadTeamsAndRefresh(final List<BoardUserGroup> members) {
        this.teamRepository.fetchBinders(new ResultCallback<List<BoardUserGroup>>() {
            @Override
            public void onResult(List<BoardUserGroup> teams) {
                List<BoardUserGroup> list = new ArrayList<>();
                list.addAll(members);
                list.addAll(teams);
                if (ChatPresenter.this.view != null) {
                    ChatPresenter.this.view.showSearchResults(list);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(ChatPresenter.TAG, "retrieveTeams errorCode={}, message={}", Integer.valueOf(errorCode), message);
            }
        });
    }

    /**
     * Decides whether both member loads run the pending-member filter.
     */
    public boolean isOrgFeatureEnabled() {
        return MepCoreManager.getInstance().getUserManager().getFeatureConfig().isEnabled();
    }

    /**
     * Returns an empty list before initWithBoard or after detachView, while the repository is
     * null.
     */
    public List<BoardUserGroup> getMembers() {
        if (this.teamRepository == null) {
            return Collections.emptyList();
        }
        return this.teamRepository.getMembers();
    }

    @Override
    public void onItemUpdated(BinderService.ItemState itemState) {
    }

    @Override
    public void onLoadFailed(int code, String message) {
    }

    @Override
    public void onPermissionChanged(int code) {
    }

    /**
     * Like a failed sync, a binder error still deletes the local board copy.
     */
    @Override
    public void onBinderError(int code, String message) {
        deleteLocalBoard();
    }

    @Override
    public void onUpdated() {
        if (this.view != null) {
            this.view.closeView();
        }
    }

    /**
     * Runs when the repository reports the board loaded. For boards of board type, it sets up the
     * workflow interactor, registers this presenter as a binder listener and creates the
     * ActionDispatcher. It then deletes any local board copy and requests recent members without a
     * callback. It subscribes to member changes when the board's own user is of unknown type.
     * Last, it resolves presence the same way as onItemsAdded.
     */
    @Override
    public void onUpToDate(boolean upToDate) {
        Log.d(TAG, "onBinderLoadSuccess(), upToDate={}", Boolean.valueOf(upToDate));
        // May be null, hence the null checks on board below.
        Board board = this.teamRepository.getBinderSettings();
        if (board != null && board.isBoardType()) {
            this.listener = new BinderWorkflowInteractor();
            this.listener.init(board.getWorkflow(), null, null);
            this.teamRepository.addBinderListener(this);
            this.teamRepository.reset();
            this.boardStateSync = new ActionDispatcher(board, this.userListener);
            this.boardStateSync.detach();
        }
        deleteLocalBoard();
        // No callback is passed, so the fetched members are not handled here.
        this.teamRepository.fetchRecentMembers(null);
        this.teamRepository.removeMemberListener(new RepositoryListener<BoardUserGroup>() {
            @Override
            public void onItemsUpdated(Collection<BoardUserGroup> entities) {
                if (ChatPresenter.this.view != null) {
                    ChatPresenter.this.view.dismissProgress();
                }
            }

            @Override
            public void onItemsCreated(Collection<BoardUserGroup> entities) {
                if (ChatPresenter.this.view != null) {
                    ChatPresenter.this.view.dismissProgress();
                }
            }

            @Override
            public void onItemsDeleted(Collection<BoardUserGroup> entities) {
                if (ChatPresenter.this.view != null) {
                    ChatPresenter.this.view.dismissProgress();
                }
            }

            @Override
            public void onItemsLoaded(Collection<BoardUserGroup> entities) {
            }
        });
        // The subscriber fetch and the member listener are set up only when the board's own user
        // is of unknown type.
        if (board != null && board.getSelfBoardUser() != null && board.getSelfBoardUser().isUnknownType()) {
            this.teamRepository.registerMemberListener(this.listListener);
            this.teamRepository.fetchSubscribers(null);
        }
        if (this.view != null) {
            this.view.hideKeyboard();
            this.view.dismissProgress();
        }
        if (canStartMeet()) {
            this.presenceUser = findPresenceUser(this.binder);
            if (this.presenceUser != null) {
                this.presenceService.addBatchListener(this.presenceListener);
                queryPresence();
            }
            if (this.view != null) {
                this.view.setGuestMode(true);
            }
        }
    }

    @Override
    public void onThumbnailUpdated() {
    }

    @Override
    public void onSyncFinished() {
        if (this.view != null) {
            this.view.showConfirmRemove();
        }
    }

    @Override
    public void onMemberTyping(BoardUserGroup member, long timestamp) {
    }

    @Override
    public void onClosed() {
    }

    /**
     * Conversations use the primary peer, and relations use the presence user unless they are
     * social channels. Anything else, including a null board, yields null with a warning. A
     * conversation whose primary peer is null returns null without the warning.
     */
    private User findPresenceUser(Board board) {
        Log.d(TAG, "findPresenceUser(), binderObject={}", board);
        if (board != null) {
            if (board.isConversation()) {
                return BinderUtil.getPrimaryPeer(board);
            }
            if (board.isRelation() && !BinderUtil.isSocialChannel(board)) {
                return BinderUtil.getPresenceUser(board);
            }
        }
        Log.w(TAG, "findPresenceUser(), presence user is null");
        return null;
    }

    /**
     * Does nothing without a presence user; the one-time answer goes to the same view method as
     * the batch updates from presenceListener.
     */
    public void queryPresence() {
        if (this.presenceUser != null) {
            Log.d(TAG, "queryPresence(), user={}", this.presenceUser);
            this.presenceService.queryPresence(this.presenceUser, new ResultCallback<PresenceInteractor.PresenceData>() {
                @Override
                public void onResult(PresenceInteractor.PresenceData presenceData) {
                    Log.d(ChatPresenter.TAG, "queryPresence() onCompleted, presence={}", presenceData);
                    if (ChatPresenter.this.view != null) {
                        ChatPresenter.this.view.showEditMembers(presenceData);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(ChatPresenter.TAG, "queryPresence() onError, errorCode={}, msg={}", Integer.valueOf(code), message);
                }
            });
        }
    }

    @Override
    public void onBinderUpdated() {
        if (this.view != null) {
            this.view.dismissProgress();
        }
    }

    @Override
    public void onBinderDeleted() {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onBinderLoaded() {
    }

    /**
     * Undoes what initWithBoard and onUpToDate set up and resets the call state, but leaves the
     * view in place; clearView removes it. presenceService must already be set, so initWithBoard
     * has to run first.
     */
    @Override
    public void detachView() {
        this.peer = null;
        this.meetRequested = false;
        if (this.boardStateSync != null) {
            this.boardStateSync.attach();
        }
        if (this.teamRepository != null) {
            this.teamRepository.disconnect();
            this.teamRepository = null;
        }
        if (this.listener != null) {
            this.listener.reset();
            this.listener = null;
        }
        this.presenceService.removeBatchListener(this.presenceListener);
        // Pairs with the EventBus.register in initWithBoard.
        EventBus.unregister(this);
    }

    @Override
    public void clearView() {
        this.view = null;
    }

    /**
     * Loading starts here only when initWithBoard has already created the repository and stored
     * the board info; initWithBoard also pointed that repository's binder callbacks at this
     * presenter.
     */
    public void attachView(ConversationSettingsView view) {
        this.view = view;
        if (this.teamRepository != null && this.boardInfo != null) {
            this.teamRepository.loadContent(this.boardInfo, null);
        }
    }

    /**
     * Sends 10 when the request's status is 30 and 40 for any other status, with the display name
     * from boardInfo and the description from binder. On success, the selection is cleared only if
     * the request reports status 40 at that time. Requires initWithBoard to have set binder and
     * boardInfo.
     */
    public void updateAcdRequest(final UserBinder acdSR) {
        if (this.teamRepository != null) {
            this.teamRepository.updateSettings(acdSR.getAcdSrStatus() == 30 ? 10 : 40, BinderUtil.getMeetDisplayName(this.boardInfo), this.binder.getDescription(), false, new ResultCallback<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    if (acdSR.getAcdSrStatus() == 40 && ChatPresenter.this.view != null) {
                        ChatPresenter.this.view.clearSelection();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(ChatPresenter.TAG, "updateACDRequest errorCode={}, message={}", Integer.valueOf(errorCode), message);
                }
            });
        }
    }

    /**
     * Replaces the presence user only while the board qualifies for presence; a null user clears
     * it without adding the listener.
     */
    public void updatePresenceUser(UserRelation user) {
        if (canStartMeet()) {
            this.presenceUser = user;
            if (this.presenceUser != null) {
                this.presenceService.addBatchListener(this.presenceListener);
                queryPresence();
            }
        }
    }

    /**
     * A null board info leaves the repository and binder unset, so later loads are skipped.
     * presenceService and the event bus registration are still set up, which detachView relies on.
     */
    public void initWithBoard(UserBinder userBinder) {
        if (userBinder != null) {
            this.boardInfo = userBinder;
            this.binder = new Board();
            this.binder.setObjectId(this.boardInfo.getBoardId());
            this.teamRepository = createMemberRepository();
            this.teamRepository.setBinderCallbacks(this);
        }
        this.presenceService = MepCoreManager.getInstance().getOrgManager();
        EventBus.register(this);
    }

    /**
     * Package-private, so a subclass in this package can supply another BinderService.
     */
    BinderService createMemberRepository() {
        return new BinderInteractor();
    }

    /**
     * Returns false whenever user presence is disabled. With a board stub, it requires a non-local
     * team board, or a relation the user is in that is not a social channel. With only board info,
     * it requires a non-local group board, or a direct board that is not a social meet. With
     * neither, it returns true. In both checked cases, an active member other than the meet's
     * peer, as found by hasOtherActiveMember, also makes it false.
     */
    public boolean canStartMeet() {
        if (!FeatureConfig.isUserPresenceEnabled()) {
            return false;
        }
        boolean allowed = false;
        if (this.binder != null) {
            if (!this.binder.isLocal() && (ConversationManager.isTeamBoard(this.binder) || (RelationManager.isSelfInRelation(this.binder) && !BinderUtil.isSocialChannel(this.binder)))) {
                allowed = true;
            }
            if (!allowed || hasOtherActiveMember()) {
                return false;
            }
            return true;
        } else if (this.boardInfo == null) {
            return true;
        } else {
            if (!this.boardInfo.isLocal() && (ConversationManager.isGroupBoard(this.boardInfo) || (ConversationManager.isDirectBoard(this.boardInfo) && !BinderUtil.isSocialMeet(this.boardInfo)))) {
                allowed = true;
            }
            if (!allowed || hasOtherActiveMember()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Records the local board id for later deletion and marks the meet as requested before
     * dispatching, so the action runs without trySyncLocalBoard starting another sync. Other
     * action types do nothing beyond that bookkeeping.
     */
    public void startMeetNow(String localBoardId, ActionRequest.ActionType actionType) {
        this.localBoardId = localBoardId;
        this.meetRequested = true;
        if (actionType == ActionRequest.ActionType.VIDEO_MEET_NOW) {
            startAudioCall(true);
        } else if (actionType == ActionRequest.ActionType.VOICE_MEET_NOW) {
            startAudioCall(false);
        } else if (actionType == ActionRequest.ActionType.NAVIGATE_TO_CALL_NOW) {
            navigateToCall();
        }
    }

    public void navigateToCall() {
        // On an unsynced local board, this starts the sync and stops here; the sync callbacks post
        // an ActionRequest for NAVIGATE_TO_CALL_NOW.
        if (trySyncLocalBoard(ActionRequest.ActionType.NAVIGATE_TO_CALL_NOW)) {
            return;
        }
        // A conversation or relation with exactly two users shows a one-entry member list holding
        // the first user that is not the current user. With no view attached, that case returns
        // without loading members. Every other board loads the full member list.
        if (this.binder.isConversation() || this.binder.isRelation()) {
            List<BoardUserGroup> members = this.binder.getUsers(true);
            if (members.size() == 2) {
                Iterator<BoardUserGroup> it = members.iterator();
                while (true) {
                    if (it.hasNext()) {
                        BoardUserGroup user = it.next();
                        if (!user.isMyself()) {
                            this.peer = user;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (this.view != null) {
                    List<BoardUserGroup> receivers = new ArrayList<>();
                    receivers.add(this.peer);
                    this.view.showMemberList(receivers, this.binder);
                    return;
                }
                return;
            }
        }
        loadMembers();
    }

    public void startAudioCall(boolean autoJoin) {
        BoardUserGroup member;
        if (this.binder == null) {
            Log.w(TAG, "startAudioCall: no binder object!");
            return;
        }
        // autoJoin also selects which action the local-board sync posts: VIDEO_MEET_NOW when true,
        // VOICE_MEET_NOW when false.
        if (trySyncLocalBoard(autoJoin ? ActionRequest.ActionType.VIDEO_MEET_NOW : ActionRequest.ActionType.VOICE_MEET_NOW)) {
            return;
        }
        // In a conversation, the first member that is not the current user becomes the peer.
        if (this.binder.isConversation()) {
            Iterator<BoardUserGroup> it = this.binder.getMembers().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                member = it.next();
                if (!member.isMyself()) {
                    this.peer = member;
                    break;
                }
            }
        }
        Log.d(TAG, "startAudioCall: begin");
        if (this.binder != null) {
            // Only a two-user board gets a direct call; larger boards fall back to loading the
            // member list.
            if (this.binder.getUsers(true).size() == 2) {
                // The board manager's isVoiceEnabled value later sets videoOn for VoIP and the
                // third argument of startMeetWithDisplay.
                boolean muted = MepCoreManager.getInstance().getBoardManager().isVoiceEnabled();
                List<BoardUserGroup> members = this.binder.getUsers(true);
                boolean hasOrgMember = false;
                if (members != null) {
                    // Any team among the users forces the member-list fallback; otherwise the
                    // first non-self user becomes the peer if none was found yet.
                    Iterator<BoardUserGroup> it2 = members.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        BoardUserGroup groupMember = it2.next();
                        if (groupMember.isOrgType()) {
                            hasOrgMember = true;
                        } else if (!(groupMember.isMyself() || this.peer != null)) {
                            this.peer = groupMember;
                        }
                    }
                }
                List<String> serviceTypes = MeetOptionsMapper.getEnabledServiceTypes();
                Log.d(TAG, "startAudioCall: mPeerMember={}, meetServiceType={}", this.peer, serviceTypes);
                // Falls back to the member list when no peer was found, a team is among the users,
                // or the first enabled meet service type is not SERVICE_DEFAULT. Example: two
                // users, one of them the current user, no team and SERVICE_DEFAULT first leads to
                // a VoIP call when VoIP is enabled, and to a meeting otherwise.
                if (this.peer == null || hasOrgMember || !"SERVICE_DEFAULT".equals(serviceTypes.get(0))) {
                    loadMembers();
                } else if (MeetFeatureConfig.hasVoipEnabled()) {
                    this.view.showSearchBar();
                    MeetService.JoinOptions joinOptions = new MeetService.JoinOptions();
                    joinOptions.audioOnly = true;
                    joinOptions.autoJoin = autoJoin;
                    joinOptions.videoOn = muted;
                    joinOptions.meet = this.boardInfo;
                    joinOptions.recording = false;
                    LiveMeetManager.getInstance().startAudioCall(BinderUtil.getMeetTitle(this.binder), new ParcelableUser(this.peer), joinOptions, new Callback<CallController>() {
                        @Override
                        public void onError(int code, String message) {
                            if (ChatPresenter.this.view != null) {
                                ChatPresenter.this.view.showNoMembers();
                                ChatPresenter.this.view.hideProgress();
                            }
                        }

                        @Override
                        public void onSuccess(CallController callController) {
                            CallStateManager.getInstance().setCall(callController);
                            if (ChatPresenter.this.view != null) {
                                ChatPresenter.this.view.showMemberProfile(ChatPresenter.this.peer);
                                ChatPresenter.this.view.hideProgress();
                            }
                        }
                    });
                } else {
                    // Meeting path: the screen is closed first, then a meeting starts with no
                    // initial invitees, and the peer is invited by user id once it has started.
                    if (this.view != null) {
                        this.view.finishScreen();
                    }
                    LiveMeetManager.getInstance().startMeetWithDisplay(BinderUtil.getMeetTitle(this.binder), Collections.emptyList(), muted, new LiveMeetManager.StartCallback() {
                        @Override
                        public void onStarted(String meetId) {
                            Invitees invitees = new Invitees();
                            List<String> userIds = new ArrayList<>();
                            userIds.add(ChatPresenter.this.peer.getUserId());
                            invitees.setUserIds(userIds);
                            if (userIds.isEmpty()) {
                                List<String> emails = new ArrayList<>();
                                emails.add(ChatPresenter.this.peer.getEmail());
                                invitees.setEmails(emails);
                            }
                            LiveMeetManager.getInstance().inviteToMeetFromOptions(invitees, null, null);
                            if (ChatPresenter.this.view != null) {
                                ChatPresenter.this.view.showError(meetId);
                                ChatPresenter.this.view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (ChatPresenter.this.view != null) {
                                ChatPresenter.this.view.hideProgress();
                            }
                        }
                    });
                }
            } else {
                loadMembers();
            }
        }
        Log.d(TAG, "startAudioCall: end");
    }

    // A local board is synced to the server once before the requested action can run.
    private boolean trySyncLocalBoard(ActionRequest.ActionType action) {
        if (this.meetRequested || !this.binder.isLocal()) {
            return false;
        }
        // meetRequested is set right after the sync starts, so a second call while the sync runs
        // does not start another one.
        ThreadUtils.syncLocalBoard(this.binder.getObjectId(), new SyncLocalBoardCallback(this, action));
        this.meetRequested = true;
        return true;
    }

    /**
     * The id is cleared as soon as the delete is requested, whatever its outcome, so later calls
     * from onUpToDate, onBinderError or onUpToDateFailed do not repeat it.
     */
    private void deleteLocalBoard() {
        if (!TextUtils.isEmpty(this.localBoardId)) {
            ThreadUtils.deleteLocalBoard(this.localBoardId, new ResultCallback<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.i(ChatPresenter.TAG, "deleteLocalBoard: ");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w(ChatPresenter.TAG, "deleteLocalBoard: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                }
            });
            this.localBoardId = null;
        }
    }

    /**
     * Looks for a member of unknown type, without inherited access, whose user id differs from the
     * meet's peer. Members come from the board stub when present, otherwise from the board info's
     * binder; the peer comes from the board info in both cases. Without a peer, a new
     * BoardUserGroup supplies the id to compare with.
     */
    private boolean hasOtherActiveMember() {
        BoardUserGroup currentUser;
        List<BoardUserGroup> allMembers;
        if (this.binder != null) {
            allMembers = this.binder.getMembers();
            currentUser = BinderUtil.getPeerOfMeet(this.boardInfo);
        } else if (this.boardInfo != null) {
            allMembers = this.boardInfo.getBoardBinder().getMembers();
            currentUser = BinderUtil.getPeerOfMeet(this.boardInfo);
        } else {
            allMembers = Collections.emptyList();
            currentUser = null;
        }
        if (currentUser == null) {
            currentUser = new BoardUserGroup();
        }
        for (BoardUserGroup member : allMembers) {
            if (member.isUnknownType() && !member.isInheritedAccess() && !member.getUserId().equals(currentUser.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps bus payload types to view calls. Types 214 and 237 are also removed from the EventHub
     * after handling, even with no view attached; the other types are not removed here, and
     * unknown types are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        switch (payload.getType()) {
            case 214:
                if (this.view != null) {
                    this.view.hideEmptyView();
                }
                EventHub.getInstance().removeEvent(payload);
                return;
            case 217:
                if (this.view != null) {
                    this.view.showEmptyView();
                    return;
                }
                return;
            case 220:
                // The payload data for this type is treated as a collection of boards; the warning
                // shows only when it holds this board info and that is a user board.
                if (((Collection) payload.getData()).contains(this.boardInfo) && this.boardInfo.isUserBoard() && this.view != null) {
                    this.view.showAssigneeWarning();
                    return;
                }
                return;
            case 228:
                if (this.view != null) {
                    this.view.hideSearchBar();
                    return;
                }
                return;
            case 229:
                if (this.view != null) {
                    this.view.showMemberCount();
                    return;
                }
                return;
            case 230:
                if (this.view != null) {
                    this.view.refreshMemberList();
                    return;
                }
                return;
            case 231:
                if (this.view != null) {
                    this.view.showAddMemberDialog();
                    return;
                }
                return;
            case 233:
                if (this.view != null) {
                    this.view.showInviteSent();
                    return;
                }
                return;
            case 237:
                if (this.view != null) {
                    this.view.showProgress();
                }
                EventHub.getInstance().removeEvent(payload);
                return;
            default:
                return;
        }
    }
}

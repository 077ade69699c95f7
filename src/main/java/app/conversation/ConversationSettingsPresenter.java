/*
 * Drives a conversation settings screen: it loads one binder through BinderService, turns its
 * member lists into sorted, sectioned rows for a ContactInviteView, and answers permission
 * questions such as edit, invite, leave and delete. setData must run first, since it creates
 * binderDetail, pinRepository, binderWatcher and the other per-binder objects that later callbacks
 * use. attachView then resets isLoaded and starts loadContent, and the onUpToDate callback marks
 * the binder loaded, fetches attachments, members and teams, and starts binderWatcher. Many checks
 * branch on isLoaded, reading the lightweight UserBinder before loading and the Board afterwards.
 * detachView removes the listeners registered in setData and attachView, and destroy drops the
 * view, so most callbacks check view for null before touching it.
 */
package app.conversation;

import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;
import app.binder.UserRelationInteractorImpl;
import app.chat.Chat;
import app.chat.ChatController;
import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.collab.PinRepository;
import app.collab.PresenceManager;
import app.collab.RelationManager;
import app.collab.RepositoryListener;
import app.collab.UserDirectory;
import app.core.InteractorFactory;
import app.core.KeyedCache;
import org.greenrobot.eventbus.Subscribe;
import app.events2.EventBus;
import app.events2.Payload;
import app.image.ActionDispatcher;
import app.image.ActionListener;
import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.FormFieldState;
import app.image.WorkflowUtil;
import app.livechat.MEPClientDelegate;
import app.meet.client.FeatureConfig;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.members.MemberPresenter;
import app.members.UsersUpdateListener;
import app.model.Board;
import app.model.BoardTag;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.FeedReference;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.session.SessionHolder;
import app.item.ChatItem;
import app.update.TracerManager;
import app.util2.ThreadUtils;

import com.belrazo.binder.ui.chat.ChatPresenterImpl;
import com.belrazo.mepsdk.timeline.TimelineUtils;
import com.belrazo.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConversationSettingsPresenter implements MemberListView, BinderService.AttachmentListener,
        BinderService.MemberListener, PresenceManager.PresenceUpdateListener {
    private static final String TAG = "ConversationSettings";
    /**
     * Shared ordering for refreshView; compareMembers gives the rules.
     */
    static final Comparator<ChatItemWrapper> ITEM_COMPARATOR = ConversationSettingsPresenter::compareMembers;
    /**
     * Handles archive, favorite, notification level and activation requests for the current
     * binder.
     */
    private final TransactionManager notificationService;
    /**
     * Used for join requests: approveRequest adds a user and declineRequest removes one, and its
     * presenceListener delivers pending users to the view.
     */
    private final MemberPresenter chatService;
    private final BinderService binderService;
    /**
     * Taken from the org manager at construction; attachView registers this presenter as a batch
     * listener and detachView removes it, feeding onPresenceUpdated.
     */
    private final PresenceManager presenceService;
    /**
     * Session info source: it resolves the board relation for relation chats and carries the
     * groupListener subscription.
     */
    private final RelationManager groupStore;
    /**
     * Read once at construction from the current profile's permissions, so later permission
     * changes are not seen by this presenter.
     */
    private final boolean isClientUser;
    /**
     * False until onUpToDate or onThumbnailUpdated fires, and reset by attachView; it chooses
     * whether checks read binderDetail or binder.
     */
    private boolean isLoaded = false;
    private ContactInviteView view;
    private UserBinder binder;
    private ChatController chatController;
    private ActionDispatcher binderWatcher;
    /**
     * Seeded from pinRepository's item count in onUpToDate and then moved up and down by the sizes
     * of created and deleted collections, with no lower bound.
     */
    private int bookmarkCount;
    /**
     * Only assigned for relation chats in setData; it stays null for every other binder type, and
     * resendInvitation treats null like a relation without an email.
     */
    private UserRelation memberGroup;
    private UserDirectory groupSubscriber;
    /**
     * Rebuilt by applyMembers from the latest member fetch, minus the bots that are split out;
     * getMemberCount and getDisplayMembers read it.
     */
    private final List<BoardUserGroup> activeMembers = new ArrayList<>();
    /**
     * Rebuilt by applyMembers from the board's getActiveUsersAll list after type-specific
     * filtering, not from the fetch result.
     */
    private final List<BoardUserGroup> leftMembers = new ArrayList<>();
    /**
     * Cleared and refilled by every refreshView that runs while a view is attached; getRoleMap
     * hands out this same map, so callers see later refills.
     */
    private final HashMap<String, FormFieldState> roleMap = new HashMap<>();
    private Board binderDetail;
    /**
     * Set only by checkSuspended from the suspension attachment; it feeds updateChatEnabled and
     * canEditBinder.
     */
    private boolean isSuspended;
    /**
     * When true, members that came from a team are left out of the individual rows and the teams
     * list is shown instead.
     */
    private boolean showTeams = true;
    /**
     * Replaced wholesale by the queryTeams result, after which onMembersAdded and onMembersRemoved
     * modify whichever list object it currently holds.
     */
    private List<BoardUserGroup> teams = new ArrayList<>();
    /**
     * Taken from the self member's isFromTeam flag in applyMembers; canEditMembers requires it to
     * be false.
     */
    private boolean isOwner = false;

    private PinRepository pinRepository;
    /**
     * The last list passed to queryPresence; onPresenceUpdated writes presence statuses into these
     * same user objects.
     */
    List<BoardUserGroup> presenceUsers;

    private UserRelationInteractorImpl shareController;
    /**
     * Reacts to lifecycle events for the loaded binder; it is registered with binderService in the
     * constructor, before any view or binder exists.
     */
    private final BinderService.BinderEventListener binderListener = new BinderService.BinderEventListener() {
        @Override
        public void onBinderDeleted() {
            Log.d(TAG, "onBinderDeleted");
            // Deletion of the binder hands control back to the view to reload the whole screen.
            if (view != null) {
                view.requestReload();
            }
        }

        @Override
        public void onBinderUpdated() {
            Log.d(TAG, "onBinderUpdated");
            // Only the header and button states are refreshed here; the member list is rebuilt
            // through the member events below.
            if (view != null) {
                view.updateAbstractView();
                view.updateMuteSettings();
                view.updateShareWorkspaceVisibility();
                updateChatEnabled();
                view.updateActivateButton(binderDetail);
                view.updateLeaveDeleteButtons();
            }
        }

        @Override
        public void onThumbnailUpdated() {
            Log.d(TAG, "onBinderUpToDate");
            // This path also marks the binder loaded, so the isLoaded checks switch to
            // binderDetail even if onUpToDate has not fired.
            isLoaded = true;
            reloadMembers(false);
            autoAcceptBinder(binder);
        }

        @Override
        public void onUpToDate(boolean isUpToDate) {
            Log.d(TAG, "onBinderLoadSuccess, upToDate={}", isUpToDate);
            isLoaded = true;
            // Attachments arrive asynchronously, so isSuspended may still be false while the view
            // updates below run; checkSuspended refreshes again once they arrive, and errors are
            // ignored.
            binderService.fetchAllAttachments(new ResultCallback2<List<BoardTag>>() {
                @Override
                public void onResult(List<BoardTag> attachments) {
                    checkSuspended(attachments);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
            // The listener keeps bookmarkCount in step after this initial count is taken from the
            // repository's current items.
            pinRepository.addListener(bookmarkCountListener);
            bookmarkCount = pinRepository.getItems().size();
            if (view != null) {
                view.showBookmarkCount(bookmarkCount);
            }

            // Whether the binder is accepted depends only on the UserBinder's status, not on the
            // loaded board.
            autoAcceptBinder(binder);
            if (view != null) {
                view.updateAbstractView();
                view.updateMuteSettings();
                view.updateShareWorkspaceVisibility();
                view.updateLeaveDeleteButtons();
                view.updateDuplicateButton();
                // Members and teams are only fetched when a view is attached at this moment;
                // without one the lists stay as they were until another member event arrives.
                fetchMembers();
                if (showTeams) {
                    subscribeTeams();
                }
                updateChatEnabled();
                view.updateActivateButton(binderDetail);
            }

            // Starts the ActionDispatcher whose add, remove and update events each trigger
            // refreshView through binderEventListener.
            binderWatcher.load();
        }

        @Override
        public void onMembersCreated(List<BoardUserGroup> newMembers) {
            Log.d(TAG, "onBinderMembersCreated()");
            reloadMembers(false);
        }

        @Override
        public void onItemsAdded(List<BoardUserGroup> updatedMembers) {
            Log.d(TAG, "onBinderMembersDeleted()");
            boolean isLeft = false;
            for (BoardUserGroup member : updatedMembers) {
                if (member.isMyself()) {
                    isLeft = true;
                    break;
                }
            }
            Log.d(TAG, "isLeft = {}", isLeft);
            reloadMembers(isLeft);
        }

        @Override
        public void onItemsRemoved(List<BoardUserGroup> updatedMembers) {
            Log.d(TAG, "onBinderMembersUpdated()");
            if (view != null) {
                view.updateAbstractView();
            }

            reloadMembers(false);
            updateChatEnabled();
        }
    };
    /**
     * Registered with the activity manager in setData; it picks out the entry whose board id
     * matches the current binder and mirrors its archive and favorite state into the view, which
     * must be attached because view is not null-checked here.
     */
    private final RepositoryListener<UserBinder> binderListListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> items) {
        }

        @Override
        public void onItemsCreated(Collection<UserBinder> items) {
            for (UserBinder item : items) {
                if (item.getBoardId().equals(binder.getBoardId())) {
                    view.updateArchiveButton(item.isRelation());
                    break;
                }
            }
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {
            for (UserBinder item : items) {
                if (item.getBoardId().equals(binder.getBoardId())) {
                    view.updateArchiveButton(item.isRelation());
                    view.updatePinSwitch(TimelineUtils.canManageBinder(binder), item.isFavorite());
                    break;
                }
            }
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
        }
    };
    /**
     * Subscribed only when setData found a relation for a relation chat, and unsubscribed in
     * detachView with the same memberGroup.
     */
    private final RelationManager.RelationListener groupListener = new RelationManager.RelationListener() {
        @Override
        public void onRelationUpdated(UserRelation group) {
            if (view != null) {
                view.updateAbstractView();
                refreshView();
                updateChatEnabled();
            }
        }


        @Override
        public void onRelationDeleted(UserRelation group) {
            // Runs even without a view, but updateChatEnabled returns early when view is null.
            updateChatEnabled();
        }
    };

    /**
     * Handed to MemberPresenter at construction; the wildcard list is copied into a new ArrayList
     * typed for the view.
     */
    private final UsersUpdateListener presenceListener = new UsersUpdateListener() {
        @Override
        public void onUsersChanged(List<? extends BoardUserGroup> members) {
            if (view != null) {
                view.showJoinRequests(new ArrayList<BoardUserGroup>(members));
            }
        }
    };
    /**
     * Updates are ignored; only creations and deletions change the count, by the size of each
     * collection.
     */
    private ChangeListener<FeedReference> bookmarkCountListener = new ChangeListener<FeedReference>() {
        @Override
        public void onItemsUpdated(Collection<FeedReference> items) {

        }

        @Override
        public void onItemsCreated(Collection<FeedReference> items) {
            bookmarkCount += items.size();
            if (view != null) {
                view.showBookmarkCount(bookmarkCount);
            }
        }

        @Override
        public void onItemsDeleted(Collection<FeedReference> items) {
            bookmarkCount -= items.size();
            if (view != null) {
                view.showBookmarkCount(bookmarkCount);
            }
        }
    };


    /**
     * Registers binderListener and this presenter's attachment and member callbacks on a new
     * BinderInteractor before any binder is set, so events can only be useful once setData and
     * attachView have run.
     */
    public ConversationSettingsPresenter() {
        this.isClientUser = MyProfileInteractorImpl.getInstance().getPermissions().isClientUser();
        this.notificationService = new UserBindersInteractorImpl();
        this.binderService = new BinderInteractor();
        this.binderService.addBinderCallbacks(binderListener, this);
        this.chatService = new MemberPresenter(binderService, presenceListener);
        this.presenceService = MepCoreManager.getInstance().getOrgManager();
        this.groupStore = MepCoreManager.getInstance().getSessionInfo();
    }


    /**
     * Installed as the chat filter in setData; it returns false for every input.
     */
    private static boolean reportChatError(ChatItem status, User peerUser) {

        if (peerUser != null) {
            ((MEPClientDelegate) MEPClient.getClientDelegate()).getResendInvitationListener();
        }

        return false;
    }

    /**
     * Installed as the chat controller's sorter in setData; it returns true for every call.
     */
    private static boolean alwaysAllow() {
        return true;
    }

    /**
     * Orders rows as: self first, then members before non-members, then among members those
     * neither pending nor removed before pending or removed ones, with the rest ordered by
     * case-insensitive name. For example, a pending member Amy and an active member Bob give Bob
     * then Amy, while two active members Amy and bob give Amy then bob.
     */
    private static int compareMembers(ChatItemWrapper lhs, ChatItemWrapper rhs) {
        if (lhs.isSelf()) {
            return -1;
        } else if (rhs.isSelf()) {
            return 1;
        } else if (lhs.isMember() && !rhs.isMember()) {
            return -1;
        } else if (!lhs.isMember() && rhs.isMember()) {
            return 1;
        } else if (lhs.isMember() && rhs.isMember()) {
            if ((lhs.isPending() || lhs.isRemoved()) && !rhs.isPending() && !rhs.isRemoved()) {
                return 1;
            } else if (!lhs.isPending() && !lhs.isRemoved() && (rhs.isPending() || rhs.isRemoved())) {
                return -1;
            }
        }

        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }

    /**
     * Splits sorted rows for board-type binders into workflow participants and everyone else. For
     * example, with participant names {u1,u2}, rows [u3,u1,u2] and u2 deleted, the view receives
     * [u1,u2] with count 1 and [u3] with participantCount minus 1. An empty or null list returns
     * without updating the view, which then keeps its previous rows.
     */
    private void fillPinnedSection(List<BoardUserGroup> chatItems, int participantCount) {
        if (chatItems == null || chatItems.isEmpty()) {
            return;
        }

        Set<String> names = WorkflowUtil.getParticipantNames(binderDetail.getWorkflow());
        List<BoardUserGroup> pinnedItems = new ArrayList<>();
        int pinCount = 0;
        for (BoardUserGroup item : chatItems) {
            // Stops scanning once as many rows have been pinned as there are participant names.
            if (pinnedItems.size() == names.size()) {
                break;
            }
            for (String key : names) {
                if (key.equals(item.getUserId())) {
                    pinnedItems.add(item);
                    // Deleted participants still appear in the pinned section but are not counted
                    // in its number.
                    if (!item.isBoardUserDeleted()) {
                        pinCount++;
                    }
                }
            }
        }
        // Whatever remains after removing the pinned rows forms the second section, so
        // participants are never listed twice.
        chatItems.removeAll(pinnedItems);
        if (view != null) {
            view.updateMemberView(pinnedItems, pinCount, chatItems, participantCount - pinCount);
        }
    }

    /**
     * Uses the filtered fetch; a true isDeleted makes the result decide between re-rendering and
     * asking the view to reload the screen. Fetch errors are ignored, leaving the current lists in
     * place.
     */
    private void reloadMembers(boolean isDeleted) {
        if (binderService != null) {
            binderService.fetchMembersFiltered(false, new ResultCallback2<List<BoardUserGroup>>() {
                @Override
                public void onResult(List<BoardUserGroup> members) {
                    // Finding self in the fresh list means the current user is still present, so
                    // the list is applied; otherwise the screen is reloaded instead of showing a
                    // list without the user.
                    if (isDeleted) {
                        boolean isLeft = false;
                        for (BoardUserGroup member : members) {
                            if (member.isMyself()) {
                                isLeft = true;
                                break;
                            }
                        }
                        if (isLeft) {
                            applyMembers(members);
                        } else {
                            Log.i(TAG, "I was deleted or leave from this binder");
                            if (view != null) {
                                view.requestReload();
                            }
                        }

                    } else {
                        applyMembers(members);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Splits the new member list into bots, which the view receives separately for its bots row, and
     * members shown as active. It then rebuilds leftMembers from the board's full user list.
     * binderDetail must be set before this runs.
     */
    private void applyMembers(List<BoardUserGroup> newMembers) {
        List<BoardUserGroup> removedMembers = new ArrayList<>();
        List<BoardUserGroup> selectMembers = new ArrayList<>();
        // A null list still clears activeMembers and still rebuilds leftMembers from binderDetail.
        if (newMembers != null) {
            for (BoardUserGroup member : newMembers) {
                // A bot is split out unless this is an inbox and the member is external.
                // External bots of an inbox stay in the active list.
                if (member.isBot() && (!binderDetail.isInbox() || !member.isExternalUser())) {
                    removedMembers.add(member);
                } else {
                    selectMembers.add(member);
                }
                // When self appears more than once, the last occurrence decides isOwner.
                if (member.isMyself()) {
                    isOwner = member.isFromTeam();
                }
            }
        }
        if (view != null) {
            // Bots are delivered before activeMembers is replaced, so the bots row never waits on
            // the rest of the rebuild.
            view.updateBotsView(removedMembers, removedMembers.size());
        }
        activeMembers.clear();
        activeMembers.addAll(selectMembers);
        leftMembers.clear();
        // Filtering is done in place on the returned list through its iterator, keeping by type:
        // relation boards keep only client users; otherwise external users are always kept, and
        // internal users are kept only when they are the peer of a direct chat, a client user in
        // an inbox viewed by a non-client, or a workflow participant of a board.
        List<BoardUserGroup> leftAll = binderDetail.getActiveUsersAll();
        for (Iterator<BoardUserGroup> iterator = leftAll.iterator(); iterator.hasNext(); ) {
            BoardUserGroup member = iterator.next();
            if (binderDetail.isRelation()) {
                if (member.isClientUser()) {
                    //do nothing
                } else {
                    iterator.remove();
                }
            } else {
                if (!member.isExternalUser()) {
                    if (!isDirectChat()) {
                        if (binderDetail.isInbox()) {
                            if (!isClientUser && member.isClientUser()) {
                                //do nothing
                            } else {
                                iterator.remove();
                            }
                        } else if (!binderDetail.isBoardType() || !isPinnedMember(member)) {
                            iterator.remove();
                        }

                    } else {
                        // When isDirectChat is true, only the peer member survives among
                        // internal users.
                        BoardUserGroup pendingMember = BinderUtil.getPeerMember(binderDetail);
                        if (!member.getUserId().equals(pendingMember.getUserId())) {
                            iterator.remove();
                        }
                    }
                }

            }
        }

        leftMembers.addAll(leftAll);

        // Social channels also list client users from the active set who are not already present,
        // using equals to detect duplicates.
        if (BinderUtil.isSocialChannel(binderDetail)) {
            for (BoardUserGroup active : binderDetail.getActiveUsers()) {
                if (!leftMembers.contains(active)) {
                    if (active.isClientUser()) {
                        leftMembers.add(active);
                    }
                }
            }
        }

        // The view calls run after refreshView so the rebuilt sections are in place before the
        // list is refreshed.
        refreshView();

        if (view != null) {
            view.updateAbstractView();
            view.updateLeaveDeleteButtons();
            view.updateDuplicateButton();
        }
    }

    /**
     * Only a binder whose status is 10 triggers the accept request, and its outcome is only
     * logged; both onUpToDate and onThumbnailUpdated call this.
     */
    private void autoAcceptBinder(UserBinder binder) {
        if (binder.getStatus() == 10) {
            Log.d(TAG, "acceptBinder(): auto join to the binder");
            InteractorFactory.getInstance().getNotificationInteractor().acceptBinder(binder, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Unlike reloadMembers, this uses the unfiltered fetch and always applies the result, with no
     * check for the current user; errors are ignored.
     */
    private void fetchMembers() {
        binderService.fetchMembers(new ResultCallback2<List<BoardUserGroup>>() {
            @Override
            public void onResult(List<BoardUserGroup> members) {
                applyMembers(members);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Linear scan of the workflow participant names; non-board types are never pinned.
     */
    private boolean isPinnedMember(BoardUserGroup item) {
        if (binderDetail.isBoardType()) {
            for (String key : WorkflowUtil.getParticipantNames(binderDetail.getWorkflow())) {
                if (item.getUserId().equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the current teams at once but does not refresh the view when the result arrives, so
     * the new teams show up on the next refreshView.
     */
    private void subscribeTeams() {
        teams.clear();
        binderService.queryTeams(new ResultCallback2<List<BoardUserGroup>>() {
            @Override
            public void onResult(List<BoardUserGroup> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                teams = result;
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * Rebuilds the visible list from activeMembers, leftMembers and, when showTeams is set, teams,
     * then sorts it with ITEM_COMPARATOR and routes it to one of three section layouts. The count
     * passed on is activeMembers.size(), even though the list also holds leftMembers and teams.
     */
    private void refreshView() {
        List<ChatItemWrapper> result = new ArrayList<>();
        List<BoardUserGroup> chatItems = new ArrayList<>();

        for (BoardUserGroup item : activeMembers) {
            if (showTeams && item.isFromTeam()) {
                continue;
            }
            chatItems.add(item);
            ChatItemWrapper wrapper = ChatItemWrapper.wrap(item);
            // The name override is switched on for every wrapper while sorting and switched off
            // again before the items are handed to the view.
            wrapper.setNameOverridden(true);
            result.add(wrapper);
        }

        for (BoardUserGroup item : leftMembers) {
            if (showTeams && item.isFromTeam()) {
                continue;
            }
            ChatItemWrapper wrapper = ChatItemWrapper.wrap(item);
            wrapper.setNameOverridden(true);
            result.add(wrapper);
        }

        if (showTeams) {
            for (BoardUserGroup item : teams) {
                ChatItemWrapper wrapper = ChatItemWrapper.wrap(item);
                wrapper.setNameOverridden(true);
                result.add(wrapper);
            }
        }

        // Without an attached view nothing is sorted and roleMap is left as it was.
        if (view != null) {
            Collections.sort(result, ITEM_COMPARATOR);
            List<BoardUserGroup> sortedItems = new ArrayList<>();
            for (ChatItemWrapper chatItem : result) {
                chatItem.setNameOverridden(false);
                sortedItems.add(chatItem.getItem());
            }

            roleMap.clear();
            roleMap.putAll(BinderActionUtil.getBinderUserStates(binderDetail));
            // Relation chats, inboxes and 1:1 conversations with a client split out external and
            // client users. Board types split out workflow participants. Everything else is shown as
            // one section.
            if (binder.isRelationChat()
                    || binder.isInbox()
                    || BinderUtil.isMeetOwnedByMe(binder)) {
                fillOtherSection(sortedItems, activeMembers.size());
            } else if (binder.isBoardType()) {
                fillPinnedSection(sortedItems, activeMembers.size());
            } else {
                view.updateMemberView(sortedItems, activeMembers.size(), null, 0);
            }

            view.hideFloatingView();
        }
    }

    /**
     * True when the current user's status is 0: the board's self member once loaded, where a
     * missing self member gives false, or the UserBinder's status before loading.
     */
    private boolean isNotJoined() {
        if (isLoaded) {
            BoardUserGroup selfMember = binderDetail.getSelfBoardUser();
            return ((selfMember != null) && (selfMember.getStatus() == 0));
        } else {
            return (binder.getStatus() == 0);
        }
    }

    /**
     * Only relation boards change the pending-client control; for any other type the view's
     * current setting is left untouched.
     */
    private void updateChatEnabled() {
        if (view == null || binderDetail == null) {
            return;
        }


        if (!binderDetail.isRelation()) {
            return;
        }

        int status = BinderUtil.getChannelStatus(binderDetail);
        boolean enabled = false;
        // The local check comes first, so a local board stays disabled even with status 10 or 20.
        // A suspended, non-inactive board is enabled whatever its status.
        if (binderDetail.isLocal()) {
            enabled = false;
        } else if (status == 10 || status == 20 || (isSuspended && !binderDetail.isInactive())) {
            enabled = true;
        }

        view.setPendingClientVisible(enabled);
    }

    /**
     * The password is Base64-encoded before it goes into the query string. Base64.NO_WRAP keeps
     * line breaks out of the URL.
     */
    private static String buildWebSocketUrl(Board binderDetail) {
        // The domain comes from the session and the id is inserted as it stands; only the password
        // goes through Base64.
        SessionHolder holder = SessionHolder.getInstance();
        return String.format("https://%s/ws?id=%s&pwd=%s", holder.getDomain(),
                binderDetail.getWebSocketId(), Base64.encodeToString(
                        binderDetail.getWebSocketPassword().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /**
     * Moves external and client users into the second section and keeps everyone else first, the
     * reverse order of fillPinnedSection. For example, participantCount 5 and rows [A internal, B
     * client, C external deleted] give [A] with count 4 and [B,C] with count 1, because deleted C
     * is not counted.
     */
    private void fillOtherSection(List<BoardUserGroup> chatItems, int participantCount) {
        if (chatItems == null || chatItems.isEmpty()) {
            return;
        }

        List<BoardUserGroup> pinnedItems = new ArrayList<>();
        int pinCount = 0;
        for (BoardUserGroup item : chatItems) {
            if (item.isExternalUser() || item.isClientUser()) {
                pinnedItems.add(item);
                // A deleted client user still counts when the binder is a social meet.
                if (!item.isBoardUserDeleted() || (item.isClientUser() && BinderUtil.isSocialMeet(binder))) {
                    pinCount++;
                }
            }
        }
        chatItems.removeAll(pinnedItems);
        if (view != null) {
            view.updateMemberView(chatItems, participantCount - pinCount, pinnedItems, pinCount);
        }
    }

    /**
     * Acts on the first attachment with the suspension key and then returns; isSuspended becomes
     * true only for the exact value "1", and a list without that key leaves isSuspended unchanged.
     */
    private void checkSuspended(List<BoardTag> attachments) {
        if (attachments == null) {
            return;
        }
        for (BoardTag attachment : attachments) {
            if (attachment.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                isSuspended = "1".equals(attachment.getValue());

                if (view != null) {
                    view.setHasOptions(isSuspended);
                }
                refreshView();
                updateChatEnabled();
                return;
            }
        }
    }

    /**
     * Sends the single current binder id with the three flags; success tells the view the options
     * changed.
     */
    @Override
    public void updateOptions(boolean renew, boolean resync, boolean inactive) {
        List<String> binderIds = new ArrayList<>();
        binderIds.add(binder.getId());
        if (notificationService != null) {
            notificationService.markBindersAsArchived(binderIds, renew, resync, inactive, new ResultCallback2<List<String>>() {
                @Override
                public void onResult(List<String> result) {
                    if (view != null) {
                        view.onOptionsUpdated();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // The retry dialog re-runs updateOptions with the same flags.
                    if (view != null) {
                        view.showNetworkErrorDialog(errorCode, (dialog, which) -> updateOptions(renew, resync, inactive));
                    }
                }
            });
        }
    }

    @Override
    public void onAttachmentsAdded(List<BoardTag> attachments) {
        checkSuspended(attachments);
    }

    /**
     * Keeps the list so onPresenceUpdated can later write statuses into the same user objects; on
     * success the view is told about exactly these users, and failures are only logged.
     */
    @Override
    public void queryPresence(List<BoardUserGroup> userList) {
        presenceUsers = userList;
        presenceService.queryUserPresence(userList, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.notifyMembersChanged(userList);
                }
            }

            @Override
            public void onError(int status, String errorMessage) {
                Log.d(TAG, "query presence status failed, code={}, msg={}",
                        status, errorMessage);
            }
        });
    }

    @Override
    public boolean isSearchVisible() {
        // The search is shown only while the meet is live.
        return BinderUtil.isMeetLive(binder);
    }

    /**
     * Must run before attachView and before the binder loads, because it creates binderDetail,
     * pinRepository, binderWatcher and the chat controller used by later callbacks. showTeams is
     * reset to true for each binder.
     */
    @Override
    public void setData(UserBinder binder) {
        this.binder = binder;
        showTeams = true;
        // Only relation chats get a relation subscription and a chat-manager listener; for other
        // types memberGroup stays null.
        if (binder.isRelationChat()) {
            this.memberGroup = groupStore.getBoardRelation(this.binder);
            if (memberGroup != null) {
                groupStore.subscribeRelation(memberGroup, groupListener);
            }
            this.groupSubscriber = MepCoreManager.getInstance().getChatManager();
            groupSubscriber.addItemListener(new RepositoryListener<UserRelation>() {
                @Override
                public void onItemsLoaded(Collection<UserRelation> items) {
                }

                @Override
                public void onItemsCreated(Collection<UserRelation> items) {
                    // The relation is looked up again only while the current one has relation
                    // status 0; any other status keeps the existing object.
                    if (memberGroup != null && memberGroup.getRelationStatus() == 0) {
                        memberGroup = groupStore.getBoardRelation(ConversationSettingsPresenter.this.binder);
                    }
                    if (view != null) {
                        view.updateAbstractView();
                    }
                }

                @Override
                public void onItemsUpdated(Collection<UserRelation> items) {
                }

                @Override
                public void onItemsDeleted(Collection<UserRelation> items) {
                }
            });
        }
        // A Board carrying only the board id is created here; checks that run before loading read
        // binder instead of this object.
        this.binderDetail = new Board();
        this.binderDetail.setObjectId(this.binder.getBoardId());
        this.shareController = new UserRelationInteractorImpl();
        this.shareController.init(TracerManager.getTracer(), null);
        // A controller cached under the board id is reused as it is; only a newly built one gets
        // the filter and sorter installed.
        this.chatController = (ChatController) KeyedCache.getInstance().get(this.binder.getBoardId(), "ChatController");
        if (this.chatController == null) {
            this.chatController = new ChatController(new Chat(this.binder), false);
            this.chatController.setChatFilter(ConversationSettingsPresenter::reportChatError);
            this.chatController.setSorter(ConversationSettingsPresenter::alwaysAllow);
        }

        this.pinRepository = new PinRepository(TracerManager.getTracer(), this.binder.getBoardId());
        // Registration lets onSubscribeEvent receive Payload events; detachView unregisters it.
        EventBus.register(this);

        MepCoreManager.getInstance().getActivityManager().addListener(binderListListener);
        // binderEventListener is a field initializer, so it is already set at construction even
        // though it is declared below this method.
        this.binderWatcher = new ActionDispatcher(binderDetail, binderEventListener);
    }

    /**
     * Any add, remove or update reported by binderWatcher rebuilds the whole member list.
     */
    private final ActionListener binderEventListener = new ActionListener() {
        @Override
        public void onAdd(List<? extends EntityBase> list) {
            refreshView();
        }

        @Override
        public void onRemove(List<? extends EntityBase> list) {
            refreshView();
        }

        @Override
        public void onUpdate(List<? extends EntityBase> list) {
            refreshView();
        }
    };

    /**
     * Social type 0 resends through the relation's invite URL unless the AI assistant is enabled
     * or the relation has no email, in which case the view's resend UI opens. Other social types
     * recreate the social connection for the current user, and a missing self member just clears
     * the progress. Errors offer a retry that re-runs this method with the same anchor.
     */
    @Override
    public void resendInvitation(View anchor) {
        if (shareController != null && binder != null) {
            if (binder.getSocialType() == 0) {
                // memberGroup is only assigned for relation chats. A missing one is treated like
                // one without an email.
                if (ChatPresenterImpl.isAiAssistantEnabled() || memberGroup == null || TextUtils.isEmpty(memberGroup.getEmail())) {
                    if (view != null) {
                        view.openResendInvite(anchor);
                    }
                } else {
                    // The relation is fetched again from session info here rather than using
                    // memberGroup.
                    shareController.retrieveInviteUrl(MepCoreManager.getInstance().getSessionInfo().getBoardRelation(binder), true, new ResultCallback2<String>() {
                        @Override
                        public void onResult(String email) {
                            if (view != null) {
                                view.updatePendingProgress(binder, true);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.updatePendingProgress(binder, false);
                                view.showNetworkErrorDialog(errorCode, (dialog, which) -> resendInvitation(anchor));
                            }
                        }
                    });
                }

            } else {
                BoardUserGroup selfUser = RelationManager.findSelfMemberOfBoard(binder);
                if (selfUser == null) {
                    if (view != null) {
                        view.updatePendingProgress(binder, false);
                    }
                    return;
                }
                shareController.createSocialConnectionWithInvitation(selfUser.getUserId(), selfUser.getEmail(),
                        selfUser.getUniqueId(), binder.getSocialType(), new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void result) {
                                if (view != null) {
                                    view.updatePendingProgress(binder, true);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (view != null) {
                                    view.updatePendingProgress(binder, false);
                                    view.showNetworkErrorDialog(errorCode, (dialog, which) -> resendInvitation(anchor));
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void reactivateSocialConnection(View anchor, String reason) {
        // Only social meets are reactivated; for other binders the call does nothing.
        if (shareController != null && BinderUtil.isSocialMeet(binder)) {
            shareController.reactivateSocialConnection(binder.getBoardId(), binder.getSocialType(),
                    reason, new ResultCallback2<Void>() {
                        @Override
                        public void onResult(Void result) {
                            if (view != null) {
                                view.updatePendingProgress(binder, true);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.updatePendingProgress(binder, false);
                                view.showNetworkErrorDialog(errorCode, (dialog, which) -> reactivateSocialConnection(anchor, reason));
                            }
                        }
                    });
        }
    }

    /**
     * A disabled chat config wins over everything else. Since setData assigns binder and
     * binderDetail together and binderDetail is never reset, the binderDetail branch is taken
     * after setData, and true is returned only before it.
     */
    @Override
    public boolean canRemoveMembers() {
        if (chatController != null && chatController.getChatConfig() != null &&
                !chatController.getChatConfig().isEnabled()) {
            return false;
        }
        if (binderDetail != null) {
            return !BinderUtil.isChannelSendBlocked(binderDetail);
        } else if (binder != null) {
            return !BinderUtil.isMeetSendBlocked(binder);
        } else {
            return true;
        }
    }

    /**
     * Every condition must hold: non-client viewer, plain chat, not archived, active account,
     * invites allowed, and not an inbox, board type or self binder.
     */
    @Override
    public boolean canInviteMembers() {
        boolean isLicensed = MEPClientInternal.isAccountActive();
        boolean shouldShow = MepCoreManager.getInstance().getBoardManager().isInviteAllowed();
        boolean isInbox = binderDetail != null && binderDetail.isInbox();

        return !isClientUser &&
                BinderUtil.isPlainChat(binderDetail) &&
                !binder.isArchived() &&
                isLicensed &&
                shouldShow &&
                !isInbox && !binder.isBoardType() && !binder.isSelfBinder();
    }

    @Override
    public void setFavorite(boolean favorite) {
        if (view != null) {
            view.ensureFloatView();
        }
        // Success and failure both reset the pin switch from binder.isFavorite(), the binder's
        // current state, not the requested value, so a failed request puts the switch back.
        notificationService.markBinderAsFavorite(binder, favorite, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                if (view != null) {
                    view.hideFloatingView();
                    view.updatePinSwitch(TimelineUtils.canManageBinder(binder), binder.isFavorite());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideFloatingView();
                    view.updatePinSwitch(TimelineUtils.canManageBinder(binder), binder.isFavorite());
                    view.showNetworkErrorDialog(errorCode, (dialog, which) -> setFavorite(favorite));
                }
            }
        });
    }

    /**
     * Writes each reported status into the sort order of the matching stored user, by user id,
     * then asks the view to refresh with null rather than a list, even when no users are stored.
     */
    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> data) {
        if (presenceUsers != null && presenceUsers.size() > 0) {
            for (PresenceInteractor.PresenceData pd : data) {
                for (User user : presenceUsers) {
                    if (pd.userId.equals(user.getUserId())) {
                        user.setSortOrder(pd.status);
                        break;
                    }
                }
            }
        }
        if (view != null) {
            view.notifyMembersChanged(null);
        }
    }

    @Override
    public void onAttachmentsUpdated(List<BoardTag> attachments) {
        checkSuspended(attachments);
    }

    @Override
    public void onAttachmentsRemoved(List<BoardTag> attachments) {
        checkSuspended(attachments);
    }

    /**
     * Counts only activeMembers; leftMembers and teams are not included.
     */
    @Override
    public int getMemberCount() {
        return activeMembers.size();
    }

    /**
     * Client users are never owners here; otherwise the binder types and ownership checks are read
     * from binderDetail once loaded and from binder before that.
     */
    @Override
    public boolean isOwner() {
        boolean result = false;
        if (isLoaded) {
            result = !isClientUser &&
                    (binderDetail.isRelation() ||
                            binderDetail.isInbox() ||
                            BinderUtil.isChannelOwnedByMe(binderDetail) ||
                            binderDetail.isBoardType()
                    );
        } else {
            result = !isClientUser &&
                    (binder.isRelationChat() ||
                            binder.isInbox() ||
                            BinderUtil.isMeetOwnedByMe(binder) ||
                            binder.isBoardType()
                    );
        }
        return result;
    }

    @Override
    public boolean isLoading() {
        if (chatController != null) {
            // Once detachView clears chatController this returns false.
            return chatController.isLoading(binder);
        }
        return false;
    }

    /**
     * MemberListener callbacks are registered in attachView only when showTeams is set; they edit
     * teams and rebuild the list.
     */
    @Override
    public void onMembersAdded(List<BoardUserGroup> userList) {
        teams.addAll(userList);
        refreshView();
    }

    @Override
    public void onMembersRemoved(List<BoardUserGroup> memberList) {
        teams.removeAll(memberList);
        refreshView();
    }

    @Override
    public void onMembersUpdated(List<BoardUserGroup> memberList) {
        refreshView();
    }

    @Override
    public boolean isBinderLoaded() {
        return isLoaded;
    }

    @Override
    public void leaveBinder() {
        if (view != null) {
            view.ensureFloatView();
        }
        // Leaves as the member that binderService reports as current; on success the view reloads,
        // and on failure only the progress is hidden.
        binderService.leaveBinder(binderService.getCurrentMember(), new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.d(TAG, "leave conversation[binder={}] successfully.", binder.getBoardId());
                if (view != null) {
                    view.hideFloatingView();
                    view.requestReload();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "leave conversation[binder={}] failed, error={}, msg={}.",
                        binder.getBoardId(), errorCode, errorMessage);
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public boolean isTeamEnabled() {
        // Requires the current user to own the binder and rules out direct, relation and self
        // binders.
        return isBinderOwner() && !binder.isDirectChat()
                && !binder.isRelationChat() && !binder.isSelfBinder();
    }

    @Override
    public void transferOwnership(BoardUserGroup selectedUser) {
        if (view != null) {
            view.ensureFloatView();
        }
        // Success only hides the progress; failure offers a retry with the same selected user.
        binderService.transferOwner(selectedUser, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showNetworkErrorDialog(errorCode,
                            (dialog, which) -> transferOwnership(selectedUser));
                }
            }
        });
    }

    @Override
    public boolean isBoardOwner() {
        // Every gate must pass: loaded, ownership transfer enabled for the org, board type or
        // plain chat, and chat editing allowed.
        if (!isLoaded) {
            return false;
        }
        if (!MepCoreManager.getInstance().getUserManager().getCurrentOrg().isOwnershipTransferEnabled()) {
            return false;
        }
        if (!binderDetail.isBoardType() && !BinderUtil.isPlainChat(binderDetail)) {
            return false;
        }
        if (!MepCoreManager.getInstance().getBoardManager().isChatEditAllowed()) {
            return false;
        }
        // A non-client user passes whether or not they own the board; a client user passes only as
        // the owner.
        return binderDetail.getOwner().isMyself() || !isClientUser;
    }

    @Override
    public void declineRequest(BoardUserGroup member) {
        if (view != null) {
            view.ensureFloatView();
        }
        // Removing the requesting user is how a join request is declined.
        chatService.removeUser(member, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void v) {
                if (view != null) {
                    view.hideFloatingView();
                    // Success sets a max count of 200. The failure path hides the floating view
                    // and shows the error.
                    view.showRequestResult(200);
                }
            }

            @Override
            public void onError(int status, String errorMessage) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showActivateError(status, errorMessage);
                }
            }
        });
    }

    @Override
    public Map<String, FormFieldState> getRoleMap() {
        return roleMap;
    }

    /**
     * A direct chat counts as having pending members, before and after loading (not "I own it":
     * an owner could not rename). applyMembers uses this to decide whether only the peer member is
     * kept.
     */
    @Override
    public boolean isDirectChat() {
        // Both branches read binder.isDirectChat(), so the answer does not depend on isLoaded.
        if (isLoaded) {
            return binder.isDirectChat();
        } else {
            return binder.isDirectChat();
        }
    }

    @Override
    public int getNotificationLevel() {
        return binder.getPushNotificationLevel();
    }

    /**
     * Undoes the registrations of setData and attachView and releases per-binder objects;
     * afterwards isLoading returns false and canRemoveMembers skips the chat config check.
     * binderListener stays registered with the disconnected binderService.
     */
    @Override
    public void detachView() {
        MepCoreManager.getInstance().getActivityManager().removeListener(binderListListener);
        EventBus.unregister(this);
        chatService.unregisterListener();
        binderService.disconnect();

        if (binderWatcher != null) {
            binderWatcher.release();
        }

        if (memberGroup != null) {
            groupStore.unsubscribeRelation(memberGroup, groupListener);
        }
        if (shareController != null) {
            shareController.reset();
            shareController = null;
        }
        if (pinRepository != null) {
            pinRepository.reset();
            pinRepository = null;
        }
        if (presenceService != null) {
            presenceService.removeBatchListener(this);
        }
        this.chatController = null;
    }

    /**
     * Only the view reference is dropped; callbacks still in flight find view null and skip their
     * UI work.
     */
    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void setNotificationLevel(int level) {
        // An unchanged level makes no request and shows no progress.
        if (getNotificationLevel() == level) {
            return;
        }
        if (view != null) {
            view.ensureFloatView();
        }
        notificationService.setNotificationLevel(binder, level, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.d(TAG, "update notification level[binder={}, level={}] successfully.",
                        binder.getBoardId(), level);
                if (view != null) {
                    view.updateMuteSettings();
                    view.hideFloatingView();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "update notification level[binder={}, level={}] failed, error={}, msg={}",
                        binder.getBoardId(), level, errorCode, errorMessage);
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    /**
     * Decides whether the conversation email is shown. Self binders never show it. Client users
     * need the org's client email setting and a direct, relation, workspace or board binder;
     * everyone else follows the board manager's email visibility.
     */
    @Override
    public boolean isRefreshing() {
        if (binder != null && binder.isSelfBinder()) {
            return false;
        }
        if (isClientUser) {

            if (!MepCoreManager.getInstance().getUserManager().getCurrentOrg().isClientEmailEnabled()) {
                Log.d(TAG, "showEmail: conversation email address for client users is unchecked");
                return false;
            }
            return binder != null && (binder.isDirectChat() ||
                    binder.isRelationChat() ||
                    binder.isWorkspace() ||
                    binder.isBoardType()
            );
        }
        return MepCoreManager.getInstance().getBoardManager().isEmailVisible();
    }

    @Override
    public void activateBinder(boolean isShared) {
        // Success is silent; only failures reach the view.
        notificationService.activateBinder(binder, isShared, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showActivateError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void copyInvitation() {
        // The callback ignores its result string and re-reads binderDetail, copying only if both
        // the id and password are non-empty at that moment; when both were missing it can run
        // twice, once per fetch.
        ResultCallback2<String> callback = new ResultCallback2<String>() {
            @Override
            public void onResult(String result) {
                if (view == null) {
                    return;
                }
                if (!TextUtils.isEmpty(binderDetail.getWebSocketId()) &&
                        !TextUtils.isEmpty(binderDetail.getWebSocketPassword())) {
                    view.copyInvitationText(buildWebSocketUrl(binderDetail));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        };
        boolean hasWsId = !TextUtils.isEmpty(binderDetail.getWebSocketId());
        boolean hasWsPwd = !TextUtils.isEmpty(binderDetail.getWebSocketPassword());
        // With both values already present the URL is copied at once and nothing is fetched.
        if (hasWsId && hasWsPwd) {
            if (view != null) {
                view.copyInvitationText(buildWebSocketUrl(binderDetail));
            }
        } else {
            if (!hasWsId) {
                binderService.fetchWebSocketId(null, callback);
            }
            if (!hasWsPwd) {
                binderService.fetchWebSocketPassword(callback);
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(Payload event) {
        // Only event type 221 matters; it triggers the filtered member reload, and every other
        // event is ignored.
        if (event.getType() == 221) {
            reloadMembers(false);
        }
    }

    @Override
    public boolean canEditMembers() {
        // Only non-client users with the leave-chat feature enabled, who are neither team-derived
        // members nor the binder owner, get past this gate; folder-type and send-blocked boards
        // are then excluded, and the result is true only when isNotRestricted is false.
        if (FeatureConfig.isLeaveChatEnabled() &&
                !isClientUser &&
                !isOwner && !isBinderOwner()) {
            if (binderDetail.isFolderTypeAlt()) {
                return false;
            }
            if (BinderUtil.isChannelSendBlocked(binderDetail)) {
                return false;
            }
            return binderDetail == null || !BinderUtil.isNotRestricted(binderDetail);
        }
        return false;
    }

    /**
     * Chat editing must be allowed and the board must not be the alternate folder type. Then,
     * reading binderDetail once loaded or binder before, the binder must not be send-blocked,
     * external or suspended, a direct chat must be owned by the current user, isNotJoined must be
     * true, and a client user must own a non-relation binder.
     */
    @Override
    public boolean canEditBinder() {
        if (!MepCoreManager.getInstance().getBoardManager().isChatEditAllowed()) {
            return false;
        }
        if (binderDetail.isFolderTypeAlt()) {
            return false;
        }

        if (isLoaded) {
            if (BinderUtil.isChannelSendBlocked(binderDetail) ||
                    BinderUtil.isExternalChannel(binderDetail) || isSuspended) {
                return false;
            }
            if (isDirectChat() && !BinderUtil.isChannelOwnedByMe(binderDetail)) {
                return false;
            }
            if (!isNotJoined()) {
                return false;
            }
            if (isClientUser && !binderDetail.getOwner().isMyself()) {
                return false;
            }

            if (binderDetail.isRelation() && isClientUser) {
                return false;
            }
        } else {
            if (BinderUtil.isMeetSendBlocked(binder) ||
                    BinderUtil.isExternalMeet(binder) || isSuspended) {
                return false;
            }
            if (isDirectChat() && !BinderUtil.isMeetOwnedByMe(binder)) {
                return false;
            }
            if (!isNotJoined()) {
                return false;
            }
            if (isClientUser && !binder.isOwnedByMe()) {
                return false;
            }

            if (binder.isRelationChat() && isClientUser) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding the screen does nothing; only becoming visible rebuilds the list and buttons.
        if (visible) {
            refreshView();
            if (view != null) {
                view.updateAbstractView();
                view.updateMuteSettings();
                view.updateLeaveDeleteButtons();
                view.updateDuplicateButton();
            }
        }
    }

    @Override
    public void removeMember(BoardUserGroup member) {
        // A null member is ignored without calling the service.
        if (member == null) {
            return;
        }
        binderService.deleteBinderMember(member, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "removeMember: completed");
                // Only boards with a delegated owner check the settings map after a removal; the
                // notice shows only when has_board_owner_delegate is present and true, and
                // settings errors are ignored.
                if (BinderUtil.isBoardOwnerDelegated(binderDetail)) {
                    binderService.fetchSettingsMap(new ResultCallback2<Map<String, Object>>() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                            if (result.containsKey("has_board_owner_delegate")) {
                                Boolean value = (Boolean) result.get("has_board_owner_delegate");
                                boolean hasDelegate = value;
                                Log.i(TAG, "fetchOwnerCap: value={}", value);
                                if (view != null && hasDelegate) {
                                    view.showOwnerDelegateNotice();
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.showNetworkErrorDialog(errorCode, (dialog, which) -> removeMember(member));
                }
            }
        });

    }

    @Override
    public boolean isEmptyOrHidden() {
        // True for every binder that is not a social meet.
        return !BinderUtil.isSocialMeet(binder);
    }

    @Override
    public boolean isSocialChannel() {
        // Loaded binders are checked as social channels on the board, unloaded ones as social
        // meets on the UserBinder.
        if (isLoaded) {
            return BinderUtil.isSocialChannel(binderDetail);
        }
        return BinderUtil.isSocialMeet(binder);
    }

    @Override
    public void approveRequest(BoardUserGroup member) {
        if (view != null) {
            view.ensureFloatView();
        }

        // Success reports 100; the error status 2407241 reports 110, and any other error only
        // hides the progress.
        chatService.addUser(member, true, new ResultCallback2<String>() {
            @Override
            public void onResult(String v) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showRequestResult(100);
                }
            }

            @Override
            public void onError(int status, String errorMessage) {
                if (view != null) {
                    view.hideFloatingView();
                    if (status == 2407241) {
                        view.showRequestResult(110);
                    }
                }
            }
        });
    }

    @Override
    public boolean isClientUser() {
        return isClientUser;
    }

    @Override
    public boolean canShowClientNotificationSettings() {
        // The feature config switch is checked before the org setting; either one can hide the
        // settings, and then only direct, inbox, relation, workspace and board binders qualify.
        if (FeatureConfig.isChatNotificationsSettingHidden()) {
            Log.d(TAG, "showClientNotificationSettings: disabled in feature config");
            return false;
        } else if (!MepCoreManager.getInstance().getUserManager().getCurrentOrg().isClientNotificationSettingsEnabled()) {
            Log.d(TAG, "showClientNotificationSettings: client notification settings is unchecked");
            return false;
        }
        return binder != null && (binder.isDirectChat() || binder.isInbox()
                || binder.isRelationChat() || binder.isWorkspace() || binder.isBoardType());
    }

    @Override
    public String getEmail() {
        return binderDetail.getEmail();
    }

    @Override
    public String getTitle() {
        // The channel name from the loaded board is used once loaded, and the meet name from the
        // UserBinder before that.
        return isLoaded ? BinderUtil.getChannelDisplayName(binderDetail) :
                BinderUtil.getMeetDisplayName(binder);
    }

    /**
     * Returns a new list of activeMembers plus teams when showTeams is set; leftMembers are not
     * included.
     */
    @Override
    public List<BoardUserGroup> getDisplayMembers() {
        List<BoardUserGroup> result = new ArrayList<>();
        result.addAll(activeMembers);
        if (showTeams) {
            result.addAll(teams);
        }
        return result;
    }

    @Override
    public void deleteBinder() {
        // Local boards are deleted through ThreadUtils without the floating progress view; every
        // other binder is deleted on the server by board id.
        if (binderDetail != null && binderDetail.isLocal()) {
            ThreadUtils.deleteLocalBoard(binderDetail.getObjectId(), new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    Log.i(TAG, "deleteLocalBoard: ");
                    if (view != null) {
                        view.requestReload();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, message);
                }
            });
            return;
        }
        if (view != null) {
            view.ensureFloatView();
        }
        binderService.deleteById(binder.getBoardId(), new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.i(TAG, "deleteBinder: ");
                if (view != null) {
                    view.hideFloatingView();
                    view.requestReload();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteBinder: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    /**
     * Once loaded with a known owner, the board decides; otherwise, including a loaded board with
     * no owner, the UserBinder's own flag is used.
     */
    public boolean isBinderOwner() {
        if (isLoaded) {
            BoardUserGroup ownerGroup = binderDetail.getOwner();
            if (ownerGroup != null) {
                return ownerGroup.isMyself();
            }
        }
        return binder.isOwnedByMe();
    }

    @Override
    public Board getBinderDetail() {
        // Returns the service's board settings, which need not be the binderDetail object this
        // presenter filters.
        if (binderService == null) {
            return null;
        }
        return binderService.getBinderSettings();
    }

    /**
     * Resets isLoaded and starts loadContent, so binder-based answers apply until onUpToDate;
     * setData must already have supplied binder. Member and presence listeners registered here are
     * removed in detachView.
     */
    @Override
    public void attachView(ContactInviteView view) {
        this.view = view;
        this.view.ensureFloatView();
        isLoaded = false;
        BinderUtil.openConversationForMeet(binder);
        binderService.loadContent(binder, null);
        if (showTeams) {
            binderService.registerMemberListener(this);
        }
        if (presenceService != null) {
            presenceService.addBatchListener(this);
        }
    }

    @Override
    public int getMaxMemberCount() {
        // Same value as getMemberCount: the number of active members.
        return getMemberCount();
    }

    @Override
    public boolean canDuplicate() {
        return !isClientUser && canEditBinder();
    }

    @Override
    public boolean canLeave() {
        // canLeave and canDelete are exact opposites, both based on isBinderOwner.
        return !isBinderOwner();
    }

    @Override
    public boolean canDelete() {
        return isBinderOwner();
    }

    @Override
    public boolean canShowBookmarks() {
        return MepCoreManager.getInstance().getBoardManager().canUseBookmarks();
    }

    @Override
    public boolean canShowEmail() {
        // Hidden for client users, before loading, and when the board has no email.
        return !isClientUser && isLoaded && !TextUtils.isEmpty(getEmail());
    }

    @Override
    public boolean isClientNotificationSettingsEnabled() {
        // Reads the setting from the group object, while canShowClientNotificationSettings reads
        // it from the current org.
        return MepCoreManager.getInstance().getUserManager().getGroupObject().isClientNotificationSettingsEnabled();
    }
}

/*
 * Keeps the set of pending invites for the fragment, built from two sources: boards where the
 * user's own membership is still pending, and user relations in a pending status. attachView
 * registers the presenter on the board repository and relationListener on the relation repository.
 * onItemsLoaded rebuilds the set from scratch, and create, update and delete events add or remove
 * entries. Each handler that changes the set calls refreshView, directly or after loadUsers, which
 * reports the count and sends a sorted copy to the view. setData must run before resending works,
 * because it creates the relation service.
 */
package invite.pending;

import app.meet.client.MEPClient;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.update.TracerManager;

import app.model.BizGroupMember;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.model.UserRelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.binder.ResultCallback2;

import app.binder.UserRelationInteractorImpl;

import app.image.BinderUtil;

import app.livechat.MEPClientDelegate;

import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.collab.RelationManager;
import app.collab.RepositoryListener;
import app.collab.UserDirectory;

public class PendingInvitesPresenter implements PendingInvitesActions, RepositoryListener<UserBinder> {

    /**
     * Adding an item equal to one already present keeps the old entry, as HashSet.add does not
     * replace. Removals build a fresh PendingItem from the same binder or relation and rely on
     * PendingItem equality to match the stored one.
     */
    private final Set<PendingItem> invites = new HashSet<>();
    /**
     * Source of user relations: relationListener is registered here, onItemsLoaded reads all its
     * items, and loadUsers fetches user details through the same manager.
     */
    private final UserDirectory relationRepository = MepCoreManager.getInstance().getChatManager();
    /**
     * Source of boards: this presenter listens to it directly and asks it for each user's boards
     * through lookupBoardsMap.
     */
    private final ConversationManager userRepository = MepCoreManager.getInstance().getActivityManager();
    /**
     * getInviteInfo uses this to drop board invites whose user has no relation.
     */
    private final RelationManager contactCache = MepCoreManager.getInstance().getSessionInfo();
    /**
     * Turns relation events into relation-based items. Updates remove relations that are no longer
     * pending, while deletes remove only relations that still count as pending.
     */
    private final RepositoryListener<UserRelation> relationListener = new RepositoryListener<UserRelation>() {

        @Override
        public void onItemsUpdated(Collection<UserRelation> sessionList) {
            Log.d("PendingInvitesPresenter", "onUpdated(), relationList={}", sessionList);
            Map<String, UserRelation> relationMap = new HashMap<>();
            // Pending relations are keyed by user id, so a later relation for the same user
            // replaces an earlier one. Non-pending relations are removed from the set at once.
            if (!sessionList.isEmpty()) {
                for (UserRelation relation : sessionList) {
                    if (isPendingRelation(relation)) {
                        relationMap.put(relation.getUserId(), relation);
                    } else {
                        PendingItem pendingItem = new PendingItem(relation);
                        invites.remove(pendingItem);
                    }
                }
            }

            // The view is refreshed after every update, so removals are shown as well.
            if (relationMap.size() > 0) {
                // For each pending user, the first active board with social type 0 supplies the
                // self-member record stored as the invite time. A user with no such board,
                // including one missing from the map, gets an item without it.
                Map<String, Collection<UserBinder>> bizList = PendingInvitesPresenter.this.userRepository.lookupBoardsMap(relationMap.keySet());
                Set<String> userIds = relationMap.keySet();
                for (String userId : userIds) {
                    UserRelation relation = relationMap.get(userId);
                    Collection<UserBinder> binderList = bizList.get(userId);
                    UserBinder bizTos = PendingInvitesPresenter.this.findPendingBinder(binderList);
                    PendingItem pendingItem = new PendingItem(relation);
                    if (bizTos != null) {
                        BoardUserGroup invite = RelationManager.findSelfMemberOfBoard(bizTos);
                        pendingItem.setInvitedTime(invite);
                    }
                    PendingInvitesPresenter.this.invites.add(pendingItem);
                }
            }

            PendingInvitesPresenter.this.refreshView();
        }

        // Relation loads are ignored here because onItemsLoaded for boards reads every relation
        // itself.
        @Override
        public void onItemsLoaded(Collection<UserRelation> sessionList) {

        }

        @Override
        public void onItemsCreated(Collection<UserRelation> sessionList) {
            // Items are built as in onItemsUpdated, but non-pending relations are skipped rather
            // than removed. The view refreshes only when at least one pending relation was added.
            Log.d("PendingInvitesPresenter", "onCreated(), relationList={}", sessionList);
            Map<String, UserRelation> relationMap = new HashMap<>();
            if (!sessionList.isEmpty()) {
                for (UserRelation relation : sessionList) {
                    if (isPendingRelation(relation)) {
                        relationMap.put(relation.getUserId(), relation);
                    }
                }
            }

            if (relationMap.size() > 0) {
                Map<String, Collection<UserBinder>> bizList = PendingInvitesPresenter.this.userRepository.lookupBoardsMap(relationMap.keySet());
                Set<String> userIds = relationMap.keySet();
                for (String userId : userIds) {
                    UserRelation relation = relationMap.get(userId);
                    Collection<UserBinder> binderList = bizList.get(userId);
                    UserBinder bizTos = PendingInvitesPresenter.this.findPendingBinder(binderList);
                    PendingItem pendingItem = new PendingItem(relation);
                    if (bizTos != null) {
                        BoardUserGroup invite = RelationManager.findSelfMemberOfBoard(bizTos);
                        pendingItem.setInvitedTime(invite);
                    }
                    PendingInvitesPresenter.this.invites.add(pendingItem);
                }

                PendingInvitesPresenter.this.refreshView();
            }
        }

        @Override
        public void onItemsDeleted(Collection<UserRelation> sessionList) {
            Log.d("PendingInvitesPresenter", "onDeleted(), relationList={}", sessionList);
            // Only relations that still pass isPendingRelation are removed. Any non-empty event
            // refreshes the view, even when nothing matched.
            if (!sessionList.isEmpty()) {
                for (UserRelation relation : sessionList) {
                    if (isPendingRelation(relation)) {
                        PendingItem tempList = new PendingItem(relation);
                        PendingInvitesPresenter.this.invites.remove(tempList);
                    }
                }

                PendingInvitesPresenter.this.refreshView();
            }
        }
    };
    private PendingCountListener countListener;
    private PendingInvitesView view;
    private final Comparator<PendingItem> inviteComparator = (s1, s2) -> PendingInvitesPresenter.compareInvites(s1, s2);
    /**
     * Created in setData, then reset and cleared in detachView. While it is null, onResendInvite
     * returns at once.
     */
    private UserRelationInteractorImpl relationService;

    /**
     * Each changed board is checked again. It is added while getInviteInfo still finds a pending
     * self-membership and removed otherwise. An entry that is already present keeps its old invite
     * data.
     */
    @Override
    public void onItemsUpdated(Collection<UserBinder> boardList) {
        Iterator<UserBinder> iterator = boardList.iterator();

        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            BoardUserGroup invite = this.getInviteInfo(binder);
            PendingItem pendingItem = new PendingItem(binder, invite);
            if (invite != null) {
                this.invites.add(pendingItem);
            } else {
                this.invites.remove(pendingItem);
            }
        }

        this.refreshView();
    }

    /**
     * Returns the first board in iteration order that has social type 0 and is not inactive. A
     * null or unmatched collection gives null.
     */
    private UserBinder findPendingBinder(Collection<UserBinder> boardList) {
        if (boardList != null) {
            Iterator<UserBinder> iterator = boardList.iterator();

            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                if (binder.getSocialType() != 0) {
                    continue;
                }

                if (!binder.isInactive()) {
                    return binder;
                }
            }
        }

        return null;
    }

    @Override
    public void attachView(PendingInvitesView view) {
        // Both repositories are registered. detachView removes only the board listener, so
        // relation events keep arriving until destroy; refreshView then skips the absent view.
        this.view = view;
        this.userRepository.addDirectListener(this);
        this.relationRepository.addItemListener(this.relationListener);
    }

    /**
     * Every board with a pending invite becomes an item. For social meet boards whose relation has
     * status 0, the relation's user id is also recorded so onItemsLoaded can fetch those users'
     * details.
     */
    private void collectInvites(Collection<UserBinder> boardList, List<String> userIds) {
        Iterator<UserBinder> iterator = boardList.iterator();

        while (iterator.hasNext()) {
            UserBinder bizTos = iterator.next();
            BoardUserGroup invite = this.getInviteInfo(bizTos);
            if (invite != null) {
                this.invites.add(new PendingItem(bizTos, invite));
                UserRelation relation = MepCoreManager.getInstance().getSessionInfo().getBoardRelation(bizTos);
                if (BinderUtil.isSocialMeet(bizTos) && relation != null && relation.getRelationStatus() == 0) {
                    userIds.add(relation.getUserId());
                }
            }
        }
    }

    @Override
    public boolean canEdit(PendingItem pendingItem) {
        ((MEPClientDelegate) MEPClient.getClientDelegate()).getResendInvitationListener();
        pendingItem.getMember();
        // Never intercepts; the caller resends the invite itself.
        return false;
    }

    @Override
    public void detachView() {
        // Once the relation service is cleared, onResendInvite does nothing until setData runs
        // again.
        this.view = null;
        this.userRepository.removeDirectListener(this);
        if (this.relationService != null) {
            this.relationService.reset();
            this.relationService = null;
        }

    }

    @Override
    public void destroy() {
        // Removes both repository listeners, including relationListener, which detachView leaves
        // registered.
        this.userRepository.removeDirectListener(this);
        this.relationRepository.removeItemListener(this.relationListener);
    }

    @Override
    public void setData(PendingCountListener countListener) {
        // The count listener may be null, as the fragment passes it; refreshView then skips the
        // count. Each call builds a new relation service.
        this.countListener = countListener;
        this.relationService = new UserRelationInteractorImpl();
        this.relationService.init(TracerManager.getTracer(), null);
    }

    /**
     * Returns the user's own membership of the board only when all of these hold: the board is
     * active and a social meet, the membership exists, is not deleted and has a status other than
     * 0, and its user has a relation in contactCache. Otherwise it returns null. Example: a social
     * meet board whose self-membership has status 0 gives null and is not listed.
     */
    private BoardUserGroup getInviteInfo(UserBinder binder) {
        if (binder.isInactive()) {
            return null;
        }

        if (!BinderUtil.isSocialMeet(binder)) {
            return null;
        }

        BoardUserGroup invite = RelationManager.findSelfMemberOfBoard(binder);
        if (invite != null && !invite.isBoardUserDeleted()) {
            if (invite.getStatus() == 0) {
                invite = null;
            }
        } else {
            invite = null;
        }

        if (invite != null && this.contactCache.getRelationByUserId(invite.getUserId()) == null) {
            invite = null;
        }

        return invite;
    }

    @Override
    public void onResendInvite(final PendingItem pendingItem) {
        // Relation items are resent through acceptRelation when not in partner mode and the
        // relation has an email; otherwise the view opens the resend screen. Board items create a
        // social connection from the stored member's id, email and phone. Without that member, the
        // row is marked failed at once.
        if (relationService == null) {
            return;
        }
        final UserRelation userRelation = pendingItem.getInvite();
        UserBinder userBinder = pendingItem.getMember();
        if (userRelation != null) {
            if (!isPartnerMode() && !TextUtils.isEmpty(userRelation.getEmail())) {
                acceptRelation(pendingItem, userRelation);
            } else if (this.view != null) {
                this.view.showInvite(userRelation);
            }
        } else if (userBinder != null) {
            BoardUserGroup invitee = pendingItem.getInvitedTime();
            if (invitee != null) {
                // On success the row moves to the success state. On error, while a view is
                // attached, it moves to the failure state and the error alert appears.
                relationService.createSocialConnectionWithInvitation(invitee.getUserId(), invitee.getEmail(), invitee.getPhoneNumber(), userBinder.getSocialType(), new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void aVoid) {
                        PendingInvitesPresenter.this.notifyInviteChanged(pendingItem, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (PendingInvitesPresenter.this.view != null) {
                            PendingInvitesPresenter.this.view.showInviteState(pendingItem, false);
                            PendingInvitesPresenter.this.view.showInviteFailed(errorCode, pendingItem);
                        }
                    }
                });
            } else {
                notifyInviteChanged(pendingItem, false);
            }
        }
    }

    /**
     * The current user is read on every call. onResendInvite uses the result to pick between a
     * direct resend and the resend screen.
     */
    public boolean isPartnerMode() {
        return MepCoreManager.getInstance().getUserManager().getCurrentUser().isPartnerMode();
    }

    private void acceptRelation(final PendingItem pendingItem, final UserRelation userRelation) {
        // Success marks the row handled whatever string comes back. Errors mark it failed and show
        // the alert, as for board invites.
        relationService.retrieveInviteUrl(userRelation, true, new ResultCallback2<String>() {
            @Override
            public void onResult(String s) {
                notifyInviteChanged(pendingItem, true);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (PendingInvitesPresenter.this.view != null) {
                    PendingInvitesPresenter.this.view.showInviteState(pendingItem, false);
                    PendingInvitesPresenter.this.view.showInviteFailed(errorCode, pendingItem);
                }
            }
        });
    }

    /**
     * Only boards with a pending invite are added, but the view refreshes even when none were.
     */
    @Override
    public void onItemsCreated(Collection<UserBinder> binders) {
        Iterator<UserBinder> iterator = binders.iterator();

        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            BoardUserGroup invite = this.getInviteInfo(binder);
            if (invite != null) {
                PendingItem pendingItem = new PendingItem(binder, invite);
                this.invites.add(pendingItem);
            }
        }

        this.refreshView();
    }

    /**
     * The removal item is built from the binder with no invite, relying on PendingItem equality to
     * match the stored item.
     */
    @Override
    public void onItemsDeleted(Collection<UserBinder> binders) {
        Iterator<UserBinder> iterator = binders.iterator();

        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            PendingItem pendingItem = new PendingItem(binder, null);
            this.invites.remove(pendingItem);
        }

        this.refreshView();
    }

    /**
     * Sorts by descending sort timestamp. Equal timestamps give 0, and a null on either side
     * gives 0.
     */
    private static int compareInvites(PendingItem s1, PendingItem s2) {
        if (s1 != null && s2 != null) {
            return s1.getSortTimestamp() < s2.getSortTimestamp() ? 1 : (s1.getSortTimestamp() > s2.getSortTimestamp() ? -1 : 0);
        }

        return 0;
    }

    private void notifyInviteChanged(PendingItem pendingItem, boolean isHandled) {
        // Results that arrive after detachView are dropped here because no view is attached.
        if (this.view != null) {
            this.view.showInviteState(pendingItem, isHandled);
        }
    }

    /**
     * The float view stays up while the users collected by collectInvites are fetched. On success
     * their details go to the view before the refresh; on error the list refreshes without them.
     * Either way, onItemsLoaded's items first reach the view only when the fetch ends.
     */
    private void loadUsers(List<String> userIds) {
        if (view != null) {
            view.ensureFloatView();
        }
        final MepCoreManager coreManager = MepCoreManager.getInstance();
        coreManager.getChatManager().fetchUsersByIds(userIds, new ResultCallback2<List<BizGroupMember>>() {
            @Override
            public void onResult(List<BizGroupMember> bizGroupMembers) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showMembers(bizGroupMembers);
                }
                refreshView();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideFloatingView();
                }
                refreshView();
            }
        });
    }

    private void refreshView() {
        // The count covers every item in the set, not only the rows a search shows. The view gets
        // a sorted copy, so later changes to the set do not touch the list it holds.
        if (countListener != null) {
            countListener.onCountChanged(this.invites.size());
        }
        if (this.view != null) {
            ArrayList<PendingItem> list = new ArrayList<>(this.invites);
            Collections.sort(list, this.inviteComparator);
            this.view.showItems(list);
        }
    }

    private boolean isPendingRelation(UserRelation relation) {
        // A relation counts as pending when it is non-null, not blocked, and has status 0 or 100.
        return relation != null && !relation.isBlocked() && (relation.getRelationStatus() == 0 || relation.getRelationStatus() == 100);
    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> boardList) {
        // The set is cleared, board invites are added, and then every pending relation in the
        // relation repository is added, with its invite time taken from that user's first active
        // social type 0 board.
        this.invites.clear();
        List<String> userIds = new ArrayList<>();
        this.collectInvites(boardList, userIds);
        List<UserRelation> pendingRelations = relationRepository.getAllItems();
        Map<String, UserRelation> relationMap = new HashMap<>();
        if (!pendingRelations.isEmpty()) {
            for (UserRelation relation : pendingRelations) {
                if (isPendingRelation(relation)) {
                    relationMap.put(relation.getUserId(), relation);
                }
            }
        }

        Map<String, Collection<UserBinder>> bizList = userRepository.lookupBoardsMap(relationMap.keySet());
        Set<String> userIdSet = relationMap.keySet();
        for (String userId : userIdSet) {
            UserRelation relation = relationMap.get(userId);
            Collection<UserBinder> binderList = bizList.get(userId);
            UserBinder bizTos = findPendingBinder(binderList);
            PendingItem pendingItem = new PendingItem(relation);
            if (bizTos != null) {
                BoardUserGroup invite = RelationManager.findSelfMemberOfBoard(bizTos);
                pendingItem.setInvitedTime(invite);
            }
            invites.add(pendingItem);
        }

        // When some social meet relations need user details, the refresh waits for loadUsers;
        // otherwise it happens now.
        if (userIds.isEmpty()) {
            this.refreshView();
        } else {
            this.loadUsers(userIds);
        }
    }
}

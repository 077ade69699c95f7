/*
 * Finds the UserRelation behind a relation board or a direct binder and lets callers subscribe to
 * changes of specific relations. relationCallback is registered with the RelationCache at
 * construction; cache updates and deletions are dispatched to the listeners subscribed for the
 * matching relation, and a deletion also drops that relation's subscriptions. Which member
 * identifies the relation depends on the signed-in user's type from SessionManager: the user's own
 * member for an unknown-type user, otherwise the board owner or the binder's session. reset clears
 * subscriptions and unregisters from the cache.
 */
package app.collab;

import com.belrazo.util.Log;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.model.User;
import app.model.UserRelation;

import app.binder.SessionManager;

import app.util2.CollectionUtils;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Collection;

public final class RelationManager {

    private final static String TAG = "RelationManager";

    private final ConversationManager boardService;
    private final RelationCache relationService;

    /**
     * Lookups use UserRelation equality, so a relation passed to subscribeRelation is only
     * notified if it equals the instance the cache reports.
     */
    private final ArrayMap<UserRelation, ArraySet<RelationListener>> relationListeners = new ArrayMap<>();

    private final RepositoryListener<UserRelation> relationCallback = new RepositoryListener<UserRelation>() {

        @Override
        public void onItemsLoaded(Collection<UserRelation> items) {

        }

        @Override
        public void onItemsUpdated(Collection<UserRelation> items) {
            Log.d(TAG, "onRelationsUpdated, " + CollectionUtils.join(items));

            for (UserRelation relation : items) {
                ArraySet<RelationListener> listeners = relationListeners.get(relation);
                if (listeners == null) {
                    continue;
                }

                for (RelationListener listener : listeners) {
                    listener.onRelationUpdated(relation);
                }
            }
        }

        @Override
        public void onItemsCreated(Collection<UserRelation> items) {
            Log.d(TAG, "onRelationsCreated, " + CollectionUtils.join(items));
        }

        // Listeners hear of the deletion before the map entry is dropped, so a deleted relation
        // keeps no subscribers afterwards.
        @Override
        public void onItemsDeleted(Collection<UserRelation> items) {
            Log.d(TAG, "onRelationsDeleted, " + CollectionUtils.join(items));

            for (UserRelation relation : items) {
                ArraySet<RelationListener> listeners = relationListeners.get(relation);
                if (listeners == null) {
                    continue;
                }

                for (RelationListener listener : listeners) {
                    listener.onRelationDeleted(relation);
                }
                relationListeners.remove(relation);
            }
        }

    };

    RelationManager(ConversationManager boardService, RelationCache relationService) {
        this.boardService = boardService;
        this.relationService = relationService;
        this.relationService.addListener(relationCallback);
    }

    /**
     * Matches by user id against board members only; active users are not checked.
     */
    private static boolean containsUser(Board board, User user) {
        for (BoardUserGroup member : board.getMembers()) {
            if (member.getUserId().equals(user.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Members are searched before active users; null when the signed-in user appears in neither
     * list.
     */
    public static BoardUserGroup findSelfMember(Board board) {
        for (BoardUserGroup group : board.getMembers()) {
            if (group.isSelf()) {
                return group;
            }
        }

        for (BoardUserGroup group : board.getActiveUsers()) {
            if (group.isSelf()) {
                return group;
            }
        }
        return null;
    }

    /**
     * The client side of a relation board: the user's own member entry for a client (unknown
     * type) user, else the board owner (the member the relation is kept for).
     */
    public static BoardUserGroup getClientMember(Board board) {
        if (board == null) {
            return null;
        }
        return SessionManager.getInstance().getPermissions().isUnknownType() ? findSelfMember(board) : board.getOwner();
    }

    public static BoardUserGroup getBinderClientMember(UserBinder binder) {
        return binder == null ? null : getClientMember(binder.getBoardBinder());
    }

    /**
     * The null check matters because isSelfInRelation dereferences the board directly.
     */
    public static boolean isRelationBoard(Board board) {
        return board != null && isSelfInRelation(board);
    }

    public static boolean isRelationBinder(UserBinder binder) {
        return binder != null && isSelfInBoard(binder);
    }

    public static BoardUserGroup findSelfMemberOfBoard(UserBinder board) {
        return findSelfMember(board.getBoardBinder());
    }

    /**
     * Clears subscriptions and stops receiving cache events, so no listener is called after this.
     */
    void reset() {
        relationListeners.clear();
        relationService.removeListener(relationCallback);
    }

    @SuppressWarnings("deprecation")
    public UserRelation getRelationOf(Board board) {
        if (!isSelfInRelation(board)) {
            return null;
        }

        User group;
        if (SessionManager.getInstance().getPermissions().isUnknownType()) {
            group = findSelfMember(board);
        } else {
            group = board.getOwner();
        }

        if (group == null) {
            return null;
        }
        return getRelationByUserId(group.getUserId());
    }

    /**
     * Binder counterpart of getRelationOf: the direct-board check replaces the relation check and
     * the binder's session stands in for the owner.
     */
    public UserRelation getBoardRelation(UserBinder boardBinder) {
        if (!isSelfInBoard(boardBinder)) {
            return null;
        }

        User group;
        if (SessionManager.getInstance().getPermissions().isUnknownType()) {
            group = findSelfMemberOfBoard(boardBinder);
        } else {
            group = boardBinder.getSession();
        }

        if (group == null) {
            return null;
        }

        return getRelationByUserId(group.getUserId());
    }

    /**
     * Non-relation boards are rejected first; a guest counts only if listed among the members,
     * anyone else only if the owner is themselves.
     */
    public static boolean isSelfInRelation(Board board) {
        if (!board.isRelation()) {
            return false;
        }

        User self = SessionManager.getInstance().getPermissions();

        if (self.isGuest()) {
            return containsUser(board, self);
        }

        BoardUserGroup owner = board.getOwner();
        return owner != null && owner.isMyself2();
    }

    /**
     * Binder membership is decided solely by whether ConversationManager treats it as a direct
     * board.
     */
    public static boolean isSelfInBoard(UserBinder board) {
        return ConversationManager.isDirectBoard(board);
    }

    @Deprecated
    public UserRelation getRelationByUserId(String userId) {
        return relationService.findByKey(userId);
    }

    /**
     * The listener set is created on first subscription with room for four; adding a listener
     * already present changes nothing.
     */
    public void subscribeRelation(UserRelation relation, RelationListener listener) {
        Log.d(TAG, "subscribeRelationUpdated(), userRelation: {}", relation == null ? "null" : relation.toString());
        // Add listener.
        ArraySet<RelationListener> listeners = relationListeners.get(relation);
        if (listeners == null) {
            listeners = new ArraySet<>(4);
            relationListeners.put(relation, listeners);
        }
        listeners.add(listener);
    }

    /**
     * When the last listener for a relation goes, its map entry is removed so empty sets do not
     * linger.
     */
    public void unsubscribeRelation(UserRelation relation, RelationListener listener) {
        // Remove listener.
        ArraySet<RelationListener> listeners = relationListeners.get(relation);
        if (listeners != null) {
            listeners.remove(listener);

            if (listeners.isEmpty()) {
                relationListeners.remove(relation);
            }
        }
    }

    public interface RelationListener {

        void onRelationUpdated(UserRelation relation);
        void onRelationDeleted(UserRelation relation);

    }

}

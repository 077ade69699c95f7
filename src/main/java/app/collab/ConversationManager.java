/*
 * Keeps the signed-in user's binders from a UserBinderCache and passes the cache's change events
 * on to two listener sets: one hears every binder, the other only binders not archived. A listener
 * added after the first load gets the current items replayed at once, so it starts in step with
 * the cache. Board-id lookups try the cache, then the archived manager, and send only the ids
 * still missing to the server in one batch. User-id lookups filter cached binders by the
 * DIRECT/RELATION/GROUP bit mask, then ask GET_RELATION_BINDER, and openBoardForUser falls back to
 * CREATE_CONVERSATION. release detaches from the cache, stops the archived manager and empties
 * both listener sets.
 */
package app.collab;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonWrapper;
import app.binder.ResultCallback2;
import app.model.User;
import app.model.UserBinder;
import app.update.TracerManager;

/**
 * The signed-in user's binders (conversations): the timeline kept by the user binder cache, the
 * archived ones, and the 1:1 conversation with each contact. Listeners get the timeline's
 * RepositoryListener events; the lookups answer from the cache and ask the server only for what
 * it lacks.
 */
public class ConversationManager {
    private static final String TAG = "ConversationManager";

    /**
     * Kinds of conversation a lookup accepts, as a bit mask.
     */
    public static final int DIRECT = 1;
    /**
     * Each kind has its own bit so kinds combine with |; for example RELATION | DIRECT is 3 and
     * DIRECT | GROUP is 5, and accepts tests each bit separately.
     */
    public static final int RELATION = 2;
    public static final int GROUP = 4;

    /**
     * The source of every binder this class reports. The archived manager is built over the same
     * cache in the constructor.
     */
    private final UserBinderCache store;
    private final BoardSync pinnedBoards;
    private final AcdManager acdManager;
    private final Context context;
    private final ApiClient client;
    /**
     * Created once per instance and stopped in release; getUserBinder falls back to it when the
     * main cache lacks a board id.
     */
    private final UserArchivedBinderManager archived;
    /**
     * ArraySet ignores duplicates, and its add returns false for a listener already present, which
     * is how addListener avoids replaying the load to the same listener twice.
     */
    private final Collection<RepositoryListener<UserBinder>> listeners = new ArraySet<>();
    /** The timeline's and the pickers' listeners: they hear of the binders that are not archived. */
    private final Collection<RepositoryListener<UserBinder>> activeListeners = new ArraySet<>();
    /**
     * Set by the cache's first load and cleared only by release; it decides whether a newly added
     * listener gets the current items replayed.
     */
    private boolean loaded;

    /**
     * Relays every cache event to both sets. Each loop walks a copy of the set, so a listener may
     * add or remove listeners inside its callback without breaking the iteration. Each full-set
     * listener also gets its own new list, so a listener that changes its list does not affect the
     * others.
     */
    private final RepositoryListener<UserBinder> storeListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> items) {
            // Set before any listener is called, so a listener added from inside one of these
            // callbacks, which the copied loop would skip, still gets the items through
            // addListener's replay.
            loaded = true;
            for (RepositoryListener<UserBinder> l : new ArrayList<>(listeners)) {
                l.onItemsLoaded(new ArrayList<>(items));
            }
            for (RepositoryListener<UserBinder> l : new ArrayList<>(activeListeners)) {
                // Active listeners get only the binders whose isArchive is false; byArchive builds
                // a new list for each call.
                l.onItemsLoaded(byArchive(items, false));
            }
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {
            for (RepositoryListener<UserBinder> l : new ArrayList<>(listeners)) {
                l.onItemsUpdated(new ArrayList<>(items));
            }
            // An archived binder leaves the active list; one unarchived (or active again) comes back.
            List<UserBinder> gone = byArchive(items, true);
            List<UserBinder> active = byArchive(items, false);
            for (RepositoryListener<UserBinder> l : new ArrayList<>(activeListeners)) {
                // Example: an update of [A archived, B not] makes each active listener get
                // onItemsDeleted([A]) and then onItemsUpdated([B]). A call whose list would be
                // empty is skipped.
                if (!gone.isEmpty()) {
                    l.onItemsDeleted(gone);
                }
                if (!active.isEmpty()) {
                    l.onItemsUpdated(active);
                }
            }
        }

        @Override
        public void onItemsCreated(Collection<UserBinder> items) {
            for (RepositoryListener<UserBinder> l : new ArrayList<>(listeners)) {
                l.onItemsCreated(new ArrayList<>(items));
            }
            for (RepositoryListener<UserBinder> l : new ArrayList<>(activeListeners)) {
                // No emptiness check here: when every created binder is archived, active listeners
                // still get onItemsCreated with an empty list.
                l.onItemsCreated(byArchive(items, false));
            }
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
            for (RepositoryListener<UserBinder> l : new ArrayList<>(listeners)) {
                l.onItemsDeleted(new ArrayList<>(items));
            }
            for (RepositoryListener<UserBinder> l : new ArrayList<>(activeListeners)) {
                // Deletions are not filtered by archive state, so active listeners get the whole
                // deleted list.
                l.onItemsDeleted(new ArrayList<>(items));
            }
        }
    };

    /**
     * Keeps input order and returns a new list holding only the binders whose isArchive equals the
     * flag; an empty input gives an empty list.
     */
    private static List<UserBinder> byArchive(Collection<UserBinder> items, boolean archived) {
        List<UserBinder> out = new ArrayList<>();
        for (UserBinder b : items) {
            if (b.isArchive() == archived) {
                out.add(b);
            }
        }
        return out;
    }

    /**
     * Registers storeListener at once, so every cache event after construction reaches the
     * listeners. The API client is read from TracerManager here, once, and used for every server
     * request this instance sends.
     */
    ConversationManager(UserBinderCache store, BoardSync pinnedBoards, AcdManager acdManager, Context context) {
        this.store = store;
        this.pinnedBoards = pinnedBoards;
        this.acdManager = acdManager;
        this.context = context;
        this.client = TracerManager.getTracer();
        this.archived = new UserArchivedBinderManager(store);
        store.addListener(storeListener);
    }

    /**
     * The kinds of conversation that may be had with the user: a 1:1 chat with an internal user
     * (or a group board), the relation conversation (or a 1:1 chat) with a client.
     */
    public static int getPermissionMask(User user) {
        // With no user only a direct chat is offered (mask 1); a client gets 3 (RELATION |
        // DIRECT), anyone else 5 (DIRECT | GROUP).
        if (user == null) {
            return DIRECT;
        }
        return user.isClient() ? RELATION | DIRECT : DIRECT | GROUP;
    }

    /**
     * Whether the binder is a 1:1 conversation.
     */
    public static boolean isDirectBoard(UserBinder binder) {
        return binder != null && binder.isDirectBoard();
    }

    /**
     * The other member of a conversation board (its first member who is not the current user), or
     * null.
     */
    public static app.model.BoardUserGroup findPrimaryUser(app.model.Board board) {
        if (board == null) {
            return null;
        }
        // Walks the members in the board's order and skips null entries. A board whose only
        // members are the current user yields null.
        for (app.model.BoardUserGroup member : board.getMembers()) {
            if (member != null && !member.isMyself()) {
                return member;
            }
        }
        return null;
    }

    public static app.model.BoardUserGroup getSinglePeer(app.model.Board board) {
        return findPrimaryUser(board);
    }

    public static app.model.BoardUserGroup getPeerForBinder(UserBinder binder) {
        return binder == null ? null : findPrimaryUser(binder.getBoardBinder());
    }

    /** A group chat board (board type 200). */
    public static boolean isGroupBoard(app.model.Board board) {
        // Reads the board_type property of the board's object id from the API client; only a value
        // of exactly 200 counts.
        return board != null && TracerManager.getTracer().getIntProperty(board.getObjectId(), "", "board_type") == 200;
    }

    /** A team board (board type 1000). */
    public static boolean isTeamBoard(UserBinder binder) {
        return binder != null && binder.isTeamBoard();
    }

    /**
     * A 1:1 conversation of a client and an internal user (a relation's workspace, or a direct
     * conversation, board type 500): for a client, one he is in; otherwise one whose other member
     * is a client. A group with a client in it is none.
     */
    public static boolean isRelationBoard(app.model.Board board, boolean isGuest) {
        // Example: a board of type 500 whose first other member is a client gives true for a
        // non-guest, and false when that member is an internal user. For a guest, only
        // RelationManager finding the guest's own member decides.
        if (board == null || !(board.isRelation()
                || TracerManager.getTracer().getIntProperty(board.getObjectId(), "", "board_type") == 500)) {
            return false;
        }
        if (isGuest) {
            return RelationManager.findSelfMember(board) != null;
        }
        app.model.BoardUserGroup peer = findPrimaryUser(board);
        return peer != null && peer.isClientUser();
    }

    public static boolean isRelationBinder(UserBinder binder, boolean isGuest) {
        return binder != null && isRelationBoard(binder.getBoardBinder(), isGuest);
    }

    /**
     * Detaches from the cache first so no event arrives while the sets are cleared. Resetting
     * loaded means a listener added afterwards gets no replay.
     */
    void release() {
        store.removeListener(storeListener);
        listeners.clear();
        activeListeners.clear();
        archived.stop();
        loaded = false;
    }

    public void addListener(RepositoryListener<UserBinder> listener) {
        // The replay happens only when the listener is new and the cache has already loaded, and
        // it gets a copy of the cache's items, archived ones included.
        if (listener != null && listeners.add(listener) && loaded) {
            listener.onItemsLoaded(new ArrayList<>(store.getItems()));
        }
    }

    public void removeListener(RepositoryListener<UserBinder> listener) {
        listeners.remove(listener);
    }

    // The timeline and the pickers list the binders that are not archived; the others list them all.

    public void addTimelineListener(RepositoryListener<UserBinder> listener) {
        // Same rule as addListener, but the replay is getActiveBoards, so archived binders are
        // left out.
        if (listener != null && activeListeners.add(listener) && loaded) {
            listener.onItemsLoaded(getActiveBoards());
        }
    }

    public void removeTimelineListener(RepositoryListener<UserBinder> listener) {
        activeListeners.remove(listener);
    }

    /**
     * These alias pairs each join one of the two sets. The direct, team and store listeners all
     * join the full set, so they get every binder unfiltered, not just direct or team ones.
     */
    public void addActiveListener(RepositoryListener<UserBinder> listener) {
        addTimelineListener(listener);
    }

    public void removeActiveListener(RepositoryListener<UserBinder> listener) {
        removeTimelineListener(listener);
    }

    public void addDirectListener(RepositoryListener<UserBinder> listener) {
        addListener(listener);
    }

    public void removeDirectListener(RepositoryListener<UserBinder> listener) {
        removeListener(listener);
    }

    public void addTeamListener(RepositoryListener<UserBinder> listener) {
        addListener(listener);
    }

    public void removeTeamListener(RepositoryListener<UserBinder> listener) {
        removeListener(listener);
    }

    public void addStoreListener(RepositoryListener<UserBinder> listener) {
        addListener(listener);
    }

    public void removeStoreListener(RepositoryListener<UserBinder> listener) {
        removeListener(listener);
    }

    /**
     * Whether the first timeline list has arrived.
     */
    public boolean isReady() {
        return loaded;
    }

    /**
     * Whether more of the active list remains to load (the pickers show their load-more row, the channel
     * search its refreshing, while it does).
     */
    public boolean isActiveLoaded() {
        return hasMoreTimeline();
    }

    public boolean hasMoreTimeline() {
        return store.hasMorePages();
    }

    /**
     * Loads the next page of the timeline; listeners get the new binders as created.
     */
    public void loadTimeline(ResultCallback2<Void> callback) {
        store.refreshBinders(callback);
    }

    public void refreshActive(ResultCallback2<Void> callback) {
        loadTimeline(callback);
    }

    /**
     * Builds a new list on each call with the same filter as byArchive(items, false), so callers
     * may change it freely.
     */
    public List<UserBinder> getActiveBoards() {
        List<UserBinder> list = new ArrayList<>();
        for (UserBinder b : store.getItems()) {
            if (!b.isArchive()) {
                list.add(b);
            }
        }
        return list;
    }

    public Collection<UserBinder> getBoardsFromStore() {
        return store.getItems();
    }

    public Collection<UserBinder> getDirectBoards() {
        List<UserBinder> list = new ArrayList<>();
        for (UserBinder b : store.getItems()) {
            // Relation binders count as direct here, so a client conversation appears in this list
            // even when isDirectBoard is false.
            if (b.isDirectBoard() || b.isRelation()) {
                list.add(b);
            }
        }
        return list;
    }

    public Collection<UserBinder> getTeamBoards() {
        List<UserBinder> list = new ArrayList<>();
        for (UserBinder b : store.getItems()) {
            if (b.isTeamBoard() || b.isGroupBoard()) {
                list.add(b);
            }
        }
        return list;
    }

    /**
     * The unread count over the timeline; with archived, the archived binders count as well.
     */
    public int getUnreadCount(boolean includeArchived) {
        // Example: an active binder with 2 unread and an archived one with 3 give 2 when
        // includeArchived is false and 5 when it is true.
        int count = 0;
        for (UserBinder b : store.getItems()) {
            if (includeArchived || !b.isArchive()) {
                count += b.getUnreadCount();
            }
        }
        return count;
    }

    public void addArchivedListener(RepositoryListener<UserBinder> listener) {
        archived.addListener(listener);
    }

    public void removeArchivedListener(RepositoryListener<UserBinder> listener) {
        archived.removeListener(listener);
    }

    public boolean hasMoreArchived() {
        return archived.hasMorePages();
    }

    public void loadMoreArchived(ResultCallback2<Void> callback) {
        archived.loadNextPage(callback);
    }

    public UserBinder getUserBinder(String boardId) {
        if (TextUtils.isEmpty(boardId)) {
            return null;
        }
        // A null or empty id returns null before any lookup; otherwise the main cache is tried
        // first and the archived manager answers only when the cache has no such board.
        UserBinder binder = store.getBinder(boardId);
        return binder != null ? binder : archived.getBinder(boardId);
    }

    public UserBinder getBoardFromStore(String boardId) {
        return getUserBinder(boardId);
    }

    /**
     * The binder of the board, from the cache or else from the server.
     */
    public void loadBinder(String boardId, final ResultCallback2<UserBinder> callback) {
        // A cache hit calls back synchronously, before loadBinder returns; otherwise the answer
        // comes later from the cache's server fetch, and an empty result gives null.
        UserBinder cached = getUserBinder(boardId);
        if (cached != null) {
            if (callback != null) {
                callback.onResult(cached);
            }
            return;
        }
        store.getBinders(Collections.singletonList(boardId), new ResultCallback2<Collection<UserBinder>>() {
            @Override
            public void onResult(Collection<UserBinder> binders) {
                if (callback != null) {
                    callback.onResult(binders.isEmpty() ? null : binders.iterator().next());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /** The user's workspaces of these board ids, in one batch (the cached ones first). */
    public void fetchBinders(List<String> boardIds, final ResultCallback2<Collection<UserBinder>> callback) {
        // Example: ids [a, b, null] with only a cached give found [a] and missing [b]; null ids
        // are skipped. The callback receives the cached binders first, then the fetched ones.
        final List<UserBinder> found = new ArrayList<>();
        final List<String> missing = new ArrayList<>();
        if (boardIds != null) {
            for (String id : boardIds) {
                UserBinder cached = getUserBinder(id);
                if (cached != null) {
                    found.add(cached);
                } else if (id != null) {
                    missing.add(id);
                }
            }
        }
        // With nothing missing the answer is synchronous, and may be an empty list when boardIds
        // is null or empty.
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onResult(found);
            }
            return;
        }
        store.getBinders(missing, new ResultCallback2<Collection<UserBinder>>() {
            @Override
            public void onResult(Collection<UserBinder> binders) {
                if (binders != null) {
                    found.addAll(binders);
                }
                if (callback != null) {
                    callback.onResult(found);
                }
            }

            // On a failed fetch the binders already found in the cache are not passed on; the
            // caller gets only the error.
            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * A binder passes when any bit of the mask matches its kind; a mask of 0 accepts nothing.
     */
    private boolean accepts(UserBinder binder, int mask) {
        return ((mask & DIRECT) != 0 && binder.isDirectBoard())
                || ((mask & RELATION) != 0 && binder.isRelation())
                || ((mask & GROUP) != 0 && binder.isGroupBoard());
    }

    private List<UserBinder> cachedWith(String userId, int mask) {
        List<UserBinder> list = new ArrayList<>();
        for (UserBinder b : store.getItems()) {
            // Matches on the user id of the binder's session; binders without a session never
            // match. userId must be non-null, which the public callers check before calling.
            if (accepts(b, mask) && b.getSession() != null && userId.equals(b.getSession().getUserId())) {
                list.add(b);
            }
        }
        return list;
    }

    /**
     * The cached 1:1 conversation with the user, or null.
     */
    public UserBinder getOwnedBoard(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // The first match in the cache's iteration order wins when several 1:1 or relation binders
        // share the user.
        List<UserBinder> list = cachedWith(userId, DIRECT | RELATION);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The cached group conversation with the user, or null.
     */
    public UserBinder findGroupBoard(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        List<UserBinder> list = cachedWith(userId, GROUP);
        return list.isEmpty() ? null : list.get(0);
    }

    public UserBinder getUserBinderById(String userId) {
        return getOwnedBoard(userId);
    }

    /**
     * The users' conversations that the server knows (GET_RELATION_BINDER), keyed by user id; the
     * map fills when the answer arrives.
     */
    public Map<String, Collection<UserBinder>> lookupBoardsMap(Collection<String> userIds) {
        return store.findRelations(userIds);
    }

    /**
     * The conversations of the given kinds with the user: from the cache, else asked from the
     * server.
     */
    public void findBindersByUserId(final String userId, final int mask, final ResultCallback2<List<UserBinder>> callback) {
        // A missing user id fails with code 400 and sends nothing to the server.
        if (TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onError(400, "no user");
            }
            return;
        }
        List<UserBinder> cached = cachedWith(userId, mask);
        // A non-empty cache result is answered synchronously, so the server is asked only when no
        // cached binder of these kinds matches.
        if (!cached.isEmpty()) {
            if (callback != null) {
                callback.onResult(cached);
            }
            return;
        }
        JsonRequest req = new JsonRequest("GET_RELATION_BINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        req.putData("user_ids", Collections.singletonList(userId));
        client.sendRequest(req, (resp, requestId) -> {
            // A failed response passes the server's detail code and description to the callback.
            if (!resp.isSuccess()) {
                if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
                return;
            }
            List<UserBinder> found = new ArrayList<>();
            JsonWrapper data = resp.getData();
            if (data != null) {
                // Only the users entry whose user_id equals the requested id is read; boards
                // listed for other users are skipped.
                for (JsonWrapper user : data.getObjectList("users")) {
                    if (!userId.equals(user.getString("user_id"))) {
                        continue;
                    }
                    for (JsonWrapper board : user.getObjectList("boards")) {
                        UserBinder binder = getUserBinder(board.getString("real_board_id"));
                        // A board not in the cache under its real_board_id is built as a new
                        // UserBinder from its item_id, owned by the signed-in user; it is not
                        // added to the cache here.
                        if (binder == null && !TextUtils.isEmpty(board.getString("item_id"))) {
                            binder = new UserBinder(client.getUserId(), board.getString("item_id"));
                        }
                        if (binder != null && accepts(binder, mask)) {
                            found.add(binder);
                        }
                    }
                }
            }
            // A successful answer with no matching board gives an empty list, not an error.
            if (callback != null) {
                callback.onResult(found);
            }
        });
    }

    /**
     * The existing conversation of the given kinds with the user, or null.
     */
    public void findBinderByUserId(String userId, int mask, final ResultCallback2<UserBinder> callback) {
        findBindersByUserId(userId, mask, new ResultCallback2<List<UserBinder>>() {
            @Override
            public void onResult(List<UserBinder> binders) {
                if (callback != null) {
                    // Takes the first binder, in server or cache order, and turns an empty or null
                    // list into null.
                    callback.onResult(binders == null || binders.isEmpty() ? null : binders.get(0));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    public void queryExistingChat(String userId, int mask, ResultCallback2<UserBinder> callback) {
        findBinderByUserId(userId, mask, callback);
    }

    public void queryConversation(String userId, int mask, ResultCallback2<UserBinder> callback) {
        findBinderByUserId(userId, mask, callback);
    }

    /**
     * The existing conversation of the given kinds with the user, or null: its callers create one
     * themselves when there is none (PrivateChatLauncher) or go on without it.
     */
    public void getBoardForUser(String userId, int mask, ResultCallback2<UserBinder> callback) {
        findBinderByUserId(userId, mask, callback);
    }

    /**
     * The conversation with the user: the existing one, else a new 1:1 conversation
     * (CREATE_CONVERSATION).
     */
    public void openBoardForUser(final String userId, final int mask, final ResultCallback2<UserBinder> callback) {
        findBinderByUserId(userId, mask, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder binder) {
                // Only a successful lookup that finds nothing leads to creation; a lookup error
                // goes to the callback and no conversation is created.
                if (binder != null) {
                    if (callback != null) {
                        callback.onResult(binder);
                    }
                    return;
                }
                createConversation(userId, callback);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    public void openChannel(String userId, int mask, ResultCallback2<UserBinder> callback) {
        getBoardForUser(userId, mask, callback);
    }

    public void fetchMemberInfo(String userId, int mask, ResultCallback2<UserBinder> callback) {
        getBoardForUser(userId, mask, callback);
    }

    /**
     * Sends one CREATE_CONVERSATION request for the single user, owned by the signed-in user's id.
     */
    private void createConversation(String userId, final ResultCallback2<UserBinder> callback) {
        JsonRequest req = new JsonRequest("CREATE_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        req.putData("user_ids", Collections.singletonList(userId));
        Log.d(TAG, "createConversation: req={}", req);
        client.sendRequest(req, (resp, requestId) -> {
            if (!resp.isSuccess()) {
                if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
                return;
            }
            JsonWrapper data = resp.getData();
            String boardId = data == null ? null : data.getString("board_id");
            // A successful answer without a board_id gives null rather than an error.
            if (TextUtils.isEmpty(boardId)) {
                if (callback != null) {
                    callback.onResult(null);
                }
                return;
            }
            // loadBinder answers from the cache when the new board is already there, else asks the
            // cache to fetch it by id.
            loadBinder(boardId, callback);
        });
    }
}

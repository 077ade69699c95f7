/*
 * Keeps a map of the user's boards, as UserBinder objects keyed by board id, for the timeline of
 * one UserEntity, as an ObjectRepository subclass. The overridden hooks supply the timeline
 * subscribe request, pull the boards list out of reply data, rebuild the map from a full list in
 * toObjects and apply ADD, UPDATE and DELETE operations in categorizeChanges. Older boards are
 * read page by page from the timeline's bottom feed timestamp, and refreshBinders reports newly
 * added ones to the repository listeners. findRelations and getBinders answer from the map where
 * they can and otherwise ask the server.
 */
package app.collab;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.model.UserBinder;
import app.model.UserEntity;
import api.Remote.ApiClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 实时维护用户本地增量更新的会话缓存数据。
 */
public final class UserBinderCache extends ObjectRepository<UserBinder> {
    private final UserEntity timelineSource;
    /**
     * Read once at construction; findRelations then keeps only boards whose session user is the
     * related user.
     */
    private final boolean ownedOnly;

    /**
     * Board id to binder; this single map is shared by the subscription hooks, pagination,
     * relation lookup and getBinders.
     */
    private final HashMap<String, UserBinder> binders = new HashMap<>();

    UserBinderCache(ApiClient client, UserEntity timelineSource) {
        super(client);
        this.TAG = UserBinderCache.class.getSimpleName();

        this.timelineSource = timelineSource;
        this.ownedOnly = timelineSource.isOwnedOnly();

        addListener(null);
    }

    @Override
    protected JsonRequest createSubscribeRequest() {
        JsonRequest req;

        // Subscribes to the timeline of the client's user and asks for the is_meet property so
        // parseBinder can set the meet flag.
        req = new JsonRequest("RETRIEVE_TIMELINE_V1");
        req.setObjectId(client.getUserId());

        ArrayList<String> properties = new ArrayList<>();
        properties.add("is_meet");
        req.putData("properties", properties);

        return req;
    }

    @Override
    protected Collection<UserBinder> getCachedItems() {
        // Returns a snapshot copy of the map values, not the live collection.
        return new ArrayList<>(binders.values());
    }

    @Override
    protected void reset() {
        binders.clear();
    }

    @Override
    protected Collection<JsonWrapper> parseItems(JsonWrapper data) {
        // A null data object and a missing boards list both give an empty collection, never null.
        List<JsonWrapper> binders = (data != null ? data.getObjectList("boards") : null);
        return (binders != null ? binders : Collections.emptyList());
    }

    @Override
    protected Collection<UserBinder> toObjects(Collection<JsonWrapper> jwItems) {
        // A full list replaces the map, so boards absent from it are dropped. Entries without an
        // id are skipped, and for a repeated board id the later entry wins.
        binders.clear();

        for (JsonWrapper jwBinder : jwItems) {
            UserBinder binder = parseBinder(jwBinder, client.getUserId());
            if (binder == null) {
                continue;
            }

            String boardId = binder.getBoardId();
            binders.put(boardId, binder);
        }

        return new ArrayList<>(binders.values());
    }

    @Override
    protected void categorizeChanges(Collection<JsonWrapper> jwItems, Collection<UserBinder> added, Collection<UserBinder> updated, Collection<UserBinder> removed) {
        for (JsonWrapper jwBinder : jwItems) {
            UserBinder binder = parseBinder(jwBinder, client.getUserId());
            if (binder == null) {
                continue;
            }

            String boardId = binder.getBoardId();
            UserBinder oldBinder = binders.get(boardId);

            // Any other operation value, including a missing one, is ignored.
            String op = jwBinder.getString("operation");
            // ADD and UPDATE are handled alike. For a board already known, the parsed instance
            // replaces the cached one and is reported as updated.
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                if (oldBinder == null) {
                    binders.put(boardId, binder);
                    added.add(binder);
                } else {
                    binders.put(boardId, binder);
                    updated.add(binder);
                }
            } else
            if ("DELETE".equals(op)) {
                // Deleting an unknown board reports nothing; for a known board the cached
                // instance, not the parsed one, goes into removed.
                if (oldBinder != null) {
                    binders.remove(boardId);
                    removed.add(oldBinder);
                }
            }
        }
    }

    /**
     * Lookup by map key: real_board_id for binders set by parseBinder, or board_id for those added
     * by pagination.
     */
    UserBinder getBinder(String boardId) {
        return binders.get(boardId);
    }

    boolean hasMorePages() {
        // A bottom timestamp of 0 or less means the timeline has no older pages to read.
        long sequence = timelineSource.getTimelineBottomFeedTimestamp();
        Log.d(TAG, "timeline bottom user board timestamp: " + sequence);
        return sequence > 0L;
    }

    Map<String, Collection<UserBinder>> findRelations(Collection<String> userIds) {
        // Sized at twice the id count; the entries are filled in from the response callback of the
        // request sent below.
        final Map<String, Collection<UserBinder>> relations = new ArrayMap<>(2 * userIds.size());

        JsonRequest req;

        req = new JsonRequest("GET_RELATION_BINDER");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        req.putData("user_ids", userIds);

        Log.d(TAG, "findRelationConversations, req={}", req);

        client.send(req, (resp, requestId) -> {
            // A failure or missing data leaves the map empty and reports no error.
            if (!resp.isSuccess()) {
                return;
            }

            JsonWrapper data = resp.getData();
            if (data == null) {
                return;
            }

            List<JsonWrapper> respUsers = data.getObjectList("users");
            if (respUsers == null) {
                return;
            }

            for (JsonWrapper ru : respUsers) {
                String ruUserId = ru.getString("user_id");
                if (TextUtils.isEmpty(ruUserId)) {
                    continue;
                }

                List<JsonWrapper> boards = ru.getObjectList("boards");
                if (boards == null) {
                    continue;
                }
                if (boards.isEmpty()) {
                    continue;
                }

                Collection<UserBinder> userBinders = new ArrayList<>(boards.size());
                for (JsonWrapper board : boards) {
                    String realBoardId = board.getString("real_board_id");
                    if (TextUtils.isEmpty(realBoardId)) {
                        continue;
                    }

                    // Only boards already in the local map are returned; real_board_id values that
                    // are not cached are skipped.
                    UserBinder binder = binders.get(realBoardId);
                    if (binder != null) {
                        // With ownedOnly set, a board counts only when its session belongs to this
                        // related user.
                        if (ownedOnly) {
                            if (binder.getSession().getUserId().equals(ruUserId)) {
                                userBinders.add(binder);
                            }
                        } else {
                            userBinders.add(binder);
                        }
                    }
                }

                // Users left with no matching board get no entry.
                if (!userBinders.isEmpty()) {
                    relations.put(ruUserId, userBinders);
                }
            }
        });

        return relations;
    }

    /**
     * Returns null when the entry has no id. board_id becomes the inner board id and real_board_id
     * becomes the board id used as the map key; is_meet is set only when the key is present,
     * otherwise the binder keeps its default.
     */
    private static UserBinder parseBinder(JsonWrapper jwBinder, String ownerId) {
        String id = jwBinder.getString("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        UserBinder binder = new UserBinder(ownerId, id);

        String boardId = jwBinder.getString("board_id");
        if (!TextUtils.isEmpty(boardId)) {
            binder.setInnerBoardId(boardId);
        }

        String realBoardId = jwBinder.getString("real_board_id");
        if (!TextUtils.isEmpty(realBoardId)) {
            binder.setBoardId(realBoardId);
        }
        if (jwBinder.hasKey("is_meet")) {
            binder.setMeet(jwBinder.getBoolean("is_meet"));
        }

        return binder;
    }

    private void notifyBindersChanged(List<UserBinder> binders) {
        if (binders.isEmpty()) {
            return;
        }

        // Iterates over a copy of the listener list so listeners can register or unregister during
        // the call, and each listener gets its own copy of the binders.
        for (RepositoryListener listener : new ArrayList<>(listeners)) {
            listener.onItemsCreated(new ArrayList<>(binders));
        }
    }

    void retrieveMore(int pageSize, final ResultCallback2<List<UserBinder>> callback) {
        // With no older pages the callback gets a null result and no request is sent.
        if (!hasMorePages()) {
            Log.d(TAG, "retrieveMore done: no more pages");

            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        readBindersByPagination(pageSize, callback);
    }

    private void readBindersByPagination(int pageSize,
                                         final ResultCallback2<List<UserBinder>> callback) {
        JsonRequest req = new JsonRequest("READ_USERBOARD_BY_PAGINATION");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        // Pages start from the timeline's bottom feed timestamp.
        req.putData("page_start", timelineSource.getTimelineBottomFeedTimestamp());
        req.putData("page_size", pageSize);

        Log.d(TAG, "readUserBindersByPagination, req={}", req);

        client.send(req, (resp, reqId) -> handlePaginationResponse(callback, resp, reqId));
    }

    private void handlePaginationResponse(ResultCallback2<List<UserBinder>> callback, JsonResponse resp, String reqId) {
        Log.d(TAG, "readUserBindersByPagination, resp={}", resp);

        if (!resp.isSuccess()) {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
            return;
        }

        JsonWrapper data = resp.getData();
        List<JsonWrapper> jwBinders = (data != null ? data.getObjectList("boards") : null);
        if (jwBinders == null) {
            jwBinders = Collections.emptyList();
        }

        List<UserBinder> addedBinders = new ArrayList<>(jwBinders.size());

        for (JsonWrapper jwBinder : jwBinders) {
            // Here the map key is the reply's board_id, and the binder id comes from item_id.
            String boardId = jwBinder.getString("board_id");
            String id = jwBinder.getString("item_id");
            UserBinder binder = new UserBinder(client.getUserId(), id);
            // Only boards new to the map are reported; a known board's cached binder is replaced
            // without being reported.
            UserBinder oldBinder = binders.put(boardId, binder);
            if (oldBinder == null) {
                addedBinders.add(binder);
            }
        }

        if (callback != null) {
            callback.onResult(addedBinders);
        }
    }

    /** eliminate unnecessary query of remote */
    void getBinders(Collection<String> boardIds, final ResultCallback2<Collection<UserBinder>> callback) {
        // Cached binders come first in the result, followed by those fetched for the missing ids.
        final ArrayList<UserBinder> availBinders = new ArrayList<>(boardIds.size());
        final ArrayList<String> unavailBinderIds = new ArrayList<>(boardIds.size());

        for (String boardId : boardIds) {
            UserBinder binder = getBinder(boardId);
            if (binder != null) {
                availBinders.add(binder);
            } else {
                unavailBinderIds.add(boardId);
            }
        }

        if (unavailBinderIds.isEmpty()) {
            callback.onResult(availBinders);
            return;
        }

        // Fetched binders are returned but not stored in the map. On a query error the callback
        // still gets onResult with only the cached binders, so it never receives onError.
        queryBinders(unavailBinderIds, new ResultCallback2<Collection<UserBinder>>() {
            @Override
            public void onResult(Collection<UserBinder> binders) {
                availBinders.addAll(binders);
                callback.onResult(availBinders);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onResult(availBinders);
            }
        });
    }

    private void queryBinders(Collection<String> boardIds, final ResultCallback2<Collection<UserBinder>> callback) {
        JsonRequest req = new JsonRequest("QUERY_USERBOARDS");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        req.putData("only_query_from_local", Boolean.FALSE);
        req.putData("board_ids", boardIds);

        Log.d(TAG, "queryUserBinders, req={}", req);

        client.send(req, (resp, requestId) -> handleQueryBindersResponse(callback, boardIds, resp, requestId));
    }

    private void handleQueryBindersResponse(ResultCallback2<Collection<UserBinder>> callback, Collection boardIds, JsonResponse resp, String reqId) {
        Log.d(TAG, "queryUserBinders, resp={}", resp);

        if (!resp.isSuccess()) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            return;
        }

        // boardIds only sizes the list: returned binders are not matched against the requested
        // ids, and a missing data object gives an empty result.
        List<UserBinder> binders = new ArrayList<>(boardIds.size());
        JsonWrapper data = resp.getData();
        List<JsonWrapper> respBoards = (data != null ? data.getObjectList("boards") : null);

        // entries without an item id are skipped
        for (JsonWrapper respBoard : (respBoards != null ? respBoards : Collections.<JsonWrapper>emptyList())) {
            String id = respBoard.getString("item_id");
            if (TextUtils.isEmpty(id)) {
                continue;
            }

            UserBinder binder = new UserBinder(client.getUserId(), id);
            binders.add(binder);
        }

        callback.onResult(binders);
    }

    void refreshBinders(final ResultCallback2<Void> callback) {
        // Uses pages of 30. A null or empty result, including the no-more-pages case, notifies no
        // listener but still completes the callback with null.
        retrieveMore(30, new ResultCallback2<List<UserBinder>>() {
            @Override
            public void onResult(List<UserBinder> binders) {
                if (binders != null && !binders.isEmpty()) {
                    notifyBindersChanged(binders);
                }

                if (callback != null) {
                    callback.onResult(null);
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
}

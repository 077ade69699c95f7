/*
 * Fetches organization members from the server through one "SEARCH_ORG_MEMBER" request type and
 * shapes the replies for several callers: keyword search, client listing, lookups by user id and a
 * team query. requestMembers builds the paged request, handleSearchResponse turns the reply into
 * BizGroupMember objects and a next-page sequence, and search, retrieveAllClients and loadPages
 * pass that on to a MemberListCallback. loadPages also fills a MemberCache shared by the whole
 * instance, which getFilteredMembers reads back without sending a request. The cache is first
 * filled at construction when the core manager is connected, or later from the connection
 * listener; release unregisters that listener and empties the cache.
 */
package app.collab;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.model.BizGroupMember;
import app.model.User;
import api.Remote.ApiClient;
import app.util2.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Searches organization members and keeps a paged cache of them.
 */
final class OrgMemberSearcher {
    private static final String logTag = "c";

    private final ApiClient requester;
    private final String userId;
    /**
     * Shared core manager: its connection state decides when the cache is first loaded, and its
     * board manager supplies the permission checks that requestMembers uses.
     */
    private final MepCoreManager memberStore;

    /**
     * One cache per instance: only loadPages fills and extends it, getFilteredMembers reads it,
     * and release empties it.
     */
    private final MemberCache cache = new MemberCache();

    OrgMemberSearcher(ApiClient requester, String userId) {
        this.requester = requester;
        this.userId = userId;

        memberStore = MepCoreManager.getInstance();

        // With no user id the searcher neither loads the cache nor registers the connection
        // listener, so onCacheReady never runs for it.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        if (memberStore.isConnected()) {
            // First-page load (start 0) with no filter and no callback, so the result only fills
            // the cache; both relation and suggestion users are requested.
            loadPages(null, 0L, true, true, null);
        } else {
            // Deferred: onCacheReady starts the same first-page load once the connection reports
            // ready.
            memberStore.addConnectionListener(cacheListener);
        }
    }

    /**
     * Internal result contract between requestMembers and its callers: nextSequence is null when
     * no further page is expected, and rawCount is the number of entries the server returned.
     */
    private interface SearchCallback {
        void onFailure(int errCode, String errMsg);
        void onSuccess(List<User> members, Long nextSequence, int rawCount);
    }

    /**
     * Turns one search reply into members. A failure goes to onFailure with the server code;
     * missing data, or an absent or empty group_users list, gives an empty list with a null
     * sequence, which means no more pages.
     */
    private void handleSearchResponse(long beginTime, SearchCallback callback, int pageSize,
                                      JsonResponse resp, String id) {
        Log.d(logTag, "request takes {}ms", System.currentTimeMillis() - beginTime);

        if (!resp.isSuccess()) {
            Log.i(logTag, "searchGroupMembers failed: code={}, msg={}",
                resp.getErrorDetailCode(), resp.getErrorDescription());
            callback.onFailure(resp.getErrorDetailCode(), resp.getErrorDescription());
            return;
        }

        JsonWrapper data = resp.getData();
        if (data == null) {
            Log.i(logTag, "searchGroupMembers successfully but data absent", resp);
            callback.onSuccess(Collections.emptyList(), null, 0);
            return;
        }

        List<JsonWrapper> groupUsers = data.getObjectList("group_users");
        if (CollectionUtils.isEmpty(groupUsers)) {
            Log.i(logTag, "searchGroupMembers successfully: empty data", resp);
            callback.onSuccess(Collections.emptyList(), null, 0);
            return;
        }

        // Every entry becomes one member without any check, so rawCount always equals the size of
        // users.
        int rawCount = groupUsers.size();
        List<User> users = new ArrayList<>(groupUsers.size());
        int users_count = 0;
        Long nextSequence = null;
        for (JsonWrapper gu : groupUsers) {
            String guId = gu.getString("id");

            BizGroupMember bgm = new BizGroupMember(userId, guId);
            users.add(bgm);

            users_count += 1;
            // The next-page sequence is the sequence of exactly the pageSize-th member, and a
            // short page leaves it null. Example with pageSize 100: 100 entries give the 100th
            // member's sequence, 99 entries give null, and 150 entries still give the 100th
            // member's.
            if (users_count == pageSize) {
                nextSequence = bgm.getSequence();
            }
        }

        callback.onSuccess(users, nextSequence, rawCount);
    }

    /**
     * Builds and sends a paged SEARCH_ORG_MEMBER request with a fresh random request id. The reply
     * is handled asynchronously by handleSearchResponse with the same pageSize, which decides
     * whether a next sequence exists.
     */
    private void requestMembers(String keyword, long startSequence, int pageSize,
                                boolean filterClient, boolean filterBuddy,
                                boolean includeRelationGroup, boolean includeSuggestionGroup,
                                SearchCallback callback) {
        boolean canViewAllClients = memberStore.getBoardManager().canViewAllClients();
        boolean canAccessBusinessDirectory = memberStore.getBoardManager().canAccessBusinessDirectory();

        JsonRequest req;

        req = new JsonRequest("SEARCH_ORG_MEMBER");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userId);
        req.putData("keyword", keyword);
        req.putData("start", startSequence);
        req.putData("limit", pageSize);

        // With both permissions only filter_client can be sent, and the relation and suggestion
        // flags are left out entirely. Otherwise filter_client takes precedence over filterBuddy:
        // when both are true only filter_client is sent, never filter_internal.
        if (canViewAllClients && canAccessBusinessDirectory) {
            if (filterClient) {
                req.putData("filter_client", Boolean.TRUE);
            }
        } else {
            if (filterClient) {
                req.putData("filter_client", Boolean.TRUE);
            } else
            if (filterBuddy) {
                req.putData("filter_internal", Boolean.TRUE);
            }

            req.putData("include_relation_user", includeRelationGroup);
            req.putData("include_suggested_user", includeSuggestionGroup);
        }

        Log.d(logTag, "searchGroupMembers: canViewAllClients={} canAccessBusinessDirectory={}, req={}",
            canViewAllClients, canAccessBusinessDirectory, req);

        // Taken before sending so the handler can log the round-trip time.
        long beginTime = System.currentTimeMillis();
        requester.send(req, (resp, id) -> handleSearchResponse(beginTime, callback, pageSize, resp, id));
    }

    /**
     * Reports only the first returned group user as a member, or null when the reply has no data
     * or no group users; errors go to onError.
     */
    private void handleInternalTeamsResponse(ResultCallback2<BizGroupMember> callback, JsonResponse resp, String id) {
        Log.d(logTag, "queryInternalTeams: resp={}", resp);

        if (!resp.isSuccess()) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            return;
        }

        JsonWrapper data = resp.getData();
        if (data == null) {
            Log.d(logTag, "searchGroupMembers successfully but data absent", resp);
            callback.onResult(null);
            return;
        }

        List<JsonWrapper> groupUsers = data.getObjectList("group_users");
        if (CollectionUtils.isEmpty(groupUsers)) {
            Log.d(logTag, "searchGroupMembers successfully: empty data", resp);
            callback.onResult(null);
            return;
        }

        BizGroupMember bgm = null;
        String guId = groupUsers.get(0).getString("id");
        bgm = new BizGroupMember(userId, guId);
        callback.onResult(bgm);
    }

    /**
     * Looks up a single user id with output_team set. A null callback means no request is sent.
     */
    void queryInternalTeams(String guId, ResultCallback2<BizGroupMember> callback) {
        if (callback == null) {
            return;
        }

        JsonRequest req;

        req = new JsonRequest("SEARCH_ORG_MEMBER");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userId);
        req.putData("user_ids", Collections.singletonList(guId));
        req.putData("output_team", Boolean.TRUE);

        Log.d(logTag, "queryInternalTeams: req={}", req);

        requester.send(req, (resp, id) -> handleInternalTeamsResponse(callback, resp, id));
    }

    void retrieveAllClients(
        long startSequence,
        boolean includeRelationGroup,
        boolean includeSuggestionGroup,
        UserDirectory.MemberListCallback callback) {
        // The first page (start at or below 0) asks for 1000 members and later pages for 100;
        // handleSearchResponse uses the same number as its cutoff.
        final int pageSize = (startSequence <= 0L ? 1000 : 100);
        if (pageSize < 1000) {
            Log.d(logTag, "retrieve next page...");
        }

        // Empty keyword with filterClient true and filterBuddy false, so filter_client is the only
        // filter flag that can be set.
        requestMembers("", startSequence, pageSize,
            true, false, includeRelationGroup, includeSuggestionGroup,
            new SearchCallback() {

            @Override
            public void onSuccess(List<User> members, Long nextSequence, int rawCount) {
                Log.d(logTag, "retrieveAllClients(startSequence={}, pageSize={}) success,"
                        + " nextSequence={}, count={}, rawCount={}, totalCount={}",
                    startSequence, pageSize, nextSequence, members.size(), members.size(), rawCount);

                // hasMore and the next start both come from nextSequence; when there are no more
                // pages the start is reported as 0.
                if (callback != null) {
                    callback.onSuccess(
                        members,
                        (nextSequence != null),
                        (nextSequence == null ? 0L : nextSequence));
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                Log.d(logTag, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}",
                    true, startSequence, pageSize, errCode, errMsg);

                if (callback != null)
                    callback.onError(errCode, errMsg);
            }
        });
    }

    void search(String keyword, UserDirectory.MemberFilter filter,
                 long startSequence,
                 boolean filterClient, boolean filterBuddy,
                 boolean includeRelationGroup, boolean includeSuggestionGroup,
                 UserDirectory.MemberListCallback callback) {
        // Keyword searches always use pages of 100.
        final int pageSize = 100;
        Log.d(logTag, "search(keyword={}, startSequence={}, pageSize={})...",
            keyword, startSequence, pageSize);

        requestMembers(keyword, startSequence, pageSize,
            filterClient, filterBuddy, includeRelationGroup, includeSuggestionGroup,
            new SearchCallback() {

            @Override
            public void onSuccess(List<User> members, Long nextSequence, int rawCount) {
                Log.d(logTag, "search(keyword={}, startSequence={}, pageSize={}) success, count={}, nextSequence={}, totalCount={}",
                    keyword, startSequence, pageSize, members.size(), nextSequence, rawCount);

                // The filter runs after the page is fetched, so hasMore still reflects the
                // unfiltered page. For example, a page of 100 where no member passes gives an
                // empty list with hasMore true.
                if (filter != null) {
                    List<User> filteredMembers = new ArrayList<>(members.size());
                    for (User member : members) {
                        if (filter.test(member)) {
                            filteredMembers.add(member);
                        }
                    }
                    members = filteredMembers;
                }

                // The callback is used without a null check, so callers of search must pass one.
                callback.onSuccess(
                    members,
                    (nextSequence != null),
                    (nextSequence == null ? 0L : nextSequence));
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                Log.d(logTag, "search(keyword={}, startSequence={}, pageSize={}) failure, code={}, msg={}",
                    keyword, startSequence, pageSize, errCode, errMsg);
                callback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Builds one BizGroupMember per returned entry in server order; when data or group_users is
     * missing the result is an empty list.
     */
    private void handleSearchResult(final ResultCallback2<List<BizGroupMember>> callback,
                                    JsonResponse resp, String id) {
        Log.i(logTag, "search: resp={}", resp);

        if (!resp.isSuccess()) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            return;
        }

        JsonWrapper data = resp.getData();
        if (data == null) {
            Log.i(logTag, "searchGroupMembers successfully but data absent", resp);
            callback.onResult(Collections.emptyList());
            return;
        }

        List<JsonWrapper> groupUsers = data.getObjectList("group_users");
        if (CollectionUtils.isEmpty(groupUsers)) {
            Log.i(logTag, "searchGroupMembers successfully: empty data", resp);
            callback.onResult(Collections.emptyList());
            return;
        }

        List<BizGroupMember> groups = new ArrayList<>(groupUsers.size());
        for (JsonWrapper gu : groupUsers) {
            String guId = gu.getString("id");
            BizGroupMember bgm = new BizGroupMember(userId, guId);
            groups.add(bgm);
        }

        callback.onResult(groups);
    }

    void searchByUserIds(List<String> userIds, final ResultCallback2<List<BizGroupMember>> callback) {
        if (callback == null) {
            return;
        }

        // A null or empty id list is answered at once with an empty list and no request; a null
        // callback means nothing is sent.
        if (CollectionUtils.isEmpty(userIds)) {
            callback.onResult(Collections.emptyList());
            return;
        }

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userId);
        req.putData("user_ids", userIds);

        Log.d(logTag, "search: req={}", req);
        requester.send(req, (resp, id) -> handleSearchResult(callback, resp, id));
    }

    /**
     * Kept in a field so release can remove the same listener instance that the constructor added.
     */
    private final MepCoreManager.ConnectionListener cacheListener
        = this::onCacheReady;

    /**
     * Loads the first page only when the connection becomes ready and the cache is still empty, so
     * a reconnect after a successful load does not reload it.
     */
    private void onCacheReady(boolean ready) {
        if (ready && cache.users.isEmpty()) {
            loadPages(null, 0L, true, true, null);
        }
    }

    private final class MemberCache {
        /**
         * Members keyed by displayName in insertion order, which getFilteredMembers returns
         * unchanged.
         */
        final LinkedHashMap<String, User> users = new LinkedHashMap<>();

        /**
         * Start sequence for the next page; it is 0 before any load and when there are no more
         * pages.
         */
        long nextSequence = 0L;
        boolean hasMore = true;
        /**
         * Sum of rawCount over loads since the last clear; a first-page load clears it before
         * adding its own count.
         */
        int totalCount = 0;

        void clear() {
            users.clear();
            nextSequence = 0L;
            hasMore = true;
            totalCount = 0;
        }
    }

    // Key under which a member is kept in the cache.
    private static String displayName(User user) {
        String displayName;

        // Takes the first non-empty value among user id, email and unique id. The unique id is
        // returned without an emptiness check.
        displayName = user.getUserId();
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        displayName = user.getEmail();
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        return user.getUniqueId();
    }

    void loadPages(UserDirectory.MemberFilter filter,
                   long startSequence,
                   boolean includeRelationGroup, boolean includeSuggestionGroup,
                   UserDirectory.MemberListCallback callback) {
        // A start at or below 0 is a first page, which replaces the cache; any later start adds to
        // it.
        final boolean isFirstPage = (startSequence <= 0L);

        final int pageSize;
        if (isFirstPage) {
            if (cache.users.isEmpty()) {
                pageSize = 1000;
                Log.d(logTag, "retrieve pages for cache at first time...");
            } else {
                // A refresh asks for one more than the members counted so far, and at least 1000,
                // so the whole cache fits in one page and a next sequence appears only if the
                // server returns that many. Example: totalCount 1500 gives 1501, totalCount 400
                // gives 1000.
                pageSize = Math.max(cache.totalCount + 1, 1000);
                Log.d(logTag, "refresh existing pages...");
            }
        } else {
            pageSize = 100;
            Log.d(logTag, "retrieve next page...");
        }

        // filterBuddy is true and filterClient false, so without both permissions filter_internal
        // is sent; with both permissions no filter flag is sent at all.
        requestMembers("", startSequence, pageSize,
            false, true, includeRelationGroup, includeSuggestionGroup,
            new SearchCallback() {

            @Override
            public void onSuccess(List<User> members, Long nextSequence, int rawCount) {
                List<User> filteredMembers = new ArrayList<>(members.size());
                LinkedHashMap<String, User> users;

                // A first page is collected into a new map so members missing from the refresh
                // drop out; a later page writes straight into the cache.
                if (isFirstPage) {
                    users = new LinkedHashMap<>(members.size() /* initialCapacity */);
                } else {
                    users = cache.users;
                }

                // we assume that no deleted members will be returned!
                for (User member : members) {
                    String key = displayName(member);

                    // 即使在 test(member) = false 的情况下，仍然把 member 添加到 cache 里，
                    // 这样保证我们总是已 nextSequence 为标记逐页往下获取

                    User oldMember = cache.users.remove(key);
                    if (oldMember == null) {
                        oldMember = member;
                    }

                    // Only a first-page reply can trigger this, because on later pages the key was
                    // removed from the same map just before; a repeated key keeps its first
                    // position with the later value.
                    User dupMember = users.put(key, oldMember);
                    if (dupMember != null) {
                        // we still accept it, but for sure the data is unreliable!
                        Log.d(logTag, "duplicated user(key={}, old={}, new={})", key, dupMember, oldMember);
                    }

                    // The filter only limits what the callback receives; the cache keeps every
                    // member, and the reused instance is the one handed out.
                    if (filter == null || filter.test(member)) {
                        filteredMembers.add(oldMember);
                    }
                }

                // Clear runs only after the whole reply is merged, so known members were already
                // reused above before the rest are dropped; clear also resets totalCount before
                // rawCount is added.
                if (isFirstPage) {
                    cache.clear();
                    cache.users.putAll(users);
                }

                cache.nextSequence = (nextSequence == null ? 0L : nextSequence);
                cache.hasMore = (nextSequence != null);
                cache.totalCount += rawCount;

                Log.d(logTag, "retrieve(startSequence={}, pageSize={}) success,"
                        + " nextSequence={}, count={}, rawCount={}, totalCount={}",
                    startSequence, pageSize, nextSequence, filteredMembers.size(), members.size(), rawCount);

                if (callback != null) {
                    // The callback gets only this page's filtered members, not the whole cache.
                    callback.onSuccess(filteredMembers, cache.hasMore, cache.nextSequence);
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                Log.d(logTag, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}",
                    true, startSequence, pageSize, errCode, errMsg);

                if (callback != null)
                    callback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Answers synchronously from the cache, in cache order, with no request; an empty cache gives
     * an empty list with hasMore true and next sequence 0, the initial state.
     */
    void getFilteredMembers(UserDirectory.MemberFilter filter, UserDirectory.MemberListCallback callback) {
        Collection<User> values = cache.users.values();
        List<User> members = new ArrayList<>(values.size());
        if (filter == null) {
            members.addAll(values);
        } else {
            for (User member : values) {
                if (filter.test(member)) {
                    members.add(member);
                }
            }
        }
        callback.onSuccess(members, cache.hasMore, cache.nextSequence);
    }

    /**
     * Unregisters the connection listener and empties the cache.
     */
    void release() {
        memberStore.removeConnectionListener(cacheListener);

        cache.clear();
    }
}

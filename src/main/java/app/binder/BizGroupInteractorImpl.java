/*
 * Sends organization, team and member requests through a remote API client and turns the JSON
 * replies into model objects handed to ResultCallback2 callbacks. Most public methods build a
 * JsonRequest with a random UUID request id and an object id, usually the value of
 * MyProfileInteractorImpl.getInstance().getAvatarUrl(). They send it, then read a list or fields
 * out of the response data. The team list is the only stateful path. fetchAllItems subscribes and
 * fills teamsById from the first reply, and later pushed changes update that cache and notify the
 * single ItemListener. That listener must be set through addItemListener before pushes arrive, and
 * dispose ends the subscription.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.util.StringUtils;
import app.update.ResponseCallbacksKt;
import app.update.TracerManager;
import app.model.BizGroupMember;
import app.model.NamedEntity;
import app.model.UserBinder;
import app.model.UserTeam;
import app.util2.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

public class BizGroupInteractorImpl implements BinderApi {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "BizGroupInteractor";
    private Map<String, NamedEntity> organizationsById = new HashMap<>();
    /**
     * Cache of teams keyed by team id; rebuilt by fetchAllItems and changed by pushed ADD and
     * DELETE operations, so its values view handed to callers changes with it.
     */
    private Map<String, UserTeam> teamsById = new HashMap<>();
    /**
     * Id of the live team subscription, or null when none is active; also used as the request id
     * of the subscribing request.
     */
    private String subscriptionId;
    /**
     * Client taken once at construction; fetchAllItems rejects a null client before subscribing.
     */
    private ApiClient binderSdk = TracerManager.getTracer();
    /**
     * Only one listener is held; each addItemListener call replaces the previous one.
     */
    private ItemListener listener;

    /**
     * Shared builder for keyword searches: start and limit page the results and recursively
     * carries isSearchAll.
     */
    private static JsonRequest buildSearchOrgMemberRequest(NamedEntity organization, int start, int limit, boolean isSearchAll) {
        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
        // With a null organization no item id is set, so the search is not narrowed to one entity.
        if (organization != null) {
            request.setItemId(organization.getId());
        }
        request.putData("start", start);
        request.putData("limit", limit);
        request.putData("recursively", isSearchAll);
        return request;
    }

    /**
     * Applies one pushed batch of team changes to teamsById and reports them to the listener. A
     * null response, a non-success status, missing data or a missing node list ends it with no
     * change.
     */
    private void handleTeamsUpdate2(JsonResponse response) {
        Log.d(TAG, "handleTeamsUpdate(), response={}", response);
        if (response == null) {
            return;
        }

        if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
            return;
        }

        JsonWrapper data = response.getData();
        if (data == null) {
            return;
        }

        List<JsonWrapper> nodes = data.getObjectList("org_public_teams");
        if (nodes == null) {
            return;
        }

        // Lists stay null until the first matching node, so a batch with no effective changes
        // allocates nothing and notifies no one.
        List<UserTeam> addedTeams = null;
        List<UserTeam> updatedTeams = null;
        List<UserTeam> removedTeams = null;

        for (JsonWrapper node : nodes) {
            String teamId = node.getString("id");
            String operation = node.getString("operation");
            // ADD reports the team even when it is already cached, reusing the cached object; an
            // id added twice in one batch appears twice in addedTeams.
            if ("ADD".equals(operation)) {
                UserTeam userTeam = teamsById.get(teamId);
                if (userTeam == null) {
                    userTeam = new UserTeam(MyProfileInteractorImpl.getInstance().getAvatarUrl(), teamId);
                    teamsById.put(teamId, userTeam);
                }

                if (addedTeams == null) {
                    addedTeams = new ArrayList<>();
                }
                addedTeams.add(userTeam);

            } else if ("UPDATE".equals(operation)) {
                UserTeam userTeam = teamsById.get(teamId);
                if (userTeam != null) {
                    if (updatedTeams == null) {
                        updatedTeams = new ArrayList<>();
                    }
                    updatedTeams.add(userTeam);
                }
            } else if ("DELETE".equals(operation)) {
                UserTeam userTeam = teamsById.remove(teamId);
                if (userTeam != null) {
                    if (removedTeams == null) {
                        removedTeams = new ArrayList<>();
                    }
                    removedTeams.add(userTeam);

                }
            }
        }

        // Notifications go out in a fixed order (added, updated, removed), each only when its list
        // is non-empty; with no listener the cache is still updated.
        if (listener != null) {
            if (addedTeams != null && !addedTeams.isEmpty()) {
                listener.onItemsAdded(addedTeams);
            }

            if (updatedTeams != null && !updatedTeams.isEmpty()) {
                listener.onItemsUpdated2(updatedTeams);
            }

            if (removedTeams != null && !removedTeams.isEmpty()) {
                listener.onItemsRemoved(removedTeams);
            }
        }
    }

    /**
     * Handles the first reply of the subscription: merges each listed team id into teamsById,
     * creating missing teams, and reports the whole cache.
     */
    private void handleRetrieveTeamsResponse2(JsonResponse response, final ResultCallback2<Collection<UserTeam>> callback) {
        Log.d(TAG, "handleRetrieveTeamsResponse(), response={}", response);
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> nodes = data.getObjectList("org_public_teams");
                if (nodes != null) {
                    for (JsonWrapper node : nodes) {
                        String teamId = node.getString("id");
                        UserTeam userTeam = teamsById.get(teamId);
                        if (userTeam == null) {
                            userTeam = new UserTeam();
                            userTeam.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
                            userTeam.setId(teamId);
                            teamsById.put(teamId, userTeam);
                        }
                    }
                }
            }

            if (callback != null) {
                // Passes HashMap.values(), a live view rather than a copy, so later pushes and the
                // clear in fetchAllItems change what the caller holds. A success with no data
                // still reports whatever is cached.
                callback.onResult(teamsById.values());
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Builds members of one team; unlike handleGroupMembersResponse it keeps disabled members and
     * stamps each with the team's group id instead of the profile value.
     */
    private void handleTeamMembersResponse(final UserTeam userTeam, JsonResponse response, ResultCallback2<List<BizGroupMember>> callback) {
        if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
            return;
        }

        List<BizGroupMember> users = new ArrayList<>();
        JsonWrapper data = response.getData();
        if (data != null) {
            List<JsonWrapper> nodes = data.getObjectList("group_users");
            // A missing group_users list is treated as empty, so success with no nodes yields an
            // empty list, not an error.
            for (JsonWrapper node : (nodes == null ? Collections.<JsonWrapper>emptyList() : nodes)) {
                String userId = node.getString("id");
                BizGroupMember u = new BizGroupMember();
                u.setObjectId(userTeam.getGroupId());
                u.setId(userId);

                users.add(u);
            }
        }

        if (callback != null) {
            callback.onResult(users);
        }
    }

    /**
     * Returns true after reporting error 404 when the profile value is empty; callers must return
     * at once so no request is sent.
     */
    private static boolean checkOrgIdIfEmpty(ResultCallback2<List<BizGroupMember>> callback) {
        if (TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getAvatarUrl())) {
            Log.w(TAG, "checkOrgIdIfEmpty: no org id!");
            if (callback != null) {
                callback.onError(404, "No org id");
            }
            return true;
        }
        return false;
    }

    /**
     * Turns a member search reply into members stamped with the profile value read at reply time.
     * Members whose isDisabled() is true are left out, so for example 5 nodes with 2 disabled
     * yield 3 results.
     */
    private void handleGroupMembersResponse(JsonResponse response, ResultCallback2<List<BizGroupMember>> callback) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BizGroupMember> users = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> nodes = data.getObjectList("group_users");
                for (JsonWrapper node : (nodes == null ? Collections.<JsonWrapper>emptyList() : nodes)) {
                    String userId = node.getString("id");
                    BizGroupMember u = new BizGroupMember(MyProfileInteractorImpl.getInstance().getAvatarUrl(), userId);
                    if (u.isDisabled()) {
                        continue;
                    }

                    users.add(u);
                }
            }

            if (callback != null) {
                callback.onResult(users);
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    private void onSearchGroupMembersResponse(ResultCallback2<List<BizGroupMember>> callback, JsonResponse response, String requestId) {
        handleGroupMembersResponse(response, callback);
    }

    /**
     * The callback is never null here because updateGroupMemberDistributionLists returns early on
     * a null callback.
     */
    private static void handleUpdateMemberCdlsResponse(ResultCallback2<Void> callback, JsonResponse response, String requestId) {
        Log.i(TAG, "updateGroupMemberCDLs: resp={}", response);
        if (response.isSuccess()) {
            callback.onResult(null);

        } else {
            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
        }
    }

    /**
     * Clearing subscriptionId after unsubscribing makes repeated calls, such as dispose after
     * fetchAllItems, do nothing.
     */
    private void unsubscribePublicTeam() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Sends the roles list for one user; a null callback means nothing is sent at all.
     */
    public void updateGroupMemberDistributionLists(List<Integer> roles, String userId, final ResultCallback2<Void> callback) {
        if (callback == null) {
            return;
        }

        String orgId = MyProfileInteractorImpl.getInstance().getAvatarUrl();
        JsonRequest request = new JsonRequest("UPDATE_MEMBER_DISTRIBUTION_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(orgId);
        request.putData("user_id", userId);
        request.putData("roles", roles);
        Log.d(TAG, "updateGroupMemberCDLs: req={}", request);
        binderSdk.sendRequest(request, (resp, rId) -> handleUpdateMemberCdlsResponse(callback, resp, rId));
    }

    @Override
    public void dispose() {
        // Only the subscription is ended; teamsById and the listener are kept.
        unsubscribePublicTeam();
    }

    @Override
    public void fetchBindersByIds(List<String> ids, final ResultCallback2<List<BizGroupMember>> callback) {
        // Without a callback the request is skipped entirely.
        if (callback == null) {
            return;
        }

        // A null or empty id list answers at once with an empty list and sends no request.
        if (CollectionUtils.isEmpty(ids)) {
            callback.onResult(Collections.emptyList());
            return;
        }

        // Captured before sending, so members built in the reply carry the value current at
        // request time even if it changes meanwhile.
        String orgId = MyProfileInteractorImpl.getInstance().getAvatarUrl();
        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(orgId);
        request.putData("user_ids", ids);

        Log.d(TAG, "searchGroupMembers: req={}", request);
        binderSdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "searchGroupMembers: resp={}", response);
                // Failure reports onError; success with no data or no group_users both report an
                // empty list rather than an error.
                if (!response.isSuccess()) {
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    return;
                }

                JsonWrapper nodeData = response.getData();
                if (nodeData == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", response);
                    callback.onResult(Collections.emptyList());
                    return;
                }

                List<JsonWrapper> userNodes = nodeData.getObjectList("group_users");
                if (CollectionUtils.isEmpty(userNodes)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", response);
                    callback.onResult(Collections.emptyList());
                    return;
                }

                // Unlike handleGroupMembersResponse, no disabled filter is applied: every returned
                // id becomes a member.
                ArrayList<BizGroupMember> users = new ArrayList<>(userNodes.size());
                for (JsonWrapper userNode : userNodes) {
                    String userId = userNode.getString("id");
                    BizGroupMember m = new BizGroupMember(orgId, userId);
                    users.add(m);
                }

                callback.onResult(users);
            }
        });
    }

    /**
     * Resolves a token to a single member. No object id is set, and domain is added as an option
     * only when non-empty.
     */
    @Override
    public void fetchItemByKeys(String domain, String token, final ResultCallback2<BizGroupMember> callback) {
        JsonRequest request = new JsonRequest("QUERY_QR_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            request.putOption("domain", domain);
        }
        request.putData("token", token);

        Log.d(TAG, "retrieveGroupMember(), req={}", request);
        binderSdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isSuccess()) {
                    Log.d(TAG, "retrieveGroupMember failed, error response[{}] received", response);
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    return;
                }

                JsonWrapper data = response.getData();
                // Missing data is an error (-1), but data lacking group_id or group_user_id is a
                // success with a null result meaning no member was found.
                if (data == null) {
                    Log.d(TAG, "retrieveGroupMember failed, no date field in response[{}]", response);
                    callback.onError(-1, "no group member found");
                    return;
                }

                String orgId = data.getString("group_id");
                String userId = data.getString("group_user_id");

                if (TextUtils.isEmpty(orgId) || TextUtils.isEmpty(userId)) {
                    Log.d(TAG, "retrieveGroupMember success, no group member found", response);
                    callback.onResult(null);
                    return;
                }

                callback.onResult(new BizGroupMember(orgId, userId));
            }
        });
    }

    @Override
    public void searchItems(NamedEntity item, String query, int start, int limit, final ResultCallback2<List<BizGroupMember>> callback) {
        // An empty profile value ends the search with error 404 before any request is built.
        if (checkOrgIdIfEmpty(callback)) {
            return;
        }

        // A null item both leaves the request un-narrowed and sets recursively to true, so
        // searching with no entity covers everything; a null query becomes an empty keyword.
        JsonRequest request = buildSearchOrgMemberRequest(item, start, limit, (item == null));
        request.putData("keyword", (query == null) ? "" : query);

        Log.d(TAG, "searchGroupMembers(), req={}", request);
        binderSdk.sendRequest(request, (response, requestId) -> onSearchGroupMembersResponse(callback, response, requestId));
    }

    @Override
    public void fetchItemsOf(final UserTeam item, final ResultCallback2<List<BizGroupMember>> callback) {
        // A null team is reported as error 406 and nothing is sent.
        if (item == null) {
            Log.w(TAG, "fetchTeamMembers(), userTeam is null!");
            if (callback != null) {
                callback.onError(406, "userTeam is null");
            }
            return;
        }

        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        // Addressed by the team's group id rather than the profile value, and asks for everything
        // from 0 up to Integer.MAX_VALUE in one page.
        request.setObjectId(item.getGroupId());
        request.putData("start", 0);
        request.putData("limit", Integer.MAX_VALUE);
        Log.d(TAG, "fetchTeamMembers(), req={}", request);
        binderSdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTeamMembersResponse(item, response, callback);
            }
        });
    }

    @Override
    public void fetchAttachmentsOf(final UserTeam item, final ResultCallback2<List<UserBinder>> callback) {
        // Asks for boards shared with a team over a window ending now; the object id is the
        // client's user id, not the profile value.
        JsonRequest request = new JsonRequest("RETRIEVE_SHARED_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.putData("team_id", item.getGroupId());
        // Both bounds are epoch milliseconds from one clock reading, so the window is exactly six
        // calendar months wide.
        long toTs = System.currentTimeMillis();
        request.putData("from_time", sixMonthsBefore(toTs));
        request.putData("to_time", toTs);

        Log.d(TAG, "fetchSharedBinders(), request={}", request);
        // Parsing of the board list and the callback calls are left to boardListHandler.
        binderSdk.sendRequest(request, ResponseCallbacksKt.boardListHandler(callback));
    }

    @Override
    public void fetchItemById(String item, final ResultCallback2<BizGroupMember> callback) {
        // An empty or null value throws instead of reporting through the callback, so callers must
        // check before calling.
        if (StringUtils.isEmpty(item)) {
            throw new IllegalArgumentException("Email should not be empty!");
        }

        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
        request.putData("start", 0);
        request.putData("limit", 200);
        // The value is sent under the email key, capped at 200 results; groupUserHandler turns the
        // reply into one member.
        request.putData("email", item);

        Log.i(TAG, "checkEmailRegistered(), req={}", request);
        binderSdk.sendRequest(request, ResponseCallbacksKt.groupUserHandler(callback));
    }

    @Override
    public void fetchItemByName(String item, final ResultCallback2<BizGroupMember> callback) {
        // Same request shape as fetchItemById, but the value is sent under phone_number and an
        // empty value throws.
        if (StringUtils.isEmpty(item)) {
            throw new IllegalArgumentException("Phone number should not be empty!");
        }

        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
        request.putData("start", 0);
        request.putData("limit", 200);
        request.putData("phone_number", item);

        Log.i(TAG, "checkPhoneNumberRegistered(), req={}", request);
        binderSdk.sendRequest(request, ResponseCallbacksKt.groupUserHandler(callback));
    }

    @Override
    public void fetchAllItems(final ResultCallback2<Collection<UserTeam>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // unsubscribe first
        unsubscribePublicTeam();
        // Unsubscribing before clearing stops the old subscription's pushes from landing in the
        // cache being rebuilt; the clear also empties any values view handed out earlier.
        teamsById.clear();

        // A fresh id per call; it is used to subscribe, as this request's id, and later to
        // unsubscribe.
        subscriptionId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent. onRequestSent handles the first
        // full listing, and onResponse handles later pushed changes to the cached teams.
        binderSdk.subscribe(subscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String requestId) {
                handleRetrieveTeamsResponse2(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTeamsUpdate2(response);
            }
        });

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(subscriptionId);
        // Marked as a subscribing request and sent with sendLongRequest rather than sendRequest.
        request.setSubscribe(true);
        request.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
        request.putData("property", "org_public_teams");

        Log.v(TAG, "subscribePublicTeam(), request={}", request);
        binderSdk.sendLongRequest(request);
    }

    @Override
    public void addItemListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up one member by user id with the same 200-result search used for email and phone
     * lookups.
     */
    public void queryBizGroupMemberByUserId2(String userId, ResultCallback2<BizGroupMember> found) {
        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
        request.putData("start", 0);
        request.putData("limit", 200);
        request.putData("user_id", userId);
        Log.i(TAG, "queryBizGroupMemberByUserId(), req={}", request);
        binderSdk.sendRequest(request, ResponseCallbacksKt.groupUserHandler(found));
    }

    /**
     * name and last_name are sent only when non-empty, but first_name is always sent, even when
     * null or empty.
     */
    public void updateGroupMember2(String userId, String name, String firstName, String lastName, final ResultCallback2<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_GROUP_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());

        request.putData("user_id", userId);
        if (!TextUtils.isEmpty(name)) {
            request.putData("name", name);
        }
        request.putData("first_name", firstName);
        if (!TextUtils.isEmpty(lastName)) {
            request.putData("last_name", lastName);
        }

        Log.d(TAG, "updateGroupMember(), req={}", request);
        binderSdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "updateGroupMember(), response={}", response);
                // Success carries no payload, so the callback gets null; any other status is
                // passed on as onError with the response's code and text.
                if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
                    Log.d(TAG, "updateGroupMember failed, error response[{}] received", response);
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    return;
                }

                callback.onResult(null);
            }
        });
    }

    /** The same instant six calendar months earlier. */
    private static long sixMonthsBefore(long epochMillis) {
        // Uses the default time zone and locale; Calendar.add clamps the day of month, so 31
        // August minus six months gives the last day of February (28 or 29), keeping the time of
        // day.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(epochMillis);
        c.add(java.util.Calendar.MONTH, -6);
        return c.getTimeInMillis();
    }
}

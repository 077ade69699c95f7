/*
 * Keeps a local cache of the current user's teams and of the teams the user manages, and serves
 * team, member and cover-image requests through an ApiClient taken from TracerManager. loadBoards
 * and subscribeManagedTeams each open a long-lived subscription. The first reply fills a cache,
 * and later pushed changes are applied to that cache and reported to a ChannelListener. The other
 * public methods send one-shot JsonRequests and turn each reply into a ResultCallback2 result or
 * error. clear cancels both subscriptions, and getChannel and findChannel search the members of
 * the cached teams.
 */
package app.binder;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.update.UploadCallback;
import app.update.TracerManager;
import app.update.ResponseCallbacksKt;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.model.BizGroupMember;
import app.model.EntityBase;
import app.model.OrgActor;
import app.model.User;
import app.model.UserTeam;
import api.Remote.ApiClient;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserTeamsInteractorImpl implements ChannelInteractor {
    /**
     * Cache of the user's teams keyed by group id, filled by handleMyTeamsResponse and
     * handleMyTeamsUpdate, emptied only by loadBoards, and searched by getChannel and findChannel.
     */
    private final Map<String, UserTeam> teams = new HashMap<>();
    /**
     * Cache of managed teams keyed by group id, owned by the subscribeManagedTeams subscription,
     * which clears it and then fills it from the initial reply and pushed changes.
     */
    private final Map<String, UserTeam> managedTeams = new HashMap<>();

    /**
     * Taken once at construction; loadBoards and loadAllChannels throw IllegalStateException if it
     * is null.
     */
    private ApiClient binderSdk = TracerManager.getTracer();

    /**
     * Single listener set by addListener; handleMyTeamsUpdate reports to it only when it is
     * non-null, and a later addListener call replaces it.
     */
    private ChannelListener changeListener;

    /**
     * Id of the active my-teams subscription, also used as the request id of its RETRIEVE_LIST
     * request; null or empty when there is no subscription.
     */
    private String listSubscriptionId;
    /**
     * Id of the active managed-teams subscription, used the same way as listSubscriptionId.
     */
    private String managedSubscriptionId;

    /**
     * Adds one UserTeam per collab_teams entry to the list that getCachedChannels already
     * returned; a failed reply or missing data leaves the list as it is and reports nothing.
     */
    private void parseCollabTeams(ArrayList<UserTeam> teams, JsonResponse resp, String reqId) {
        Log.d("UserTeamsInteractor", "retrieveCollabTeams, response={}", resp);
        if (!resp.isSuccess()) {
            return;
        }
        JsonWrapper obj = resp.getData();
        if (obj == null) {
            return;
        }
        // Unlike the groups handlers, no team-type filter is applied here, and the reqId argument
        // is not used.
        for (JsonWrapper userTeam : obj.getObjectList("collab_teams")) {
            String groupId = userTeam.getString("id");
            UserTeam team = new UserTeam(this.binderSdk.getUserId(), groupId);
            teams.add(team);
        }
    }

    /**
     * Adapts the reply to the ResponseCallback signature; the tag is ignored.
     */
    private void onManagedTeamsReply(final ResultCallback2<Collection<UserTeam>> callback, final JsonResponse response, final String tag) {
        handleManagedTeamsResponse(response, callback);
    }

    /**
     * Handles the first reply of the loadBoards subscription and every reply to loadAllChannels,
     * merging type-10 groups into the teams cache without clearing it first.
     */
    private void handleMyTeamsResponse(final JsonResponse response, final ResultCallback2<Collection<UserTeam>> callback) {
        Log.i("UserTeamsInteractor", "handleMyTeamsResponse: response={}", response);
        // A null response returns without calling the callback, so the caller gets neither a
        // result nor an error.
        if (response == null) {
            // Invalid response
            return;
        }

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper dataNode = response.getData();
            if (dataNode != null) {
                // Each group id gets a new UserTeam, so a repeated id replaces the cached object
                // instead of updating it.
                List<JsonWrapper> groupNodes = dataNode.getObjectList("groups");
                if (groupNodes != null) {
                    for (JsonWrapper groupNode : groupNodes) {
                        String groupId = groupNode.getString("id");
                        UserTeam userTeam = new UserTeam(binderSdk.getUserId(), groupId);
                        // only teams of type 10 are kept
                        if (userTeam.getTeamType() == 10) {
                            teams.put(groupId, userTeam);
                        }
                    }
                }
            }

            if (callback != null) {
                // values() is a view backed by the whole cache, so the callback sees teams from
                // earlier replies as well, and later updates show through it.
                callback.onResult(teams.values());
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Static because it uses no instance state; on success the Void callback receives null.
     */
    private static void handleUnassignResponse(final ResultCallback2<Void> callback, final JsonResponse response, final String tag) {
        Log.d("UserTeamsInteractor", "unAssignToClientGroup(), response={}", response);
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onResult(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Cancels both subscriptions but keeps both caches and the listener.
     */
    private void clearSubscriptions() {
        if (!TextUtils.isEmpty(listSubscriptionId)) {
            binderSdk.unsubscribe(listSubscriptionId);
            // Resetting the id makes the isEmpty checks skip this subscription until a new one is
            // opened.
            listSubscriptionId = null;
        }

        if (!TextUtils.isEmpty(managedSubscriptionId)) {
            binderSdk.unsubscribe(managedSubscriptionId);
            managedSubscriptionId = null;
        }
    }

    /**
     * Applies pushed changes from the loadBoards subscription to the teams cache and reports them
     * to changeListener; the loadBoards callback is not called again.
     */
    private void handleMyTeamsUpdate(final JsonResponse response) {
        Log.i("UserTeamsInteractor", "handleMyTeamsUpdate: response={}", response);
        if (response == null) {
            // Invalid response
            return;
        }

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper dataNode = response.getData();
            if (dataNode != null) {
                List<JsonWrapper> groupNodes = dataNode.getObjectList("groups");
                if (groupNodes != null) {
                    // The lists are created only when an operation of that kind appears, so empty
                    // or null lists never reach the listener.
                    List<UserTeam> addedTeams = null;
                    List<UserTeam> updatedTeams = null;
                    List<UserTeam> removedTeams = null;
                    for (JsonWrapper groupNode : groupNodes) {
                        String groupId = groupNode.getString("id");
                        String operation = groupNode.getString("operation");
                        if ("ADD".equals(operation)) {
                            // ADD reuses a cached team when the id is already known, but still
                            // reports it as added; no type-10 filter is applied here, unlike the
                            // initial reply.
                            UserTeam userTeam = teams.get(groupId);
                            if (userTeam == null) {
                                userTeam = new UserTeam(binderSdk.getUserId(), groupId);
                                teams.put(groupId, userTeam);
                            }
                            if (addedTeams == null) {
                                addedTeams = new ArrayList<>();
                            }
                            addedTeams.add(userTeam);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE for an id that is not cached is ignored.
                            UserTeam userTeam = teams.get(groupId);
                            if (userTeam != null) {
                                if (updatedTeams == null) {
                                    updatedTeams = new ArrayList<>();
                                }
                                updatedTeams.add(userTeam);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE reports only teams that were actually cached; operations
                            // other than ADD, UPDATE and DELETE are skipped.
                            UserTeam userTeam = teams.remove(groupId);
                            if (userTeam != null) {
                                if (removedTeams == null) {
                                    removedTeams = new ArrayList<>();
                                }
                                removedTeams.add(userTeam);
                            }
                        }
                    }

                    // Listener calls always come in the order added, updated, removed. For
                    // example, [A:ADD, B:DELETE] with B cached stores A, drops B, then calls
                    // onChannelsAdded([A]) and onChannelsRemoved([B]).
                    if (changeListener != null) {
                        if (addedTeams != null && !addedTeams.isEmpty()) {
                            changeListener.onChannelsAdded(addedTeams);
                        }
                        if (updatedTeams != null && !updatedTeams.isEmpty()) {
                            changeListener.onChannelsUpdated(updatedTeams);
                        }
                        if (removedTeams != null && !removedTeams.isEmpty()) {
                            changeListener.onChannelsRemoved(removedTeams);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh list of type-20 managed teams for loadArchivedChannels; neither the
     * managedTeams cache nor the listener is touched.
     */
    private void handleManagedTeamsResponse(final JsonResponse response, final ResultCallback2<Collection<UserTeam>> callback) {
        Log.i("UserTeamsInteractor", "handleManagedTeamsResponse: response={}", response);

        if (response == null) {
            // Invalid response
            return;
        }

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper dataNode = response.getData();
            // A successful reply with no data or no managed_teams node yields an empty list rather
            // than an error.
            List<UserTeam> results = new ArrayList<>();
            if (dataNode != null) {
                List<JsonWrapper> groupNodes = dataNode.getObjectList("managed_teams");
                if (groupNodes != null) {
                    for (JsonWrapper groupNode : groupNodes) {
                        String groupId = groupNode.getString("id");
                        UserTeam userTeam = new UserTeam(binderSdk.getUserId(), groupId);
                        // only teams of type 20 are kept
                        if (userTeam.getTeamType() == 20) {
                            results.add(userTeam);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onResult(results);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Builds one BizGroupMember per group_users entry for loadMembers; each member carries the
     * team's group id as its object id.
     */
    private void handleTeamMembersResponse(final UserTeam userTeam, final JsonResponse response, final ResultCallback2<List<BizGroupMember>> callback) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BizGroupMember> bizGroupMembers = new ArrayList<>();
            JsonWrapper dataNode = response.getData();
            if (dataNode != null) {
                List<JsonWrapper> groupUserNodes = dataNode.getObjectList("group_users");
                for (JsonWrapper groupNode : groupUserNodes) {
                    String userId = groupNode.getString("id");
                    BizGroupMember bizGroupMember = new BizGroupMember();
                    bizGroupMember.setObjectId(userTeam.getGroupId());
                    bizGroupMember.setId(userId);
                    bizGroupMembers.add(bizGroupMember);
                }
            }
            if (callback != null) {
                callback.onResult(bizGroupMembers);
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Collects group_users and, unless memberOnly is set, group_manager_users into one list,
     * members first.
     */
    private void handleTeamMembersAndManagersResponse(final UserTeam userTeam, final JsonResponse response,
                                                      final ResultCallback2<List<BizGroupMember>> callback, final boolean memberOnly) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BizGroupMember> bizGroupMembers = new ArrayList<>();
            JsonWrapper dataNode = response.getData();
            if (dataNode != null) {
                List<JsonWrapper> groupUserNodes = dataNode.getObjectList("group_users");
                if (groupUserNodes != null) {
                    for (JsonWrapper groupNode : groupUserNodes) {
                        String userId = groupNode.getString("id");
                        BizGroupMember bizGroupMember = new BizGroupMember();
                        bizGroupMember.setObjectId(userTeam.getGroupId());
                        bizGroupMember.setId(userId);
                        bizGroupMembers.add(bizGroupMember);
                    }
                }
                // The two node lists are not merged by id, so a user present in both lists appears
                // twice in the result when managers are included.
                if (!memberOnly) {
                    List<JsonWrapper> groupMgrUserNodes = dataNode.getObjectList("group_manager_users");
                    if (groupMgrUserNodes != null) {
                        for (JsonWrapper groupNode : groupMgrUserNodes) {
                            String userId = groupNode.getString("id");
                            BizGroupMember bizGroupMember = new BizGroupMember();
                            bizGroupMember.setObjectId(userTeam.getGroupId());
                            bizGroupMember.setId(userId);
                            bizGroupMembers.add(bizGroupMember);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onResult(bizGroupMembers);
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Raw ResultCallback2 type, passed through unchecked; the tag is ignored.
     */
    private void onTeamMembersAndManagersReply(final UserTeam userTeam, final ResultCallback2 callback, final boolean memberOnly,
                                               final JsonResponse response, final String tag) {
        handleTeamMembersAndManagersResponse(userTeam, response, callback, memberOnly);
    }

    /**
     * Cancel the team subscriptions
     */
    @Override
    public void clear() {
        // The cached teams, managed teams and listener stay in place; only the subscriptions stop.
        clearSubscriptions();
    }

    /**
     * Subscribe to the user's teams
     *
     * @param callback callback receiving the initial list of teams
     */
    @Override
    public void loadBoards(final ResultCallback2<Collection<UserTeam>> callback) {
        // Checked before any subscription state is touched, so a failed call leaves the previous
        // subscription running.
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Cancelling before clearing the cache stops replies from an older subscription from
        // refilling teams after it has been emptied. The managed-teams subscription is left running.
        if (!TextUtils.isEmpty(listSubscriptionId)) {
            binderSdk.unsubscribe(listSubscriptionId);
        }
        teams.clear();

        // A fresh random id is both the subscription key and the request id, which ties replies
        // for this request to the listener registered below.
        listSubscriptionId = UUID.randomUUID().toString();
        binderSdk.subscribe(listSubscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String tag) {
                // The initial full list goes to the caller's callback; later pushes go only to
                // changeListener.
                handleMyTeamsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String tag) {
                handleMyTeamsUpdate(response);
            }
        });

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(listSubscriptionId);
        // Marks the request as a subscription, so the server keeps sending group changes under the
        // same id.
        req.setSubscribe(true);
        req.setObjectId(binderSdk.getUserId());
        req.putData("property", "groups");
        Log.v("UserTeamsInteractor", "subscribe(), request={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Find a member of the cached teams by user ID
     *
     * @param uid The user ID
     * @return The member with the user ID, or null
     */
    @Override
    public User getChannel(String uid) {
        // A null or empty uid returns null without searching.
        if (TextUtils.isEmpty(uid)) {
            return null;
        }

        // Holds the map's monitor while walking every team's member list.
        synchronized (teams) {
            Collection<UserTeam> userTeams = teams.values();
            if (userTeams != null) {
                for (UserTeam userTeam : userTeams) {
                    List<OrgActor> user = userTeam.getMembers();
                    if (user != null) {
                        for (OrgActor m : user) {
                            // Returns the first match in HashMap iteration order, so when one user
                            // belongs to several teams, which team's OrgActor comes back is not
                            // fixed.
                            if (TextUtils.equals(m.getUserId(), uid)) {
                                return m;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find a member of the cached teams by phone number
     *
     * @param number the phone number
     * @return The member with the phone number, or null
     */
    @Override
    public User findChannel(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }

        // A local alias of the field, locked and searched the same way as in getChannel.
        Map<String, UserTeam> teams = this.teams;
        if (teams != null) {
            synchronized (teams) {
                Collection<UserTeam> userTeams = teams.values();
                if (userTeams != null) {
                    for (UserTeam userTeam : userTeams) {
                        List<OrgActor> user = userTeam.getMembers();
                        if (user != null) {
                            for (OrgActor m : user) {
                                // A member matches if the number compares equal to any of its
                                // phone, work phone or extension numbers under
                                // PhoneNumberUtils.compare.
                                if (PhoneNumberUtils.compare(number, m.getPhoneNumber()) ||
                                    PhoneNumberUtils.compare(number, m.getWorkPhoneNumber()) ||
                                    PhoneNumberUtils.compare(number, m.getExtensionPhoneNumber())) {
                                    return m;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Load all of user's teams asynchronously
     *
     * @param callback callback when operation completed
     */
    @Override
    public void loadAllChannels(final ResultCallback2<Collection<UserTeam>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // One-shot request with its own random id and no subscription; its type-10 groups are
        // merged into the same teams cache that loadBoards uses.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.putData("property", "groups");
        Log.v("UserTeamsInteractor", "retrieveTeams(), request={}", req);
        binderSdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(final JsonResponse response, final String tag) {
                handleMyTeamsResponse(response, callback);
            }
        });
    }

    /**
     * Load members of specified team asynchronously
     *
     * @param userTeam team
     * @param callback callback when operation completed
     * @param listManagers true to return only the members, false to return the managers too
     */
    @Override
    public void fetchMembers(final UserTeam userTeam, final ResultCallback2<List<BizGroupMember>> callback, boolean listManagers) {
        // A null team is reported as error 406 and nothing is sent.
        if (userTeam == null) {
            Log.w("UserTeamsInteractor", "retrieveClientGroupMembersAndManagers(), userTeam is null!");
            if (callback != null) {
                callback.onError(406, "userTeam is null");
            }
            return;
        }

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userTeam.getGroupId());
        // Start 0 with limit Integer.MAX_VALUE asks for every member in a single page.
        req.putData("include_all_user", true);
        req.putData("start", 0);
        req.putData("limit", Integer.MAX_VALUE);

        Log.d("UserTeamsInteractor", "retrieveClientGroupMembersAndManagers(), req={}", req);
        // listManagers is passed through as memberOnly: true returns only group_users, and false
        // adds group_manager_users as well.
        binderSdk.sendRequest(req, (final JsonResponse response, final String tag) -> UserTeamsInteractorImpl.this.onTeamMembersAndManagersReply(userTeam, callback, listManagers, response, tag));
    }

    /**
     * Load the teams the user manages asynchronously
     *
     * @param callback callback when operation completed
     */
    @Override
    public void loadArchivedChannels(final ResultCallback2<Collection<UserTeam>> callback) {
        // Requests the managed_teams property as a one-shot call; the result comes from
        // handleManagedTeamsResponse and is not stored.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.putData("property", "managed_teams");
        Log.v("UserTeamsInteractor", "retrieveManagedTeams(), request={}", req);
        binderSdk.sendRequest(req, (final JsonResponse response, final String tag) -> UserTeamsInteractorImpl.this.onManagedTeamsReply(callback, response, tag));
    }

    /**
     * Load team members asynchronously
     *
     * @param userTeam team to retrieve the members of
     * @param callback callback when operation completed
     */
    @Override
    public void loadMembers(final UserTeam userTeam, final ResultCallback2<List<BizGroupMember>> callback) {
        // A null team is reported as error 406 and nothing is sent.
        if (userTeam == null) {
            Log.w("UserTeamsInteractor", "retrieveInternalTeamMembers(), userTeam is null!");
            if (callback != null) {
                callback.onError(406, "userTeam is null");
            }
            return;
        }

        // Same request as fetchMembers but without include_all_user, and only group_users is read
        // from the reply.
        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userTeam.getGroupId());
        req.putData("start", 0);
        req.putData("limit", Integer.MAX_VALUE);
        Log.d("UserTeamsInteractor", "retrieveInternalTeamMembers(), req={}", req);
        binderSdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(final JsonResponse response, final String tag) {
                handleTeamMembersResponse(userTeam, response, callback);
            }
        });
    }

    /**
     * Download team cover image asynchronously
     *
     * @param channelId the ID of the team
     * @param listener  callback when download completed
     */
    @Override
    public void downloadCover(final String channelId, final EntityBase.OnDownloadListener listener) {
        // Asks for the group_avatar property of the given team id; the reply is handed to
        // UploadCallback for that property key.
        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(channelId);
        req.putData("properties", Collections.singletonList("group_avatar"));
        // Progress reporting is requested only when there is a listener to receive it.
        if (listener != null) {
            req.setReportProgress(true);
        }
        Log.d("UserTeamsInteractor", "downloadCover, req={}", req);
        binderSdk.sendRequest(req, new UploadCallback("group_avatar", listener) {
            @Override
            public void onResponse(final JsonResponse response, final String tag) {
                Log.d("UserTeamsInteractor", "downloadCover, resp={}", response);
                // Logs the reply, then hands it to UploadCallback's own handling.
                super.onResponse(response, tag);
            }
        });
    }

    /**
     * Request the user's collaboration teams
     *
     * @return The list of teams, filled when the response arrives
     */
    @Override
    public Collection<UserTeam> getCachedChannels() {
        // Returns immediately with an empty list. parseCollabTeams adds to this same list when the
        // reply arrives, so callers see teams only after that.
        final ArrayList<UserTeam> results = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binderSdk.getUserId());
        req.putData("property", "collab_teams");
        Log.d("UserTeamsInteractor", "retrieveCollabTeams, request={}", req);
        binderSdk.sendRequest(req, (response, tag) -> UserTeamsInteractorImpl.this.parseCollabTeams(results, response, tag));
        return results;
    }

    /**
     * Remove a member from a team
     *
     * @param user     team member
     * @param userTeam team
     */
    @Override
    public void removeChannel(final User user, final UserTeam userTeam, final ResultCallback2<Void> callback) {
        // A null user is reported as error 406 and nothing is sent.
        if (user == null) {
            Log.w("UserTeamsInteractor", "unAssignToClientGroup(), member is null!");
            if (callback != null) {
                callback.onError(406, "member is null");
            }
            return;
        }

        JsonRequest req = new JsonRequest("GROUP_REMOVE_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userTeam.getGroupId());
        // Only the user's id is sent, and the team's group id is the request's object id.
        req.putData("user_id", user.getUserId());
        Log.d("UserTeamsInteractor", "unAssignToClientGroup(), req={}", req);
        binderSdk.sendRequest(req, (response, tag) -> UserTeamsInteractorImpl.handleUnassignResponse(callback, response, tag));
    }

    /**
     * Add managers to specified team
     *
     * @param members  managers to be added
     * @param userTeam team
     */
    @Override
    public void addManagers(final List<String> members, final UserTeam userTeam, final ResultCallback2<Void> callback) {
        // The id list is sent unchanged as user_ids, and the callback is adapted by
        // ResponseCallbacksKt.nullHandler.
        JsonRequest req = new JsonRequest("GROUP_ADD_MANAGER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userTeam.getGroupId());
        req.putData("user_ids", members);
        Log.d("UserTeamsInteractor", "addClientGroupManager(), req={}", req);
        binderSdk.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Add members to specified team
     *
     * @param members  members to be added
     * @param userTeam team
     */
    @Override
    public void addMembers(final List<String> members, final UserTeam userTeam, final ResultCallback2<Void> callback) {
        // Same shape as addManagers, but with the GROUP_ADD_MEMBER command.
        JsonRequest req = new JsonRequest("GROUP_ADD_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userTeam.getGroupId());
        req.putData("user_ids", members);
        Log.d("UserTeamsInteractor", "assignToClientGroup(), req={}", req);
        binderSdk.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Remove managers from specified team
     *
     * @param members  managers to be removed
     * @param userTeam team
     */
    @Override
    public void removeManagers(final List<String> members, final UserTeam userTeam, final ResultCallback2<Void> callback) {
        // Same shape as addManagers, but with the GROUP_REMOVE_MANAGER command.
        JsonRequest req = new JsonRequest("GROUP_REMOVE_MANAGER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userTeam.getGroupId());
        req.putData("user_ids", members);
        Log.d("UserTeamsInteractor", "removeClientGroupManager(), req={}", req);
        binderSdk.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void addListener(ChannelListener changeListener) {
        // Affects only my-teams updates; the managed-teams subscription reports to the listener
        // passed to subscribeManagedTeams.
        this.changeListener = changeListener;
    }

    /**
     * Subscribe to the teams the user manages; changes are reported to the given listener
     *
     * @return The managed teams known so far
     */
    @Override
    public Collection<UserTeam> subscribeManagedTeams(final ChannelListener changeListener) {
        // Cancels the previous managed subscription before clearing the cache, so its replies
        // cannot refill the cleared map; the my-teams subscription is left running.
        if (!TextUtils.isEmpty(managedSubscriptionId)) {
            binderSdk.unsubscribe(managedSubscriptionId);
        }
        managedTeams.clear();
        managedSubscriptionId = UUID.randomUUID().toString();
        // Uses the same id-sharing pattern as loadBoards: the new id is both the subscription key
        // and the request id.
        binderSdk.subscribe(managedSubscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String tag) {
                Log.d("UserTeamsInteractor", "subscribeManagedTeams, execute response={}", response);
                // The initial reply only fills managedTeams; it is not reported to the listener,
                // and a failure is dropped silently.
                if (!response.isSuccess()) {
                    return;
                }
                JsonWrapper dataNode = response.getData();
                if (dataNode == null) {
                    return;
                }
                // No team-type filter is applied, unlike handleManagedTeamsResponse.
                for (JsonWrapper groupNode : dataNode.getObjectList("managed_teams")) {
                    String groupId = groupNode.getString("id");
                    UserTeam userTeam = new UserTeam(binderSdk.getUserId(), groupId);
                    managedTeams.put(groupId, userTeam);
                }
            }

            @Override
            public void onResponse(JsonResponse response, String tag) {
                Log.d("UserTeamsInteractor", "subscribeManagedTeams, response={}", response);
                // Also reads managed_teams, with the same null and failure handling as the initial
                // reply.
                if (response == null || !response.isSuccess()) {
                    // Invalid response
                    return;
                }
                JsonWrapper dataNode = response.getData();
                if (dataNode == null) {
                    return;
                }
                List<JsonWrapper> groupNodes = dataNode.getObjectList("managed_teams");
                List<UserTeam> newTeams = new ArrayList<>();
                List<UserTeam> changedTeams = new ArrayList<>();
                List<UserTeam> removedTeams = new ArrayList<>();
                for (JsonWrapper groupNode : groupNodes) {
                    String groupId = groupNode.getString("id");
                    String operation = groupNode.getString("operation");
                    // ADD and UPDATE are treated alike: an unknown id is created and reported as
                    // new, and a known id is reported as changed.
                    if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                        // ADD or UPDATE
                        UserTeam userTeam = managedTeams.get(groupId);
                        if (userTeam == null) {
                            userTeam = new UserTeam(binderSdk.getUserId(), groupId);
                            managedTeams.put(groupId, userTeam);
                            newTeams.add(userTeam);
                        } else {
                            changedTeams.add(userTeam);
                        }
                    } else if ("DELETE".equals(operation)) {
                        // DELETE
                        UserTeam userTeam = managedTeams.remove(groupId);
                        // A DELETE for an id that is not cached is ignored.
                        if (userTeam != null) {
                            removedTeams.add(userTeam);
                        }
                    }
                }

                // The order here is removed, added, then updated, which differs from
                // handleMyTeamsUpdate, and the listener used is the method's parameter, not the
                // changeListener field.
                if (!removedTeams.isEmpty()) {
                    changeListener.onChannelsRemoved(removedTeams);
                }
                if (!newTeams.isEmpty()) {
                    changeListener.onChannelsAdded(newTeams);
                }
                if (!changedTeams.isEmpty()) {
                    changeListener.onChannelsUpdated(changedTeams);
                }
            }
        });

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(managedSubscriptionId);
        request.setSubscribe(true);
        request.setObjectId(binderSdk.getUserId());
        request.putData("property", "managed_teams");
        Log.d("UserTeamsInteractor", "subscribeManagedTeams, request={}", request);
        binderSdk.sendLongRequest(request);

        // Returns a copy of managedTeams at return time; because the map was just cleared, the
        // copy holds only entries added by the listener before sendLongRequest returned.
        return new ArrayList<>(managedTeams.values());
    }
}

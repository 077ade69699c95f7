/*
 * Talks to the binder service for the current user: most public methods build a JsonRequest with a
 * fresh random request id, fill its data and options, send it through the ApiClient taken from
 * TracerManager, and turn the JsonResponse into a UserBinder, a Board list or plain success for a
 * ResultCallback2. The shared state is binderMap, filled by the timeline subscription and changed
 * by its pushed updates, which several response handlers also consult so a known user board is
 * returned as the same instance. subscribe3 must run before pushed changes reach the listener set
 * by addListener, and release or unsubscribeBinders ends the subscription and empties the map.
 */
package app.binder;

import app.util.StringUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.Board;
import app.model.OwnedBoard;
import app.model.UserBinder;
import app.util2.SdkBoardUtils;
import flow.Invitees;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.update.ResponseCallbacksKt;
import app.update.TracerManager;

public class UserBindersInteractorImpl implements TransactionManager {
    /**
     * Cache of user boards keyed by the user-board id (the response's "id" field, not the board
     * id). The subscription snapshot and ADD pushes put entries, DELETE pushes remove them and
     * unsubscribeBinders clears it; the create handlers only read it to reuse an existing
     * instance.
     */
    private Map<String, UserBinder> binderMap = new HashMap<String, UserBinder>();
    private Map<String, OwnedBoard> conversationMap = new HashMap<String, OwnedBoard>();

    private ApiClient binderSdk;
    /**
     * Receives batched inserts, updates and removals from handleBindersUpdate; set by addListener
     * and dropped by unsubscribeBinders only when an active subscription is ended.
     */
    private TransactionManager.ListCallback listener;
    /**
     * Non-empty while a timeline subscription is active; it doubles as the request id of the
     * RETRIEVE_TIMELINE_V1 long request and is the key passed to unsubscribe.
     */
    private String binderSubscriptionId;
    private String conversationSubscriptionId;

    public UserBindersInteractorImpl() {
        // The ApiClient is fixed at construction; subscribe3 and retrieveContentLibraryBinders
        // throw IllegalStateException if it is null.
        binderSdk = TracerManager.getTracer();
    }

    /**
     * Creates a board and then chains into createWorkflow through handleCreateBinderResponse in
     * blank-workflow mode, so the callback fires only after the access-info fetch has answered;
     * the description is sent only when non-empty, the subject as given.
     */
    @Override
    public void createBlankWorkflow(final String subject, final String description, final ResultCallback2<UserBinder> callback) {
        Log.d("UserBindersInteractorImpl", "createBlankWorkflow: ");
        JsonRequest req = new JsonRequest("CREATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("name", subject);
        req.putData("type", 100);
        if (!TextUtils.isEmpty(description)) {
            req.putData("description", description);
        }
        Log.d("UserBindersInteractorImpl", "createBlankWorkflow(), request={}", req);
        binderSdk.sendRequest(req, (resp, requestId) -> {
            handleBlankWorkflowResponse(callback, resp, requestId);
        });
    }

    /**
     * The request id is not used; this only forwards to handleCreateBinderResponse with
     * isBlankWorkflow set to true.
     */
    private void handleBlankWorkflowResponse(ResultCallback2<UserBinder> callback, JsonResponse resp, String requestId) {
        handleCreateBinderResponse(resp, true, callback);
    }

    /**
     * The whole lookup is delegated to SdkBoardUtils with the same arguments.
     */
    @Override
    public void queryBoardByBinderId(String subject, String objectId, ResultCallback2<UserBinder> callback) {
        SdkBoardUtils.queryBoardByBinderId(subject, objectId, callback);
    }

    /**
     * Deletes by the binder's board id, whereas deleteUserBinder takes the id directly; both send
     * the same DELETE_BOARD request and log under the same label.
     */
    @Override
    public void deleteBinder(UserBinder userBinder, ResultCallback2<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.putData("object_id", userBinder.getBoardId());
        Log.d("UserBindersInteractorImpl", "deleteBinder(), request={}", req);
        binderSdk.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void deleteUserBinder(final String objId, final ResultCallback2<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.putData("object_id", objId);
        Log.d("UserBindersInteractorImpl", "deleteBinder(), request={}", req);
        binderSdk.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Ends both subscriptions; afterwards binderMap is empty, and the listener is cleared if a
     * binder subscription was active, so a later subscribe3 starts a fresh one.
     */
    @Override
    public void release() {
        unsubscribeBinders();
        unsubscribeConversations();
    }

    /**
     * Sends ACD_SR_CREATE_REQUEST. A null subject or description becomes an empty string;
     * approvers goes out as routing_channel, returnResult as is_acd and emailRequired as is_sr.
     * attachmentId is sent as board_id only when non-empty, and template_board_id, no_owner and
     * variables are sent only when text is non-empty.
     */
    @Override
    public void createRequest(final String subject,
                                              final String description, final long approvers, final boolean returnResult,
                                              final boolean emailRequired, final String attachmentId,
                                              final String text,
                                              final Map<String, String> variables,
                                              final java.util.List<Variables> variables2, final ResultCallback2<UserBinder> callback) {
        JsonRequest req = new JsonRequest("ACD_SR_CREATE_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("name", subject != null ? subject : "");
        req.putData("description", description != null ? description : "");
        req.putData("routing_channel", approvers);
        req.putData("is_acd", returnResult);
        req.putData("is_sr", emailRequired);
        if (!TextUtils.isEmpty(attachmentId)) {
            req.putData("board_id", attachmentId);
        }
        if (!TextUtils.isEmpty(text)) {
            req.putData("template_board_id", text);
            req.putData("no_owner", Boolean.TRUE);
            JSONArray variableArry = new JSONArray();
            // All map entries share one try, so a JSONException stops the remaining entries from
            // being added, while the loop over variables2 below catches per item and only skips
            // the item that failed. Map entries come first in the array, then the variables2
            // items.
            if (null != variables && !variables.isEmpty()) {
                try {
                    for (Map.Entry<String, String> entry : variables.entrySet()) {
                        JSONObject variablesJob = new JSONObject();
                        variablesJob.put("variable_name", entry.getKey());
                        variablesJob.put("variable_value", entry.getValue());
                        variableArry.put(variablesJob);
                    }
                } catch (JSONException e) {
                    Log.w("UserBindersInteractorImpl", "createACDSRBinder: {}", e.getMessage());
                }
            }
            if (null != variables2 && !variables2.isEmpty()) {
                for (Variables e : variables2) {
                    JSONObject variablesJob = new JSONObject();
                    try {
                        variablesJob.put("variable_name", e.getName());
                        variablesJob.put("variable_type", e.getType());
                        variablesJob.put("variable_value", e.getStringValue());
                        variableArry.put(variablesJob);
                    } catch (JSONException ex) {
                        Log.w("UserBindersInteractorImpl", "createACDSRBinder:variablesAutomationRoleEmail {}", ex.getMessage());
                    }
                }
            }
            // An empty array is left out, so a template request with no variables carries no
            // variables key at all.
            if (variableArry.length() > 0) {
                req.putData("variables", variableArry);
            }
        }
        Log.d("UserBindersInteractorImpl", "createACDSRBinder(), request={}", req);
        binderSdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                Log.d("UserBindersInteractorImpl", "createACDSRBinder(), response={}", resp);
                // On success the new id is looked up in binderMap so a binder already known from
                // the subscription is returned as that same instance; otherwise a new one holding
                // only the id and the current user id is built and not cached.
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    String id = resp.getData().getString("id");
                    UserBinder userBinder = binderMap.get(id);
                    if (userBinder == null) {
                        userBinder = new UserBinder();
                        userBinder.setId(id);
                        userBinder.setObjectId(binderSdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onResult(userBinder);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Creates a board named name, or an empty name when null. Private boards get is_restricted,
     * others is_use_member_avatar_as_cover, so exactly one of the two flags is sent; isMeetBoard
     * adds is_temp. For example createBinder("A", cb) sends name A with
     * is_use_member_avatar_as_cover true and no is_temp, and the reply goes through
     * handleCreateBinderResponse without the workflow step.
     */
    public void createBinder2(final String name, final boolean isPrivate, final boolean isMeetBoard,
                              final ResultCallback2<UserBinder> callback) {
        JsonRequest request = new JsonRequest("CREATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("name", name == null ? "" : name);
        if (isPrivate) {
            request.putData("is_restricted", Boolean.TRUE);
        } else {
            request.putData("is_use_member_avatar_as_cover", Boolean.TRUE);
        }
        if (isMeetBoard) {
            request.putData("is_temp", Boolean.TRUE);
        }
        Log.d("UserBindersInteractorImpl", "createBinder(), request={}", request);
        binderSdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleCreateBinderResponse(resp, false, callback);
            }
        });
    }

    /**
     * Marks the binder as read; for an org public board its accessed time is updated instead.
     */
    @Override
    public void markBinderAsRead(final UserBinder binder, final ResultCallback2<Void> callback) {
        JsonRequest request;
        // For an org public board the request targets the current user and carries the binder id
        // as item id with accessed_time 0L; otherwise the unread badge is cleared under the
        // binder's own object id.
        if (binder.isOrgPublicBoard()) {
            request = buildOrgBoardAccessedRequest(binder);
        } else {
            String requestId = UUID.randomUUID().toString();
            request = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            request.setRequestId(requestId);
            request.setObjectId(binder.getObjectId());
            request.putData("userboard_id", binder.getId());
        }
        Log.d("UserBindersInteractorImpl", "markBinderAsRead(), request={}", request);
        binderSdk.sendRequest(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Accepts a board by raw id and invite code, unlike acceptBinder, which sends the binder's
     * board id under its object id and no invite code.
     */
    public void joinBinder(final String id, final String inviteCode, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("ACCEPT_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("id", id);
        req.putData("invite_code", inviteCode);
        Log.d("UserBindersInteractorImpl", "joinBinder, req={}", req);
        binderSdk.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void setNotificationLevel(final UserBinder binder, int notificationLevel, final ResultCallback2<Void> callback) {
        // A null binder is reported as error 404 with a fixed message and nothing is sent; the
        // callback may be null.
        if (binder == null) {
            if (callback != null) {
                callback.onError(404, "no user board.");
            }
            return;
        }

        JsonRequest request = new JsonRequest("UPDATE_NOTIFICATION_LEVEL");
        request.setRequestId(UUID.randomUUID().toString());
        // The request targets the current user, with the user-board id as item id.
        request.setObjectId(binderSdk.getUserId());
        request.setItemId(binder.getId());
        request.putData("push_notification_level", notificationLevel);
        Log.d("UserBindersInteractorImpl", "setNotificationLevel: req={}", request);
        binderSdk.sendRequest(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Starts the user's timeline subscription. The listener is registered under the new
     * subscription id before the long request is sent with that same id; its onRequestSent replies
     * fill binderMap and answer callback, and its onResponse pushes go to handleBindersUpdate and
     * on to the listener.
     */
    public void subscribe3(final boolean excludeMeet, final boolean includedOrgPublicBoard, final ResultCallback2<Collection<UserBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // it is already subscribed, please call unsubscribe() first, if you need to subscribe it on server side.
        if (!StringUtils.isEmpty(binderSubscriptionId)) {
            Log.w("UserBindersInteractorImpl", "subscribe(), it is already subscribed, please call unsubscribe() first!");
            if (callback != null) {
                // The callback gets the values view of binderMap, not a copy, so later changes to
                // the map show through it.
                callback.onResult(binderMap.values());
            }

            return;
        }

        // The id is set before sending, so any later call returns early through the guard above
        // until unsubscribeBinders clears it.
        binderSubscriptionId = UUID.randomUUID().toString();
        binderSdk.subscribe(binderSubscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse resp, String requestId) {
                handleSubscribeBindersResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleBindersUpdate(resp);
            }
        });

        JsonRequest request = new JsonRequest("RETRIEVE_TIMELINE_V1");
        request.setRequestId(binderSubscriptionId);
        request.setObjectId(binderSdk.getUserId());
        request.setSubscribe(true);
        // excludeMeet adds the except_meet filter; includedOrgPublicBoard both turns on
        // show_org_public_board and asks for the is_org_public_board property.
        if (excludeMeet) {
            request.addFilter("except_meet");
        }
        if (includedOrgPublicBoard) {
            request.putOption("show_org_public_board", Boolean.TRUE);
        }
        // is_meet and last_feed_timestamp are always requested because the snapshot handler copies
        // them onto each binder when present.
        List<String> properties = new ArrayList<>();
        properties.add("is_meet");
        properties.add("last_feed_timestamp");
        if (includedOrgPublicBoard) {
            properties.add("is_org_public_board");
        }
        request.putData("properties", properties);
        Log.d("UserBindersInteractorImpl", "subscribe(), request={}", request);
        binderSdk.sendLongRequest(request);
    }

    /**
     * Builds a fresh UserBinder per board in the snapshot and stores it under its user-board id,
     * replacing any earlier instance with that id. The board id is taken from real_board_id, while
     * board_id becomes the inner board id. Missing is_meet or last_feed_timestamp keys leave the
     * binder's defaults; a missing boards list still answers with the current map contents. A
     * failed status reports the error and leaves binderMap as it was.
     */
    private void handleSubscribeBindersResponse(JsonResponse resp, final ResultCallback2<Collection<UserBinder>> callback) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            List<JsonWrapper> boards = data.getObjectList("boards");
            if (boards != null) {
                for (JsonWrapper node : boards) {
                    String userBoardId = node.getString("id");
                    String boardId = node.getString("board_id");
                    String realBoardId = node.getString("real_board_id");

                    UserBinder binder = new UserBinder();
                    binder.setId(userBoardId);
                    binder.setObjectId(binderSdk.getUserId());
                    binder.setBoardId(realBoardId); // real board ID
                    binder.setInnerBoardId(boardId);

                    if (node.hasKey("is_meet")) {
                        binder.setMeet(node.getBoolean("is_meet"));
                    }

                    if (node.hasKey("last_feed_timestamp")) {
                        binder.setLastFeedTimestamp(node.getLong("last_feed_timestamp"));
                    }

                    binderMap.put(userBoardId, binder);
                }
            }

            if (callback != null) {
                callback.onResult(binderMap.values());
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Updates the action item whose item_id is the binder's user-board id, passing enabledTime
     * through unchanged; the request targets the current user.
     */
    @Override
    public void setReminder(UserBinder binder, long enabledTime, ResultCallback2<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_ACTION_ITEM");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.putData("item_id", binder.getId());
        request.putData("enabled_time", enabledTime);
        Log.d("UserBindersInteractorImpl", "setEnabledTime(), request={}", request);
        binderSdk.sendRequest(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * binderMap is cleared even when no subscription is active; only an active subscription is
     * unsubscribed and resets the id and listener.
     */
    public void unsubscribeBinders() {
        binderMap.clear();

        if (!StringUtils.isEmpty(binderSubscriptionId)) {
            binderSdk.unsubscribe(binderSubscriptionId);
            binderSubscriptionId = null;
            listener = null;
        }
    }

    public void unsubscribeConversations() {
        conversationMap.clear();

        if (!StringUtils.isEmpty(conversationSubscriptionId)) {
            binderSdk.unsubscribe(conversationSubscriptionId);
            conversationSubscriptionId = null;
        }
    }

    /**
     * Applies pushed changes to binderMap and notifies the listener in three batches: inserts,
     * then updates, then removals, each only when non-empty. Failed statuses, pushes without a
     * boards list and unknown operations are ignored. For example boards [a ADD (new), b UPDATE
     * (not cached), c DELETE] puts a in the map, skips b, removes c, and the listener gets
     * onTransactionsLoaded([a]) and onTransactionsRemoved([c]) but no update call.
     */
    private void handleBindersUpdate(JsonResponse response) {
        Log.i("UserBindersInteractorImpl", "handleBindersUpdate, " + response);
        if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
            return;
        }

        JsonWrapper node = response.getData();
        List<JsonWrapper> boards = node.getObjectList("boards");
        if (null == boards) {
            return;
        }

        // The lists are created lazily, so a null list means no board had that operation.
        List<UserBinder> insert = null;
        List<UserBinder> update = null;
        List<UserBinder> remove = null;

        for (JsonWrapper board : boards) {
            String id = board.getString("id");
            String operation = board.getString("operation");
            if ("ADD".equals(operation)) {
                // An ADD for a cached id reuses that instance instead of replacing it, so holders
                // of the binder keep seeing the same object.
                UserBinder binder = binderMap.get(id);
                if (binder == null) {
                    binder = new UserBinder();
                    binder.setId(id);
                    binder.setObjectId(binderSdk.getUserId());
                    binderMap.put(id, binder);
                }
                if (insert == null) {
                    insert = new ArrayList<>();
                }
                insert.add(binder);
            } else if ("UPDATE".equals(operation)) {
                UserBinder binder = binderMap.get(id);
                // UPDATE applies only to ids already in the map; clearCache is called on the
                // cached instance after it is queued.
                if (binder != null) {
                    if (update == null) {
                        update = new ArrayList<>();
                    }
                    update.add(binder);
                    binder.clearCache();
                }
            } else if ("DELETE".equals(operation)) {
                if (remove == null) {
                    remove = new ArrayList<>();
                }
                // DELETE removes the entry and, when the id was not cached, still reports a
                // placeholder holding only the id and current user id so the listener can drop it.
                UserBinder binder = binderMap.remove(id);
                if (binder == null) {
                    binder = new UserBinder();
                    binder.setId(id);
                    binder.setObjectId(binderSdk.getUserId());
                }
                remove.add(binder);
            }
        }

        // The map has already been changed at this point whether or not a listener is set, so
        // later pushes and lookups see the same cache.
        if (listener != null) {
            if (insert != null && !insert.isEmpty()) {
                listener.onTransactionsLoaded(insert);
            }
            if (update != null && !update.isEmpty()) {
                listener.onTransactionsUpdated(update);
            }
            if (remove != null && !remove.isEmpty()) {
                listener.onTransactionsRemoved(remove);
            }
        }
    }

    /**
     * Invites to the binder's board. A null binder or invitees only logs a warning and returns
     * without calling the callback. The request is marked silent when the ApiClient reports silent
     * mode for that board id, and each invitee list is sent only when non-empty, so an Invitees
     * with nothing set still sends access_type and the two options.
     */
    @Override
    public void inviteMembers(UserBinder binder, Invitees inviteesVO, int accessType, final String inviteMessage,
                        final boolean inviteSilently, boolean suppressFeed, ResultCallback2<Void> callback) {
        if (binder == null || inviteesVO == null) {
            Log.w("UserBindersInteractorImpl", "inviteMembers(), <binder> or <invitees> cannot be null!");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_INVITE");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setObjectId(binder.getBoardId());
        if (binderSdk.isSilentMode(binder.getBoardId())) {
            request.setSilent(true);
        }

        request.putData("access_type", accessType);
        List<String> emailList = inviteesVO.getEmails();
        if (null != emailList && !emailList.isEmpty()) {
            request.putData("emails", emailList);
        }
        List<String> userIdList = inviteesVO.getUserIds();
        if (null != userIdList && !userIdList.isEmpty()) {
            request.putData("user_ids", userIdList);
        }
        List<String> uniqueIdList = inviteesVO.getUniqueIds();
        if (null != uniqueIdList && !uniqueIdList.isEmpty()) {
            request.putData("unique_ids", uniqueIdList);
        }

        List<String> teamIdList = inviteesVO.getTeamIds();
        if (null != teamIdList && !teamIdList.isEmpty()) {
            request.putData("team_ids", teamIdList);
        }

        // Each org becomes one object holding org_id and its unique_ids list; for example
        // {o1:[u1,u2], o2:[u3]} gives two entries, in the map's key iteration order.
        Map<String, List<String>> crossOrgUniqueIds = inviteesVO.getCrossOrgUniqueIds();
        if (null != crossOrgUniqueIds && !crossOrgUniqueIds.isEmpty()) {
            List<Map<String, Object>> crossOrgUniqueIdObjectList = new ArrayList<>();
            for (String orgId : crossOrgUniqueIds.keySet()) {
                Map<String, Object> crossOrgUniqueIdEntry = new HashMap<String, Object>();
                crossOrgUniqueIdEntry.put("org_id", orgId);
                crossOrgUniqueIdEntry.put("unique_ids", crossOrgUniqueIds.get(orgId));
                crossOrgUniqueIdObjectList.add(crossOrgUniqueIdEntry);
            }

            request.putData("cross_org_unique_ids", crossOrgUniqueIdObjectList);
        }

        if (!StringUtils.isEmpty(inviteMessage)) {
            request.putData("message", inviteMessage);
        }
        // email_off carries inviteSilently and invite_directly carries suppressFeed; both are
        // always sent, false included.
        request.putOption("email_off", inviteSilently);
        request.putOption("invite_directly", suppressFeed);

        Log.d("UserBindersInteractorImpl", "inviteMembers(), request={}", request);
        binderSdk.sendRequest(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Reports success right away; nothing is sent to the server.
     */
    @Override
    public void applyDefaultNotificationSettings(UserBinder userBinder, ResultCallback2<Void> callback) {
        // This answers synchronously, so acceptBinder and handleCreateBinderResponse continue
        // inside this call.
        if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * Accepts the binder, then applies the default notification settings where allowed.
     */
    @Override
    public void acceptBinder(UserBinder binder, ResultCallback2<Void> callback) {
        Log.d("UserBindersInteractorImpl", "acceptBinder()");
        // Goes through sendBinderRequest, so the request carries the binder's object id and its
        // board id as data id.
        sendBinderRequest(binder, "ACCEPT_BOARD", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                Log.d("UserBindersInteractorImpl", "acceptBinder(), response={}", resp);
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    // Whether or not the settings step runs, and even if it reports an error, a
                    // successful accept ends in onResult(null); only a failed accept reaches
                    // onError.
                    if (SdkBoardUtils.canApplyDefaultNotificationSettings(binder)) {
                        applyDefaultNotificationSettings(binder, new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void value) {
                                Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: success");
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e("UserBindersInteractorImpl", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            }

                        });
                    } else if (callback != null) {
                        callback.onResult(null);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * An empty or null type throws IllegalArgumentException before anything is sent; the binder
     * supplies the object id and its board id becomes the data id.
     */
    private <T> void sendBinderRequest(UserBinder userBinder, String type, ApiClient.ResponseCallback callback) {
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest(type);
        request.setRequestId(requestId);
        request.setObjectId(userBinder.getObjectId());
        request.putData("id", userBinder.getBoardId());
        Log.d("UserBindersInteractorImpl", "sendRequest(), request={}", request);
        binderSdk.sendRequest(request, callback);
    }

    /**
     * Shared by createBlankWorkflow, createBinder2 and startConversation. On success it resolves
     * the binder from the response id, reusing a binderMap entry when present, then applies the
     * default notification settings; in blank-workflow mode it continues into createWorkflow,
     * which answers the callback later, otherwise it answers at once with the binder. A failed
     * status goes straight to onError.
     */
    private void handleCreateBinderResponse(JsonResponse resp, boolean isBlankWorkflow,
                                            ResultCallback2<UserBinder> callback) {
        Log.d("UserBindersInteractorImpl", "handleCreateBinderResponse, response={}, newEmptyWorkflow={}", resp, isBlankWorkflow);

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper node = resp.getData();
            String id = node.getString("id");
            UserBinder userBinder = binderMap.get(id);
            if (userBinder == null) {
                userBinder = new UserBinder();
                userBinder.setId(id);
                userBinder.setObjectId(binderSdk.getUserId());
            }

            // The runnable defers createWorkflow so it runs only from inside the settings
            // callback.
            final UserBinder finalBinder = userBinder;
            final Runnable runnable = () -> createWorkflow(finalBinder, callback);
            // applyDefaultNotificationSettings() reports success at once without a server call. Both branches
            // below behave the same way anyway.
            applyDefaultNotificationSettings(userBinder, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void value) {
                    Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: success");
                    if (isBlankWorkflow) {
                        runnable.run();
                    } else if (callback != null) {
                        callback.onResult(finalBinder);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("UserBindersInteractorImpl", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
                    if (isBlankWorkflow) {
                        runnable.run();
                    } else if (callback != null) {
                        callback.onResult(finalBinder);
                    }
                }

            });
        } else if (callback != null) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Fetches access info for the binder's board and lets CreateWorkflowCallback answer the caller
     * with the same binder, whatever the fetch returns.
     */
    private void createWorkflow(UserBinder userBinder, ResultCallback2<UserBinder> callback) {
        BinderInteractor boardInteractor = new BinderInteractor(new Board(userBinder.getBoardId()));
        boardInteractor.fetchAccessInfo("", "", new CreateWorkflowCallback(this, callback, userBinder));
    }

    /**
     * isFavorite is sent as is_favorite on the org public board entry, addressed to the current
     * user with the binder id as item id.
     */
    private JsonRequest buildOrgBoardFavoriteRequest(UserBinder binder, boolean isFavorite) {
        JsonRequest request = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setObjectId(binderSdk.getUserId());
        request.setItemId(binder.getId());
        request.putData("is_favorite", isFavorite);

        return request;
    }

    private JsonRequest buildOrgBoardAccessedRequest(UserBinder binder) {
        JsonRequest request = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setObjectId(binderSdk.getUserId());
        request.setItemId(binder.getId());
        request.putData("accessed_time", 0L);

        return request;
    }

    /**
     * Creates a temporary binder with an empty name.
     */
    @Override
    public void fetchUserBinder(ResultCallback2<UserBinder> callback) {
        createBinder2("", false, true, callback);
    }

    /**
     * isTemplate acts as the favourite flag: true selects FAVORITE_BOARD and false
     * UNFAVORITE_BOARD for ordinary boards, and it is sent as is_favorite for org public boards.
     */
    @Override
    public void markBinderAsFavorite(UserBinder binder, final boolean isTemplate, final ResultCallback2<Void> callback) {
        Log.d("UserBindersInteractorImpl", "markBinderAsFavorite, binder={}, isFavorite={}", binder, isTemplate);
        JsonRequest request;
        if (binder.isOrgPublicBoard()) {
            request = buildOrgBoardFavoriteRequest(binder, isTemplate);
        } else {
            String requestId = UUID.randomUUID().toString();
            request = new JsonRequest(isTemplate ? "FAVORITE_BOARD" : "UNFAVORITE_BOARD");
            request.setRequestId(requestId);
            request.setObjectId(binder.getObjectId());
            request.setItemId(binder.getId());
        }

        Log.d("UserBindersInteractorImpl", "markBinderAsFavorite(), request={}", request);
        binderSdk.sendRequest(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Looks up existing conversations with the given invitees. A null Invitees logs a warning and
     * returns without calling the callback, unlike startConversation, which throws. Invitee lists
     * are sent only when non-empty, as in inviteMembers but without team ids.
     */
    @Override
    public void retrieveConversations(Invitees inviteesVO, ResultCallback2<List<UserBinder>> callback) {
        if (inviteesVO == null) {
            Log.w("UserBindersInteractorImpl", "retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }

        JsonRequest req = new JsonRequest("GET_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        List<String> emailList = inviteesVO.getEmails();
        if (null != emailList && !emailList.isEmpty()) {
            req.putData("emails", emailList);
        }
        List<String> userIdList = inviteesVO.getUserIds();
        if (null != userIdList && !userIdList.isEmpty()) {
            req.putData("user_ids", userIdList);
        }
        List<String> uniqueIdList = inviteesVO.getUniqueIds();
        if (null != uniqueIdList && !uniqueIdList.isEmpty()) {
            req.putData("unique_ids", uniqueIdList);
        }

        Map<String, List<String>> crossOrgUniqueIds = inviteesVO.getCrossOrgUniqueIds();
        if (null != crossOrgUniqueIds && !crossOrgUniqueIds.isEmpty()) {
            List<Map<String, Object>> crossOrgUniqueIdObjectList = new ArrayList<>();
            for (String orgId : crossOrgUniqueIds.keySet()) {
                Map<String, Object> crossOrgUniqueIdEntry = new HashMap<String, Object>();
                crossOrgUniqueIdEntry.put("org_id", orgId);
                crossOrgUniqueIdEntry.put("unique_ids", crossOrgUniqueIds.get(orgId));
                crossOrgUniqueIdObjectList.add(crossOrgUniqueIdEntry);
            }

            req.putData("cross_org_unique_ids", crossOrgUniqueIdObjectList);
        }

        Log.d("UserBindersInteractorImpl", "retrieveConversations(), req={}", req);
        binderSdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    // Results are built fresh, neither taken from nor stored in binderMap; a
                    // success with no data or no boards yields an empty list.
                    List<UserBinder> userBinders = new ArrayList<>();

                    JsonWrapper node = resp.getData();
                    if (node != null) {
                        List<JsonWrapper> boards = node.getObjectList("boards");
                        if (boards != null) {
                            for (JsonWrapper board : boards) {
                                String bid = board.getString("id");

                                UserBinder binder = new UserBinder();
                                binder.setId(bid);
                                binder.setObjectId(binderSdk.getUserId());
                                userBinders.add(binder);
                            }
                        }
                    }
                    if (null != callback) {
                        callback.onResult(userBinders);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Queries the user board of a meet by its meet key.
     */
    @Override
    public void queryMeetAnonymous(
            final String meetKey, final String boardId, final String userId, final String password,
            final boolean fetchLatest, final ResultCallback2<UserBinder> callback) {
        // An empty meet key logs a warning and returns without calling the callback.
        if (TextUtils.isEmpty(meetKey)) {
            Log.w("UserBindersInteractorImpl", "queryMeet(), <meetId> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        // Both the request and the returned binder use the passed userId rather than the
        // ApiClient's user id.
        req.setObjectId(userId);
        req.putData("meet_key", meetKey);
        if (!TextUtils.isEmpty(boardId)) {
            req.putData("board_id", boardId);
        }
        if (!TextUtils.isEmpty(password)) {
            req.putData("password", password);
        }
        // fetch_latest is always sent here, even when false, whereas queryMeetBinder() sends it
        // only when it is true.
        req.putData("fetch_latest", fetchLatest);
        Log.d("UserBindersInteractorImpl", "queryMeet(), req={}", req);
        binderSdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    // A success without data answers with a null binder.
                    UserBinder binder = null;
                    JsonWrapper node = resp.getData();
                    if (node != null) {
                        String id = node.getString("id");
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(userId);
                    }

                    if (null != callback) {
                        callback.onResult(binder);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Parameters map onto request fields as the code shows: isAdminOfTeam goes out as file, isAcd
     * as action and isSr as filter_client_resources; teamId is sent as org_id only when non-empty.
     */
    @Override
    public void retrieveContentLibraryBinders(String teamId, String query,
                                   boolean isAdminOfTeam, boolean isAcd, boolean isSr, ResultCallback2<List<Board>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        JsonRequest apiReq = new JsonRequest("READ_CONTENT_LIBRARY_BOARDS");
        apiReq.setRequestId(UUID.randomUUID().toString());
        apiReq.setObjectId(binderSdk.getUserId());
        if (!TextUtils.isEmpty(teamId)) {
            apiReq.putData("org_id", teamId);
        }
        apiReq.putData("file", isAdminOfTeam);
        apiReq.putData("action", isAcd);
        apiReq.putData("filter_client_resources", isSr);
        // A non-empty query is sent as parent_board_id; without one include_default is set
        // instead, so exactly one of the two is present.
        if (!TextUtils.isEmpty(query)) {
            apiReq.putData("parent_board_id", query);
        } else {
            apiReq.putData("include_default", Boolean.TRUE);
        }

        Log.d("UserBindersInteractorImpl", "retrieveContentLibraryBinders(), request={}", apiReq);
        binderSdk.sendRequest(apiReq, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                Log.d("UserBindersInteractorImpl", "retrieveContentLibraryBinders(), resp={}", resp);
                handleContentLibraryResponse(resp, callback);
            }
        });
    }

    /**
     * Each result entry becomes a Board whose object id is inner_board_id. The list is empty
     * rather than null when the result list is missing.
     */
    private void handleContentLibraryResponse(JsonResponse resp, final ResultCallback2<List<Board>> callback) {
        List<Board> binders = new ArrayList<>();
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper node = resp.getData();
            List<JsonWrapper> clientBoardList = node.getObjectList("result");
            if (clientBoardList != null) {
                for (JsonWrapper clientBoard : clientBoardList) {
                    clientBoard.getString("board_id");
                    String innerBoardId = clientBoard.getString("inner_board_id");

                    Board contentLibraryBoard = new Board();
                    contentLibraryBoard.setObjectId(innerBoardId);
                    binders.add(contentLibraryBoard);
                }
            }

            if (callback != null) {
                callback.onResult(binders);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Passes an empty board id and a null password, both dropped by queryMeetBinder's isEmpty
     * checks, and fetchLatest false, so only meet_key is sent.
     */
    @Override
    public void queryMeetById(String id, ResultCallback2<UserBinder> callback) {
        queryMeetBinder(id, "", null, false, callback);
    }

    /**
     * Forwards with no board id and fetchLatest false; unlike queryMeetById this path still sends
     * fetch_latest false and ties the result to the given userId.
     */
    @Override
    public void queryMeetAnonymous(String meetId, String userId, String password, ResultCallback2<UserBinder> callback) {
        queryMeetAnonymous(meetId, null, userId, password, false, callback);
    }

    /**
     * Duplicates the binder under a new name, together with its todo transactions.
     */
    @Override
    public void duplicateBinder(UserBinder transaction, String name, ResultCallback2<UserBinder> callback) {
        // A null binder or an empty name logs a warning and returns without calling the callback.
        if (transaction == null) {
            Log.w("UserBindersInteractorImpl", "duplicateBinder(), <userBinder> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(name)) {
            Log.w("UserBindersInteractorImpl", "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        JsonRequest request = new JsonRequest("DUPLICATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.putData("name", name);
        // The source is the binder's board id; the three flags below are always sent with fixed
        // values.
        request.putData("id", transaction.getBoardId());
        request.putData("duplicate_with_transactions", Boolean.TRUE);
        request.putData("set_assignee_to_owner", Boolean.TRUE);
        request.putData("filter_types", "todo");

        Log.d("UserBindersInteractorImpl", "duplicateBinder(), req={}", request);
        binderSdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                // The new binder is built from the response id and not put into binderMap.
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    UserBinder binder = null;
                    JsonWrapper node = resp.getData();
                    if (node != null) {
                        String id = node.getString("id");
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(binderSdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onResult(binder);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Every lookup key is optional: meet key, board id and password are each sent only when
     * non-empty, and fetch_latest only when true.
     */
    @Override
    public void queryMeetBinder(String meetKey, String boardId, String password, boolean fetchLatest, ResultCallback2<UserBinder> callback) {
        JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        if (!TextUtils.isEmpty(meetKey)) {
            req.putData("meet_key", meetKey);
        }
        if (!TextUtils.isEmpty(boardId)) {
            req.putData("board_id", boardId);
        }
        if (!TextUtils.isEmpty(password)) {
            req.putData("password", password);
        }
        if (fetchLatest) {
            req.putData("fetch_latest", Boolean.TRUE);
        }
        Log.d("UserBindersInteractorImpl", "queryMeet(), req={}", req);
        binderSdk.sendRequest(req, (resp, requestId) -> {
            handleQueryMeetResponse(callback, resp, requestId);
        });
    }

    /**
     * The request id is unused; a success without data answers with a null binder, and any binder
     * built is tied to the current user.
     */
    private void handleQueryMeetResponse(ResultCallback2<UserBinder> callback,
                                         JsonResponse resp, String requestId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            UserBinder binder = null;
            JsonWrapper node = resp.getData();
            if (node != null) {
                String id = node.getString("id");
                binder = new UserBinder();
                binder.setId(id);
                binder.setObjectId(binderSdk.getUserId());
            }

            if (callback != null) {
                callback.onResult(binder);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * deactivate is sent as is_archive, deletePrivateFeed as archive_for_all_board_members and
     * deleteSharedFeed as archive_for_all_internal_members; ids goes out as the boards list.
     */
    @Override
    public void markBindersAsArchived(final List<String> ids, boolean deactivate, boolean deletePrivateFeed,
                                boolean deleteSharedFeed, final ResultCallback2<List<String>> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("ARCHIVE_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.putData("is_archive", deactivate);
        req.putData("boards", ids);
        req.putData("archive_for_all_board_members", deletePrivateFeed);
        req.putData("archive_for_all_internal_members", deleteSharedFeed);
        Log.d("UserBindersInteractorImpl", "markBindersAsArchived(), request={}", req);
        binderSdk.sendRequest(req, (resp, id) -> {
            handleMarkArchivedResponse(callback, ids, resp, id);
        });
    }

    /**
     * It reads no instance state. With a null callback nothing more happens after the log. The
     * result is the boards list the server returns, not the ids sent, and ids.size() only presizes
     * the list; for example sending [b1, b2] and getting back boards [b1] yields [b1].
     */
    private static void handleMarkArchivedResponse(final ResultCallback2<List<String>> callback,
                                                   final List<String> ids, JsonResponse resp, String id) {
        Log.d("UserBindersInteractorImpl", "markBindersAsArchived(), response={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            return;
        }

        JsonWrapper node = resp.getData();
        List<String> list = new ArrayList<>(ids.size());
        if (node != null) {
            list.addAll(node.getStringList("boards"));
        }
        callback.onResult(list);
    }

    /**
     * Queries the server, not only local data, for a single board id and answers with the first
     * returned user board.
     */
    @Override
    public void fetchTransaction(String boardId, ResultCallback2<UserBinder> callback) {
        JsonRequest request = new JsonRequest("QUERY_USERBOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.putData("only_query_from_local", Boolean.FALSE);
        request.putData("board_ids", Collections.singletonList(boardId));

        Log.d("UserBindersInteractorImpl", "queryUserBinders, req={}", request);
        binderSdk.sendRequest(request, (resp, requestId) -> {
            handleQueryUserBinderResponse(callback, resp, requestId);
        });
    }

    private void handleQueryUserBinderResponse(ResultCallback2<UserBinder> callback,
                                               JsonResponse resp, String requestId) {
        Log.d("UserBindersInteractorImpl", "queryUserBinders, resp={}", resp);
        if (!resp.isSuccess()) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            return;
        }

        List<UserBinder> userBinders = new ArrayList<>();
        JsonWrapper data = resp.getData();
        List<JsonWrapper> list = data == null ? null : data.getObjectList("boards");
        // A missing data node or boards list is treated as empty. Entries with an empty item_id
        // are skipped, and each binder is built from the current user id and its item_id.
        for (JsonWrapper boardNode : (list == null ? Collections.<JsonWrapper>emptyList() : list)) {
            String boardId = boardNode.getString("item_id");
            if (!TextUtils.isEmpty(boardId)) {
                UserBinder userBinder = new UserBinder(binderSdk.getUserId(), boardId);
                userBinders.add(userBinder);
            }
        }

        // Only the first match is reported; with none the callback gets null rather than an error.
        UserBinder userBinder = userBinders.isEmpty() ? null : userBinders.get(0);
        callback.onResult(userBinder);
    }

    /**
     * Replaces any earlier listener, so only one receives pushed changes at a time.
     */
    @Override
    public void addListener(TransactionManager.ListCallback listCallback) {
        this.listener = listCallback;
    }

    /**
     * Subscribes without org public boards.
     */
    @Override
    public void subscribe(boolean excludeMeet, ResultCallback2<Collection<UserBinder>> callback) {
        subscribe3(excludeMeet, false, callback);
    }

    /**
     * Starts a conversation with the given invitees.
     */
    @Override
    public void startConversation(Invitees inviteesVO, final boolean isMeet, final ResultCallback2<UserBinder> callback) {
        // A null Invitees throws IllegalArgumentException here, while retrieveConversations only
        // logs.
        if (inviteesVO == null) {
            throw new IllegalArgumentException("invitees must not be null");
        }

        JsonRequest req = new JsonRequest("CREATE_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());
        List<String> emailList = inviteesVO.getEmails();
        if (null != emailList && !emailList.isEmpty()) {
            req.putData("emails", emailList);
        }
        List<String> userIdList = inviteesVO.getUserIds();
        if (null != userIdList && !userIdList.isEmpty()) {
            req.putData("user_ids", userIdList);
        }
        List<String> uniqueIdList = inviteesVO.getUniqueIds();
        if (null != uniqueIdList && !uniqueIdList.isEmpty()) {
            req.putData("unique_ids", uniqueIdList);
        }

        Map<String, List<String>> crossOrgUniqueIds = inviteesVO.getCrossOrgUniqueIds();
        if (null != crossOrgUniqueIds && !crossOrgUniqueIds.isEmpty()) {
            List<Map<String, Object>> crossOrgUniqueIdObjectList = new ArrayList<>();
            for (String orgId : crossOrgUniqueIds.keySet()) {
                Map<String, Object> crossOrgUniqueIdEntry = new HashMap<String, Object>();
                crossOrgUniqueIdEntry.put("org_id", orgId);
                crossOrgUniqueIdEntry.put("unique_ids", crossOrgUniqueIds.get(orgId));
                crossOrgUniqueIdObjectList.add(crossOrgUniqueIdEntry);
            }

            req.putData("cross_org_unique_ids", crossOrgUniqueIdObjectList);
        }

        // invite_directly carries isMeet, and supress_invite_feed is always true; the key is sent
        // with the spelling shown.
        req.putOption("invite_directly", isMeet);
        req.putOption("supress_invite_feed", Boolean.TRUE);

        Log.d("UserBindersInteractorImpl", "startConversation(), request={}", req);
        binderSdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                // The created conversation goes through the same handler as createBinder2, so a
                // binder already in binderMap is reused.
                handleCreateBinderResponse(resp, false, callback);
            }
        });
    }

    /**
     * Sets the active status of the binder's board for the current user; active is sent as
     * is_active.
     */
    @Override
    public void activateBinder(UserBinder binder, boolean active, ResultCallback2<Void> callback) {
        Log.d("UserBindersInteractorImpl", "activateBinder: ");
        JsonRequest req = new JsonRequest("SET_BOARD_ACTIVE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.putData("board_id", binder.getBoardId());
        req.putData("is_active", active);
        Log.d("UserBindersInteractorImpl", "activateBinder, req={}", req);
        binderSdk.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Carries no data beyond the request id.
     */
    @Override
    public void deleteTempBoard(ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_TEMP_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        Log.d("UserBindersInteractorImpl", "deleteTempBoard(), request={}", req);
        binderSdk.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Creates a temporary board; like createRequest it reuses a binderMap entry for the returned
     * id and otherwise builds an uncached binder, with no notification-settings step.
     */
    @Override
    public void createTempBinder(final ResultCallback2<UserBinder> callback) {
        JsonRequest req = new JsonRequest("CREATE_TEMP_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        Log.d("UserBindersInteractorImpl", "createTempBoard(), request={}", req);
        binderSdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                Log.d("UserBindersInteractorImpl", "createTempBoard, " + resp);
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonWrapper node = resp.getData();
                    String id = node.getString("id");
                    UserBinder binder = binderMap.get(id);
                    if (binder == null) {
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(binderSdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onResult(binder);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * A plain board: not private and not temporary.
     */
    @Override
    public void createBinder(final String name, final ResultCallback2<UserBinder> callback) {
        createBinder2(name, false, false, callback);
    }
}

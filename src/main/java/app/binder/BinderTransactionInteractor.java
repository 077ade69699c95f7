/*
 * Sends transaction-related requests for one bound Transaction through an ApiClient and turns
 * subscription pushes into listener callbacks. bind must run first, because most methods read the
 * bound transaction's object id and item id to address their requests. Two subscriptions exist,
 * one for references and one for steps. Each keeps its id in a field, registers a listener under
 * that id and then sends a long RETRIEVE_LIST request with the same id. Reference results pass
 * through referenceCache, so the initial snapshot and later ADD/UPDATE/DELETE pushes share
 * BinderReference instances. Several update methods funnel into updateBaseObj, which sends
 * UPDATE_TRANSACTION only when something changed; static helpers serialise steps and step groups
 * for workflow-step updates.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.update.TracerManager;
import app.update.DueConfig;
import app.update.ResponseCallbacksKt;

import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.Transaction;
import app.model.TxnResource;
import app.model.User;
import app.model.WorkflowStep;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import api.Remote.ApiClient;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import flow.FlowStepTemplate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one bound transaction at a time. Calling bind again swaps the transaction
 * and listener, but leaves referenceCache and both subscription ids as they are.
 */
public class BinderTransactionInteractor implements BinderInteractor2 {
    private static final String TAG = "BinderTransactionInteractor";

    /**
     * Set only by bind and null until then; every method that reads it without a check throws
     * NullPointerException if called before bind, while deleteReference checks for null.
     */
    private Transaction transaction;
    /**
     * Receives push diffs from both subscriptions; when null, pushes are still parsed but the
     * results are dropped.
     */
    private BinderInteractorListener listener;
    /**
     * Doubles as the request id of the subscription request; null or empty means no reference
     * subscription is active.
     */
    private String referencesSubscriptionId;
    /**
     * Same role as referencesSubscriptionId, for the steps subscription started by subscribeSteps.
     */
    private String stepsSubscriptionId;

    /**
     * Written by subscribeReferences2 before its request goes out, and read by both reference
     * handlers to decide whether a reference of a type other than 0 or 5 is cached and reported.
     */
    private boolean includeDrafts = false;

    /**
     * Fetched once from TracerManager in the constructor; createReferences asks TracerManager
     * again instead of using this field.
     */
    private final ApiClient client;
    /**
     * Keyed by reference id. Entries are added only when they pass the includeDrafts/type filter
     * and are removed on a DELETE push; nothing in this class clears it wholesale, so entries
     * survive a rebind.
     */
    private Map<String, BinderReference> referenceCache = new HashMap<>();

    public BinderTransactionInteractor() {
        client = TracerManager.getTracer();
    }

    /**
     * Handles the first reply of the reference subscription. A null response only logs, so the
     * callback is never called. On success each "transaction_references" node reuses its cached
     * instance or gets a new one, and the result holds only filtered references with files, sorted
     * by sequence. Any other status goes to onError. Example: with includeDrafts false, cached id
     * "a" that has files and a new id "b" whose type is neither 0 nor 5, the callback gets [a] and
     * "b" is not cached.
     */
    private void handleReferencesResponse3(JsonResponse resp, ResultCallback2<List<BinderReference>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderReference> references = new ArrayList<>();
            JsonWrapper root = resp.getData();
            if (root != null) {
                List<JsonWrapper> children = root.getObjectList("transaction_references");
                if (children != null) {
                    BinderReference ref;
                    for (JsonWrapper node : children) {
                        String id = node.getString("id");
                        // Reusing the cached instance means the callback and later listener calls
                        // hand out the same object for an id.
                        ref = referenceCache.get(id);
                        if (ref == null) {
                            ref = new BinderReference();
                            // A fresh reference only carries the id and the transaction's object
                            // id; nothing else from the node is copied onto it here.
                            ref.setId(id);
                            ref.setObjectId(transaction.getObjectId());
                            // The filter runs before caching, so a reference that fails it is
                            // rebuilt on every later response and never reaches the UPDATE or
                            // DELETE paths of handleReferencesUpdate3.
                            if (includeDrafts || ref.getType() == 0 || ref.getType() == 5) {
                                referenceCache.put(id, ref);
                            }
                        }
                        if (includeDrafts || ref.getType() == 0 || ref.getType() == 5) {
                            List<EntityBase> objs = ref.getReferenceFiles();
                            // References with no files are left out of the result but stay in the
                            // cache.
                            if (objs != null && !objs.isEmpty()) {
                                references.add(ref);
                            }
                        }
                    }
                }
            }
            // Long.compare avoids the overflow an int subtraction of longs could hit;
            // Collections.sort is stable, so equal sequences keep the server's order.
            Collections.sort(references, new Comparator<BinderReference>() {
                @Override
                public int compare(BinderReference lhs, BinderReference rhs) {
                    return Long.compare(lhs.getSequence(), rhs.getSequence());
                }
            });
            if (callback != null) {
                callback.onResult(references);
            }
        } else {
            // Error path: the callback gets the server's detail code and description, and the
            // cache is left untouched.
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles incremental pushes of the reference subscription. ADD follows the same
     * create-and-cache path as the snapshot. UPDATE reports only ids already cached, and DELETE
     * removes and reports the cached instance. Unknown ids, unknown operations and non-success
     * responses are ignored. Example: a push of ADD x (passing the filter), UPDATE y (not cached)
     * and DELETE z (cached) yields onAttachmentsCreated([x]) and then onAttachmentsDeleted([z]),
     * with no update call.
     */
    private void handleReferencesUpdate3(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderReference> added = new ArrayList<>();
            List<BinderReference> updated = new ArrayList<>();
            List<BinderReference> deleted = new ArrayList<>();
            JsonWrapper root = resp.getData();
            if (root != null) {
                List<JsonWrapper> children = root.getObjectList("transaction_references");
                if (children != null) {
                    BinderReference ref;
                    for (JsonWrapper node : children) {
                        String id = node.getString("id");
                        String op = node.getString("operation");
                        if ("ADD".equals(op)) {
                            ref = referenceCache.get(id);
                            if (ref == null) {
                                ref = new BinderReference();
                                ref.setId(id);
                                ref.setObjectId(transaction.getObjectId());
                                if (includeDrafts || ref.getType() == 0 || ref.getType() == 5) {
                                    referenceCache.put(id, ref);
                                }
                            }
                            if (includeDrafts || ref.getType() == 0 || ref.getType() == 5) {
                                added.add(ref);
                            }
                        } else if ("UPDATE".equals(op)) {
                            ref = referenceCache.get(id);
                            // An UPDATE for an id that was filtered out on ADD is dropped here,
                            // because such ids never enter the cache.
                            if (ref != null) {
                                updated.add(ref);
                            }
                        } else if ("DELETE".equals(op)) {
                            // remove returns the instance it evicted, so listeners see the same
                            // object they got on ADD.
                            ref = referenceCache.remove(id);
                            if (ref != null) {
                                deleted.add(ref);
                            }
                        }
                    }
                }
            }
            // Listener calls go in the fixed order created, updated, deleted, and each is skipped
            // when its list is empty.
            if (listener != null) {
                if (!added.isEmpty()) {
                    listener.onAttachmentsCreated(added);
                }
                if (!updated.isEmpty()) {
                    listener.onAttachmentsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    listener.onAttachmentsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Adapts a raw response to a Boolean result for updateBaseObj. A null callback returns after
     * logging, success yields Boolean.TRUE and any other status goes to onError with the server's
     * code and description.
     */
    private static void handleUpdateResponse(ResultCallback2 callback, JsonResponse resp, String requestId) {
        Log.d(TAG, "updateBaseObj: resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onResult(Boolean.TRUE);
        } else {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Handles step-subscription pushes. Unlike references there is no cache, so each node becomes
     * a new Transaction.Step built from the transaction's object id and the step id, and listeners
     * get fresh instances on every push. Listeners are called in the order added, updated,
     * deleted, each only when non-empty; nodes with other operations are skipped.
     */
    private void handleFoldersUpdate3(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Transaction.Step> updated = new ArrayList<>();
            List<Transaction.Step> added = new ArrayList<>();
            List<Transaction.Step> deleted = new ArrayList<>();
            JsonWrapper root = resp.getData();
            if (root != null) {
                List<JsonWrapper> children = root.getObjectList("steps");
                if (children != null) {
                    Transaction.Step step;
                    for (JsonWrapper node : children) {
                        String id = node.getString("id");
                        step = new Transaction.Step(transaction.getObjectId(), id);
                        String op = node.getString("operation");
                        if ("ADD".equals(op)) {
                            added.add(step);
                        } else if ("UPDATE".equals(op)) {
                            updated.add(step);
                        } else if ("DELETE".equals(op)) {
                            deleted.add(step);
                        }
                    }
                }
            }
            if (listener != null) {
                if (!added.isEmpty()) {
                    listener.onStepsAdded(added);
                }
                if (!updated.isEmpty()) {
                    listener.onStepsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    listener.onStepsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Appends each step group's own JSON to the caller's array. Any exception is logged and
     * swallowed, so the array may end up holding only the groups processed before the failure.
     */
    public static void fillStepGroupRequest(Transaction txn, JSONArray jsonArray) {
        Log.d(TAG, "fillFlowStepRequest: ");
        try {
            List<Transaction.StepGroup> stepGroups = txn.getStepGroups();
            for (Transaction.StepGroup group : stepGroups) {
                jsonArray.put(group.toJson());
            }
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
    }

    /**
     * Sorts the list returned by fetchSteps in place by sequence and appends one request object
     * per step. A JSONException ends the loop and is only logged, so entries already appended stay
     * in the caller's array.
     */
    public static void fillFlowStepRequest(Transaction txn, JSONArray jsonArray) {
        Log.d(TAG, "fillFlowStepRequest: ");
        try {
            List<Transaction.Step> steps = txn.fetchSteps();
            Collections.sort(steps, (lhs, rhs) -> compareStepSequence(lhs, rhs));
            for (Transaction.Step step : steps) {
                JSONObject obj = new JSONObject();
                obj.put("sequence", step.getSequence());
                // order_number is sent as a string, while sequence and type go out as values.
                obj.put("order_number", String.valueOf(step.getOrderNumber()));
                // The team id is sent when the assignee is org-type or has a non-empty group id,
                // and the user id otherwise. Example: a non-org assignee with group id "g1" yields
                // assignee_team_id "g1".
                if (step.getAssignee().isOrgType() || !TextUtils.isEmpty(step.getAssignee().getGroupId())) {
                    obj.put("assignee_team_id", step.getAssignee().getGroupId());
                } else {
                    obj.put("assignee_user_id", step.getAssignee().getUserId());
                }
                // step_group_id and agent_config are included only when non-empty; actions and
                // type are always present.
                if (!TextUtils.isEmpty(step.getStepGroupId())) {
                    obj.put("step_group_id", step.getStepGroupId());
                }
                obj.put("actions", step.getActionsJson());
                obj.put("type", step.getType());
                if (!TextUtils.isEmpty(step.getAgentConfig())) {
                    obj.put("agent_config", step.getAgentConfig());
                }
                jsonArray.put(obj);
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
    }

    /**
     * Shared comparator for fillFlowStepRequest, ascending by sequence with Long.compare.
     */
    private static int compareStepSequence(Transaction.Step lhs, Transaction.Step rhs) {
        return Long.compare(lhs.getSequence(), rhs.getSequence());
    }

    /**
     * Clearing the id after unsubscribing lets the next emptiness check see that no reference
     * subscription is active.
     */
    private void cancelReferencesSubscription() {
        if (!StringUtils.isEmpty(referencesSubscriptionId)) {
            client.unsubscribe(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    /**
     * Sends a step submission. btn_id is omitted only when the comment contains the text
     * MANUAL_COMPLETE_ACTION, a negative decision omits status, and the three text fields go out
     * only when non-empty. supress_feed is always sent as an option. Example: comment
     * "MANUAL_COMPLETE_ACTION" and decision -1 produce a request carrying only step_id and
     * custom_action in its data.
     */
    @Override
    public void submitStep(Transaction.Step step, Transaction.StepAction action, int decision, String comment, String customData, String customResult, boolean suppressFeed, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("step_id", step.getId());
        if (TextUtils.isEmpty(comment) || !comment.contains("MANUAL_COMPLETE_ACTION")) {
            req.putData("btn_id", action.id);
        }
        if (decision >= 0) {
            req.putData("status", decision);
        }
        if (!TextUtils.isEmpty(comment)) {
            req.putData("custom_action", comment);
        }
        if (!TextUtils.isEmpty(customData)) {
            req.putData("custom_data", customData);
        }
        if (!TextUtils.isEmpty(customResult)) {
            req.putData("custom_result", customResult);
        }
        req.putOption("supress_feed", suppressFeed);
        Log.d(TAG, "submit step, req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * A dueDate of -1 means no due change; any other value becomes DueConfig(dueDate, 0). sequence
     * is passed as updateBaseObj's status argument. excludeWeekends is fixed to Boolean.FALSE,
     * which is non-null, so updateBaseObj always sees a change and sends a request on this path.
     */
    @Override
    public void startTransaction(String name, String description, long dueDate, int sequence, Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder, String customData, EntryFilter filter, boolean generateTxnUpdateFeed, boolean generateTxnReopenFeed, boolean isPrepareReady, Boolean enablePreparation, User editor, Boolean enableDecline, final ResultCallback2<Boolean> callback) {
        this.updateBaseObj(name, description, dueDate != -1 ? new DueConfig(dueDate, 0) : null, Boolean.FALSE, sequence, hasCustomFolder, customFolderName, createAttachmentFolder, customData, filter, generateTxnUpdateFeed, generateTxnReopenFeed, isPrepareReady, enablePreparation, editor, enableDecline, callback);
    }

    /**
     * Passes 0 as sequence, which updateBaseObj treats as "no status".
     */
    @Override
    public void updateTransaction(String name, String description, long dueDate, Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder, String customData, EntryFilter filter, boolean generateTxnUpdateFeed, boolean generateTxnReopenFeed, boolean isPrepareReady, Boolean enablePreparation, User editor, Boolean enableDecline, final ResultCallback2<Boolean> callback) {
        this.startTransaction(name, description, dueDate, 0, hasCustomFolder, customFolderName, createAttachmentFolder, customData, filter, generateTxnUpdateFeed, generateTxnReopenFeed, isPrepareReady, enablePreparation, editor, enableDecline, callback);
    }

    /**
     * Only stores the references; no subscription is started, so subscribeReferences2 or
     * subscribeSteps must be called separately.
     */
    @Override
    public void bind(Transaction transaction, BinderInteractorListener listener) {
        this.transaction = transaction;
        this.listener = listener;
    }

    /**
     * Runs through updateTransaction with only the expiry set. Because startTransaction forces
     * exclude_weekends, a request is sent even when expiryTime is -1.
     */
    @Override
    public void checkTransaction(long expiryTime, final ResultCallback2<Boolean> callback) {
        this.updateTransaction(null, null, expiryTime, null, null, false, null, null, false, false, false, null, null, null, callback);
    }

    /**
     * Ids are sent in list order. An empty list still produces a request, with an empty
     * "references" list.
     */
    @Override
    public void deleteReferences(List<BinderReference> references, final ResultCallback2<Void> callback) {
        ArrayList<String> refIds = new ArrayList<>(references.size());
        for (BinderReference ref : references) {
            refIds.add(ref.getId());
        }
        JsonRequest req = new JsonRequest("DELETE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("references", refIds);
        Log.d(TAG, "delete references, req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Scans every reference returned by getTransactions for the given sequence and collects all
     * matches. When none match, or no transaction is bound, the callback gets onError(404,
     * "reference not found") and no request is sent.
     */
    @Override
    public void deleteReference(long sequence, ResultCallback2<Void> callback) {
        List<BinderReference> found = new ArrayList<>();
        if (transaction != null) {
            for (BinderReference ref : transaction.getTransactions(r -> true)) {
                if (ref.getSequence() == sequence) {
                    found.add(ref);
                }
            }
        }
        if (found.isEmpty()) {
            if (callback != null) {
                callback.onError(404, "reference not found");
            }
            return;
        }
        deleteReferences(found, callback);
    }

    /**
     * Passes a null comment, so btn_id is always included. message travels as custom_data, and the
     * feed is not suppressed.
     */
    public void submitStepAction(Transaction.Step step, Transaction.StepAction action, int decision, String message, ResultCallback2<Void> callback) {
        this.submitStep(step, action, decision, null, message, null, false, callback);
    }

    /**
     * Registers an external resource by name, URI and client UUID under the bound transaction.
     */
    public void uploadResource(TxnResource resource, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPLOAD_TRANSACTION_RESOURCE_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("name", resource.getName());
        req.putData("url", resource.getUri());
        req.putData("client_uuid", resource.getClientUuid());
        Log.d(TAG, "uploadResource: req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Each id is cleared after unsubscribing, so a second call does nothing.
     */
    @Override
    public void releaseSubscriptions() {
        if (!StringUtils.isEmpty(stepsSubscriptionId)) {
            client.unsubscribe(stepsSubscriptionId);
            stepsSubscriptionId = null;
        }
        if (!StringUtils.isEmpty(referencesSubscriptionId)) {
            client.unsubscribe(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    /**
     * Always excludes drafts; the callback receives the sorted snapshot and later pushes go to the
     * listener.
     */
    @Override
    public void loadReferences(final ResultCallback2<List<BinderReference>> callback) {
        subscribeReferences2(false, callback);
    }

    /**
     * Builds a TRANSFER_ACTIONS request for a single step of the bound transaction. The current
     * assignee supplies from_team or from_user, and a null assignee sends neither. reason is sent
     * as to_user and reasonNote as to_team, each only when non-empty. If composing the JSON fails,
     * the callback gets onError(2022, ...) and nothing is sent.
     */
    @Override
    public void setAssignee2(Transaction.Step step, String reason, String reasonNote, Boolean suppressFeed, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        JSONArray array = new JSONArray();
        JSONObject transactionObj = new JSONObject();
        try {
            transactionObj.put("item_id", transaction.getId());
            JSONArray stepIdArray = new JSONArray();
            stepIdArray.put(step.getId());
            transactionObj.put("steps", stepIdArray);
            array.put(transactionObj);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }
        BoardUserGroup boardUserGroup = step.getAssignee();
        if (boardUserGroup != null) {
            if (boardUserGroup.isOrgType()) {
                req.putData("from_team", boardUserGroup.getGroupId());
            } else {
                req.putData("from_user", boardUserGroup.getUserId());
            }
        }
        if (!TextUtils.isEmpty(reason)) {
            req.putData("to_user", reason);
        }
        if (!TextUtils.isEmpty(reasonNote)) {
            req.putData("to_team", reasonNote);
        }
        req.putData("transactions", array);
        req.putOption("supress_feed", suppressFeed);
        Log.d(TAG, "setAssignee(), req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * The dueDate argument is sent as reminder_time with no conversion.
     */
    @Override
    public void setReminderTime(long dueDate, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("TRANSACTION_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("reminder_time", dueDate);
        Log.d(TAG, "setReminderTime, req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Sends REOPEN_TRANSACTION. force adds force_generate_reopen_event, a status of 0 is omitted
     * and excludePreparer is sent as the supress_feed option.
     */
    @Override
    public void fetchTransactionList(boolean force, int status, boolean excludePreparer, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("REOPEN_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        if (force) {
            req.putData("force_generate_reopen_event", Boolean.TRUE);
        }
        if (status != 0) {
            req.putData("status", status);
        }
        req.putOption("supress_feed", excludePreparer);
        Log.d(TAG, "reopen: req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Addresses the transaction by its sequence rather than its item id. A null step reminds at
     * transaction level with no action_step_sequence, and cc is sent as is_preparer.
     */
    @Override
    public void sendReminder(Transaction.Step step, boolean cc, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("RESEND_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.putData("action_sequence", transaction.getSequence());
        if (step != null) {
            req.putData("action_step_sequence", step.getSequence());
        }
        req.putData("is_preparer", cc);
        Log.d(TAG, "sendReminder: req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Sends the same fixed status and detail_status as markAsCompleted2, plus a one-entry "steps"
     * array that gives the step status 20. A JSONException is rethrown unchecked rather than
     * reported to the callback.
     */
    @Override
    public void completeStep(Transaction.Step step, int action, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("detail_status", 50);
        req.putData("status", 30);
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("step_id", step.getId());
            obj.put("status", 20);
            jsonArray.put(obj);
            req.putData("steps", jsonArray);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Log.d(TAG, "reviewerCompletedStep(), req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Order matters here. includeDrafts is stored first because both handlers read it. The
     * previous reference subscription is cancelled, and the listener is registered under the new
     * id before the request carrying that id is sent. onRequestSent routes the first reply to
     * handleReferencesResponse3 with the callback, and onResponse routes pushes to
     * handleReferencesUpdate3.
     */
    @Override
    public void subscribeReferences2(boolean includeDrafts, final ResultCallback2<List<BinderReference>> callback) {
        this.includeDrafts = includeDrafts;
        cancelReferencesSubscription();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        referencesSubscriptionId = UUID.randomUUID().toString();
        client.registerSubscribeListener(referencesSubscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse resp, String requestId) {
                handleReferencesResponse3(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleReferencesUpdate3(resp);
            }
        });
        req.setRequestId(referencesSubscriptionId);
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.setSubscribe(true);
        req.putData("property", "transaction_references");
        Log.d(TAG, "subscribeReferences(), req={}", req);
        client.sendLongRequest(req);
    }

    /**
     * Uses fixed status values; custom_result is added only when action is non-empty.
     */
    @Override
    public void markAsCompleted2(String action, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("detail_status", 50);
        req.putData("status", 30);
        if (!TextUtils.isEmpty(action)) {
            req.putData("custom_result", action);
        }
        Log.i(TAG, "markAsCompleted(), req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * actionId is sent as step_id.
     */
    @Override
    public void updateViewTime(String actionId, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TRANSACTION_VIEW_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("step_id", actionId);
        Log.d(TAG, "updateTransactionViewTime, req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Sends custom_data without btn_id or status and always suppresses the feed, unlike
     * submitStep.
     */
    @Override
    public void submitStepCustomData(Transaction.Step step, Transaction.StepAction action, String customData, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("step_id", step.getId());
        req.putData("custom_data", customData);
        req.putOption("supress_feed", Boolean.TRUE);
        Log.d(TAG, "submitStepCustomData, req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * isInbox is sent as is_reply, and the request goes through a freshly fetched tracer rather
     * than the client field.
     */
    @Override
    public void createReferences(File2 file, boolean isInbox, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("CREATE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("file_id", file.getId());
        req.putData("is_reply", isInbox);
        Log.d(TAG, "createReferences, req={}", req);
        TracerManager.getTracer().sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Unsubscribes any previous steps subscription and then replaces its id. The first reply is
     * ignored and only pushes reach handleFoldersUpdate3, so there is no callback and no initial
     * snapshot.
     */
    @Override
    public void subscribeSteps() {
        if (!StringUtils.isEmpty(stepsSubscriptionId)) {
            client.unsubscribe(stepsSubscriptionId);
        }
        stepsSubscriptionId = UUID.randomUUID().toString();
        client.registerSubscribeListener(stepsSubscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse resp, String requestId) {

            }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleFoldersUpdate3(resp);
            }
        });
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(stepsSubscriptionId);
        req.setItemId(transaction.getId());
        req.setObjectId(transaction.getObjectId());
        req.setSubscribe(true);
        req.putData("property", "steps");
        client.sendLongRequest(req);
    }

    /**
     * Sends a bare status-reset request addressed by object and item id.
     */
    @Override
    public void syncTransactions(final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("RESET_TRANSACTION_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        Log.d(TAG, "reset: req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * A null step falls back to the transaction's workflow step, and the object and item ids then
     * come from that step rather than the transaction. custom_data is wrapped in a JSON object and
     * sent as a string under "transaction", with is_partial_input_board always true.
     */
    @Override
    public void updateFlowStepCustomData(WorkflowStep step, String customData, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        if (step == null) {
            step = transaction.getWorkflowStep();
        }
        req.setObjectId(step.getObjectId());
        req.setItemId(step.getWorkflow());
        req.putData("step_id", step.getId());
        JSONObject obj = new JSONObject();
        try {
            obj.put("custom_data", customData);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        req.putData("transaction", obj.toString());
        req.putData("is_partial_input_board", Boolean.TRUE);
        Log.d(TAG, "updateFlowStep: req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Sends MOVE_TRANSACTION_ATTACHMENT with the target folder id as to_folder_id.
     */
    @Override
    public void removeFolder(Folder toFolder, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("MOVE_TRANSACTION_ATTACHMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("to_folder_id", toFolder.getId());
        Log.d(TAG, "moveAttachments: req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Sends REPLACE_TRANSACTION from the given board and sequence to the bound transaction's
     * sequence, always with the feed suppressed and without an item id. name is sent only when
     * non-empty, while description is sent whenever non-null, so an empty string can clear the
     * subtitle.
     */
    @Override
    public void updateDueDate(String oldTxnActionId, long oldSequence, String name, String description, DueConfig dueConfig, Boolean excludeWeekends, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("REPLACE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.putData("from_board_id", oldTxnActionId);
        req.putData("from_transaction_sequence", oldSequence);
        req.putData("to_transaction_sequence", transaction.getSequence());
        req.putOption("supress_feed", Boolean.TRUE);
        if (!TextUtils.isEmpty(name)) {
            req.putData("title", name);
        }
        if (description != null) {
            req.putData("sub_title", description);
        }
        if (dueConfig != null) {
            req.putData("expiration_date", dueConfig.getDueDate());
            req.putData("due_in_timeframe", dueConfig.getDueInTimeframe());
        }
        if (excludeWeekends != null) {
            req.putData("exclude_weekends", excludeWeekends);
        }
        Log.d(TAG, "replaceTransaction: req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Builds UPDATE_TRANSACTION from whichever arguments carry a value; each added field clears
     * the empty flag. is_prepare_ready and action_agent_configs are always put but do not clear
     * the flag. The request is sent when something changed or isPrepareReady is true, and
     * handleUpdateResponse then reports TRUE. Otherwise the callback gets Boolean.FALSE with no
     * network call. Example: all-null or false arguments with status 0 and isPrepareReady false
     * give FALSE immediately.
     */
    @Override
    public void updateBaseObj(String name, String description, DueConfig dueConfig, Boolean excludeWeekends, int status, Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder, String customData, EntryFilter filter, boolean generateTxnUpdateFeed, boolean generateTxnReopenFeed, boolean isPrepareReady, Boolean enablePreparation, User editor, Boolean enableDecline, final ResultCallback2<Boolean> callback) {
        boolean empty = true;
        JsonRequest req = new JsonRequest("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        if (name != null) {
            Log.d(TAG, "updateBaseObj: title changed");
            req.putData("title", name);
            empty = false;
        }
        if (description != null) {
            Log.d(TAG, "updateBaseObj: description changed");
            req.putData("sub_title", description);
            empty = false;
        }
        if (dueConfig != null) {
            Log.d(TAG, "updateBaseObj: due config changed");
            req.putData("expiration_date", dueConfig.getDueDate());
            req.putData("due_in_timeframe", dueConfig.getDueInTimeframe());
            empty = false;
        }
        if (excludeWeekends != null) {
            Log.d(TAG, "updateBaseObj: exclude weekends option changed");
            req.putData("exclude_weekends", excludeWeekends);
            empty = false;
        }
        // A status of 0 means "leave unchanged", which is why updateTransaction's fixed 0 sends no
        // status.
        if (status != 0) {
            Log.d(TAG, "updateBaseObj: set status");
            req.putData("status", status);
            empty = false;
        }
        if (hasCustomFolder != null) {
            req.putData("has_custom_folder", hasCustomFolder);
            empty = false;
        }
        if (enableDecline != null) {
            req.putData("enable_decline", enableDecline);
            empty = false;
        }
        if (!TextUtils.isEmpty(customFolderName)) {
            req.putData("custom_folder_name", customFolderName);
            empty = false;
        }
        if (createAttachmentFolder) {
            req.putData("create_attachment_folder", Boolean.TRUE);
            empty = false;
        }
        if (!TextUtils.isEmpty(customData)) {
            Log.d(TAG, "updateBaseObj: set custom data");
            req.putData("custom_data", customData);
            empty = false;
        }
        // Always present, so the server receives the prepare-ready state on every request this
        // method sends.
        req.putData("is_prepare_ready", isPrepareReady);
        // The Boolean is unboxed for the comparison, so enable_preparation is sent only when it
        // differs from the transaction's current setting.
        if (enablePreparation != null && enablePreparation != transaction.isPreparationEnabled()) {
            req.putData("enable_preparation", enablePreparation);
            empty = false;
        }
        List<Transaction.ActionAgent> actionAgentConfigs = transaction.getActionAgentConfigs();
        // Full agent configs are sent only when preparation is being enabled and the editor is a
        // team admin. The short-circuit means editor is dereferenced only when enablePreparation
        // is true.
        if (actionAgentConfigs != null && enablePreparation != null && enablePreparation && editor.isTeamAdmin()) {
            JSONArray jsonArray = new JSONArray();
            if (!actionAgentConfigs.isEmpty()) {
                for (Transaction.ActionAgent agent : actionAgentConfigs) {
                    JSONObject agentObj = agent.toJson();
                    jsonArray.put(agentObj);
                }
            }
            req.putData("action_agent_configs", jsonArray);
        } else {
            //clean agent config data
            JSONArray jsonArray = new JSONArray();
            if (actionAgentConfigs != null && !actionAgentConfigs.isEmpty()) {
                for (Transaction.ActionAgent agent : actionAgentConfigs) {
                    JSONObject agentObj = new JSONObject();
                    try {
                        agentObj.put("sequence", agent.getSequence());
                        agentObj.put("agent_config", "");
                    } catch (JSONException e) {
                        Log.w(TAG, "toJson: {}", e.getMessage());
                    }
                    jsonArray.put(agentObj);
                }
            }
            req.putData("action_agent_configs", jsonArray);
        }
        // Disabling preparation while an editor exists clears both editor ids. Enabling it with an
        // editor that is a different object than the current one (reference comparison) sets the
        // team id for an org-type BoardUserGroup and the user id otherwise.
        if (enablePreparation != null && !enablePreparation && transaction.getEditor() != null) {
            req.putData("editor_user_id", "");
            req.putData("editor_team_id", "");
            empty = false;
        } else if (enablePreparation != null && enablePreparation && editor != transaction.getEditor()) {
            if (editor instanceof BoardUserGroup && ((BoardUserGroup) editor).isOrgType()) {
                req.putData("editor_team_id", editor.getGroupId());
            } else {
                req.putData("editor_user_id", editor.getUserId());
            }
            empty = false;
        }
        // Step and group changes are applied only when not prepare-ready. fillChanges reports
        // whether anything changed, each array is put only when non-empty, and setData guarantees
        // a data object exists before the request counts as non-empty.
        if (filter != null && !isPrepareReady) {
            JSONArray stepArray = new JSONArray();
            JSONArray groupArray = new JSONArray();
            if (filter.fillChanges(transaction, stepArray, groupArray)) {
                if (stepArray.length() > 0) {
                    req.putData("steps", stepArray);
                }
                if (groupArray.length() > 0) {
                    req.putData("step_groups", groupArray);
                }
                if (!req.hasData()) {
                    req.setData(new JSONObject());
                }
                empty = false;
            }
        }
        Log.d(TAG, "updateBaseObj: forceGeneratingFeed={}", Boolean.valueOf(generateTxnUpdateFeed));
        // Each feed flag forces a request on its own, even when nothing else changed.
        if (generateTxnUpdateFeed) {
            req.putData("force_generate_feed", Boolean.TRUE);
            empty = false;
        }
        if (generateTxnReopenFeed) {
            req.putData("force_generate_reopen_feed", Boolean.TRUE);
            empty = false;
        }
        // isPrepareReady alone is enough to send the request, even when the empty flag is still
        // set.
        if (!empty || isPrepareReady) {
            Log.d(TAG, "updateBaseObj: req={}", req);
            client.sendRequest(req, (response, requestId) -> handleUpdateResponse(callback, response, requestId));
        } else {
            if (callback != null) {
                Log.d(TAG, "updateBaseObj: no data changed");
                callback.onResult(Boolean.FALSE);
            }
        }
    }

    /**
     * Transfers editorship of the whole transaction: the current holder from boardUserGroup
     * becomes from_team or from_user, and fromUser and fromTeam become to_user and to_team when
     * non-empty. async is sent as supress_feed and is_transfer_editor is always true. Unlike
     * setAssignee2, the transaction entry lists no steps. A JSON failure reports onError(2022,
     * ...) and sends nothing.
     */
    @Override
    public void setEditor4(BoardUserGroup boardUserGroup, String fromUser, String fromTeam, Boolean async, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        if (boardUserGroup.isOrgType()) {
            req.putData("from_team", boardUserGroup.getGroupId());
        } else {
            req.putData("from_user", boardUserGroup.getUserId());
        }
        if (!TextUtils.isEmpty(fromUser)) {
            req.putData("to_user", fromUser);
        }
        if (!TextUtils.isEmpty(fromTeam)) {
            req.putData("to_team", fromTeam);
        }
        req.putOption("supress_feed", async);
        req.putData("is_transfer_editor", Boolean.TRUE);

        JSONArray array = new JSONArray();
        JSONObject transactionObj = new JSONObject();
        try {
            transactionObj.put("item_id", transaction.getId());
            array.put(transactionObj);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }
        req.putData("transactions", array);
        Log.d(TAG, "setEditor(), req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * dueDate -1 means no due config. A non-empty customData adds custom_data, and
     * exclude_weekends is always forced through startTransaction.
     */
    @Override
    public void updateCustomData(String customData, final ResultCallback2<Boolean> callback) {
        this.updateTransaction(null, null, -1, null, null, false, customData, null, false, false, false, null, null, null, callback);
    }

    /**
     * Sends the given step ids as-is under step_ids.
     */
    @Override
    public void reopenSteps(List<String> actionStepIdList, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("REOPEN_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("step_ids", actionStepIdList);
        Log.d(TAG, "reopen step, req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * A null step falls back to the transaction's workflow step. With interactionStepUpdate true,
     * only step_id, an optional name and the description are sent, with the feed suppressed.
     * Otherwise the changed fields are gathered into a "transaction" JSON string, and steps,
     * groups and agent configs are copied from the template when it has a binder id. The
     * preparation and editor fields are added when not prepare-ready, and tmp must be non-null on
     * that path.
     */
    @Override
    public void updateFlowStepConfig(WorkflowStep step, String name, String description, DueConfig dueConfig, Boolean excludeWeekends, Boolean hasCustomFolder, String customFolderName, Boolean parallelWithPrevStep, FlowStepTemplate tmp, boolean interactionStepUpdate, boolean isPrepareReady, Boolean enableDecline, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        if (step == null) {
            step = transaction.getWorkflowStep();
        }
        req.setObjectId(step.getObjectId());
        req.setItemId(step.getWorkflow());
        req.putData("step_id", step.getId());
        if (!TextUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        // description is put even when null, unlike name, which needs a non-empty value.
        req.putData("description", description);
        if (interactionStepUpdate) {
            req.putOption("supress_feed", Boolean.TRUE);
        } else {
            // A null parallel flag is sent as false.
            req.putData("is_parallel_with_prev_step", parallelWithPrevStep != null && parallelWithPrevStep);
            JSONObject obj = new JSONObject();
            try {
                if (!TextUtils.isEmpty(name)) {
                    obj.put("title", name);
                }
                if (description != null) {
                    obj.put("sub_title", description);
                }
                if (dueConfig != null) {
                    obj.put("expiration_date", dueConfig.getDueDate());
                    obj.put("due_in_timeframe", dueConfig.getDueInTimeframe());
                }
                if (excludeWeekends != null) {
                    obj.put("exclude_weekends", excludeWeekends);
                }
                if (hasCustomFolder != null) {
                    obj.put("has_custom_folder", hasCustomFolder);
                }
                if (!TextUtils.isEmpty(customFolderName)) {
                    obj.put("custom_folder_name", customFolderName);
                }
                if (enableDecline != null) {
                    obj.put("enable_decline", enableDecline);
                }
                //update steps
                JSONArray jsonArray = new JSONArray();
                // Without a template binder id, no tmp board fields, steps, groups or agent
                // configs are added.
                if (!TextUtils.isEmpty(tmp.getBinderId())) {
                    req.putData("tmp_board_id", tmp.getBinderId());
                    req.putData("tmp_board_view_token", tmp.getViewToken());
                    Transaction txn = tmp.getTransaction();
                    if (txn != null) {
                        obj.put("sequence", txn.getSequence());
                        // Steps go through fillFlowStepRequest, which sorts them by sequence;
                        // step_groups is added only when at least one group was written.
                        BinderTransactionInteractor.fillFlowStepRequest(txn, jsonArray);
                        obj.put("steps", jsonArray);
                        //update step groups
                        JSONArray groupArray = new JSONArray();
                        BinderTransactionInteractor.fillStepGroupRequest(txn, groupArray);
                        if (groupArray.length() > 0) {
                            obj.put("step_groups", groupArray);
                        }
                        List<Transaction.ActionAgent> actionAgentConfigs = tmp.getActionAgentConfigs();
                        // Full agent configs need runtime editing enabled and a non-null preparer
                        // who is a team admin; otherwise an empty array is sent.
                        if (actionAgentConfigs != null && tmp.isRuntimeEditingEnable() && tmp.getPreparer() != null && tmp.getPreparer().isTeamAdmin()) {
                            JSONArray agentArray = new JSONArray();
                            if (!actionAgentConfigs.isEmpty()) {
                                for (Transaction.ActionAgent agent : actionAgentConfigs) {
                                    JSONObject agentObj = agent.toJson();
                                    agentArray.put(agentObj);
                                }
                            }
                            obj.put("action_agent_configs", agentArray);
                        } else {
                            JSONArray agentArray = new JSONArray();
                            obj.put("action_agent_configs", agentArray);
                        }
                    } else {
                        Log.w(TAG, "updateFlowStep: invalid transaction obj!");
                    }
                }
                if (!TextUtils.isEmpty(tmp.getCustomData())) {
                    obj.put("custom_data", tmp.getCustomData());
                }
                if (!TextUtils.isEmpty(tmp.getActionSubtype())) {
                    obj.put("sub_type", tmp.getActionSubtype());
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
            // The "transaction" string is sent only when at least one field was gathered.
            if (obj.length() > 0) {
                req.putData("transaction", obj.toString());
            }
            // Disabled runtime editing clears both editor ids. When enabled, the preparer becomes
            // the team editor if it is an org-type BoardUserGroup and the user editor otherwise,
            // and with no preparer only enable_preparation is sent.
            if (!isPrepareReady) {
                req.putData("enable_preparation", tmp.isRuntimeEditingEnable());
                User preparer = tmp.getPreparer();
                if (!tmp.isRuntimeEditingEnable()) {
                    req.putData("editor_team_id", "");
                    req.putData("editor_user_id", "");
                } else if (tmp.isRuntimeEditingEnable() && preparer != null) {
                    if (preparer instanceof BoardUserGroup && ((BoardUserGroup) preparer).isOrgType()) {
                        req.putData("editor_team_id", preparer.getGroupId());
                    } else {
                        req.putData("editor_user_id", preparer.getUserId());
                    }
                }
            }
            req.putData("is_prepare_ready", isPrepareReady);
        }
        Log.d(TAG, "updateFlowStep: req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }
}

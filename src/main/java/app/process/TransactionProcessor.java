/*
 * Sends a user's action on a transaction step to that transaction's callback URL and tracks each
 * send until the step ends, fails or times out. process, processBulk and processPending turn steps
 * into PendingAction entries in a shared set, post them over HTTP with OkHttp and arm a per-action
 * timeout on the Handler. Change events from TransactionManager drop or recount those entries.
 * Every state change ends in notifyProcessResult, which reports total, done and failed counts to
 * registered ProgressListeners. Static helpers build the JSON bodies, relay HTTP requests through
 * the tracer, and check whether a binder holds a given transaction; onChange tears the whole
 * singleton down.
 */
package app.process;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserBindersInteractorImpl;
import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.collab.TransactionManager;
import app.events3.EventCallback;
import app.image.UserNames;
import app.model.ActionStep;
import app.model.BoardUserGroup;
import app.model.Transaction;
import app.model.UserBinder;
import app.sdk.TransactionCallbackInfo;
import app.session.SessionHolder;
import app.update.TracerManager;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import com.belrazo.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionProcessor implements TransactionManager.Listener {

    private static final String TAG = "l";
    /**
     * Lazily created by getInstance and set back to null by onChange, so the next getInstance call
     * builds a fresh processor registered with the current settings.
     */
    private static volatile TransactionProcessor instance;
    /**
     * Actions sent and not yet cleared. It is read and changed by process, processBulk,
     * processPending, the change listener, the Handler and notifyProcessResult, and is emptied
     * when every entry is finished or the manager changes.
     */
    private final Set<PendingAction> pendingActions = new ArraySet<>();
    /**
     * Receivers of onProgress from notifyProcessResult; processV2 reports to its own listener
     * argument instead.
     */
    private final ArraySet<ProgressListener> listeners = new ArraySet<>();
    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that first calls
     * getInstance. Its messages are either processMessage, meaning "recount and notify", or a
     * PendingAction id, meaning "that action's timeout expired".
     */
    private final TransactionProcessor.ProcessHandler handler = new TransactionProcessor.ProcessHandler();
    private final TransactionManager transactionManager;
    /**
     * True while at least one pending action is neither finished nor failed. When false, the next
     * process or processBulk call first discards stale entries, and update events are ignored.
     */
    private boolean running = false;
    /**
     * Registered with the TransactionManager only while actions are being tracked, and removed
     * again once they all finish or onChange runs.
     */
    private final ChangeListener<ActionStep> binderCallback = new ChangeListener<ActionStep>() {
        @Override
        public void onItemsCreated(Collection<ActionStep> items) {
        }

        @Override
        public void onItemsDeleted(Collection<ActionStep> items) {
            // Any pending action whose transaction equals a deleted item is dropped. Progress is
            // re-sent only if something was removed while processing was active.
            if (!TransactionProcessor.this.pendingActions.isEmpty()) {
                boolean removed = false;
                Iterator iterator = TransactionProcessor.this.pendingActions.iterator();

                while (iterator.hasNext()) {
                    TransactionProcessor.PendingAction pa = (TransactionProcessor.PendingAction) iterator.next();

                    for (ActionStep item : items) {
                        if (item.equals(pa.transaction)) {
                            iterator.remove();
                            removed = true;
                            break;
                        }
                    }
                }

                if (removed && TransactionProcessor.this.running) {
                    Log.d(TransactionProcessor.TAG, "Processing, delete event received.");
                    TransactionProcessor.this.notifyProcessResult();
                }

            }
        }

        @Override
        public void onItemsUpdated(Collection<ActionStep> items) {
            if (!TransactionProcessor.this.pendingActions.isEmpty()) {
                // Updates matter only while processing; an idle processor keeps its entries
                // untouched until the next run.
                if (!TransactionProcessor.this.running) {
                    return;
                }

                boolean affected = false;
                Iterator iterator = TransactionProcessor.this.pendingActions.iterator();

                while (iterator.hasNext()) {
                    TransactionProcessor.PendingAction pa = (TransactionProcessor.PendingAction) iterator.next();

                    for (ActionStep item : items) {
                        if (item.equals(pa.transaction)) {
                            affected = true;
                            // Once the step is no longer open (transaction ended or status other
                            // than 0), its timeout message is cancelled so the Handler cannot
                            // later mark a completed action as failed.
                            if (TransactionProcessor.this.shouldSkip(pa.transaction, pa.step)) {
                                handler.removeMessages(pa.id);
                            }
                            break;
                        }
                    }
                }

                // Listeners are re-notified whenever an updated item matches any pending action,
                // even if its timeout was left armed.
                if (affected) {
                    Log.d(TransactionProcessor.TAG, "Processing, update event received.");
                    TransactionProcessor.this.notifyProcessResult();
                }

            }
        }
    };

    /**
     * Subscribes to TransactionManager changes so onChange can reset this singleton.
     */
    private TransactionProcessor() {
        this.transactionManager = MepCoreManager.getInstance().getSettings();
        this.transactionManager.addListener(this);
    }

    /**
     * Marks the action failed by setting its timedOut flag, then asks the Handler for one recount.
     * Removing any queued processMessage first means several quick failures collapse into a single
     * notifyProcessResult call if it has not yet run. Because the call goes through the Handler,
     * OkHttp callback threads never touch listeners directly.
     */
    private void scheduleNotify(TransactionProcessor.PendingAction pendingAction) {
        pendingAction.timedOut = true;
        this.handler.removeMessages(TransactionProcessor.PendingAction.processMessage);
        this.handler.sendEmptyMessage(TransactionProcessor.PendingAction.processMessage);
    }

    //post data to addr, get resp
    public static void sendHttpRequest(String addr, String postData, Map<String, String> extraHeaders, final ResultCallback2<String> callback) {
        // The request is not sent directly. It is packed into a JsonRequest with a random request
        // id and handed to the tracer, which performs the POST and returns a JsonResponse.
        Log.d(TAG, "sendHttpRequest: url={}", addr);
        JsonRequest req = new JsonRequest("SEND_HTTP_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
        req.putData("method", "POST");
        req.putData("url", addr);
        req.putData("payload", postData);
        if (extraHeaders != null && !extraHeaders.isEmpty()) {
            req.putData("extra_headers", extraHeaders);
        }
        // extra headers may carry an access token, so such requests are not logged in full
        Log.d(TAG, "sendHttpRequest: req={}", extraHeaders == null || extraHeaders.isEmpty() ? req : "[extra headers hidden]");
        // The response is unwrapped by handleHttpResponse, which delivers the "content" string or
        // the error code and message to the callback.
        TracerManager.getTracer().sendRequest(req, (resp, requestId) -> TransactionProcessor.handleHttpResponse(callback, resp, requestId));
    }

    /**
     * Produces a one-line label of binder folder name, transaction sequence, step id and action
     * id, used in logs and in PendingAction.toString.
     */
    private static String describeAction(Transaction transaction, Transaction.Step step, Transaction.StepAction action) {
        return "ProcessingAction{binder=" + transaction.getFolderName() + ", id=" + transaction.getSequence() + ", step=" + step.getStepId() + ", action=" + action.id + "}";
    }

    /**
     * Sends postData through the session host's integration endpoint using the given access token.
     * If that relay fails, it sends the same data straight to addr, so the callback receives the
     * result of whichever attempt ends the call.
     */
    public static void forwardHttpRequest(String addr, String postData, String accessToken, final ResultCallback2<String> callback) {
        Log.d(TAG, "forwardHttpRequest: url={}", addr);

        // wrap the original request so the integration server can forward it
        JSONObject wrapperObj = new JSONObject();
        // For postData {"a":1} the wrapper becomes
        // {"method":"POST","url":addr,"headers":[{"name":"Content-Type","value":"application/json"}],"body":{"json":{"a":1}}}.
        try {
            wrapperObj.put("method", "POST");
            wrapperObj.put("url", addr);
            JSONArray headersArray = new JSONArray();
            JSONObject header = new JSONObject();
            header.put("name", "Content-Type");
            header.put("value", "application/json");
            headersArray.put(header);
            wrapperObj.put("headers", headersArray);
            JSONObject bodyObject = new JSONObject();
            // postData must be JSON object text. Otherwise the JSONException is logged and the
            // wrapper is still sent, holding only method, url and headers.
            bodyObject.put("json", new JSONObject(postData));
            wrapperObj.put("body", bodyObject);
        } catch (JSONException e) {
            Log.e(TAG, "forwardHttpRequest: error={}", e);
            e.printStackTrace();
        }

        // ask the integration server to forward the request

        Map<String, String> extraHeaders = new HashMap<>();
        // With token "abc" the header value is "Integration access_token=abc"; sendHttpRequest
        // keeps headers like this out of the logs.
        extraHeaders.put("Authorization", String.format("Integration access_token=%s", accessToken));

        String parserURL = String.format("https://%s/integration/requests", SessionHolder.getInstance().getHost());
        sendHttpRequest(parserURL, wrapperObj.toString(), extraHeaders, new ResultCallback2<String>() {

            @Override
            public void onResult(String response) {
                Log.d(TAG, "forwardHttpRequest: success");
                if (callback != null) {
                    callback.onResult(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // The fallback sends the raw postData to addr with no extra headers and reuses the
                // caller's callback. Its own failure is reported through onError and is not
                // retried again.
                Log.e(TAG, "forwardHttpRequest: errorCode={}, message={}", errorCode, message);
                //retry sending request to original server
                sendHttpRequest(addr, postData, null, callback);
            }
        });
    }

    //generate request body for a new action, including the assignee's name and phone number
    public static String buildNewRequestBody(Transaction transaction, Transaction.Step step, Transaction.StepAction action) {
        // Builds the body for a newly created action. Sequence and step id are sent as strings,
        // button_type and payload appear only when non-empty, and the assignee includes name and
        // phone number. A step without an assignee produces no "assignee" key.
        JSONObject json = new JSONObject();
        try {
            json.put("binder_id", transaction.getFolderName());
            json.put("transobject_id", String.valueOf(transaction.getSequence()));
            json.put("step_id", String.valueOf(step.getStepId()));
            json.put("title", transaction.getTitle());
            json.put("description", transaction.getSubTitle());
            String buttonType = action.getActionName();
            if (!TextUtils.isEmpty(buttonType)) {
                json.put("button_type", buttonType);
            }

            if (!TextUtils.isEmpty(action.payload)) {
                json.put("payload", action.payload);
            }

            JSONObject userObj = buildUserInfo(step, true);
            Log.d(TAG, "generateNewRequestBody: assignee={}", userObj);
            if (userObj != null) {
                json.put("assignee", userObj);
            }

            return json.toString();

        } catch (JSONException e) {
            Log.i(TAG, "Failed to generate request body for " + describeAction(transaction, step, action), e);
            // An empty string, not null, signals failure here; buildRequestBody signals failure
            // with null instead.
            return "";
        }
    }



    /**
     * Builds the body POSTed to a transaction's callback URL for a chosen action, with the
     * assignee limited to ids and email.
     */
    private static String buildRequestBody(Transaction transaction, Transaction.Step step, Transaction.StepAction action) {
        try {
            JSONObject json = new JSONObject();
            json.put("binder_id", transaction.getFolderName());
            json.put("transaction_id", String.valueOf(transaction.getSequence()));
            json.put("step_id", String.valueOf(step.getStepId()));
            json.put("button_id", action.id);
            // With org.json, putting a null payload removes the key, so a missing payload leaves
            // "payload" out of the body rather than sending it as null.
            json.put("payload", action.payload);

            JSONObject userObj = buildUserInfo(step, false);
            Log.d(TAG, "generateRequestBody: assignee={}", userObj);
            if (userObj != null) {
                json.put("assignee", userObj);
            }
            return json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to composite Json body for " + describeAction(transaction, step, action), e);
            // sendAppCallback treats this null as an immediate failure and processV2 reports it to
            // its listener.
            return null;
        }
    }

    /**
     * Returns null when the step has no assignee, so callers omit "assignee". Otherwise each
     * identity field is added only when non-empty.
     */
    private static JSONObject buildUserInfo(Transaction.Step step, boolean isNewAction) {
        Log.d(TAG, "generateUserInfo: isNewAction={}", isNewAction);
        BoardUserGroup user = step.getAssignee();
        if (user != null) {
            try {
                JSONObject userObj = new JSONObject();
                String userId = user.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    userObj.put("user_id", userId);
                }

                String email = user.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    userObj.put("email", email);
                }

                String uniqueId = user.getUniqueId();
                if (!TextUtils.isEmpty(uniqueId)) {
                    userObj.put("unique_id", uniqueId);
                }

                //only new-action requests include the following data
                if (isNewAction) {
                    String name = UserNames.getTeamOrUserName(user);
                    if (!TextUtils.isEmpty(name)) {
                        userObj.put("name", name);
                    }

                    String phoneNumber = user.getPhoneNumber();
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        userObj.put("phone_number", phoneNumber);
                    }
                }

                // Can be an empty object if the assignee has no non-empty fields; callers still
                // attach it.
                return userObj;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Creating the instance registers it as a TransactionManager listener, and onChange later
     * clears this reference.
     */
    public static TransactionProcessor getInstance() {
        if (instance == null) {
            instance = new TransactionProcessor();
        }

        return instance;
    }

    /**
     * Does nothing when the transaction has no callback URL. Otherwise it POSTs the action,
     * submits it locally, and arms a timeout whose expiry marks the action failed. Each failure
     * path goes through scheduleNotify, and success is observed only through later step updates or
     * the transaction ending.
     */
    private void sendAppCallback(PendingAction pendingAction) {
        String url = pendingAction.transaction.getCallbackUrl();
        Log.d(TAG, "handleTransactionCallbackForApp: url={}", url);
        if (!TextUtils.isEmpty(url)) {
            // Clearing the flag first lets processPending retry an action that failed earlier; it
            // counts as in flight again.
            pendingAction.timedOut = false;
            String msg = buildRequestBody(pendingAction.transaction, pendingAction.step, pendingAction.action);
            if (msg == null) {
                this.scheduleNotify(pendingAction);
            } else {
                // The step timeout serves both as OkHttp's whole-call limit and as the Handler
                // delay, for example 30000 ms for each.
                long waitMs = pendingAction.transaction.getStepTimeout();
                OkHttpClient client = (new OkHttpClient.Builder()).callTimeout(waitMs, TimeUnit.MILLISECONDS).build();
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), msg);
                Request request = (new Request.Builder()).url(url).post(body).build();
                // OkHttp runs these callbacks on its own threads, so they only set the flag and
                // post to the Handler through scheduleNotify.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i(TransactionProcessor.TAG, "send request for " + pendingAction.toString() + " caught exception, {}", e);
                        // A step that has moved on or a transaction that has ended makes the
                        // outcome irrelevant, so neither failure nor response is recorded.
                        if (TransactionProcessor.this.shouldSkip(pendingAction.transaction, pendingAction.step)) {
                            return;
                        }

                        TransactionProcessor.this.scheduleNotify(pendingAction);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        Log.d(TransactionProcessor.TAG, "send request for {}, receive response({})", pendingAction.toString(), response);
                        if (TransactionProcessor.this.shouldSkip(pendingAction.transaction, pendingAction.step)) {
                            response.close();
                        } else {
                            // Any status other than 200 counts as failure; the body is closed
                            // because it is not read.
                            if (response.code() != 200) {
                                response.close();
                                TransactionProcessor.this.scheduleNotify(pendingAction);
                            } else {
                                try {
                                    // string() reads the whole body and closes it. A non-JSON body
                                    // throws and is handled as failure below.
                                    JSONObject json = new JSONObject(response.body().string());
                                    JSONObject error = json.optJSONObject("error");
                                    // A 200 reply still fails when it has an "error" object and no
                                    // non-empty "message". For example {"error":{}} fails, while
                                    // {"error":{},"message":"ok"} and {} pass.
                                    if (error != null && TextUtils.isEmpty(json.optString("message", ""))) {
                                        TransactionProcessor.this.scheduleNotify(pendingAction);
                                    }
                                } catch (Exception e) {
                                    Log.d(TransactionProcessor.TAG, "send request for " + pendingAction.toString() + ", parse response caught exception.", e);
                                    TransactionProcessor.this.scheduleNotify(pendingAction);
                                }

                            }
                        }
                    }
                });
                // The action is submitted locally right after the POST is queued, without waiting
                // for the HTTP result.
                pendingAction.transaction.submit(pendingAction.step, pendingAction.action, null);
                // Arms the timeout only while the step is still open and the action is not already
                // failed. Message what equals the action id, so ProcessHandler can find it and
                // onChange or update events can cancel it.
                if (!this.shouldSkip(pendingAction.transaction, pendingAction.step) && !pendingAction.isFailed()) {
                    this.handler.sendEmptyMessageDelayed(pendingAction.id, waitMs);
                }

            }
        }
    }

    /**
     * Returns true only if a transaction callback is registered on the session and the action was
     * handed to it. The step id is sent as a string, together with the callback URL and step
     * timeout.
     */
    private boolean handleSdkCallback(String binderId, Transaction transaction, Transaction.Step step, Transaction.StepAction action) {
        EventCallback<TransactionCallbackInfo> callback = SessionHolder.getInstance().getTransactionCallback();
        if (callback == null) {
            Log.w(TAG, "handleTransactionCallbackForSdk(): no transaction callback!");
            return false;
        } else {
            callback.onEvent(null, new TransactionCallbackInfo(
                    binderId, transaction.getSequence(),
                    String.valueOf(step.getStepId()),
                    action.id,
                    action.payload,
                    transaction.getCallbackUrl(),
                    transaction.getStepTimeout()));
            return true;
        }
    }

    /**
     * A successful response with no data object delivers null to onResult. Errors are dropped
     * silently when no callback is given.
     */
    private static void handleHttpResponse(ResultCallback2<String> callback, JsonResponse resp, String requestId) {
        Log.d(TAG, "sendHttpRequest: resp received");
        if (resp.isSuccess()) {
            JsonWrapper dataObj = resp.getData();
            String data = dataObj != null ? dataObj.getString("content") : null;
            Log.d(TAG, "sendHttpRequest: response={}", data);
            if (callback != null) {
                callback.onResult(data);
            }
        } else {
            if (callback != null) {
                Log.e(TAG, "sendHttpRequest: error!");
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }

        }
    }

    /**
     * Reports whether binderId contains a transaction whose sequence, as text, equals
     * transactionId. A binder marked as a transaction is checked directly. Any other binder is
     * loaded from the server first and then disconnected.
     */
    public static void checkTransactionStep(String binderId, final String transactionId, final ResultCallback2<Boolean> callback) {
        // check if we have this binder
        ResultCallback2<UserBinder> realCallback = new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder binder) {
                // A missing binder answers false instead of raising an error.
                if (binder == null) {
                    // no such binder
                    callback.onResult(false);
                    return;
                }

                if (binder.isTransaction()) {
                    List<? extends Transaction> transactions = binder.retrieveTransactions();
                    callback.onResult(hasTransactionWithId(transactions));
                    return;
                }

                //binder is not transaction binder, fetch from server
                loadBinderTransactions();

            }

            // Opens a BinderInteractor session. After fetchBinderById the listener receives
            // onUpToDate, which starts fetchActivities, and the result goes to
            // transactionListCallback. Every completion path disconnects the service.
            private void loadBinderTransactions() {
                final BinderService service = new BinderInteractor();
                final ResultCallback2<List<Transaction>> transactionListCallback = new ResultCallback2<List<Transaction>>() {
                    @Override
                    public void onResult(List<Transaction> transactions) {
                        boolean has = hasTransactionWithId(transactions);
                        // The answer is computed before disconnecting, and the service is released
                        // before the caller hears the result.
                        service.disconnect();
                        callback.onResult(has);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        service.disconnect();
                        callback.onError(errorCode, errorMessage);
                    }
                };

                // the remaining callbacks keep the listener's default behaviour
                BinderService.BinderEventListener binderListener = new BinderService.BinderEventListener() {
                    // Binder load errors also disconnect the service before reporting through
                    // onError.
                    @Override
                    public void onError2(int responseCode, String elementId) {
                        service.disconnect();
                        onError(responseCode, elementId);
                    }

                    @Override
                    public void onUpToDate(boolean status) {
                        service.fetchActivities(transactionListCallback);
                    }

                    @Override
                    public void onUpToDateFailed(int errorCode, String itemType) {
                        service.disconnect();
                        onError(errorCode, itemType);
                    }
                };
                service.setBinderCallbacks(binderListener);
                service.fetchBinderById(binderId, null);
            }

            // Compares String.valueOf(sequence) with transactionId. For example, sequence 42
            // matches "42" but not "042".
            private boolean hasTransactionWithId(List<? extends Transaction> transactions) {
                for (Transaction trans : transactions) {
                    if (String.valueOf(trans.getSequence()).equals(transactionId)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        };

        new UserBindersInteractorImpl().fetchTransaction(binderId, realCallback);
    }

    /**
     * True when the transaction has ended or the step status is anything other than 0; in that
     * case no send or timeout is done.
     */
    private boolean shouldSkip(Transaction transaction, Transaction.Step step) {
        return transaction.isEnded() ? true : step.getStatus() != 0;
    }

    /**
     * Handles one action the user picked on a step. The step is looked up again in the manager's
     * own ActionStep for the same binder, by folder name, then step id, then action id, so the
     * tracked entry uses that copy. If any lookup fails, only a warning is logged.
     */
    public void process(Transaction trans, Transaction.Step step, Transaction.StepAction action) {
        Log.d(TAG, "Process, step(binder={}, transaction={}, step={}, action={})", trans.getFolderName(), trans.getSequence(), step.getStepId(), action.id);
        // This access level bypasses tracking and goes to processV2 with no listener, so its
        // outcome never reaches the registered listeners.
        if (trans.getAccessLevel() == 200) {
            processV2(trans, step, action, null);
        } else {
            // When idle, entries left from an earlier run are discarded so the counts cover only
            // this run.
            if (!this.running) {
                this.pendingActions.clear();
            }

            // Callers must pass the plain Transaction; passing an ActionStep throws.
            if (trans instanceof ActionStep) {
                throw new IllegalArgumentException("Parameter should NOT be UserBinderTransaction!");
            } else if (this.shouldSkip(trans, step)) {
                // the step can no longer be acted on
            } else if (TextUtils.isEmpty(trans.getCallbackUrl())) {
                // Without a callback URL the SDK callback is used. Its result is ignored, so
                // nothing is tracked even if no SDK callback exists.
                this.handleSdkCallback(trans.getFolderName(), trans, step, action);
            } else {
                // The first ActionStep with the same folder name is used, even if several share
                // it.
                ActionStep userTransaction = null;
                Iterator transactionIterator = this.transactionManager.getActionSteps().iterator();

                while (transactionIterator.hasNext()) {
                    ActionStep candidate = (ActionStep) transactionIterator.next();
                    if (candidate.getFolderName().equals(trans.getFolderName())) {
                        userTransaction = candidate;
                        break;
                    }
                }

                if (userTransaction == null) {
                    Log.w(TAG, "Process: No corresponding user transaction(binder={}, id={}) found.", trans.getFolderName(), trans.getSequence());
                } else {
                    Transaction.Step userStep = null;
                    Iterator stepIterator = userTransaction.getVisibleSteps().iterator();

                    while (stepIterator.hasNext()) {
                        Transaction.Step candidateStep = (Transaction.Step) stepIterator.next();
                        if (candidateStep.getStepId() == step.getStepId()) {
                            userStep = candidateStep;
                            break;
                        }
                    }

                    if (userStep == null) {
                        Log.w(TAG, "Process: No corresponding step({}) found from transaction(binder={}, id={})", step.getStepId(), trans.getFolderName(), trans.getSequence());
                    } else {
                        Transaction.StepAction userAction = null;
                        Iterator actionIterator = userStep.getActions().iterator();

                        while (actionIterator.hasNext()) {
                            Transaction.StepAction candidateAction = (Transaction.StepAction) actionIterator.next();
                            if (candidateAction.id.equals(action.id)) {
                                userAction = candidateAction;
                                break;
                            }
                        }

                        if (userAction == null) {
                            Log.w(TAG, "Process: No corresponding action({}) found from step(binder={}, transaction={}, id={}).", action.id, trans.getFolderName(), trans.getSequence(), step.getStepId());
                        } else {
                            // An equal entry that is already pending is reused, keeping its id and
                            // flag, so repeated taps do not add duplicates to the counts.
                            ArrayList selected = new ArrayList(1);
                            PendingAction newAction = new PendingAction(userTransaction, userStep, userAction);
                            Iterator pendingIterator = this.pendingActions.iterator();

                            while (pendingIterator.hasNext()) {
                                PendingAction existing = (PendingAction) pendingIterator.next();
                                if (existing.equals(newAction)) {
                                    selected.add(existing);
                                    break;
                                }
                            }

                            if (selected.isEmpty()) {
                                this.pendingActions.add(newAction);
                                selected.add(newAction);
                            }

                            // The change listener and running flag are set before sending, so
                            // update events during the send are already observed.
                            this.transactionManager.addChangeListener(this.binderCallback);
                            this.running = true;
                            this.sendAppCallback((TransactionProcessor.PendingAction) selected.get(0));
                            // Reports the new totals at once; the action counts as in flight until
                            // updates, failure or its timeout change them.
                            this.notifyProcessResult();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the primary action of every open step in the map as one batch and reports progress
     * once after all are sent. Steps without a callback URL go to the SDK callback and are not
     * counted.
     */
    public void processBulk(ArrayMap<ActionStep, Transaction.Step> steps) {
        Log.d(TAG, "Process, size={}", steps.size());
        if (!this.running) {
            this.pendingActions.clear();
        }

        ArrayList pendingActionsToProcess = new ArrayList();
        Iterator iterator = steps.entrySet().iterator();

        // The outer loop runs exactly once: it either returns when nothing needs sending or breaks
        // after notifying.
        while (true) {
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ActionStep transaction = (ActionStep) entry.getKey();
                Transaction.Step step = (Transaction.Step) entry.getValue();
                if (this.shouldSkip(transaction, step)) {
                    continue;
                }

                // The first action flagged primary is chosen; a step without one is logged and
                // skipped.
                Transaction.StepAction primaryAction = null;
                Iterator actionIterator = step.getActions().iterator();

                Iterator pendingIterator;
                while (actionIterator.hasNext()) {
                    Transaction.StepAction action = (Transaction.StepAction) actionIterator.next();
                    if (action.primary) {
                        primaryAction = action;
                        break;
                    }
                }

                if (primaryAction == null) {
                    Log.w(TAG, "Bulk process: malformed step({}) - No primary action found from transaction(binder={}, id={}).", step.getStepId(), transaction.getFolderName(), transaction.getSequence());
                } else if (TextUtils.isEmpty(transaction.getCallbackUrl())) {
                    this.handleSdkCallback(transaction.getFolderName(), transaction, step, primaryAction);
                } else {
                    PendingAction pendingAction = new PendingAction(transaction, step, primaryAction);
                    PendingAction foundAction = null;

                    pendingIterator = this.pendingActions.iterator();

                    while (pendingIterator.hasNext()) {
                        PendingAction existing = (PendingAction) pendingIterator.next();
                        if (existing.equals(pendingAction)) {
                            foundAction = existing;
                            break;
                        }
                    }

                    // New entries join the shared set, and existing equal entries are reused, so
                    // each step appears once in the counts.
                    if (foundAction == null) {
                        pendingActionsToProcess.add(pendingAction);
                        this.pendingActions.add(pendingAction);
                    } else {
                        pendingActionsToProcess.add(foundAction);
                    }
                }
            }

            // Returns without notifying listeners when every step was skipped, malformed or routed
            // to the SDK callback.
            if (pendingActionsToProcess.isEmpty()) {
                return;
            }

            this.transactionManager.addChangeListener(this.binderCallback);
            this.running = true;
            iterator = pendingActionsToProcess.iterator();

            while (iterator.hasNext()) {
                PendingAction pendingAction1 = (PendingAction) iterator.next();
                this.sendAppCallback(pendingAction1);
            }

            this.notifyProcessResult();
            break;
        }

    }

    /**
     * Sends one action without adding it to the pending set. A registered SDK callback takes the
     * action and nothing is POSTed. Otherwise it POSTs to the callback URL and reports only
     * failures, through the given listener; success produces no call.
     */
    public void processV2(Transaction transaction, Transaction.Step step, Transaction.StepAction action, ProgressListener listener) {
        if (!this.handleSdkCallback(transaction.getFolderName(), transaction, step, action)) {
            String url = transaction.getCallbackUrl();
            if (!TextUtils.isEmpty(url)) {
                String msg = buildRequestBody(transaction, step, action);
                if (msg == null) {
                    // A body that cannot be built fails at once, reported as one action and one
                    // failure.
                    this.notifyFailed(listener);
                } else {
                    // No timeout message is armed here; the OkHttp call timeout alone limits the
                    // wait.
                    long waitMs = transaction.getStepTimeout();
                    OkHttpClient client = (new OkHttpClient.Builder()).callTimeout(waitMs, TimeUnit.MILLISECONDS).build();
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), msg);
                    Request request = (new Request.Builder()).url(url).post(body).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.i(TransactionProcessor.TAG, "processV2 send request for " + TransactionProcessor.describeAction(transaction, step, action) + " caught exception, {}", e);
                            // Failures after the step has moved on or the transaction has ended
                            // are not reported.
                            if (TransactionProcessor.this.shouldSkip(transaction, step)) {
                                return;
                            }

                            TransactionProcessor.this.notifyFailed(listener);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            Log.d(TransactionProcessor.TAG, "processV2 send request for {}, receive response({})", TransactionProcessor.describeAction(transaction, step, action), response);
                            if (TransactionProcessor.this.shouldSkip(transaction, step)) {
                                response.close();
                            } else {
                                if (response.code() != 200) {
                                    response.close();
                                    TransactionProcessor.this.notifyFailed(listener);
                                } else {
                                    try {
                                        JSONObject json = new JSONObject(response.body().string());
                                        JSONObject error = json.optJSONObject("error");
                                        // Uses the same rule as sendAppCallback: an "error" object
                                        // with no non-empty "message" counts as failure.
                                        if (error != null && TextUtils.isEmpty(json.optString("message", ""))) {
                                            TransactionProcessor.this.notifyFailed(listener);
                                        }
                                    } catch (Exception e) {
                                        Log.d(TransactionProcessor.TAG, "processV2 send request for " + TransactionProcessor.describeAction(transaction, step, action) + ", parse response caught exception.", e);
                                        TransactionProcessor.this.notifyFailed(listener);
                                    }

                                }
                            }
                        }
                    });
                }
            }
        } else {
            Log.d(TAG, "processV2: callback to parent app");
        }
    }

    /**
     * Listeners are cleared by onChange and need to be added again after that.
     */
    public void addListener(ProgressListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Drops finished entries and resends only failed ones. Actions still in flight are left alone,
     * and nothing is reported when no action has failed.
     */
    public void processPending() {
        Iterator iterator = this.pendingActions.iterator();
        ArrayList pendingActionsToProcess = new ArrayList(this.pendingActions.size());

        while (iterator.hasNext()) {
            PendingAction action = (PendingAction) iterator.next();
            if (action.isFinished()) {
                iterator.remove();
            } else if (action.isFailed()) {
                pendingActionsToProcess.add(action);
            }
        }

        if (!pendingActionsToProcess.isEmpty()) {
            this.transactionManager.addChangeListener(this.binderCallback);
            this.running = true;
            iterator = pendingActionsToProcess.iterator();

            while (iterator.hasNext()) {
                PendingAction pendingAction = (PendingAction) iterator.next();
                // sendAppCallback clears the failed flag before resending, so these count as in
                // flight again.
                this.sendAppCallback(pendingAction);
            }

            this.notifyProcessResult();
        }

    }

    public void removeListener(ProgressListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Triggered by TransactionManager when its state changes. All timeouts are cancelled, all
     * tracking and listeners are dropped, and this instance unregisters itself and stops being the
     * singleton.
     */
    @Override
    public void onChange() {
        Iterator iterator = this.pendingActions.iterator();

        while (iterator.hasNext()) {
            TransactionProcessor.PendingAction pa = (TransactionProcessor.PendingAction) iterator.next();
            this.handler.removeMessages(pa.id);
        }

        this.pendingActions.clear();
        this.listeners.clear();
        this.transactionManager.removeChangeListener(this.binderCallback);
        this.transactionManager.removeListener(this);
        this.running = false;
        instance = null;
    }

    /**
     * Reports a single failed action: total 1, done 0, failure 1. A null listener is ignored.
     */
    private void notifyFailed(ProgressListener listener) {
        if (listener != null) {
            listener.onProgress(1, 0, 1);
        }

    }

    /**
     * Recomputes the counts and pushes them to every listener. It also updates running and, once
     * every entry has finished, clears the set and unregisters the change listener. Nothing
     * happens when no action is pending.
     */
    private void notifyProcessResult() {
        if (!this.pendingActions.isEmpty()) {
            int[] statuses = this.countStatuses();
            // running stays true while some action is neither done nor failed. Total 3, done 1,
            // failed 1 gives true (3 > 2). Total 3, done 2, failed 1 gives false.
            this.running = statuses[0] > statuses[1] + statuses[2];
            // The set is cleared only when all entries are finished. With any failure, entries
            // remain so processPending can retry them.
            if (statuses[0] == statuses[1]) {
                this.pendingActions.clear();
                this.transactionManager.removeChangeListener(this.binderCallback);
            }

            Log.d(TAG, "notifyProcessResult, total={}, done={}, failure={}", statuses[0], statuses[1], statuses[2]);
            // Listeners receive counts taken before clearing, for example (2, 2, 0) for the final
            // report.
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                TransactionProcessor.ProgressListener listener = (TransactionProcessor.ProgressListener) iterator.next();
                listener.onProgress(statuses[0], statuses[1], statuses[2]);
            }

        }
    }

    /**
     * Returns {total, done, failure}. In-flight actions count only toward total, and a finished
     * action is never counted as failed.
     */
    public int[] countStatuses() {
        int done = 0;
        int failure = 0;
        Iterator iterator = this.pendingActions.iterator();

        while (iterator.hasNext()) {
            TransactionProcessor.PendingAction pendingAction = (TransactionProcessor.PendingAction) iterator.next();
            if (pendingAction.isFinished()) {
                ++done;
            } else if (pendingAction.isFailed()) {
                ++failure;
            }
        }

        return new int[]{this.pendingActions.size(), done, failure};
    }

    /**
     * True when an in-flight action exists for the same binder folder name, transaction sequence
     * and step id. Finished and failed entries are ignored.
     */
    public boolean isPending(Transaction transaction, Transaction.Step step) {
        Iterator iterator = this.pendingActions.iterator();

        TransactionProcessor.PendingAction pendingAction;
        // The loop skips entries until one is in flight and matches on all three keys, and returns
        // false when the iterator runs out.
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            pendingAction = (TransactionProcessor.PendingAction) iterator.next();
        } while (pendingAction.isFinished() || pendingAction.isFailed() || !pendingAction.transaction.getFolderName().equals(transaction.getFolderName()) || pendingAction.transaction.getSequence() != transaction.getSequence() || pendingAction.step.getStepId() != step.getStepId());

        return true;
    }

    /**
     * One user action sent for a step, paired with the Handler message id used for its timeout.
     * State is derived from the live transaction and step plus the timedOut flag.
     */
    public static class PendingAction {
        /**
         * Ids start at 1000, which keeps them apart from processMessage 1 in the shared Handler.
         */
        private static int nextId = 1000;
        /**
         * The Handler message value that means "recount and notify" rather than a specific
         * timeout.
         */
        private static int processMessage = 1;
        /**
         * Set when the timeout expires or the request fails or is rejected, and cleared when the
         * action is resent. isFailed reads it.
         */
        private boolean timedOut = false;
        private final ActionStep transaction;
        private final Transaction.Step step;
        private final Transaction.StepAction action;
        private final int id;

        PendingAction(ActionStep transaction, Transaction.Step step, Transaction.StepAction action) {
            this.transaction = transaction;
            this.step = step;
            this.action = action;
            this.id = nextId++;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                TransactionProcessor.PendingAction that = (TransactionProcessor.PendingAction) o;
                return Objects.equals(this.transaction, that.transaction) && this.step.getStepId() == that.step.getStepId() && Objects.equals(this.action.id, that.action.id);
            } else {
                return false;
            }
        }

        /**
         * Finished when the transaction has ended or the step has reached a terminal state.
         */
        public boolean isFinished() {
            return this.transaction.isEnded() ? true : this.step.isTerminal();
        }

        /**
         * Failed only while the transaction is open and the step status is still 0 and the flag is
         * set. Once the step moves on, a timed-out action stops counting as failed.
         */
        public boolean isFailed() {
            return this.transaction.isEnded() ? false : (this.step.getStatus() != 0 ? false : this.timedOut);
        }

        @Override
        public int hashCode() {
            return Objects.hash(new Object[]{this.transaction, this.step, this.action});
        }

        @Override
        public String toString() {
            // Uses the same label as the log lines built by describeAction.
            return TransactionProcessor.describeAction(transaction, step, action);
        }
    }

    /**
     * Receives the counts from countStatuses; processV2 failures arrive as (1, 0, 1).
     */
    public interface ProgressListener {
        void onProgress(int total, int done, int failure);
    }

    /**
     * Runs on the Looper of the thread that created the singleton, so timeouts and recounts are
     * serialized there.
     */
    @SuppressLint("HandlerLeak")
    private class ProcessHandler extends Handler {
        private ProcessHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // processMessage comes from scheduleNotify after an HTTP failure or rejection.
            if (msg.what == TransactionProcessor.PendingAction.processMessage) {
                TransactionProcessor.this.notifyProcessResult();
            } else {
                // Any other value is treated as an action id. The matching entry is marked timed
                // out only while it is still in flight.
                Iterator iterator = TransactionProcessor.this.pendingActions.iterator();

                TransactionProcessor.PendingAction pendingAction;
                do {
                    if (!iterator.hasNext()) {
                        // Ids of actions that are gone, finished or already failed fall through to
                        // the default Handler handling.
                        super.handleMessage(msg);
                        return;
                    }

                    pendingAction = (TransactionProcessor.PendingAction) iterator.next();
                } while (pendingAction.id != msg.what || pendingAction.isFinished() || pendingAction.isFailed());

                Log.d(TransactionProcessor.TAG, "Processing timeout: {}", pendingAction);
                // The action whose timeout fired is marked as timed out, unless finished or failed.
                pendingAction.timedOut = true;
                TransactionProcessor.this.notifyProcessResult();
            }

        }
    }
}

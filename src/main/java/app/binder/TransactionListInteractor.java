/*
 * Sends transaction requests for one stored binder and turns the replies into callback results.
 * setBinder or setBinderInteractor stores the binder, and its object id becomes each request's
 * object id. Each request method builds a JsonRequest with a new random request id and passes it
 * to the ApiClient from TracerManager.getTracer with a lambda. The lambda hands the JsonResponse
 * to a private handler, which calls the ResultCallback2. Of the methods that build requests, only
 * addAttachmentTo and createTransactionWithOptions check for a missing binder, so setBinder must
 * come before any request.
 */
package app.binder;

import android.text.TextUtils;

import app.update.TracerManager;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.model.Board;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.File2;
import app.model.Transaction;
import app.model.User;
import api.Remote.ApiClient;
import com.belrazo.util.Log;
import flow.ActionConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionListInteractor implements BinderFileApi {
    /**
     * Fetched once when the instance is created; every request of this instance goes through it.
     */
    private final ApiClient api = TracerManager.getTracer();
    /**
     * Null until setBinder is called. onTransactionCreated reads it again when the reply arrives,
     * so changing it while a create is in flight changes the object id given to the new
     * transaction.
     */
    private Board binder;

    /**
     * On success, each id in "transaction_references" becomes a BinderReference carrying the
     * transaction's object id. Missing data or a missing list gives an empty list, not null. On
     * failure, the response's detail code and description go to onError. A null callback is
     * skipped in both cases.
     */
    private static void notifyReferences(final Transaction transaction, ResultCallback2<List<BinderReference>> callback, final JsonResponse resp, String error_msg) {
        if(resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderReference> references = new ArrayList<>();
            JsonWrapper data = resp.getData();
            if(data != null) {
                List<String> rids = data.getStringList("transaction_references");
                if(rids != null) {
                    for(String id : rids) {
                        BinderReference ref = new BinderReference();
                        ref.setId(id);
                        ref.setObjectId(transaction.getObjectId());
                        references.add(ref);
                    }
                }

            }
            if(callback != null)
                callback.onResult(references);
        } else {
            if(callback != null)
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Checks the stored binder because the request's object id comes from it; the binder argument
     * only chooses to_board_id. Errors are reported through the callback (406 for no stored
     * binder, 400 for an empty file list), and nothing is sent in those cases.
     */
    public void addAttachmentTo(final Board binder, final Transaction transaction, final List<File2> files, int role, String customData, final ResultCallback2<List<BinderReference>> callback) {
        Log.d("TransactionListInteractor", "addAttachmentTo: ");
        if(this.binder == null) {
            Log.w("TransactionListInteractor", "addAttachmentTo: invalid binder object");
            if(callback != null)
                callback.onError(406, "invalid binder object");
            return;
        }
        if(files.isEmpty()) {
            Log.d("TransactionListInteractor", "addAttachmentTo: invalid file objects");
            if(callback != null)
                callback.onError(400, "invalid file objects");
            return ;
        }
        JsonRequest req = new JsonRequest("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        // Falls back to the stored binder: with a null argument and a stored binder "B1",
        // to_board_id is "B1".
        Board to_binder = binder != null ? binder : this.binder;
        req.putData("to_board_id", to_binder.getObjectId());
        req.putData("transaction_sequence", transaction.getSequence());
        if(customData != null) {
            req.putData("custom_data", customData);
        }
        // role 20 marks a PDF form file, role 5 a support file
        if(role == 20) {
            req.putData("is_pdf_form_file", Boolean.TRUE);
        } else {
            req.putData("is_support_file", role == 5);
        }
        // File ids are sent in the order of the list.
        List<String> ids = new ArrayList<>();
        for(File2 f : files) {
            ids.add(f.getId());
        }
        req.putData("files", ids);
        api.sendRequest(req, (r,e) -> notifyReferences(transaction, callback, r, e));
    }

    /**
     * Builds the result from the stored binder's object id and the reply's transaction_id. A
     * success reply without data hands null to the callback.
     */
    private void onTransactionCreated(final ResultCallback2<Transaction> callback, JsonResponse resp, String msg) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            Transaction t = null;
            if(data != null) {
                String oid = this.binder.getObjectId();
                t = Transaction.create(oid, data.getString("transaction_id"));
            }

            if (callback != null)
                callback.onResult(t);
        } else {
            if (callback != null)
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * title and subTitle are trimmed, so both must be non-null. Optional fields are added only
     * when present: sub_type, the custom folder pair, custom_data, card, step_groups, and the
     * editor.
     */
    public void createTransactionWithOptions(ActionConfig actionData, boolean isTemplate, final ResultCallback2<Transaction> callback) {
        Log.d("TransactionListInteractor", "createTransaction: actionData={}", actionData);
        if(this.binder == null) {
            Log.w("TransactionListInteractor", "createTransaction: invalid binder object");
            if(callback != null)
                callback.onError(406, "invalid binder object");
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        if (isTemplate)
            req.putData("is_template", Boolean.TRUE);
        req.putData("type", actionData.type);
        if(!TextUtils.isEmpty(actionData.subType))
            req.putData("sub_type", actionData.subType);
        req.putData("title", actionData.title.trim());
        req.putData("sub_title", actionData.subTitle.trim());
        req.putData("expiration_date", actionData.expirationDate);
        req.putData("due_in_timeframe", actionData.dueInTimeframe);
        req.putData("exclude_weekends", actionData.excludeWeekends);
        // status starts at 10; a non-zero actionData.status is put under the same key further
        // down.
        req.putData("status", 10);
        req.putData("steps", actionData.getStepsJson());
        req.putData("enable_decline", actionData.enableDecline);
        if(actionData.hasCustomFolder) {
            req.putData("has_custom_folder", Boolean.TRUE);
            req.putData("custom_folder_name", actionData.customFolderName);
        }

        if(!TextUtils.isEmpty(actionData.customData))
            req.putData("custom_data", actionData.customData);
        if(!TextUtils.isEmpty(actionData.card))
            req.putData("card", actionData.card);

        JSONArray groups = actionData.getStepGroupsJson();
        if(groups != null) {
            req.putData("step_groups", groups);
        } else
            Log.d("TransactionListInteractor", "createTransaction: no step groups");

        if(actionData.status != 0) {
            req.putData("status", actionData.status);
        }

        Boolean enablePreparation = actionData.enablePreparation;
        // The editor is sent only when enablePreparation is non-null. An org-type BoardUserGroup
        // is sent by its group id as editor_team_id; any other editor is sent by its user id.
        if (enablePreparation != null) {
            req.putData("enable_preparation", enablePreparation);
            if (actionData.editor != null) {
                if (actionData.editor instanceof BoardUserGroup && ((BoardUserGroup) actionData.editor).isOrgType()) {
                    req.putData("editor_team_id", actionData.editor.getGroupId());
                } else {
                    req.putData("editor_user_id", actionData.editor.getUserId());
                }
            }
        }

        Log.d("TransactionListInteractor", "createTransaction: req={}", req);
        api.sendRequest(req, (r,e) -> onTransactionCreated(callback, r, e));
    }

    /**
     * Equivalent to createTransactionWithOptions with isTemplate false, so is_template is not
     * sent.
     */
    public void createTransaction(ActionConfig actionData, final ResultCallback2<Transaction> callback) {
        createTransactionWithOptions(actionData, false, callback);
    }

    /**
     * Returns at once when callback is null. Success reports null because a delete carries no
     * result value.
     */
    private static void onAttachmentDeleted(ResultCallback2<Void> callback, JsonResponse resp, String error) {
        Log.d("TransactionListInteractor", "delete attachment, resp={}", resp);
        if(callback == null) return;
        if(resp.isSuccess()) {
            callback.onResult(null);
        } else {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Turns the references into their ids, keeping their order. The request names the stored
     * binder as object and the transaction as item. An empty list still sends a request.
     */
    public void deleteReferences(final Transaction transaction, List<BinderReference> references, final ResultCallback2<Void> callback) {
        List<String> ids = new ArrayList<>(references.size());
        for(BinderReference ref : references) {
            ids.add(ref.getId());
        }
        JsonRequest req = new JsonRequest("DELETE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.setItemId(transaction.getId());
        req.putData("references", ids);
        Log.d("TransactionListInteractor", "delete attachment, req={}", req);
        api.sendRequest(req, (r,e) -> onAttachmentDeleted(callback, r, e));
    }

    private static void onTransactionDeleted(ResultCallback2<Void> callback, JsonResponse resp, String error) {
        Log.d("TransactionListInteractor", "delete transaction, resp={}", resp);
        if(callback == null) return;
        if(resp.isSuccess()) {
            callback.onResult(null);
        } else {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Sends the transaction id in the request data, whereas deleteReferences sets it as the item
     * id.
     */
    public void deleteTransaction(Transaction transaction, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.putData("transaction_id", transaction.getId());
        Log.d("TransactionListInteractor", "delete transaction, req={}", req);
        api.sendRequest(req, (r,e) -> onTransactionDeleted(callback, r, e));
    }

    /**
     * The Transaction is built from the destination binder captured when the copy was sent, so
     * later setBinder calls do not affect it. A success reply without data gives the callback
     * null.
     */
    private static void onTransactionCopied(ResultCallback2<Transaction> callback, Board binder, JsonResponse resp, String error) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                JsonWrapper data = resp.getData();
                Transaction t = null;
                if (data != null) {
                    String oid = binder.getObjectId(); // object id of the target binder
                    t = Transaction.create(oid, data.getString("transaction_id"));
                }
                callback.onResult(t);
            }
        } else {
            if (callback != null)
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Copies with no executors, no agent configs, forceGenerateCreateFeed false and the
     * transaction's own reminder time. That reminder is sent only for type 79.
     */
    public void copyTransactionTo(Transaction transaction, Board binder, boolean suppressUserActivity, final ResultCallback2<Transaction> callback) {
        copyTransactionWithOptions(transaction, binder, null, suppressUserActivity, transaction.getMyReminderTime(), false, null, null, callback);
    }

    /**
     * Wraps the single file in a one-element list and uses addAttachmentTo's checks and request.
     */
    public void addAttachment(Board binder, Transaction transaction, File2 file, int role, String customData, ResultCallback2<List<BinderReference>> callback) {
        Log.d("TransactionListInteractor", "addAttachmentTo: ");
        addAttachmentTo(binder, transaction, Collections.singletonList(file), role, customData, callback);
    }

    /**
     * The object id is the stored binder, which is the source, and to_board_id is the binder
     * argument; the two may differ.
     */
    public void copyTransactionWithOptions(Transaction transaction, Board binder, List<User> executors, boolean forceSuppressUserActivity, long reminder, boolean forceGenerateCreateFeed, Map<Long, String> agentConfigs, List<Transaction.ActionAgent> actionAgentConfigs, final ResultCallback2<Transaction> callback) {
        Log.d("TransactionListInteractor", "copyTransactionTo: ");
        JsonRequest req = new JsonRequest("COPY_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId()); // current binder's object id
        req.putData("transaction_id", transaction.getId());
        req.putData("force_generate_create_feed", forceGenerateCreateFeed);
        // Executors are matched to visible steps by position, and steps of type 200 are skipped
        // without using an executor. Example: steps A (100), B (200) and C (100) with executors
        // [u1, u2] send A→u1 and C→u2. With only [u1], C gets no entry, and extra executors are
        // ignored.
        if(executors != null && !executors.isEmpty()) {
            List<Transaction.Step> steps = transaction.getVisibleSteps();
            if(!steps.isEmpty()) {
                JSONArray array = new JSONArray();
                try {
                    int i = 0;
                    for (Transaction.Step step : steps) {
                        if(step.getType() != 200 && i < executors.size()) {
                            JSONObject step_json = new JSONObject();
                            step_json.put("step_id", step.getId());
                            User executor = executors.get(i);
                            if (executor instanceof BoardUserGroup && ((BoardUserGroup) executor).isOrgType()) {
                                step_json.put("assignee_team_id", executor.getGroupId());
                            } else {
                                step_json.put("assignee_user_id", executor.getUserId());
                            }

                            // agentConfigs is keyed by step sequence, not by step id.
                            if (agentConfigs != null && agentConfigs.containsKey(step.getSequence())) {
                                step_json.put("agent_config", agentConfigs.get(step.getSequence()));
                            }

                            // A non-null actionAgentConfigs adds the same array to every step
                            // entry, and an empty list still sends an empty array; null leaves the
                            // key out.
                            if (actionAgentConfigs != null) {
                                JSONArray agents = new JSONArray();
                                if (!actionAgentConfigs.isEmpty()) {
                                    for (Transaction.ActionAgent config : actionAgentConfigs) {
                                        agents.put(config.toJson());
                                    }
                                }
                                step_json.put("action_agent_configs", agents);
                            }
                            array.put(step_json);
                            i++;
                        }
                    }
                    // steps is put inside the try after the loop, so a JSONException is logged and
                    // the request goes out without any steps.
                    req.putData("steps", array);

                } catch (JSONException e) {
                    Log.w("TransactionListInteractor", "", e);
                }
            }
        }
        req.putData("to_board_id", binder.getObjectId());
        // is_template false is sent only when a template is copied into a binder that is not
        // temporary; in every other case the key is absent.
        if(transaction.isTemplate() && !binder.isTemp())
            req.putData("is_template", Boolean.FALSE);

        if (forceSuppressUserActivity)
            req.putData("supress_user_activity", Boolean.TRUE);

        if (transaction.getType() == 79) {
            req.putData("reminder_time", reminder);
        }

        Log.d("TransactionListInteractor", "copyTransactionTo: req={}", req);
        api.sendRequest(req, (r,e) -> onTransactionCopied(callback, binder, r, e));
    }

    public void setBinder(Board binder) {
        this.binder = binder;
    }

    /** The binder the requests go to; the same as setBinder. */
    public void setBinderInteractor(Board binder) {
        setBinder(binder);
    }

    // BinderFileApi

    @Override
    public void listFiles(Board binder, Transaction transaction, File2 file, int role, String customData, ResultCallback2<List<BinderReference>> callback) {
        addAttachment(binder, transaction, file, role, customData, callback);
    }

    /**
     * Copies the transaction through copyTransactionWithOptions, passing every option unchanged.
     */
    @Override
    public void listPages(Transaction transaction, Board binder, List<User> executors, boolean forceSuppressUserActivity, long reminder, boolean forceGenerateCreateFeed,
                          Map<Long, String> agentConfigs, List<Transaction.ActionAgent> actionAgentConfigs, ResultCallback2<Transaction> callback) {
        copyTransactionWithOptions(transaction, binder, executors, forceSuppressUserActivity, reminder, forceGenerateCreateFeed, agentConfigs, actionAgentConfigs, callback);
    }
}

/*
 * Sends JSON requests to a remote API client for e-signature files held on boards, and keeps a
 * live subscription to one signature file's list of references. fetchBoards must run first: it
 * stores the signature file and the board callback that fetchBoardList and its update handler read
 * later. fetchBoardList opens a subscription. The callback that reports the request as sent
 * delivers the full list, sorted by sequence, to the caller. Later pushes are turned into added,
 * changed and removed events on the stored callback. Both handlers share referenceCache, so the
 * same BinderReference instance is returned for an id across the first list and later updates. The
 * other public methods each build one request with a fresh random request id and pass the reply to
 * the given callback, keeping no state of their own.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.update.TracerManager;
import app.update.DueConfig;

import app.model.Board;
import app.model.BinderElement;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.File2;
import app.model.PageElement;
import app.model.ReplaceDdrData;
import app.model.SignatureFile;
import app.model.SigneeElements;
import app.model.SigningTask;
import app.model.Transaction;
import app.model.User;

import flow.FlowStepTemplate;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import api.Remote.ApiClient;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.update.ResponseCallbacksKt;

public class SignatureInteractorImpl implements BoardInteractor {
    private static final String TAG = "SignatureInteractorImpl";
    /**
     * Fetched once when the instance is built. Most requests go through it, but replacePages,
     * updatePageElements and updateSigneeElements ask TracerManager for the client again at call
     * time.
     */
    private final ApiClient api = TracerManager.getTracer();
    /**
     * Set only by fetchBoards. While it is null, fetchBoardList logs and returns without sending
     * anything or calling its callback.
     */
    private SignatureFile signatureFile;
    /**
     * Keyed by reference id. Entries are added by the first list response and by ADD updates, and
     * removed only by DELETE updates. Nothing clears the map on release or on a new subscription,
     * so instances and their stored object ids outlive both.
     */
    private Map<String, BinderReference> referenceCache = new HashMap<>();
    /**
     * Holds the id of the live subscription, which is also the id of the request that opened it.
     * It is null when no subscription is open.
     */
    private String subscriptionId;
    /**
     * The board callback from fetchBoards that receives incremental events. If it is null, updates
     * are parsed but silently dropped.
     */
    private BoardInteractor.BoardCallback listener;

    @Override
    public void release() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            api.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void fetchBoards(SignatureFile signatureFile, BoardInteractor.BoardCallback listener) {
        this.signatureFile = signatureFile;
        this.listener = listener;
    }

    @Override
    public void fetchBoardList(final ResultCallback2<List<BinderReference>> listener) {
        if (signatureFile == null) {
            Log.e(TAG, "mSignatureFile is null, need init()");
            return;
        }

        // Closes any earlier subscription before a new id overwrites the field. Otherwise the old
        // one would stay open and keep feeding updates through the shared cache with no way to
        // close it.
        cancelReferenceSubscription();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The same random id serves as the subscription key here and as the request id below.
        subscriptionId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent, so it is in place before any
        // reply to this request.
        api.subscribe(subscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String correlationId) {
                // The reply marked as sent goes to the full-list handler with the caller's
                // callback. Every later reply goes to the delta handler, which uses the stored
                // board callback.
                handleReferencesResponse2(response, listener);
            }

            @Override
            public void onResponse(JsonResponse response, String correlationId) {
                handleReferencesUpdate2(response);
            }
        });

        req.setRequestId(subscriptionId);
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.setSubscribe(true);
        req.putData("property", "references");

        Log.d(TAG, "subscribeReferences(), req={}", req);
        api.sendLongRequest(req);
    }

    private void cancelReferenceSubscription() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            api.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * On a null response it logs and returns without calling the callback, so the caller hears
     * nothing. On a non-success status it reports the error detail code and description. On
     * success with no data or no references, it still calls onResult with an empty list.
     */
    private void handleReferencesResponse2(JsonResponse response, ResultCallback2<List<BinderReference>> listener) {
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderReference> list = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> objects = data.getObjectList("references");
                if (objects != null) {
                    for (JsonWrapper obj : objects) {
                        String refId = obj.getString("id");

                        // Reusing the cached instance means later UPDATE and DELETE pushes find,
                        // and report, the same objects the caller received here.
                        BinderReference ref = referenceCache.get(refId);
                        if (ref == null) {
                            ref = new BinderReference();
                            ref.setId(refId);
                            // Reads the field at reply time, so the object id comes from whichever
                            // signature file fetchBoards stored last.
                            ref.setObjectId(signatureFile.getObjectId());
                            referenceCache.put(refId, ref);
                        }

                        List<EntityBase> signatureFiles = ref.getReferenceFiles();
                        // Only references that report at least one file are returned. The others
                        // are still cached, so later updates can refer to them.
                        if (signatureFiles != null && !signatureFiles.isEmpty()) {
                            list.add(ref);
                        }
                    }
                }
            }

            // Sorts ascending by sequence. For example, references with sequences 7, 3 and 5 are
            // delivered in the order 3, 5, 7.
            Collections.sort(list, (o1, o2) -> compareByTime(o1, o2));
            if (listener != null) {
                listener.onResult(list);
            }
        } else {
            if (listener != null) {
                listener.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    private static int compareByTime(BinderReference o1, BinderReference o2) {
        // Compares sequence numbers, not timestamps. Long.compare avoids the overflow that
        // subtracting would hit, for example with Long.MIN_VALUE against 1.
        return Long.compare(o1.getSequence(), o2.getSequence());
    }

    /**
     * Each pushed entry carries an id and an operation. Entries with unknown operations are
     * ignored. A null response is logged. A non-success status is dropped without any error
     * callback.
     */
    private void handleReferencesUpdate2(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderReference> addedBinders = new ArrayList<>();
            List<BinderReference> updatedBinders = new ArrayList<>();
            List<BinderReference> removedBinders = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> elements = data.getObjectList("references");
                if (elements != null) {
                    for (JsonWrapper ele : elements) {
                        String refId = ele.getString("id");
                        String operation = ele.getString("operation");

                        BinderReference ref;
                        // ADD reuses a cached instance when one exists, so an id that is already
                        // known is still reported as added. The same id twice in one push puts the
                        // same object in the list twice.
                        if ("ADD".equals(operation)) {
                            ref = referenceCache.get(refId);
                            if (ref == null) {
                                ref = new BinderReference();
                                ref.setId(refId);
                                ref.setObjectId(signatureFile.getObjectId());
                                referenceCache.put(refId, ref);
                            }
                            addedBinders.add(ref);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE only reports references already in the cache; unknown ids are
                            // skipped. The entry's other fields are not read, so the reported
                            // object carries whatever state it already had.
                            ref = referenceCache.get(refId);
                            if (ref != null) {
                                updatedBinders.add(ref);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove hands back the cached instance, so the callback receives the
                            // same object that was delivered earlier, and the id is forgotten from
                            // then on.
                            ref = referenceCache.remove(refId);
                            if (ref != null) {
                                removedBinders.add(ref);
                            }
                        }
                    }
                }
            }

            // Events fire in the order added, changed, removed. Each fires only when its list is
            // non-empty, so a push with nothing recognised produces no callback.
            if (listener != null) {
                if (!addedBinders.isEmpty()) {
                    listener.onBoardsAdded(addedBinders);
                }
                if (!updatedBinders.isEmpty()) {
                    listener.onBoardsChanged(updatedBinders);
                }
                if (!removedBinders.isEmpty()) {
                    listener.onBoardsRemoved(removedBinders);
                }
            }
        }
    }

    /**
     * Copies a signature from one board to another. toBoardId is captured so the returned
     * SignatureFile points at the target board.
     */
    public void copySignatureFile(final String fromBoardId, final String toBoardId, String signatureFileId, boolean isTemplate, final ResultCallback2<SignatureFile> callback) {
        JsonRequest req = new JsonRequest("COPY_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(fromBoardId);
        req.putData("signature_id", signatureFileId);
        req.putData("to_board_id", toBoardId);
        req.putData("is_template", isTemplate);

        Log.i(TAG, "copySignatureFile, req={}", req);
        api.request(req, (response, correlationId) -> handleCopyResponse(toBoardId, callback, response, correlationId));
    }

    /**
     * On success with a signature_id, it builds a SignatureFile that has only its object id and id
     * set. On success without one, it calls onResult with null. On failure, it calls onError.
     * Every branch is skipped when the callback is null.
     */
    private static void handleCopyResponse(String boardId, ResultCallback2<SignatureFile> callback, JsonResponse response, String correlationId) {
        Log.i(TAG, "copySignatureFile, response={}", response);
        if (response.isSuccess()) {
            JsonWrapper data = response.getData();
            String signatureFileId = data.getString("signature_id");
            if (!StringUtils.isEmpty(signatureFileId)) {
                SignatureFile sigFile = new SignatureFile();
                sigFile.setObjectId(boardId);
                sigFile.setId(signatureFileId);
                if (callback != null) {
                    callback.onResult(sigFile);
                }
            } else {
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * An empty or null name or description is left out of the request rather than sent. This call
     * therefore cannot blank the description, whereas updateSignatureFile always sends it.
     */
    public void updateSignatureFileTitle(File2 signatureFile, String name, String description, ResultCallback2<Void> listener) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        if (!StringUtils.isEmpty(name)) {
            req.putData("name", name);
        }

        if (!StringUtils.isEmpty(description)) {
            req.putData("description", description);
        }
        Log.i(TAG, "updateSignatureFileTitle: req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    @Deprecated
    public void updateSignatureDueDate(File2 signatureFile, long dueDate, ResultCallback2<Void> listener) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.putData("due_date", dueDate);

        Log.i(TAG, "updateSignatureFile: req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    public void updateSignatureFile(SignatureFile signatureFile, String name, String description, DueConfig dueConfig,
                                    Boolean excludeWeekends, boolean isTemplate, boolean signByOrder,
                                    boolean forceGenerateFeed, boolean forceGenerateReopenFeed,
                                    Boolean hasCustomFolder, String customFolderName,
                                    boolean enableRuntimeEditing, String runtimeEditor, String runtimeEditorTeam,
                                    boolean runtimeEditIsReady, boolean delegateToSigners,
                                    ResultCallback2<Void> listener) {
        // Nullable arguments (dueConfig, excludeWeekends, hasCustomFolder) are left out when null.
        // Primitive flags such as isTemplate and signByOrder are always sent.
        JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        if (!TextUtils.isEmpty(name)) {
            req.putData("name", name);
        }

        // Sent whatever its value, unlike name, so an empty string goes out as an empty
        // description.
        req.putData("description", description);
        // The due date and the timeframe are always sent together, both taken from the same
        // DueConfig.
        if (dueConfig != null) {
            Log.d(TAG, "updateSignatureFile: due config changed");
            req.putData("due_date", dueConfig.getDueDate());
            req.putData("due_in_timeframe", dueConfig.getDueInTimeframe());
        }
        if (excludeWeekends != null) {
            Log.d(TAG, "updateSignatureFile: exclude weekends option changed");
            req.putData("exclude_weekends", excludeWeekends);
        }
        req.putData("is_template", isTemplate);
        req.putData("sign_by_order", signByOrder);
        // The feed flags are only added when true. A false value leaves the key out rather than
        // sending false.
        if (forceGenerateFeed) {
            req.putData("force_generate_feed", Boolean.TRUE);
        }
        if (forceGenerateReopenFeed) {
            req.putData("force_generate_reopen_feed", Boolean.TRUE);
        }
        if (hasCustomFolder != null) {
            req.putData("has_custom_folder", hasCustomFolder);
        }
        if (!TextUtils.isEmpty(customFolderName)) {
            req.putData("custom_folder_name", customFolderName);
        }
        // With runtime editing on, only non-empty editor ids are sent. With it off, both editor
        // ids go out as empty strings.
        req.putData("enable_preparation", enableRuntimeEditing);
        if (enableRuntimeEditing) {
            if (!TextUtils.isEmpty(runtimeEditor)) {
                req.putData("editor_user_id", runtimeEditor);
            }
            if (!TextUtils.isEmpty(runtimeEditorTeam)) {
                req.putData("editor_team_id", runtimeEditorTeam);
            }
        }else {
            req.putData("editor_user_id", "");
            req.putData("editor_team_id", "");
        }
        req.putData("is_prepare_ready", runtimeEditIsReady);
        // With editing and delegation both on, each agent is sent in full through toJson.
        // Otherwise each agent is reduced to its sequence with an empty agent_config. In both
        // cases the array is sent, possibly empty.
        List<Transaction.ActionAgent> agentConfigs = signatureFile.getActionAgentConfigs();
        if (enableRuntimeEditing && delegateToSigners) {
            JSONArray agentAry = new JSONArray();
            if (agentConfigs != null && !agentConfigs.isEmpty()) {
                // Example: agents with sequences 1 and 2 and delegation off produce
                // [{"sequence":1,"agent_config":""},{"sequence":2,"agent_config":""}] in the other
                // branch. With delegation on, both agents' full toJson output is sent instead.
                for (Transaction.ActionAgent agent : agentConfigs) {
                    JSONObject json = agent.toJson();
                    agentAry.put(json);
                }
            }
            req.putData("action_agent_configs", agentAry);
        } else {
            //clean the action agent configs
            JSONArray agentAry = new JSONArray();
            if (agentConfigs != null && !agentConfigs.isEmpty()) {
                for (Transaction.ActionAgent agent : agentConfigs) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("sequence", agent.getSequence());
                        json.put("agent_config", "");
                    } catch (JSONException e) {
                        Log.w(TAG, "toJson: {}", e.getMessage());
                    }
                    agentAry.put(json);
                }
            }
            req.putData("action_agent_configs", agentAry);
        }
        // The fixed status value 20 is added only when the file currently has preparation enabled
        // and this call turns editing off without marking it ready.
        if(!runtimeEditIsReady && !enableRuntimeEditing && signatureFile.isPreparationEnabled()) {
            req.putData("status", 20);
        }

        Log.i(TAG, "updateSignatureFile: req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    public void reopenSignatureFile(SignatureFile signatureFile, boolean forceGenerateFeed, int status, ResultCallback2<Void> listener) {
        JsonRequest req = new JsonRequest("REOPEN_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());

        // The key here is force_generate_reopen_event, not the force_generate_reopen_feed key used
        // by updateSignatureFile.
        if (forceGenerateFeed) {
            req.putData("force_generate_reopen_event", Boolean.TRUE);
        }
        // A status of 0 means no status is sent.
        if (status != 0) {
            req.putData("status", status);
        }
        Log.d(TAG, "reopenSignatureFile: req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    public void resetSignatureStatus(SignatureFile signatureFile, ResultCallback2<Void> listener) {
        // Sends only the board and signature ids, with no other data.
        JsonRequest req = new JsonRequest("RESET_SIGNATURE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());

        Log.d(TAG, "resetSignatureStatus: req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    /**
     * The target is named by its board id and sequence, with no item id. The source is named by
     * board id, file id and signature sequence. The feed-suppression option is always set.
     */
    public void replacePages(String fromBoardId, String fromBoardFileId, long fromSignatureSequence, SignatureFile toSignatureFile, ResultCallback2<Void> listener) {
        JsonRequest req = new JsonRequest("REPLACE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(toSignatureFile.getObjectId());
        req.putData("from_board_id", fromBoardId);
        req.putData("from_file_spath", fromBoardFileId);
        req.putData("from_signature_sequence", fromSignatureSequence);
        req.putData("to_signature_sequence", toSignatureFile.getSequence());
        req.putOption("supress_feed", Boolean.TRUE);

        Log.d(TAG, "replacePages, req={}", req);
        TracerManager.getTracer().request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    public void sendReminder(SignatureFile signatureFile, SigningTask assigneeType, boolean toPreparer, ResultCallback2<Void> listener) {
        JsonRequest req = new JsonRequest("RESEND_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        // The signature file's sequence is sent as the action sequence. The step sequence is added
        // only when a task is given; with null, no step is named.
        req.putData("action_sequence", signatureFile.getSequence());
        if (assigneeType != null) {
            req.putData("action_step_sequence", assigneeType.getSequence());
        }
        req.putData("is_preparer", toPreparer);

        Log.d(TAG, "sendReminder: req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    public void createReplyReferences(final SignatureFile signatureFile, File2 draftFile, final ResultCallback2<Void> listener) {
        // Links the draft file, by id, to the signature file as a new reference.
        JsonRequest req = new JsonRequest("CREATE_SIGNATURE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.putData("file_id", draftFile.getId());

        Log.d(TAG, "createReplyReferences, req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    public void deleteReferences(SignatureFile signatureFile, List<BinderReference> references, ResultCallback2<Void> listener) {
        // Ids keep the order of the given list. The list must not be null, because size() is
        // called on it. An empty list sends an empty id list. The local cache changes only when a
        // DELETE push arrives on the subscription.
        List<String> referenceIds = new ArrayList<>(references.size());
        for (BinderReference ref : references) {
            referenceIds.add(ref.getId());
        }

        JsonRequest req = new JsonRequest("DELETE_SIGNATURE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.putData("references", referenceIds);

        Log.d(TAG, "deleteReferences, req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    public void deleteSignatureElements2(String boardId, String itemId, List<BinderElement> elements, final ResultCallback2<Void> listener) {
        // A null or empty list logs and returns without calling the listener, so the caller gets
        // no callback at all.
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(itemId);
        req.setObjectId(boardId);

        List<String> elementIds = new ArrayList<>();
        for (BinderElement element : elements) {
            elementIds.add(element.getId());
        }
        req.putData("elements", elementIds);

        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    public void markAsCompleted(SignatureFile signatureFile, ResultCallback2<Void> listener) {
        // Sends the fixed values 50 for detail_status and 30 for status through the same request
        // type used for other signature updates.
        JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.putData("detail_status", 50);
        req.putData("status", 30);

        Log.i(TAG, "makeAsCompleted(), req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    public void updateSignatureElement2(BinderElement element, String svgTag, boolean isLocalSigned, final ResultCallback2<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, isLocalSigned, callback);
        // The element's own id and object id address the request. An updated event is asked to be
        // suppressed.
        JsonRequest req = new JsonRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(element.getObjectId());
        req.putData("svg_tag", svgTag);
        req.putData("is_signed", isLocalSigned);
        req.putData("suppress_updated_event", Boolean.TRUE);

        Log.i(TAG, "updateSignatureElement(), req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void updatePageElements(SignatureFile signatureFile, List<PageElement> addPageElements, List<PageElement> updatePageElements, List<PageElement> deletePageElements, List<ReplaceDdrData> ddrDataList, boolean isSubmitDraft, final ResultCallback2<List<PageElement>> listener) {
        // Builds up to four arrays (ADD, UPDATE, DELETE and ddrs), each only when its list is
        // non-empty. putOpt silently leaves out keys whose value is null.
        JsonRequest req = new JsonRequest("BATCH_UPDATE_PAGE_ELEMENTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.putData("signature_id", signatureFile.getId());
        req.putOption("supress_feed", Boolean.TRUE);
        req.putData("is_submit_draft", isSubmitDraft);

        // Each block has its own try. A JSONException drops only that block's array, and the
        // request is still sent with the others.
        if (addPageElements != null && !addPageElements.isEmpty()) {
            try {
                JSONArray addAry = new JSONArray();
                for (PageElement element : addPageElements) {
                    JSONObject json = new JSONObject();
                    json.putOpt("page_id", element.getPageId());
                    json.putOpt("svg_tag", element.getSvgTag());
                    json.putOpt("type", element.getType());
                    json.putOpt("client_uuid", element.getClientUuid());
                    // The readonly flag comes from isHidden. draft_value is sent only for a
                    // non-empty extra.
                    json.putOpt("readonly", element.isHidden());
                    if (!android.text.TextUtils.isEmpty(element.getExtra())) {
                        json.putOpt("draft_value", element.getExtra());
                    }
                    addAry.put(json);
                }
                req.putData("ADD", addAry);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (updatePageElements != null && !updatePageElements.isEmpty()) {
            try {
                JSONArray updAry = new JSONArray();
                for (PageElement element : updatePageElements) {
                    JSONObject json = new JSONObject();
                    json.putOpt("page_id", element.getPageId());
                    json.putOpt("element_id", element.getElementId());
                    json.putOpt("svg_tag", element.getSvgTag());
                    json.putOpt("type", element.getType());
                    json.putOpt("readonly", element.isHidden());
                    // Uses put rather than putOpt, so clear_draft_value is always present for
                    // every updated element.
                    json.put("clear_draft_value", element.isClearDraftValue());
                    updAry.put(json);
                }
                req.putData("UPDATE", updAry);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (deletePageElements != null && !deletePageElements.isEmpty()) {
            try {
                JSONArray delAry = new JSONArray();
                for (PageElement element : deletePageElements) {
                    JSONObject json = new JSONObject();
                    json.putOpt("page_id", element.getPageId());
                    json.putOpt("element_id", element.getElementId());
                    delAry.put(json);
                }
                req.putData("DELETE", delAry);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (ddrDataList != null && !ddrDataList.isEmpty()) {
            try {
                JSONArray ddrAry = new JSONArray();
                for (ReplaceDdrData data : ddrDataList) {
                    JSONObject json = new JSONObject();
                    json.putOpt("page_id", data.getPageId());
                    // A sequence of 0 and an empty id are both treated as absent. An entry with
                    // neither carries only page_id and value.
                    if (data.getDdrSequence() != 0) {
                        json.putOpt("sequence", data.getDdrSequence());
                    }
                    if (!TextUtils.isEmpty(data.getDdrUUId())) {
                        json.putOpt("id", data.getDdrUUId());
                    }
                    json.putOpt("value", data.getDdrValue());
                    ddrAry.put(json);
                }
                req.putData("ddrs", ddrAry);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        Log.d(TAG, "updatePageElements, req={}", req);
        TracerManager.getTracer().request(req, (response, correlationId) -> handlePageElementsResponse(listener, response, correlationId));
    }

    /**
     * A null listener returns before the response is read. On success, each returned element
     * becomes a new PageElement with only its item id and client_uuid set, so a caller can match
     * server ids to the client_uuid values sent in ADD.
     */
    private static void handlePageElementsResponse(ResultCallback2<List<PageElement>> listener, JsonResponse response, String correlationId) {
        Log.d(TAG, "updatePageElements, response={}", response);
        if (listener == null) return;

        if (response.isSuccess()) {
            JsonWrapper node = response.getData();
            List<JsonWrapper> elements = node.getObjectList("elements");
            List<PageElement> results = new ArrayList<>();
            for (JsonWrapper n1 : elements) {
                PageElement e = new PageElement();
                e.setElementId(n1.getString("item_id"));
                e.setClientUuid(n1.getString("client_uuid"));
                results.add(e);
            }

            listener.onResult(results);
        } else {
            listener.onError(response.getErrorDetailCode(), response.getErrorDescription());
        }
    }

    /**
     * The signee counterpart of updatePageElements, with the same per-block behaviour: ADD, UPDATE
     * and DELETE arrays are sent only when non-empty, and a JSONException drops only its own
     * block.
     */
    public void updateSigneeElements(SignatureFile signatureFile, List<SigneeElements> add, List<SigneeElements> update, List<SigneeElements> delete, final ResultCallback2<Void> listener) {
        JsonRequest req = new JsonRequest("BATCH_UPDATE_SIGNATURE_SIGNEES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.putOption("supress_feed", Boolean.TRUE);

        if (add != null && add.size() > 0) {
            try {
                JSONArray addAry = new JSONArray();
                for (SigneeElements a : add) {
                    JSONObject json = new JSONObject();

                    // User and team ids are each added only when non-empty. order_number is always
                    // offered, though putOpt skips it when null.
                    if (!TextUtils.isEmpty(a.getUserId())) {
                        json.putOpt("user_id", a.getUserId());
                    }
                    if (!TextUtils.isEmpty(a.getTeamId())) {
                        json.putOpt("team_id", a.getTeamId());
                    }

                    json.putOpt("order_number", a.getOrderNumber());
                    json.putOpt("elements", new JSONArray(a.getElements()));

                    addAry.put(json);
                }

                req.putData("ADD", addAry);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (update != null && update.size() > 0) {
            try {
                JSONArray updAry = new JSONArray();

                for (SigneeElements u : update) {
                    JSONObject json = new JSONObject();

                    json.putOpt("signee_id", u.getSigneeId());

                    // An update with a null or empty element list sends clear_signee_elements
                    // instead of an elements array.
                    if (u.getElements() != null && u.getElements().size() > 0) {
                        json.putOpt("elements", new JSONArray(u.getElements()));
                    } else {
                        json.putOpt("clear_signee_elements", Boolean.TRUE);
                    }

                    if (!TextUtils.isEmpty(u.getUserId())) {
                        json.putOpt("user_id", u.getUserId());
                    }
                    if (!TextUtils.isEmpty(u.getTeamId())) {
                        json.putOpt("team_id", u.getTeamId());
                    }
                    // Unlike ADD, the order number is sent only when non-empty.
                    if (!TextUtils.isEmpty(u.getOrderNumber())) {
                        json.putOpt("order_number", u.getOrderNumber());
                    }

                    updAry.put(json);
                }

                req.putData("UPDATE", updAry);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (delete != null && delete.size() > 0) {
            try {
                JSONArray delAry = new JSONArray();
                for (SigneeElements d : delete) {
                    JSONObject json = new JSONObject();

                    // A delete is identified by signee id alone.
                    json.putOpt("signee_id", d.getSigneeId());

                    delAry.put(json);
                }

                req.putData("DELETE", delAry);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        Log.d(TAG, "updateSigneeElements, req={}", req);
        TracerManager.getTracer().request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    /**
     * Transfers one signee, identified by the id of oldSignee, on one signature. oldSignee must
     * not be null. Each from or to user and team is sent only when non-empty. The feed option is
     * always set to the given flag.
     */
    public void setSigner2(String boardId, String signatureFileId, SigningTask oldSignee, String fromUserId, String toUserId, String fromTeamId, String toTeamId, boolean suppressFeed, final ResultCallback2<Void> listener) {
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);

        JSONArray esigns = new JSONArray();
        JSONObject sig = new JSONObject();
        try {
            sig.put("item_id", signatureFileId);    //eSign Id
            JSONArray signees = new JSONArray();
            signees.put(oldSignee.getId());
            sig.put("signees", signees);
            esigns.put(sig);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (listener != null) {
                listener.onError(2022, "compose request body error");
            }
            return;
        }
        if (!TextUtils.isEmpty(fromUserId)) {
            req.putData("from_user", fromUserId);
        }
        if (!TextUtils.isEmpty(toUserId)) {
            req.putData("to_user", toUserId);
        }

        if (!TextUtils.isEmpty(fromTeamId)) {
            req.putData("from_team", fromTeamId);
        }
        if (!TextUtils.isEmpty(toTeamId)) {
            req.putData("to_team", toTeamId);
        }
        req.putData("esigns", esigns);
        req.putOption("supress_feed", suppressFeed);
        Log.d(TAG, "setSigner(), req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(listener));
    }

    /**
     * The from side comes from the old editor: its group id when it is of org type, otherwise its
     * user id. Targets are sent only when non-empty. Unlike setSigner2, the esign entry lists no
     * signees and the editor flag is set.
     */
    public void setEditor3(String boardId, String signatureFileId, BoardUserGroup oldEditor, String toUserId, String toTeamId, Boolean suppressFeed, ResultCallback2<Void> resultCallback2) {
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        if (oldEditor.isOrgType()) {
            req.putData("from_team", oldEditor.getGroupId());
        } else {
            req.putData("from_user", oldEditor.getUserId());
        }
        if (!TextUtils.isEmpty(toUserId)) {
            req.putData("to_user", toUserId);
        }

        if (!TextUtils.isEmpty(toTeamId)) {
            req.putData("to_team", toTeamId);
        }
        req.putOption("supress_feed", suppressFeed);
        req.putData("is_transfer_editor", Boolean.TRUE);

        JSONArray esigns = new JSONArray();
        JSONObject sig = new JSONObject();
        try {
            sig.put("item_id", signatureFileId);    //eSign Id
            esigns.put(sig);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (resultCallback2 != null) {
                resultCallback2.onError(2022, "compose request body error");
            }
            return;
        }
        req.putData("esigns", esigns);

        Log.d(TAG, "setEditor(), req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(resultCallback2));
    }

    /**
     * The item id is the workflow id of a Board built from boardId. With suppressFeed set, only
     * the step id, name and description are sent with the feed option. The parallel flag, the
     * template and the editor fields are then left out entirely.
     */
    public void updateFlowStep(String boardId, String flowStepId, String name, String description, Boolean isParallel, FlowStepTemplate flowTemplate,
                               Boolean hasCustomFolder, String customFolderName, boolean suppressFeed, boolean readyToSign, ResultCallback2<Void> resultCallback2) {
        JsonRequest req = new JsonRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());

        Board board = new Board(boardId);
        req.setObjectId(boardId);
        req.setItemId(board.getWorkflow().getId());

        req.putData("step_id", flowStepId);
        req.putData("name", name);
        req.putData("description", description);

        if (suppressFeed) {
            req.putOption("supress_feed", Boolean.TRUE);
        } else {
            // A null isParallel is sent as false.
            req.putData("is_parallel_with_prev_step", isParallel != null && isParallel.booleanValue());

            if (flowTemplate != null) {
                req.putData("tmp_board_id", flowTemplate.getBinderId());
                req.putData("tmp_board_view_token", flowTemplate.getViewToken());

                // Built from the template's signature file and sent further down as a JSON string,
                // not as a nested object.
                JSONObject signatureFileJson = new JSONObject();

                SignatureFile signatureFile = flowTemplate.getSignatureFile();
                try {
                    if (hasCustomFolder != null) {
                        signatureFileJson.put("has_custom_folder", hasCustomFolder);
                    }
                    if (!TextUtils.isEmpty(customFolderName)) {
                        signatureFileJson.put("custom_folder_name", customFolderName);
                    }
                    signatureFileJson.put("name", signatureFile.getName());
                    signatureFileJson.put("description", signatureFile.getDescription2());

                    signatureFileJson.put("due_date", signatureFile.getDueDate());
                    signatureFileJson.put("due_in_timeframe", signatureFile.getDueInTimeframe());

                    signatureFileJson.put("exclude_weekends", signatureFile.isExcludeWeekends());

                    signatureFileJson.put("sequence", signatureFile.getSequence());

                    JSONArray signeesJson = new JSONArray();
                    // Each signee sends its sequence and either the actor's user id or, when that
                    // is empty, the actor's group id as the team id.
                    for (SigningTask signer : signatureFile.getSignees()) {
                        JSONObject signer_ = new JSONObject();
                        signer_.put("sequence", signer.getSequence());

                        User u = signer.getActor();
                        String assigneeType = signer.getActor().getUserId();
                        if (TextUtils.isEmpty(assigneeType)) {
                            signer_.put("assignee_team_id", u.getGroupId());
                        } else {
                            signer_.put("assignee_user_id", assigneeType);
                        }
                        signeesJson.put(signer_);
                    }
                    signatureFileJson.putOpt("signees", signeesJson);
                    // Full agent configs are sent only when configs exist, runtime editing is on,
                    // and the preparer is present and a team admin. In every other case an empty
                    // array is sent.
                    List<Transaction.ActionAgent> agentConfigs = flowTemplate.getActionAgentConfigs();
                    if (agentConfigs != null && flowTemplate.isRuntimeEditingEnable() && flowTemplate.getPreparer() != null && flowTemplate.getPreparer().isTeamAdmin()) {
                        JSONArray agentConfigsAry = new JSONArray();
                        if (!agentConfigs.isEmpty()) {
                            for (Transaction.ActionAgent config : agentConfigs) {
                                agentConfigsAry.put(config.toJson());
                            }
                        }
                        signatureFileJson.put("action_agent_configs", agentConfigsAry);
                    } else {
                        signatureFileJson.put("action_agent_configs", new JSONArray());
                    }
                } catch (Exception e) {
                    Log.d(TAG, "", e);
                    if (resultCallback2 != null) {
                        resultCallback2.onError(2022, "compose request body error");
                    }
                    return;
                }

                req.putData("esign", signatureFileJson.toString());
                req.putData("enable_preparation", flowTemplate.isRuntimeEditingEnable());
                User signatureEditor = flowTemplate.getPreparer();
                // With editing on and a preparer set, a BoardUserGroup of org type is sent as the
                // editor team and any other preparer as the editor user. Otherwise both editor ids
                // go out as empty strings.
                if (flowTemplate.isRuntimeEditingEnable() && signatureEditor != null) {
                    if (signatureEditor instanceof BoardUserGroup && ((BoardUserGroup) signatureEditor).isOrgType()) {
                        req.putData("editor_team_id", signatureEditor.getGroupId());
                    } else {
                        req.putData("editor_user_id", signatureEditor.getUserId());
                    }
                } else {
                    req.putData("editor_team_id", "");
                    req.putData("editor_user_id", "");
                }
                // The ready flag is only sent along with a template, and only when the feed is not
                // suppressed.
                req.putData("is_prepare_ready", readyToSign);
            }
        }

        Log.d(TAG, "updateFlowStep: req={}", req);
        api.request(req, ResponseCallbacksKt.nullHandler(resultCallback2));
    }
}

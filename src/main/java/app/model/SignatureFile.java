/*
 * Models an e-sign file on top of File2. It reads signing properties through the accessors and
 * fetches pages, signees, the workflow step and the last reminder time by sending requests to the
 * store. Each list getter builds a new list, hands it to a reply handler that appends one entry
 * per returned id, and returns it right after sendRequest, so its contents are whatever the
 * handler added by then; getLastReminderTime works the same way through a field. The workflow step
 * and creator are cached on the instance. Only id and objectId cross a Parcel; everything else is
 * read or fetched again.
 */
package app.model;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SignatureFile extends File2 implements Parcelable {
    private static final String TAG = "SignatureFile";

    /**
     * Set from the first lookup that finds a step and kept for the life of the instance; a lookup
     * that finds no step is not cached.
     */
    private WorkflowStep workflowStepCache;
    private BoardUserGroup creatorCache;
    /**
     * Written only by onReminderTimeResponse, and reset to 0 at the start of each
     * getLastReminderTime call.
     */
    private long lastReminderTime = 0;

    public SignatureFile() {
        super();
    }

    @Override
    public boolean isServerFile() {
        return true;
    }

    public boolean isExcludeWeekends() {
        return getBoolean("exclude_weekends");
    }

    /**
     * Reuses the cached group while its id equals the creator property, builds a new one through
     * setters when they differ, and clears it when the property is empty.
     */
    @Override
    public BoardUserGroup getCreator() {
        String uid = super.getString("creator");
        if (!TextUtils.isEmpty(uid)) {
            if (creatorCache == null ||
                    !Objects.equals(creatorCache.getId(), uid)) {
                creatorCache = new BoardUserGroup();
                creatorCache.setId(uid);
                creatorCache.setObjectId(objectId);
            }
        } else {
            creatorCache = null;
        }

        return creatorCache;
    }

    public boolean isFinished() {
        return isInProgress() || isStopped();
    }

    public boolean isInProgress() {
        return getStatus2() == 30;
    }

    public boolean isSignByOrder() {
        return super.getBoolean("sign_by_order");
    }

    /**
     * && binds tighter than ?:, so a mock file with a workflow step takes the step's isPrepared
     * value, and every other file reads enable_preparation. getWorkflowStep is called twice, but
     * the second call hits the cache when the first found a step.
     */
    public boolean isPreparationEnabled() {
        return isMock() && getWorkflowStep() != null ?
                getWorkflowStep().isPrepared() :
                getBoolean("enable_preparation");
    }

    public boolean isTemplate() {
        return super.getBoolean("is_template");
    }

    /**
     * Null when my_signee is empty; otherwise a new SigningTask per call, with that id and this
     * objectId.
     */
    public SigningTask getMySignee() {
        String signeeId = super.getString("my_signee");
        SigningTask signee = null;
        if (!TextUtils.isEmpty(signeeId)) {
            signee = new SigningTask();
            signee.setId(signeeId);
            signee.setObjectId(objectId);
        }

        return signee;
    }

    @Override
    public BinderPage getFirstPage() {
        List<BinderPage> pages = getPages();
        return pages.size() > 0 ? pages.get(0) : null;
    }

    @Override
    public String getName() {
        return super.getString("name");
    }

    @Override
    public Resource getOriginalResource() {
        String resourceId = super.getString("original_resource");
        if(! TextUtils.isEmpty(resourceId)) {
            if (originalResource == null ||
                !Objects.equals(originalResource.getId(), resourceId)) {
                originalResource = new Resource();
                originalResource.setId(resourceId);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource = null;
        }

        return originalResource;
    }

    public List<Transaction.ActionAgent> getActionAgentConfigs() {
        List<Transaction.ActionAgent> result = new ArrayList<>();
        // One ActionAgent per key in action_agent_configs, in list order.
        for (String key : getStringList("action_agent_configs")) {
            result.add(new Transaction.ActionAgent(objectId, key));
        }

        return result;
    }

    public long getFileSize() {
        return super.getLong2("file_size");
    }

    @Override
    public int getPageCount() {
        return getPages().size();
    }

    public Resource getConvertedPdfWithCoc() {
        String resourceId = getString("converted_pdf_with_coc_resource");
        // Null and the empty string both yield null; each call builds a new Resource.
        if (resourceId != null && !resourceId.equals("")) {
            Resource resource = new Resource();
            resource.setId(resourceId);
            resource.setObjectId(objectId);

            return resource;
        }

        return null;
    }

    @Override
    public List<BinderPage> getPages() {
        final List<BinderPage> result = new ArrayList<>();
        final String uuid = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(uuid);
        req.setItemId(id);
        req.setObjectId(objectId);
        req.putData("property", "pages");
        store.sendRequest(req, (JsonResponse res, String rid) -> onPagesResponse(result, res, rid));

        return result;
    }

    public String getConvertedFile() {
        return super.getString("converted_file");
    }

    public Resource getConvertedPdf() {
        String resourceId = getString("converted_pdf_resource");
        if (resourceId != null && !resourceId.equals("")) {
            Resource resource = new Resource();
            resource.setId(resourceId);
            resource.setObjectId(objectId);

            return resource;
        }

        return null;
    }

    /**
     * Without sign-by-order, the search prefers my own unsubmitted signee, then the first
     * unsubmitted signee whose actor reports isMyTeam, then the first unsubmitted signee in list
     * order. With sign-by-order, only that last search runs. Returns null when everyone has
     * submitted or the list is empty. The signee list is fetched once before the branch, even when
     * mySignee is returned.
     */
    public SigningTask getPendingSignee() {
        final List<SigningTask> signees = getSignees();
        /*
         * Looking for the first signee who hasn't submitted yet
         */
        if (!isSignByOrder()) {
            SigningTask mySignee = getMySignee();
            if (mySignee != null && !mySignee.isSubmitted()) {
                return mySignee;
            }

            for (SigningTask signee : signees) {
                final User signeeUser = signee.getActor();
                // A signee with no actor is skipped in this pass but can still be returned by the
                // final pass.
                if (signeeUser != null && signeeUser.isMyTeam() && !signee.isSubmitted()) {
                    return signee;
                }
            }
        }
        // Runs for every file; for unordered files it is the fallback after both preferred
        // searches fail.
        for (SigningTask signee : signees) {
            if (!signee.isSubmitted()) {
                return signee;
            }
        }

        return null;
    }

    public String getCustomFolderName() {
        return super.getString("custom_folder_name");
    }

    public String getDescription2() {
        return super.getString("description");
    }

    public int getDetailStatus() {
        return super.getInt("detail_status");
    }

    public long getDueDate() {
        return super.getLong2("due_date");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final int getDueInTimeframe()  {
        return getInt("due_in_timeframe");
    }

    /** Who prepares the file before it goes out for signing (its preparation editor). */
    public BoardUserGroup getPreparer() {
        return getEditor();
    }

    /**
     * A mock file with a workflow step takes the step's editor; otherwise the result is a new
     * group from the editor property, or null when that property is empty.
     */
    public BoardUserGroup getEditor() {
        if (isMock() && getWorkflowStep() != null) {
            return getWorkflowStep().getEditor();
        }

        String editorId = super.getString("editor");
        return TextUtils.isEmpty(editorId) ? null : new BoardUserGroup(objectId, editorId);
    }

    public String getOrderNumber() {
        return super.getString("order_number");
    }

    public List<SigningTask> getSignees() {
        final List<SigningTask> result = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(id);
        req.setObjectId(objectId);
        req.putData("property", "signee");
        store.sendRequest(req, (JsonResponse res, String rid) -> onSigneesResponse(result, res, rid));

        return result;
    }

    @Override
    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    /**
     * Keeps the signees whose elements count is above zero, in fetched order.
     */
    public List<SigningTask> getSigneesWithActions() {
        final List<SigningTask> result = new ArrayList<>();
        for (final SigningTask signee : getSignees()) {
            if (signee.getElementsCount() > 0) {
                result.add(signee);
            }
        }

        return result;
    }

    public String getDisplayName2() {
        final String displayName = super.getString("original_file_name");
        // Falls back to name when original_file_name is empty or null.
        return TextUtils.isEmpty(displayName) ? getName() : displayName;
    }

    public int getStatus2() {
        return super.getInt("status");
    }

    /** The e-sign file's status as its readers (feeds, chat rows) ask for it: the same as getStatus2. */
    @Override
    public int getStatus() {
        return getStatus2();
    }

    @Override
    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    /**
     * Returns 0 unless the reply handler has stored a value before sendRequest returns; a failed
     * reply or one without data also leaves 0. action_step_sequence is sent only for a non-null
     * signee, while is_preparer is always sent.
     */
    public long getLastReminderTime(SigningTask signee, boolean isPreparer) {
        lastReminderTime = 0;

        JsonRequest req = new JsonRequest("QUERY_LAST_REMINDER_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getObjectId());
        req.putData("action_sequence", getSequence());
        if (null != signee) {
            req.putData("action_step_sequence", signee.getSequence());
        }
        req.putData("is_preparer", isPreparer);
        Log.d(TAG, "getStepReminderTime: req={}", req);

        store.sendRequest(req, (response, requestId) -> onReminderTimeResponse(response, requestId));

        return lastReminderTime;
    }

    public String getTemplateDescription() {
        return super.getString("template_description");
    }

    public String getTemplateName() {
        return super.getString("template_name");
    }

    /**
     * A lookup with no step id returns null without caching, so the next call sends the request
     * again.
     */
    public WorkflowStep getWorkflowStep() {
        if (workflowStepCache == null) {
            //query step first
            List<WorkflowStep> steps = new ArrayList<>();
            String rid = UUID.randomUUID().toString();
            JsonRequest req = new JsonRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            req.setRequestId(rid);
            req.setObjectId(objectId);
            req.putData("base_object_id", id);
            store.sendRequest(req, (JsonResponse res, String reqId) -> onWorkflowStepResponse(steps, res, reqId));
            // An empty list means onWorkflowStepResponse had added no step by the time sendRequest
            // returned.
            if (steps.isEmpty()) {
                return null;
            }
            workflowStepCache = steps.get(0);
        }

        return workflowStepCache;
    }

    public boolean hasCustomFolder() {
        return super.getBoolean("has_custom_folder");
    }

    /**
     * Check this file has been deleted
     *
     * @return true or false
     */
    @Override
    public boolean isDeleted() {
        // Reads the is_deleted property directly.
        return super.getBoolean("is_deleted");
    }

    public boolean isStopped() {
        return getStatus2() == 40;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id and objectId are written, in that order, and CREATOR reads them back in the same
        // order, so both must change together. The caches and lastReminderTime are not carried.
        dest.writeString(getId());
        dest.writeString(getObjectId());
    }

    public boolean isActive() {
        return !isStopped();
    }

    /**
     * Adds at most one step, and only on a success with a non-empty step_id.
     */
    private void onWorkflowStepResponse(List<WorkflowStep> steps, JsonResponse res, String reqId) {
        if (res.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = res.getData();
            if (data != null) {
                final String workflowId = data.getString("workflow_id");
                final String stepId = data.getString("step_id");
                if (!TextUtils.isEmpty(stepId)) {
                    WorkflowStep step = new WorkflowStep(objectId, stepId);
                    steps.add(step);
                }
            }
        }
    }

    private void onSigneesResponse(List<SigningTask> result, JsonResponse res, String reqId) {
        if (res.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = res.getData();
            if (data != null) {
                List<JsonWrapper> items = data.getObjectList("signee");
                // Null entries in the list are skipped; each kept entry becomes a SigningTask
                // holding only its id and this objectId.
                for (JsonWrapper json : items) {
                    if (null == json) {
                        continue;
                    }
                    String sid = json.getString("id");
                    SigningTask signee = new SigningTask();
                    signee.setId(sid);
                    signee.setObjectId(objectId);
                    result.add(signee);
                }
            }
        }
    }

    private void onPagesResponse(List<BinderPage> result, JsonResponse res, String reqId) {
        if (res.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = res.getData();
            if (data != null) {
                List<JsonWrapper> items = data.getObjectList("pages");
                // Same pattern as onSigneesResponse, building a BinderPage for each non-null entry
                // of pages.
                for (JsonWrapper json : items) {
                    if (null == json) {
                        continue;
                    }
                    String pid = json.getString("id");
                    BinderPage page = new BinderPage();
                    page.setId(pid);
                    page.setObjectId(objectId);
                    result.add(page);
                }
            }
        }
    }

    private void onReminderTimeResponse(JsonResponse res, String reqId) {

        if (!res.isSuccess()) {
            Log.d(TAG, "getStepReminderTime failed, errorCode={}, errorMsg={}", res.getErrorDetailCode(), res.getErrorDescription());
        } else {
            JsonWrapper data = res.getData();
            if (null == data) {
                Log.w(TAG, "getStepReminderTime, empty data, resp={}", res);
            } else {
                // Only a successful reply with data changes the field; other cases are logged and
                // leave the 0 from the reset.
                lastReminderTime = data.getLong("last_reminder_time");
            }
        }
    }

    /**
     * Must stay public, static and named CREATOR for Android to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<SignatureFile> CREATOR
            = new Parcelable.Creator<SignatureFile>() {
        // Rebuilds a file with just the id and objectId; every other value comes from the
        // accessors afterwards.
        public SignatureFile createFromParcel(Parcel in) {
            final String id = in.readString();
            final String objectId = in.readString();
            final SignatureFile result = new SignatureFile();
            result.setId(id);
            result.setObjectId(objectId);
            return result;
        }

        public SignatureFile[] newArray(int size) {
            return new SignatureFile[size];
        }
    };

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field.
     */

    public boolean isSequential() {
        return isSignByOrder();
    }

    public List<SigningTask> getSigningTasks() {
        return getSignees();
    }

    public List<SigningTask> getSigners() {
        return getSignees();
    }

    public int getSignStatus() {
        return getStatus2();
    }

    public boolean isSigningStarted() {
        return isInProgress();
    }

    public String getSignatureTitle() {
        return getDisplayName2();
    }

    public String getFileName() {
        return getName();
    }

    public BoardUserGroup getOwner() {
        return getCreator();
    }


    public boolean isCompleted() {
        return isFinished();
    }

    /**
     * The signees in signing order (by order number; ties keep their listed order).
     */
    public List<SigningTask> getOrderedSignees() {
        // Sorts a copy of a freshly fetched signee list.
        List<SigningTask> signees = new ArrayList<>(getSignees());
        Collections.sort(signees, (a, b) -> compareOrder(a.getOrderNumber(), b.getOrderNumber()));
        return signees;
    }

    /**
     * When both strings parse as longs they compare numerically, so "2" sorts before "10". If
     * either fails to parse, they compare as strings; null also takes this path, because parseLong
     * throws NumberFormatException for it, and it is read as "null". So "2" sorts before "a".
     */
    private static int compareOrder(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    public boolean isLegacy() {
        return super.getBoolean("is_legacy");
    }


    /**
     * An e-sign file can be deleted until its signing is completed.
     */
    public boolean isDeletable() {
        return !isDeleted() && !isCompleted();
    }

    public boolean canDelete() {
        return isDeletable();
    }

    /**
     * A completed e-sign file can be reopened.
     */
    public boolean canReopen() {
        return isCompleted() && !isDeleted();
    }

    /**
     * Signers and fields can no longer be edited once signing is completed, stopped or the file
     * is deleted.
     */
    public boolean isEditLocked() {
        return isCompleted() || isStopped() || isDeleted();
    }


    /**
     * The conversion status of the signed document's PDF: the file's conversion status
     * (= getFileConvertStatus(), 10/20 converted).
     */
    public int getConvertedPdfStatus() {
        return getFileConvertStatus();
    }
}

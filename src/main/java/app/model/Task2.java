/*
 * Presents a to-do as typed getters over its entity fields, plus helpers that build related
 * objects on the same object id: the base object's feed, its file references and its workflow
 * step. The feed lives in the inherited detail field and is rebuilt only when the stored feed id
 * changes. The workflow step is requested from the server through the shared store and cached once
 * found. The alias getters near the end route screen-facing names back to these readers, so due
 * date, due time and timestamp all read due_date.
 */
package app.model;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Task2 extends TodoEntity {
    /**
     * Cached result of getWorkflowStep; it stays null until a lookup adds a step, so a lookup that
     * finds nothing runs again on the next call.
     */
    private WorkflowStep workflowStep;

    private void addStepFromResponse(List<WorkflowStep> list, JsonResponse resp, String err) {
        // Only a successful response carrying a non-empty step_id adds a step; every other case
        // leaves the list unchanged.
        if (resp.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
            return;
        }

        JsonWrapper data = resp.getData();
        if (data == null) {
            return;
        }

        String stepId = data.getString("step_id");
        if (!TextUtils.isEmpty(stepId)) {
            // The new step is keyed by this to-do's object id and the returned step id.
            list.add(new WorkflowStep(getObjectId(), stepId));
        }
    }

    @Override
    public String getType() {
        // Returns the "binder_id" field as this to-do's type.
        return super.getString("binder_id");
    }

    @Override
    public long getTimestamp() {
        return super.getLong2("due_date");
    }

    public int getCommentCount() {
        // The stored long is cast to int.
        return (int) super.getLong2("comment_count");
    }

    /**
     * gets the completable editor type.
     * @return
     */
    public int getCompletableEditorType() {
        return getInt("completable_editor_type");
    }

    /**
     * gets the due_in_timeframe
     * @return
     */
    public final int getDueInTimeframe() {
        return getInt("due_in_timeframe");
    }

    /**
     * gets the editable editor type.
     * @return
     */
    public int getEditableEditorType() {
        return getInt("editable_editor_type");
    }

    /**
     * gets the base object's feed.
     * @return
     */
    public Feed2 getBaseObjectFeed() {
        String feedId = super.getString("base_object_feed");
        if (!TextUtils.isEmpty(feedId)) {
            // Reuses the cached feed while its id matches the field; a different id replaces it
            // with a new Feed2 on this object id, and an empty field clears it to null.
            if (detail == null || !Objects.equals(feedId, detail.getId())) {
                detail = new Feed2();
                detail.setId(feedId);
                detail.setObjectId(getObjectId());
            }
        } else {
            detail = null;
        }

        return detail;
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            return true;
        }
        // Two saved Task2 in the same binder with the same sequence are equal, even when their IDs differ.
        if (o instanceof Task2) {
            Task2 other = (Task2) o;
            // A match needs equal sequences, the same object id and non-empty ids on both sides,
            // so to-dos without an id match only through super.equals.
            return getSequence() == other.getSequence()
                    && !TextUtils.isEmpty(getId()) && !TextUtils.isEmpty(other.getId())
                    && Objects.equals(getObjectId(), other.getObjectId());
        }
        return false;
    }

    /**
     * pin.
     * @return
     */
    public String getPin() {
        return getString("pin");
    }

    @Override
    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    /**
     * gets the todo references.
     * @return
     */
    public List<BinderReference> getTodoReferences() {
        // Returns an empty list, never null, when the field is absent; for example, with refs "a"
        // and "b", "a" is kept if it has files and its original is present, while "b" is dropped
        // if its original is deleted or it has no files.
        List<BinderReference> refls = new ArrayList<>();
        ArrayList<String> values = super.getStringList("todo_references");
        if (values != null) {
            for (String refId : values) {
                BinderReference ref = new BinderReference();
                ref.setId(refId);
                ref.setObjectId(getObjectId());
                List<EntityBase> list = ref.getReferenceFiles();
                // A reference is kept only if its original file is not deleted and it has at least
                // one reference file.
                if (!ref.isOriginalFileDeleted() && (list != null) && !list.isEmpty()) {
                    refls.add(ref);
                }
            }
        }

        return refls;
    }

    /**
     * Todo template description.
     * @return
     */
    public final String getTemplateDescription() {
        return getString("template_description");
    }

    /**
     * Todo template name.
     * @return
     */
    public final String getTemplateName() {
        return getString("template_name");
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    /**
     * gets the workflow step detail.
     * @return
     */
    public WorkflowStep getWorkflowStep() {
        // Looks up the step by this to-do's id as base_object_id within its object; the first step
        // collected is cached and returned, and null is returned without caching when the list is
        // still empty after sendRequest returns.
        if (workflowStep == null) {
            List<WorkflowStep> values = new ArrayList<>();
            String reqid = UUID.randomUUID().toString();
            JsonRequest req = new JsonRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            req.setRequestId(reqid);
            req.setObjectId(getObjectId());
            req.putData("base_object_id", getId());
            store.sendRequest(req, (resp, err) -> {
                addStepFromResponse(values, resp, err);
            });

            if (values.isEmpty()) {
                return null;
            }

            workflowStep = values.get(0);
        }
        return workflowStep;
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public final boolean isExcludeWeekends() {
        return getBoolean("exclude_weekends");
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field, or reads the to-do's own field.
     */

    public long getDueDate() {
        return getTimestamp();
    }

    public long getDueTime() {
        return getTimestamp();
    }

    public String getTitle() {
        return getName();
    }

    public String getDescription() {
        return getNote();
    }

    public BoardUserGroup getUserGroup() {
        return getAssignee();
    }

    public long getReminderTime() {
        return getMyReminderTime();
    }

    public String getBookmarkId() {
        return super.getString("bookmark_id");
    }


    public List<BinderReference> getReferences() {
        return getTodoReferences();
    }

    public int getTemplateType() {
        return super.getInt("template_type");
    }


    /**
     * The to-do's description, as its summary.
     */
    public String getSummary() {
        return getDescription();
    }


    /**
     * A to-do template's subtitle ("sub_title", as Transaction.getSubTitle reads it).
     */
    public String getSubTitle() {
        return super.getString("sub_title");
    }
}

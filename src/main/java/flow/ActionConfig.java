package flow;

import android.text.TextUtils;

import app.model.BoardUserGroup;
import app.model.User;
import app.update.ApprovalMode;
import app.update.ExecutionOrder;
import app.update.StepGroup;
import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a new or edited action (transaction, to-do, milestone...) is made of while its screens edit
 * it: type, texts, due date, steps and their groups, options. The view model keeps one of these
 * (actionData, also read as sessionState or state) and the interactors turn it into the
 * CREATE_TRANSACTION request. The fields are the request's values; the accessors below give the
 * same values under the other names the screens use.
 */
public class ActionConfig {
    /** The action's id; 0 for one not created yet (the server gives it one). */
    public long id;
    /** Transaction type (10 approval, 20 acknowledgement, 30 file request, 50 form, ... 200 to-do). */
    public int type;
    public String subType = "";
    public String title = "";
    /** The description. */
    public String subTitle = "";
    /** Due date in ms, 0 for none. */
    public long expirationDate;
    /** Due relative to the start (DueConfig codes), 0 for a fixed date. */
    public int dueInTimeframe;
    public boolean excludeWeekends;
    public long reminderTime;
    public boolean enableDecline;
    public boolean hasCustomFolder;
    public String customFolderName;
    public String customFolderId;
    public String customData;
    public String card;
    /** 0 keeps the server's default status. */
    public int status;
    /** Sent only when set. */
    public Boolean enablePreparation;
    public User editor;
    public int preparationSubType;
    public List<StepList> steps = new ArrayList<>();
    public List<StepGroup> stepGroups = new ArrayList<>();
    public List<Object> assigneeGroups = new ArrayList<>();
    public ExecutionOrder signingOrder = ExecutionOrder.SEQUENTIAL;
    public ExecutionOrder reviewerOrder = ExecutionOrder.SEQUENTIAL;
    public ApprovalMode assigneeOptions = ApprovalMode.ALL;
    public ApprovalMode reviewerOptions = ApprovalMode.ALL;
    /** Button texts by action id (decisions). */
    public Map<String, String> actionTextMap = new LinkedHashMap<>();
    public boolean reopen;
    public boolean started;
    public boolean completed;
    public boolean forceCompletedEdit;
    public boolean template;
    /** The action's fields came filled in from outside (a template or a link), so its title is kept. */
    public boolean prefilled;
    public boolean forceUpdate;
    public int maxSteps;
    public int fileLimit;
    /** Bit mask of the steps the action requires. */
    public int requiredSteps;
    public long stepTimeout;
    public String sourceBinderId;
    public String sourceFolderId;

    public int getActionType() { return type; }
    public void setActionType(int type) { this.type = type; }
    public int getCode() { return type; }
    public void setCode(int type) { this.type = type; }
    public int getTransactionType() { return type; }
    public void setTransactionType(int type) { this.type = type; }
    public int getValue() { return type; }
    public void setValue(int type) { this.type = type; }
    public int getProgress() { return type; }
    public void setProgress(int type) { this.type = type; }

    public String getProvider() { return subType; }
    public void setProvider(String subType) { this.subType = subType; }
    public String getLastQuery() { return subType; }
    public void setLastQuery(String subType) { this.subType = subType; }

    public String getName() { return title; }
    public void setName(String title) { this.title = title; }

    public String getDescription() { return subTitle; }
    public void setDescription(String description) { this.subTitle = description; }
    public String getContent() { return subTitle; }
    public void setContent(String description) { this.subTitle = description; }

    public String getInstructions() { return card; }
    public void setInstructions(String card) { this.card = card; }

    public long getDueDate() { return expirationDate; }
    public void setDueDate(long dueDate) { this.expirationDate = dueDate; }
    public int getDueDateType() { return dueInTimeframe; }
    public void setDueDateType(int dueInTimeframe) { this.dueInTimeframe = dueInTimeframe; }
    public int getDueOffset() { return dueInTimeframe; }
    public void setDueOffset(int dueInTimeframe) { this.dueInTimeframe = dueInTimeframe; }

    public boolean getAllowDeclineOption() { return enableDecline; }
    public void setAllowDeclineOption(boolean enable) { this.enableDecline = enable; }
    public boolean getDeclineEnabled() { return enableDecline; }
    public void setDeclineEnabled(boolean enable) { this.enableDecline = enable; }
    public boolean getShowDecline() { return enableDecline; }
    public void setShowDecline(boolean enable) { this.enableDecline = enable; }

    public boolean getCustomFolderEnabled() { return hasCustomFolder; }
    public void setCustomFolderEnabled(boolean enabled) { this.hasCustomFolder = enabled; }

    public boolean getPreparationEnabled() { return Boolean.TRUE.equals(enablePreparation); }
    public void setPreparationEnabled(boolean enabled) { this.enablePreparation = enabled; }
    public User getPreparationEditor() { return editor; }
    public void setPreparationEditor(User editor) { this.editor = editor; }

    public List<StepList> getStepLists() { return steps; }
    public List<StepList> getStepItems() { return steps; }

    public ExecutionOrder getExecutionOrder() { return signingOrder; }
    public void setExecutionOrder(ExecutionOrder order) { this.signingOrder = order; }
    public ExecutionOrder getAssigneeOrder() { return signingOrder; }
    public void setAssigneeOrder(ExecutionOrder order) { this.signingOrder = order; }
    public ExecutionOrder getUploaderExecutionOrder() { return signingOrder; }
    public void setUploaderExecutionOrder(ExecutionOrder order) { this.signingOrder = order; }
    public ExecutionOrder getReviewerExecutionOrder() { return reviewerOrder; }
    public void setReviewerExecutionOrder(ExecutionOrder order) { this.reviewerOrder = order; }

    public ApprovalMode getAssigneeOpts() { return assigneeOptions; }
    public void setAssigneeOpts(ApprovalMode mode) { this.assigneeOptions = mode; }
    public ApprovalMode getApprovalMode() { return assigneeOptions; }
    public void setApprovalMode(ApprovalMode mode) { this.assigneeOptions = mode; }
    public ApprovalMode getReviewerOpts() { return reviewerOptions; }
    public void setReviewerOpts(ApprovalMode mode) { this.reviewerOptions = mode; }
    public ApprovalMode getReviewerApprovalMode() { return reviewerOptions; }
    public void setReviewerApprovalMode(ApprovalMode mode) { this.reviewerOptions = mode; }

    public boolean isReopen() { return reopen; }
    public void setReopen(boolean reopen) { this.reopen = reopen; }
    public boolean isStarted() { return started; }
    public void setStarted(boolean started) { this.started = started; }
    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }

    public int getAttachmentLimit() { return fileLimit; }
    public int getLimit() { return fileLimit; }
    public void setLimit(int limit) { this.fileLimit = limit; }

    /** The button texts by action id (decision buttons): actionTextMap. */
    public Map<String, String> getActionMap() { return actionTextMap; }
    public List<StepList> getStepList() { return steps; }

    /**
     * The steps as the CREATE_TRANSACTION "steps" value: one object per step with its assignee (a
     * team by team id, anyone else by user id), order number, type, group and its actions as a
     * JSON string.
     */
    public JSONArray getStepsJson() {
        JSONArray array = new JSONArray();
        for (StepList step : steps) {
            JSONObject json = new JSONObject();
            try {
                User assignee = step.assignee;
                if (assignee instanceof BoardUserGroup && ((BoardUserGroup) assignee).isOrgType()) {
                    json.put("assignee_team_id", assignee.getGroupId());
                } else if (assignee != null) {
                    json.put("assignee_user_id", assignee.getUserId());
                }
                json.put("order_number", step.getOrderNumber());
                json.put("type", step.getType());
                if (step.getStatus() != 0) {
                    json.put("status", step.getStatus());
                }
                if (!TextUtils.isEmpty(step.getStepGroupId())) {
                    json.put("step_group_id", step.getStepGroupId());
                }
                JSONArray actions = new JSONArray();
                for (app.model.Transaction.StepAction action : step.getActions()) {
                    actions.put(action.toJson());
                }
                json.put("actions", actions.toString());
            } catch (JSONException e) {
                Log.w("ActionConfig", "getStepsJson: {}", e.getMessage());
            }
            array.put(json);
        }
        return array;
    }

    /** The step groups as the "step_groups" value, or null when there is none. */
    public JSONArray getStepGroupsJson() {
        if (stepGroups.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (StepGroup group : stepGroups) {
            array.put(group.toJson());
        }
        return array;
    }

    @Override
    public String toString() {
        return "ActionConfig{type=" + type + ", subType=" + subType + ", title=" + title
                + ", dueDate=" + expirationDate + ", steps=" + steps + ", stepGroups=" + stepGroups + '}';
    }
}

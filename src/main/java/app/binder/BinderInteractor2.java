/*
 * Contract for one bound transaction, made of steps, and its attachments. It covers binding with a
 * listener, creating and updating transactions and flow steps, submitting, completing and
 * reopening steps, and loading, subscribing to and deleting references. Asynchronous results come
 * back through ResultCallback2; callbacks typed Void carry no result value.
 */
package app.binder;

import app.update.DueConfig;
import app.model.File2;
import app.model.Transaction;
import app.model.Transaction.Step;
import app.model.Transaction.StepAction;
import app.model.User;
import app.model.BinderReference;
import app.model.Folder;
import app.model.BoardUserGroup;
import app.model.WorkflowStep;

import flow.FlowStepTemplate;

import java.util.List;

import org.json.JSONArray;

public interface BinderInteractor2 {
    /**
     * Receives the transaction together with steps and step groups as JSON arrays, and answers
     * with a boolean whose meaning is set by the code that calls it.
     */
    public interface EntryFilter {
        boolean fillChanges(Transaction transaction, JSONArray steps, JSONArray stepGroups);
    }

    /**
     * Three step callbacks and three attachment callbacks. Each receives the list of affected
     * steps or BinderReference objects.
     */
    interface BinderInteractorListener {
        void onStepsAdded(List<Step> steps);
        void onStepsUpdated(List<Step> steps);
        void onStepsDeleted(List<Step> steps);

        void onAttachmentsCreated(List<BinderReference> references);
        void onAttachmentsUpdated(List<BinderReference> references);
        void onAttachmentsDeleted(List<BinderReference> references);
    }

    void deleteReferences(List<BinderReference> references, ResultCallback2<Void> callback);

    /** Deletes the bound transaction's reference (attachment) of that sequence. */
    void deleteReference(long sequence, ResultCallback2<Void> callback);

    void releaseSubscriptions();

    /**
     * The listener passed here is the BinderInteractorListener that receives the step and
     * attachment lists.
     */
    void bind(Transaction transaction, BinderInteractorListener listener);

    /**
     * updateBaseObj, updateTransaction and startTransaction share most parameters. The due time is
     * a DueConfig here but a long dueAt in the other two. autoAccept and enforceOrder appear only
     * here and in startTransaction, and shouldAutoAttachTemplate only here and in
     * updateTransaction. The boxed Boolean parameters allow null.
     */
    void updateBaseObj(String conversationId, String name, DueConfig dueConfig, Boolean shouldAutoAttachTemplate, int autoAccept, Boolean enforceOrder, String description, boolean hasTemplate, String templateId, EntryFilter entryFilter, boolean hasFlowResourcesFolder, boolean hasStepGroups, boolean shouldRespectBoardOrder, Boolean isAtMentionEnabled, User selectedIntegration, Boolean isUpdatable, ResultCallback2<Boolean> onBeforeTransaction);

    void updateTransaction(String conversationId, String name, long dueAt, Boolean shouldAutoAttachTemplate, String description, boolean hasTemplate, String templateId, EntryFilter entryFilter, boolean hasFlowResourcesFolder, boolean hasStepGroups, boolean shouldRespectBoardOrder, Boolean isAtMentionEnabled, User selectedIntegration, Boolean isUpdatable, ResultCallback2<Boolean> onBeforeTransaction);

    /**
     * isUpdatable is a boxed Boolean here, as in setEditor4 and updateDueDate, so null can be
     * passed.
     */
    void setAssignee2(Step step, String title, String description,Boolean isUpdatable, ResultCallback2<Void> callback);

    void submitStepCustomData(Step step, StepAction action, String title, ResultCallback2<Void> callback);

    /**
     * Takes the chosen StepAction together with a selected type index, free-text message, method
     * and update strings, and an isMySelection flag.
     */
    void submitStep(Step step, StepAction response, int selectedTypeIndex, String message, String method, String update, boolean isMySelection, ResultCallback2<Void> callback);

    void startTransaction(String conversationId, String name, long dueAt, int autoAccept, Boolean enforceOrder, String description, boolean hasTemplate, String templateId, EntryFilter entryFilter, boolean hasFlowResourcesFolder, boolean hasStepGroups, boolean shouldRespectBoardOrder, Boolean isAtMentionEnabled, User selectedIntegration, Boolean isUpdatable, ResultCallback2<Boolean> onBeforeTransaction);

    void setReminderTime(long trackerId, ResultCallback2<Void> callback);

    void updateCustomData(String conversationId, ResultCallback2<Boolean> onSuccess);

    void subscribeSteps();

    void createReferences(File2 fileAttachment, boolean isStepUpdate, ResultCallback2<Void> callback);

    /**
     * The old date arrives as a String, while the new date is a long and the time a separate
     * String.
     */
    void updateDueDate(String oldDate, long date, String time, String step, DueConfig transaction, Boolean isUpdatable, ResultCallback2<Void> callback);

    void loadReferences(ResultCallback2<List<BinderReference>> callback);

    void subscribeReferences2(boolean loadOlder, final ResultCallback2<List<BinderReference>> callback);

    void markAsCompleted2(String referenceId, ResultCallback2<Void> callback);

    void updateViewTime(String referenceId, ResultCallback2<Void> callback);

    void syncTransactions(ResultCallback2<Void> callback);

    void reopenSteps(List<String> transactionIds, ResultCallback2<Void> callback);

    /**
     * count is a plain int. loadOlder and active are passed through to the implementation
     * unchanged.
     */
    void fetchTransactionList(boolean loadOlder, int count, boolean active, final ResultCallback2<Void> callback);

    void setEditor4(BoardUserGroup userGroup, String comment, String token,Boolean isUpdatable, ResultCallback2<Void> callback);

    void updateFlowStepCustomData(WorkflowStep workflowStep, String token, ResultCallback2<Void> callback);

    /**
     * Answers through the callback with a Boolean for the given entry id.
     */
    void checkTransaction(long entryId, ResultCallback2<Boolean> callback);

    void removeFolder(Folder folder, ResultCallback2<Void> callback);

    /**
     * timeout is a plain int; the contract does not fix its unit.
     */
    void completeStep(Step step, int timeout, ResultCallback2<Void> callback);

    void sendReminder(Step step, boolean enabled, ResultCallback2<Void> callback);

    /**
     * Counterpart of updateBaseObj for a WorkflowStep, also taking a FlowStepTemplate, and
     * reporting only completion through a Void callback.
     */
    void updateFlowStepConfig(WorkflowStep step, String name, String description, DueConfig dueConfig, Boolean shouldAutoAttachTemplate, Boolean enforceOrder, String method, Boolean action, FlowStepTemplate flowStepTemplate, boolean hasFlowResourcesFolder, boolean hasStepGroups, Boolean isAtMentionEnabled, ResultCallback2<Void> callback);
}

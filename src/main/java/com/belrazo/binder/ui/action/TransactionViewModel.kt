/*
 * Drives the create and edit screens for a transaction action. It loads a transaction or template
 * into actionData (exposed as state) and stepWrappers, compares that edited state with the stored
 * object, and commits through chains of interactor callbacks. commitTemplate loads the data,
 * createAction and commitFlow create, and commitWorkflow edits an existing action. The chains
 * report through commitState as COMMITTED or FAILED, and on failure also send an
 * ActionCommitError. selectedItem is the copy in tempBinder that template edits work on,
 * currentItem is the object being edited, and attachmentsMap is the editor's file list, which is
 * reconciled with the object's unsubmitted references at commit.
 */
package com.belrazo.binder.ui.action

import app.update.ApprovalMode
import app.update.DueConfig
import app.update.ExecutionOrder
import app.update.AssigneeType as StepGroupTypeFlag
import app.update.StepWrapper
import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import com.belrazo.util.Log
import com.belrazo.util.removeIfCompatible
import app.model.BoardUserGroup as BinderMember
import app.model.Board as BinderObject
import app.model.File2
import app.model.Transaction
import app.model.TxnResource
import app.events2.Payload as ActionEvent
import app.events2.EventBus
import app.binder.TransactionListInteractor
import app.binder.TransactionListInteractor as BinderFileInteractor
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderInteractor as BinderInteractorImpl
import app.binder.BinderTransactionInteractor
import app.binder.BinderTransactionInteractor as BinderTransactionInteractorImpl
import app.binder.ResultCallback2
import app.binder.ViewTokenInteractorImpl
import kotlinx.coroutines.launch
import app.priribex.FenvaRiaClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.action.ActionObjectSubscriber
import flow.Attachment
import flow.FlowStepTemplate
import flow.StepList as StepTemplate
import app.image.BinderUtil
import app.image.DateFormatUtils as DateUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import androidx.lifecycle.MutableLiveData
import app.model.BinderReference
import com.belrazo.binder.ui.action.ActionStatus as CommitState

/**
 * Subclasses specialise this class through its open hooks. By default the hooks report no step,
 * custom data or button text change, need no reminder, add no per-assignee actions and finish a
 * copy by posting COMMITTED.
 */
abstract class TransactionViewModel : BaseViewModel<Transaction>() {
    /**
     * This is the same object as actionData; the TransactionSteps helpers read approval modes and
     * write step lists through this name.
     */
    val state: TransactionState get() = actionData

    /** The transaction being edited (the current item), as the subclasses and screens name it. */
    open var transaction: Transaction?
        get() = currentItem
        set(value) {
            currentItem = value
        }

    /**
     * An alias of fileErrorEvent. The two inner callbacks below report through it with setValue,
     * while the commit chains post to error instead.
     */
    val errorEvent: SingleLiveEvent<ActionCommitError> get() = fileErrorEvent

    // 按 Transaction 类型过滤 Reference (30 -> 5, 70 -> 20, 其他 -> 0)
    private class StepTypePredicate(private val transaction: Transaction) :
        Function1<BinderReference, Boolean> {
        override fun invoke(reference: BinderReference): Boolean {
            return when (transaction.type) {
                30 -> reference.type == 5
                70 -> reference.type == 20
                else -> reference.type == 0
            }
        }
    }

    // 按 Transaction 类型过滤 Reference (30 -> 5, 其他 -> 0)
    private class ApprovalStepPredicate(private val transaction: Transaction) :
        Function1<BinderReference, Boolean> {
        override fun invoke(reference: BinderReference): Boolean {
            return if (transaction.type == 30) {
                reference.type == 5
            } else {
                reference.type == 0
            }
        }
    }

    private class SameStepPredicate(file: File2) : Function1<File2, Boolean> {
        private val step: File2 = file

        override fun invoke(file: File2): Boolean {
            return file == step
        }
    }

    // replaceAction 的回调
    inner class ReplaceActionCallback(val onSuccess: (() -> Unit)?) :
        ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "replaceAction: success")
            onSuccess?.invoke()
        }

        /**
         * A failure marks the commit FAILED and publishes the error. onSuccess is not run, so
         * whatever it would have continued stops here.
         */
        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "replaceAction: errorCode=$errorCode, message=$message")
            commitState.setValue(CommitState.FAILED)
            errorEvent.setValue(ActionCommitError(errorCode, message))
        }
    }

    // setReminderTime 的回调
    inner class ReminderTimeCallback(val onSuccess: () -> Unit) : ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            onSuccess.invoke()
        }

        /**
         * Failure is handled the same way as in ReplaceActionCallback; on success it simply runs
         * onSuccess.
         */
        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "onError: setReminderTime errorCode=$errorCode, message=$message")
            commitState.setValue(CommitState.FAILED)
            errorEvent.setValue(ActionCommitError(errorCode, message))
        }
    }

    companion object {
        private const val TAG = "TransactionViewModel"
    }

    /**
     * editActionCore sets this before the update is sent. After the base object is updated,
     * updateToServer reads it to choose between updateStatus, which reopens, and finishEdit.
     */
    protected var shouldReopenByLocal: Boolean = false
        private set
    /**
     * editActionCore records this. When it is true, updateStatus keeps sub type 5 even without
     * preparation.
     */
    private var editorChanged: Boolean = false
    /** Follows the template the action is created from (commitTemplate). */
    private var objectSubscriber: ActionObjectSubscriber? = null
    private val stepTemplate: StepTemplate? = null

    open fun initData() = loadInitialData()

    /**
     * True as soon as any normal step is terminal; editActionCore treats that as a reason to
     * reopen the action after editing.
     */
    fun hasFinishedSteps(transaction: Transaction): Boolean {
        Log.d(TAG, "hasFinishedSteps: ")
        return getNormalSteps(transaction).firstOrNull { it.isTerminal } != null
    }

    /**
     * The template's actions are copied into every step fillObjStepsRequest adds for a new
     * assignee; null adds none.
     */
    open fun getStepTemplate(): StepTemplate? {
        return stepTemplate
    }

    /**
     * Consulted only for type 75 transactions, for new and updated steps alike, with the wrapper's
     * position in stepWrappers. A null result leaves out the per-assignee actions, and for an
     * updated step no actions field is sent at all.
     */
    @Throws(JSONException::class)
    open fun getStepTemplateForAssignee(wrapper: StepWrapper, index: Int): StepTemplate? {
        return null
    }

    /**
     * A file that still belongs to the object being edited is only dropped from the editor here;
     * anything else falls through to the base handling. For a template edit the files live on
     * selectedItem, the copy in tempBinder, so that copy is searched instead of currentItem.
     */
    override fun onAttachmentRemoved(fileInfo: Attachment?) {
        val current = currentItem
        if (current != null) {
            val removed = if (current.isTemplate) {
                // For a template this requires selectedItem to be set, and throws otherwise.
                removeAttachmentFromExistingObject(fileInfo, selectedItem!!)
            } else {
                removeAttachmentFromExistingObject(fileInfo, currentItem!!)
            }
            if (removed) {
                Log.d(TAG, "removeAttachment: attachment is removed!")
                return
            }
        }
        super.onAttachmentRemoved(fileInfo)
    }

    private fun removeAttachmentFromExistingObject(
        fileInfo: Attachment?, transaction: Transaction
    ): Boolean {
        // The removal here is local only. The reference stays on the server until a commit runs
        // updateBaseObject or updateTempBaseObject, which delete every reference whose file is no
        // longer in attachmentsMap.
        val references = transaction.getReferences { ref -> !ref.isSubmitted }
        val files = ArrayList<File2>()
        for (binderReference in references) {
            for (refFile in binderReference.referenceFiles) {
                if (refFile is File2) {
                    files.add(refFile)
                }
            }
        }
        // Looks up the editor's entry for this attachment id and checks that the same file is
        // among the object's unsubmitted files. A missing id gives null, which matches none of
        // them.
        val found = files.firstOrNull { it == attachmentsMap[fileInfo?.id] }
        if (found != null) {
            Log.d(TAG, "removeAttachmentFromExistingObject: remove ${fileInfo?.id} from local")
            attachmentsMap.remove(fileInfo?.id)
            attachmentEvents.postValue(fileInfo!!)
            return true
        }
        return false
    }

    private fun loadAttachments(transaction: Transaction) {
        Log.d(TAG, "loadAttachmentsFromObj: ")
        // Submitted references are skipped. This is the same !isSubmitted filter that every
        // attachment comparison and commit in this class uses, so only these files are later
        // reconciled with attachmentsMap.
        val references = transaction.getReferences { ref -> !ref.isSubmitted }
        val files = ArrayList<File2>()
        for (binderReference in references) {
            for (refFile in binderReference.referenceFiles) {
                if (refFile is File2) {
                    files.add(refFile)
                }
            }
        }
        for (file in files) {
            onAttachmentMain(file)
        }
    }

    open fun retrieveDataFromTemplate(template: Transaction) {
        Log.d(TAG, "retrieveDataFromTemplate: ")
        actionData.title = template.title
        actionData.description = template.description
        // A zero due date leaves actionData.dueDate as it was. Otherwise the date is kept as is
        // when isPlainTransactionReady, or else it is passed through calculateExpiry with the
        // template's exclude-weekends flag.
        if (template.dueDate != 0L) {
            actionData.dueDate = if (isPlainTransactionReady()) template.dueDate else calculateExpiry(
                template.dueDate,
                template.excludeWeekends()
            )
        }
        actionData.dueInTimeframe = template.dueInTimeframe
        actionData.excludeWeekends = template.excludeWeekends()
        actionData.reminderTime = template.myReminderTime
        // Only type 80 collects button texts. The map is cleared first so texts from another
        // template do not linger, then it is filled by action id across all steps, with a later
        // duplicate id overwriting an earlier one.
        if (template.type == 80) {
            actionData.actionTextMap.clear()
            for (step in template.steps) {
                for (action in step.actions) {
                    val actionTextMap = actionData.actionTextMap
                    actionTextMap[action.id] = action.text
                }
            }
        }
    }

    /**
     * Takes over the template's options that retrieveDataFromTemplate leaves out: the custom
     * folder, the decline option and the custom data (the values an edit is compared against).
     */
    open fun applyTemplate(template: Transaction) {
        actionData.customFolderEnabled = template.hasCustomFolder()
        actionData.customFolderName = template.customFolderName
        actionData.customFolderId = template.customFolderId
        actionData.allowDeclineOption = template.isDeclineEnabled
        actionData.customData = template.customData
    }

    /**
     * The step's order number and, when its assignee is a role of the flow, the role's name: the
     * assignee screens sort by the one and keep a role step (with its contact cleared) by the other.
     */
    private fun StepWrapper.withStep(step: Transaction.Step): StepWrapper {
        order = step.orderNumber
        roleName = assignee?.let { findWorkflowRoleOf(it) }?.roleName
        return this
    }

    /**
     * The default reports no step change. An override affects both isContentChanged and whether
     * fillObjStepsRequest writes step entries.
     */
    open fun hasStepsChanged(transaction: Transaction): Boolean {
        return false
    }

    /**
     * Only types 30 and 50 carry a custom folder; for every other type, folder differences are
     * ignored.
     */
    private fun supportsCustomFolder(transaction: Transaction): Boolean {
        return transaction.type == 30 || transaction.type == 50
    }

    private fun isCustomFolderChanged(transaction: Transaction): Boolean {
        if (!supportsCustomFolder(transaction)) {
            return false
        }
        // Example: stored enabled with id A and edited disabled with id B gives true, because the
        // flag differs. Both disabled with ids A and B gives false, because the id only counts
        // while the folder is enabled.
        return transaction.hasCustomFolder() != actionData.customFolderEnabled ||
                actionData.customFolderEnabled && transaction.customFolderId != actionData.customFolderId
    }

    open fun isCustomDataChanged(transaction: Transaction): Boolean {
        return false
    }

    open fun isActionButtonTextChanged(transaction: Transaction): Boolean {
        return false
    }

    /**
     * When this is false, refreshTransactionOnly skips setReminderTime and continues at once.
     */
    open fun isReminderRequired(): Boolean {
        return false
    }

    /**
     * Only type 30 has a reviewer order; other types report PARALLEL. The order is SEQUENTIAL when
     * there is at least one reviewer and either the reviewers span more than one order number or
     * no reviewer group exists. Example: two reviewers both at 100 in a group give PARALLEL,
     * reviewers at 100 and 200 give SEQUENTIAL, and no reviewers give PARALLEL.
     */
    private fun getReviewerOrder(transaction: Transaction): ExecutionOrder {
        if (transaction.type == 30) {
            val stepOrders = getReviewerSteps(transaction).distinctBy { it.orderNumber }
            Log.d(TAG, "signingOrder: stepOrders=$stepOrders")
            return if (stepOrders.isNotEmpty() &&
                (stepOrders.size != 1 || getStepGroup(transaction, StepGroupTypeFlag.REVIEWER) == null)
            ) ExecutionOrder.SEQUENTIAL else ExecutionOrder.PARALLEL
        }
        return ExecutionOrder.PARALLEL
    }

    /**
     * Starts from ANYONE for type 30 and ALL otherwise. Only a type 30 transaction with groups
     * reads the reviewer group's code, mapping 20, 10 and 0 back to the modes that
     * reviewerCompletionType turns into those codes. A missing group or any other code keeps the
     * default.
     */
    private fun getReviewerOptions(transaction: Transaction): ApprovalMode {
        var options = if (transaction.type == 30) ApprovalMode.ANYONE else ApprovalMode.ALL
        if (transaction.stepGroups.isNotEmpty() && transaction.type == 30) {
            val group = getStepGroup(transaction, StepGroupTypeFlag.REVIEWER)
            when (group?.completionType) {
                20 -> options = ApprovalMode.MAJORITY
                10 -> options = ApprovalMode.ANYONE
                0 -> options = ApprovalMode.ALL
            }
        }
        return options
    }

    /**
     * Only sub type 5 is checked: there the stored creator's user id must equal the chosen
     * editor's, and both missing count as equal. Other sub types never report a change.
     */
    private fun isEditorChanged(transaction: Transaction): Boolean {
        if (transaction.transactionSubType == 5) {
            if (transaction.creator?.userId != editor?.userId) {
                return true
            }
        }
        return false
    }

    /**
     * Type 30 orders its uploader steps, types 50 and 70 are always PARALLEL, and type 75 and all
     * other types order their normal steps. Outside type 75, PARALLEL requires all those steps to
     * share one order number and a matching step group; no steps at all gives SEQUENTIAL.
     */
    private fun getSigningOrder(transaction: Transaction): ExecutionOrder {
        when (transaction.type) {
            30 -> {
                val stepOrders = getUploaderSteps(transaction).distinctBy { it.orderNumber }
                Log.d(TAG, "signingOrder: stepOrders=$stepOrders")
                return if (stepOrders.size == 1 && getStepGroup(transaction, StepGroupTypeFlag.UPLOADER) != null)
                    ExecutionOrder.PARALLEL else ExecutionOrder.SEQUENTIAL
            }
            50, 70 -> return ExecutionOrder.PARALLEL
            75 -> {
                val stepOrders = getNormalSteps(transaction).distinctBy { it.orderNumber }
                val stepSize = getNormalSteps(transaction).size
                Log.d(TAG, ": stepOrders=$stepOrders ,stepSize=$stepSize")
                // Type 75 also counts as PARALLEL without a group when several steps share one
                // order number. Two steps at 100 with no group give PARALLEL; one lone step
                // without a group gives SEQUENTIAL.
                return if (stepOrders.size == 1 && getStepGroup(transaction, StepGroupTypeFlag.NORMAL) != null) {
                    ExecutionOrder.PARALLEL
                } else if (stepOrders.size == 1 && stepSize > 1) {
                    ExecutionOrder.PARALLEL
                } else {
                    ExecutionOrder.SEQUENTIAL
                }
            }
            else -> {
                val stepOrders = getNormalSteps(transaction).distinctBy { it.orderNumber }
                Log.d(TAG, "signingOrder: stepOrders=$stepOrders")
                return if (stepOrders.size == 1 && getStepGroup(transaction, StepGroupTypeFlag.NORMAL) != null)
                    ExecutionOrder.PARALLEL else ExecutionOrder.SEQUENTIAL
            }
        }
    }

    /**
     * Uses the same defaults and codes as getReviewerOptions. The group comes from the uploader
     * steps for type 30 and from the normal steps otherwise, and it is read whenever the
     * transaction has any groups.
     */
    private fun getAssigneeOptions(transaction: Transaction): ApprovalMode {
        var options = if (transaction.type == 30) ApprovalMode.ANYONE else ApprovalMode.ALL
        if (transaction.stepGroups.isNotEmpty()) {
            val group = if (transaction.type == 30) {
                getStepGroup(transaction, StepGroupTypeFlag.UPLOADER)
            } else {
                getStepGroup(transaction, StepGroupTypeFlag.NORMAL)
            }
            when (group?.completionType) {
                20 -> options = ApprovalMode.MAJORITY
                10 -> options = ApprovalMode.ANYONE
                0 -> options = ApprovalMode.ALL
            }
        }
        return options
    }

    /**
     * Without multiple assignees the order cannot change, so this is false. Type 30 also compares
     * the reviewer order, so a reviewer order change alone counts.
     */
    open fun isSigningOrderChanged(transaction: Transaction): Boolean {
        Log.d(TAG, "signingOrderChanged: isSupportMultiAssignees=${isSupportMultiAssignees()}")
        if (isSupportMultiAssignees()) {
            if (transaction.type == 30) {
                Log.d(
                    TAG,
                    "signingOrderChanged: stepOrders=${getSigningOrder(transaction)}, new signing order: ${actionData.signingOrder}"
                )
                return actionData.signingOrder != getSigningOrder(transaction) ||
                        actionData.reviewerOrder != getReviewerOrder(transaction)
            }
            Log.d(
                TAG,
                "signingOrderChanged: stepOrders=${getSigningOrder(transaction)}, new signing order: ${actionData.signingOrder}"
            )
            if (actionData.signingOrder != getSigningOrder(transaction)) {
                return true
            }
        }
        return false
    }

    /**
     * Sub type 5 never reopens for assignees. With multiple assignees an order change always
     * reopens. In a SEQUENTIAL flow only a new first assignee reopens, and in a PARALLEL flow only
     * an added assignee does, so removals alone do not. A single assignee reopens on any change.
     * The order tested is the stored one, not the edited one.
     */
    open fun needReopenForAssignees(transaction: Transaction): Boolean {
        if (transaction.transactionSubType == 5) {
            return false
        }
        if (isSupportMultiAssignees()) {
            if (isSigningOrderChanged(transaction)) {
                return true
            }
            if (getSigningOrder(transaction) == ExecutionOrder.SEQUENTIAL) {
                return firstAssigneeChanged(transaction)
            }
            return hasNewAddedAssignees(transaction)
        }
        return isAssigneeChanged(transaction)
    }

    /**
     * Compares id lists in order, so reordering counts as a change: old [a, b] against new [b, a]
     * is true. The new lists drop wrappers without an assignee. For type 30, uploaders and
     * reviewers are compared separately, and each such stored step must have an assignee or this
     * throws.
     */
    open fun isAssigneeChanged(transaction: Transaction): Boolean {
        Log.d(TAG, "assigneeChanged: isSupportMultiAssignees=${isSupportMultiAssignees()}")
        if (transaction.type == 30) {
            val uploaderAssignees =
                stepWrappers.filter { stepWrapper -> stepWrapper.assignee != null }
                    .filter { stepWrapper -> stepWrapper.assigneeType == StepGroupTypeFlag.UPLOADER }
                    .map { stepWrapper -> stepWrapper.getAssigneeId() }
            val reviewerAssignees =
                stepWrappers.filter { stepWrapper -> stepWrapper.assignee != null }
                    .filter { stepWrapper -> stepWrapper.assigneeType == StepGroupTypeFlag.REVIEWER }
                    .map { stepWrapper -> stepWrapper.getAssigneeId() }
            val oldUploaders =
                getUploaderSteps(transaction).map { step -> step.assignee!!.effectiveId }
            val oldReviewers =
                getReviewerSteps(transaction).map { step -> step.assignee!!.effectiveId }
            return !(uploaderAssignees == oldUploaders && reviewerAssignees == oldReviewers)
        } else {
            val oldAssignees =
                getNormalSteps(transaction).map { step -> step.assignee?.effectiveId }
            val newAssignees = stepWrappers.filter { stepWrapper -> stepWrapper.assignee != null }
                .map { stepWrapper -> stepWrapper.getAssigneeId() }
            return oldAssignees != newAssignees
        }
    }

    /**
     * Only the first position matters. An empty old or new list reports no change.
     */
    private fun firstAssigneeChanged(transaction: Transaction): Boolean {
        val oldAssignees = getNormalSteps(transaction).map { step -> step.assignee?.effectiveId }
        val newAssignees = stepWrappers.filter { stepWrapper -> stepWrapper.assignee != null }
            .map { stepWrapper -> stepWrapper.getAssigneeId() }
        val result = oldAssignees.isNotEmpty() && newAssignees.isNotEmpty() && oldAssignees[0] != newAssignees[0]
        Log.d(TAG, "firstAssigneeChanged: result=$result")
        return result
    }

    /**
     * For type 30 only uploaders are considered, so a newly added reviewer does not count.
     * Otherwise any new id missing from the old list counts: old [a, b] with new [b, c] is true,
     * and old [a, b] with new [a] is false.
     */
    private fun hasNewAddedAssignees(transaction: Transaction): Boolean {
        if (transaction.type == 30) {
            val newUploaders = stepWrappers.filter { stepWrapper -> stepWrapper.assignee != null }
                .filter { stepWrapper -> stepWrapper.assigneeType == StepGroupTypeFlag.UPLOADER }
                .map { stepWrapper -> stepWrapper.getAssigneeId() }
            val oldUploaders = getUploaderSteps(transaction).map { step -> step.assignee!!.effectiveId }
            return newUploaders.any { !oldUploaders.contains(it) }
        }
        val oldAssignees = getNormalSteps(transaction).map { step -> step.assignee?.effectiveId }
        val newAssignees = stepWrappers.filter { stepWrapper -> stepWrapper.assignee != null }
            .map { stepWrapper -> stepWrapper.getAssigneeId() }
        val result = newAssignees.any { !oldAssignees.contains(it) }
        Log.d(TAG, "hasNewAddedAssignees: result=$result")
        return result
    }

    /**
     * Compares the stored groups' completion codes with the codes the current modes map to. A role
     * without a group cannot differ, so with no groups this is false even when the edited order is
     * PARALLEL; isSigningOrderChanged catches that switch instead.
     */
    open fun isAssigneeOptionsChanged(transaction: Transaction): Boolean {
        if (isSupportMultiAssignees()) {
            if (transaction.type == 30) {
                val uploaderGroup = getStepGroup(transaction, StepGroupTypeFlag.UPLOADER)
                val reviewerGroup = getStepGroup(transaction, StepGroupTypeFlag.REVIEWER)
                if (uploaderGroup != null && uploaderGroup.completionType != getCompletionType(this) ||
                    reviewerGroup != null && reviewerGroup.completionType != getReviewerCompletionType(this)
                ) {
                    return true
                }
            } else {
                for (group in transaction.stepGroups) {
                    if (group.completionType != getCompletionType(this)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Reconciles the object's unsubmitted reference files with attachmentsMap without touching the
     * server. A file missing from the map was removed. Matched files are struck from a copy of the
     * map, and anything left in the copy was added. Example: the references hold f1 and f2 and the
     * map holds f1 and f3; f2 is missing and f3 remains, so both paths mark a change.
     */
    private fun isAttachmentsChanged(transaction: Transaction): Boolean {
        val attachments = attachmentsMap.toMutableMap()
        val references = transaction.getReferences { ref -> !ref.isSubmitted }
        var changed = false
        for (reference in references) {
            for (refFile in reference.referenceFiles) {
                val existing = attachmentsMap.values.firstOrNull { it == refFile }
                if (existing == null) {
                    Log.d(TAG, "attachmentsChanged: one attachment deleted!")
                    changed = true
                } else {
                    attachments.values.removeIfCompatible { it == existing }
                }
            }
        }
        if (attachments.isNotEmpty()) {
            Log.d(TAG, "attachmentsChanged: attachments added!")
            changed = true
        }
        return changed
    }

    /**
     * Runs every check instead of stopping at the first, so each difference is logged; only the
     * attachment and option checks at the end return early. For a template edit, attachments and
     * options are compared on selectedItem, the tempBinder copy that updateTempBaseObject writes
     * to.
     */
    private fun isContentChanged(transaction: Transaction): Boolean {
        var changed = false
        if (!TextUtils.equals(actionData.title, transaction.title)) {
            Log.d(TAG, "contentChanged: title changed")
            changed = true
        }
        if (!TextUtils.equals(actionData.description, transaction.description)) {
            Log.d(TAG, "contentChanged: description changed")
            changed = true
        }
        if (DueConfig(transaction.dueDate, transaction.dueInTimeframe) !=
            DueConfig(actionData.dueDate, actionData.dueInTimeframe)
        ) {
            Log.d(TAG, "contentChanged: due date changed")
            changed = true
        }
        if (actionData.excludeWeekends != transaction.excludeWeekends()) {
            Log.d(TAG, "contentChanged: exclude flag changed")
            changed = true
        }
        if (isCustomFolderChanged(transaction)) {
            Log.d(TAG, "contentChanged: custom folder changed")
            changed = true
        }
        if (hasStepsChanged(transaction)) {
            Log.d(TAG, "contentChanged: steps changed")
            changed = true
        }
        if (isAssigneeChanged(transaction)) {
            Log.d(TAG, "contentChanged: assignee changed")
            changed = true
        }
        if (isSigningOrderChanged(transaction)) {
            Log.d(TAG, "contentChanged: signing order changed")
            changed = true
        }
        if (isCustomDataChanged(transaction)) {
            Log.d(TAG, "contentChanged: custom data changed")
            changed = true
        }
        // Any binder template counts as a change, so an edit started from a content library
        // template is never treated as unchanged.
        if (getBinderTemplate() != null) {
            Log.d(TAG, "contentChanged: formTemplate changed")
            changed = true
        }
        if (actionData.reminderTime != transaction.myReminderTime) {
            Log.d(TAG, "contentChanged: reminderTime changed")
            changed = true
        }
        if (isPreparationEnabled() != transaction.isPreparationEnabled) {
            Log.d(TAG, "contentChanged: isPreparationEnabled changed")
            changed = true
        }
        val creator = transaction.creator
        if (editor != (if (creator != null) getUser(creator) else null)) {
            Log.d(TAG, "contentChanged: editor changed")
            changed = true
        }
        if (actionData.allowDeclineOption != transaction.isDeclineEnabled) {
            Log.d(TAG, "contentChanged: isAllowDeclineOption changed")
            changed = true
        }
        if (isActionButtonTextChanged(transaction)) {
            Log.d(TAG, "contentChanged: action Button Text changed")
            changed = true
        }
        if (transaction.isTemplate) {
            val workspace = selectedItem
            if (workspace != null && isAttachmentsChanged(workspace)) {
                Log.d(TAG, "contentChanged: attachments changed")
                changed = true
            }
            val workspaceForOptions = selectedItem
            if (workspaceForOptions != null && isAssigneeOptionsChanged(workspaceForOptions)) {
                Log.d(TAG, "contentChanged: assignee options changed")
                return true
            }
        } else {
            if (isAttachmentsChanged(transaction)) {
                Log.d(TAG, "contentChanged: attachments changed")
                return true
            }
            if (isAssigneeOptionsChanged(transaction)) {
                Log.d(TAG, "contentChanged: assignee options changed")
                return true
            }
        }
        return changed
    }

    /**
     * A hook for subclasses to add action edits to one step's JSON. In the multi-assignee path its
     * result is ignored; in the single-assignee path, true is what makes the step entry get sent.
     */
    @Throws(JSONException::class)
    open fun fillObjStepActionsRequest(
        transaction: Transaction, jsonStep: JSONObject
    ): Boolean {
        Log.d(TAG, "fillObjStepActionsRequest: ")
        return false
    }

    /**
     * Writes step and step group edits into the JSON arrays the interactor sends, and returns
     * whether anything was written. startTransaction and updateBaseObj call it through a lambda
     * while building their requests. attachmentsChanged only affects the result, so an edit that
     * only touches attachments still counts as a change.
     */
    open fun fillObjStepsRequest(
        transaction: Transaction,
        steps: JSONArray,
        stepGroups: JSONArray,
        attachmentsChanged: Boolean = false,
        forceUpdateSteps: Boolean = false
    ): Boolean {
        Log.d(
            TAG,
            "fillObjStepsRequest: attachmentsChanged=$attachmentsChanged, isSupportMultiAssignees=${isSupportMultiAssignees()}"
        )
        val isFlowStep = currentItem?.workflowStep != null
        Log.d(TAG, "fillObjStepsRequest: isFlowStep=$isFlowStep")
        var groupId = ""
        var changed = false
        if (isSupportMultiAssignees()) {
            // This is the deletion pass: a stored normal step that no wrapper points to by id is
            // sent as deleted. Wrappers without a stepId match no step, so they never keep one
            // alive.
            if (transaction.isStepsEditable && getNormalSteps(transaction).isNotEmpty()) {
                for (step in getNormalSteps(transaction)) {
                    val wrapper = stepWrappers.firstOrNull {
                        !TextUtils.isEmpty(it.stepId) && it.stepId == step.id
                    }
                    if (wrapper == null) {
                        Log.d(TAG, "fillObjStepsRequest: remove $step from template")
                        val jsonStep = JSONObject()
                        jsonStep.put("step_id", step.id)
                        jsonStep.put("is_deleted", true)
                        steps.put(jsonStep)
                    }
                }
            }
            val isParallel = actionData.signingOrder == ExecutionOrder.PARALLEL
            // Only the first stored group is looked at. SEQUENTIAL with a group deletes it, and
            // SEQUENTIAL without one does nothing. PARALLEL with a group updates its completion
            // code if it differs and reuses its id, and PARALLEL without one creates a group. In
            // SEQUENTIAL mode groupId stays empty, so every step entry gets an empty
            // step_group_id.
            val stepGroup = if (transaction.stepGroups.isNotEmpty()) transaction.stepGroups[0] else null
            Log.d(TAG, "fillObjStepsRequest: isParallel=$isParallel, stepGroup=$stepGroup")
            val stepGroupChanged: Boolean
            if (!isParallel && stepGroup != null) {
                Log.d(TAG, "fillObjStepsRequest: deleting $stepGroup...")
                val jsonGroup = JSONObject()
                jsonGroup.put("step_group_id", stepGroup.stepGroupId)
                jsonGroup.put("is_deleted", true)
                stepGroups.put(jsonGroup)
                stepGroupChanged = true
            } else if (!isParallel) {
                stepGroupChanged = false
            } else if (stepGroup != null) {
                if (stepGroup.completionType != getCompletionType(this)) {
                    Log.d(TAG, "fillObjStepsRequest: update completion type")
                    val jsonGroup = JSONObject()
                    jsonGroup.put("step_group_id", stepGroup.stepGroupId)
                    jsonGroup.put("completion_type", getCompletionType(this))
                    stepGroups.put(jsonGroup)
                    stepGroupChanged = true
                } else {
                    Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                    stepGroupChanged = false
                }
                groupId = stepGroup.stepGroupId
            } else {
                Log.d(TAG, "fillObjStepsRequest: create new step group")
                val newGroup = createStepGroup(this, "Assignee Group")
                stepGroups.put(newGroup.toJson())
                groupId = newGroup.uuid
                stepGroupChanged = true
            }
            Log.d(TAG, "fillObjStepsRequest: groupId=$groupId, stepGroupChanged=$stepGroupChanged")
            val current = currentItem
            // Step entries are written only when something that affects them changed; otherwise
            // the request carries just the deletions and group edits above. A null currentItem
            // with a currentStep covers a new flow step, and forceUpdateSteps lets a caller demand
            // all entries.
            if (stepGroupChanged || (current != null && isAssigneeChanged(current)) ||
                (currentItem == null && currentStep != null) || hasStepsChanged(transaction) ||
                forceUpdateSteps || isSigningOrderChanged(transaction) || isAssigneeOptionsChanged(transaction)
            ) {
                // index counts every wrapper, including ones that are skipped or deleted, so order
                // numbers follow screen positions. Wrappers [A, empty, B] in SEQUENTIAL mode give
                // A 100 and B 300, while in PARALLEL mode all get 100.
                for ((index, wrapper) in stepWrappers.withIndex()) {
                    val jsonStep = JSONObject()
                    if (TextUtils.isEmpty(wrapper.stepId)) {
                        Log.d(TAG, "fillObjStepsRequest: add new assignee")
                        val actions = JSONArray()
                        val templateActions = getStepTemplate()?.actions
                        if (templateActions != null) {
                            for (action in templateActions) {
                                actions.put(action.toJson())
                            }
                        }
                        if (transaction.type == 75) {
                            val assigneeActions = getStepTemplateForAssignee(wrapper, index)?.actions
                            if (assigneeActions != null) {
                                for (action in assigneeActions) {
                                    actions.put(action.toJson())
                                }
                            }
                        }
                        // The literal id new-step marks a step to be created. The template actions
                        // come first, then, for type 75, the per-assignee ones.
                        jsonStep.put("step_id", "new-step")
                        jsonStep.put("order_number", if (isParallel) 100 else (index + 1) * 100)
                        if (wrapper.assignee == null) {
                            Log.w(TAG, "fillObjStepsRequest: assignee at $index is invalid!")
                            continue
                        }
                        // Team assignees are sent as a team id and everyone else as a user id. A
                        // null assignee is skipped above.
                        if (wrapper.assignee is BinderMember && (wrapper.assignee as BinderMember).isTeam) {
                            jsonStep.put("assignee_team_id", (wrapper.assignee as BinderMember).teamId)
                        } else {
                            jsonStep.put("assignee_user_id", wrapper.assignee!!.userId)
                        }
                        // Actions are sent as a JSON string, not as a nested array.
                        jsonStep.put("actions", actions.toString())
                        jsonStep.put("step_group_id", groupId)
                        // Only new steps get a type. Type 100 is the step type that readData maps
                        // back to DOCUSIGN_COPY for type 75.
                        if (wrapper.assigneeType == StepGroupTypeFlag.DOCUSIGN_COPY) {
                            jsonStep.put("type", 100)
                        }
                        steps.put(jsonStep)
                        changed = true
                    } else if (wrapper.assignee != null) {
                        // A wrapper whose step is no longer among the stored normal steps is
                        // skipped instead of being recreated.
                        val step = getNormalSteps(transaction).firstOrNull { it.id == wrapper.stepId }
                        if (step == null) {
                            Log.d(
                                TAG,
                                "fillObjStepsRequest: ${wrapper.stepId} is removed, ignored to update it."
                            )
                        } else {
                            Log.d(TAG, "fillObjStepsRequest: update existing assignee")
                            jsonStep.put("step_id", wrapper.stepId)
                            jsonStep.put("order_number", if (isParallel) 100 else (index + 1) * 100)
                            if (wrapper.assignee is BinderMember && (wrapper.assignee as BinderMember).isTeam) {
                                jsonStep.put("assignee_team_id", (wrapper.assignee as BinderMember).teamId)
                            } else {
                                jsonStep.put("assignee_user_id", wrapper.assignee!!.userId)
                            }
                            jsonStep.put("step_group_id", groupId)
                            if (transaction.type == 75) {
                                val assigneeActions = getStepTemplateForAssignee(wrapper, index)?.actions
                                if (assigneeActions != null) {
                                    val actions = JSONArray()
                                    for (action in assigneeActions) {
                                        actions.put(action.toJson())
                                    }
                                    jsonStep.put("actions", actions.toString())
                                }
                            }
                            // The result is ignored here; the entry is sent either way.
                            fillObjStepActionsRequest(transaction, jsonStep)
                            steps.put(jsonStep)
                            changed = true
                        }
                    } else {
                        // A known step whose assignee was cleared on screen is deleted.
                        Log.d(TAG, "fillObjStepsRequest: remove assignee")
                        jsonStep.put("step_id", wrapper.stepId)
                        jsonStep.put("is_deleted", true)
                        steps.put(jsonStep)
                        changed = true
                    }
                }
            }
        } else {
            // This is the single-assignee path: only the first wrapper and the first stored step
            // count. The old id comes from currentItem and is an empty string when it or its steps
            // are missing. It is compared with the new assignee's effective id for a member, or
            // user id otherwise.
            val jsonStep = JSONObject()
            val assignee = if (stepWrappers.size > 0) stepWrappers[0].assignee else null
            val stepList = transaction.steps
            val step = if (stepList != null && stepList.isNotEmpty()) transaction.steps[0] else null
            val current = currentItem
            val oldAssigneeId: String? = if (current != null) {
                val currentSteps = current.steps
                if (currentSteps != null && currentSteps.isNotEmpty()) {
                    currentItem!!.steps[0].assignee?.effectiveId
                } else {
                    ""
                }
            } else {
                ""
            }
            Log.d(TAG, "fillObjStepsRequest: old assignee -> $oldAssigneeId")
            var assigneeChanged = false
            try {
                jsonStep.put("step_id", step?.id)
                val newAssigneeId = if (assignee is BinderMember) assignee.effectiveId else assignee?.userId
                if (!TextUtils.equals(newAssigneeId, oldAssigneeId)) {
                    Log.d(TAG, "fillObjStepsRequest: assignee changed")
                    if (assignee is BinderMember && assignee.isTeam) {
                        jsonStep.put("assignee_team_id", assignee.teamId)
                    } else {
                        jsonStep.put("assignee_user_id", assignee?.userId ?: groupId)
                    }
                    assigneeChanged = true
                } else if (isFlowStep) {
                    assigneeChanged = transaction.isStepsEditable
                    if (assignee is BinderMember && assignee.isTeam) {
                        jsonStep.put("assignee_team_id", assignee.teamId)
                    } else {
                        jsonStep.put("assignee_user_id", assignee?.userId ?: groupId)
                    }
                } else {
                    assigneeChanged = false
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // fillObjStepActionsRequest runs first, so its edits land in the entry either way. The
            // entry itself is added only when the actions or the assignee changed.
            changed = fillObjStepActionsRequest(transaction, jsonStep) || assigneeChanged
            if (changed) {
                steps.put(jsonStep)
            }
        }
        Log.d(TAG, "fillObjStepsRequest: changed=$changed")
        return changed || attachmentsChanged
    }

    /**
     * Loads a transaction into actionData and stepWrappers, replacing any earlier wrappers. For a
     * template, the mocked transaction supplies the assignees, and selectedItem, its copy in
     * tempBinder, supplies step ids and kinds, paired by position. Without selectedItem no
     * wrappers or order options are set. readAttachments runs last, then loading is reported as
     * SUCCESS.
     */
    private fun readData(
        transaction: Transaction, readAttachments: (Transaction) -> Unit
    ) {
        retrieveDataFromTemplate(transaction)
        stepWrappers.clear()

        // assigneeType carries over from one step to the next; for types other than 30 and 75 it
        // stays NORMAL.
        var assigneeType = StepGroupTypeFlag.NORMAL
        if (transaction.isTemplate) {
            val assignees = getNormalSteps(transaction).map { step -> step.assignee }
            Log.d(TAG, "readData: read steps from temp board")
            val workspace = selectedItem
            if (workspace != null) {
                for ((i, s) in getNormalSteps(workspace).withIndex()) {
                    // For type 30 the upload action decides between uploader and reviewer; for
                    // type 75, step type 100 marks a copy recipient.
                    if (transaction.type == 30) {
                        assigneeType =
                            if (isUploaderStep(s)) StepGroupTypeFlag.UPLOADER else StepGroupTypeFlag.REVIEWER
                    } else if (transaction.type == 75) {
                        assigneeType =
                            if (s.type == 100) StepGroupTypeFlag.DOCUSIGN_COPY else StepGroupTypeFlag.NORMAL
                    }
                    // Workspace steps beyond the number of mocked assignees get no wrapper.
                    if (i < assignees.size) {
                        stepWrappers.add(
                            StepWrapper(
                                s.id, getUser(assignees[i]), assigneeType
                            ).withStep(s)
                        )
                    }
                }
                // In a PARALLEL type 75 flow, copy recipients are listed before signers, and each
                // group keeps its relative order: [S1, C1, S2] becomes [C1, S1, S2].
                if (transaction.type == 75 && getSigningOrder(workspace) == ExecutionOrder.PARALLEL) {
                    val copies: MutableList<StepWrapper> = ArrayList()
                    val signers: MutableList<StepWrapper> = ArrayList()
                    for (it in stepWrappers) {
                        if (it.assigneeType == StepGroupTypeFlag.DOCUSIGN_COPY) {
                            copies.add(it)
                        } else {
                            signers.add(it)
                        }
                    }
                    stepWrappers.clear()
                    stepWrappers.addAll(copies)
                    stepWrappers.addAll(signers)
                }
                actionData.signingOrder = getSigningOrder(workspace)
                actionData.assigneeOptions = getAssigneeOptions(workspace)
                actionData.reviewerOrder = getReviewerOrder(workspace)
                actionData.reviewerOptions = getReviewerOptions(workspace)
            }
        } else {
            for (s in getNormalSteps(transaction)) {
                if (transaction.type == 30) {
                    assigneeType =
                        if (isUploaderStep(s)) StepGroupTypeFlag.UPLOADER else StepGroupTypeFlag.REVIEWER
                } else if (transaction.type == 75) {
                    assigneeType =
                        if (s.type == 100) StepGroupTypeFlag.DOCUSIGN_COPY else StepGroupTypeFlag.NORMAL
                }
                stepWrappers.add(StepWrapper(s.id, getUser(s.assignee), assigneeType).withStep(s))
            }
            actionData.signingOrder = getSigningOrder(transaction)
            actionData.assigneeOptions = getAssigneeOptions(transaction)
            actionData.reviewerOrder = getReviewerOrder(transaction)
            actionData.reviewerOptions = getReviewerOptions(transaction)
        }

        // These overwrite the due values that retrieveDataFromTemplate set at the top, so
        // actionData ends with the object's stored due date rather than the recomputed one.
        actionData.subTitle = transaction.subTitle
        actionData.dueDate = transaction.dueDate
        actionData.dueInTimeframe = transaction.dueInTimeframe
        actionData.excludeWeekends = transaction.excludeWeekends()
        actionData.reminderTime = transaction.myReminderTime
        Log.d(TAG, "readData: actionData=$actionData")
        readAttachments.invoke(transaction)
        loadEvents.postValue(LoadState.SUCCESS)
    }

    /**
     * Saves the title, description and due settings to the content library template before the
     * workspace copy is updated. Without a template nothing is sent and onSuccess runs at once. On
     * failure the commit is marked FAILED and onSuccess never runs, which stops
     * updateTempBaseObject's chain.
     */
    private fun saveToServer(interactor: BinderTransactionInteractor, onSuccess: (() -> Unit)?) {
        if (getBinderTemplate() == null && onSuccess != null) {
            onSuccess.invoke()
        }
        val template = getBinderTemplate()
        if (template != null) {
            val metaInfo = currentItem
            val dueConfig: DueConfig?
            val excludeWeekends: Boolean
            // A template edit sends the due date with its timeframe and weekend flag. Otherwise
            // only an absolute date with timeframe 0 goes out, or null when dueDate is -1, and
            // weekends are never excluded.
            if (metaInfo != null && metaInfo.isTemplate) {
                dueConfig = DueConfig(actionData.dueDate, actionData.dueInTimeframe)
                excludeWeekends = actionData.excludeWeekends
            } else {
                dueConfig = if (actionData.dueDate != -1L) {
                    DueConfig(actionData.dueDate, 0)
                } else {
                    null
                }
                excludeWeekends = false
            }
            interactor.updateDueDate(
                template.boardId,
                template.sequence,
                actionData.title,
                actionData.description,
                dueConfig,
                excludeWeekends,
                object : ResultCallback2<Void> {
                    override fun onResult(response: Void?) {
                        onSuccess?.invoke()
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        commitState.postValue(CommitState.FAILED)
                        error.postValue(ActionCommitError(errorCode, message))
                    }
                })
        }
    }

    /**
     * Sets the reminder only when a subclass requires one. A failure marks the commit FAILED, and
     * the continuation is not run.
     */
    private fun refreshTransactionOnly(
        transaction: Transaction,
        onSuccess: () -> Unit
    ) {
        if (!isReminderRequired()) {
            onSuccess.invoke()
        } else {
            val transactionInteractor = BinderTransactionInteractorImpl()
            transactionInteractor.bind(transaction, null)
            transactionInteractor.setReminderTime(
                actionData.reminderTime,
                object : ResultCallback2<Void> {
                    override fun onResult(response: Void?) {
                        onSuccess.invoke()
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        commitState.postValue(CommitState.FAILED)
                        error.postValue(ActionCommitError(errorCode, message))
                    }
                })
        }
    }

    /**
     * Creates a new action. When a template copy exists in tempBinder (selectedItem), that copy is
     * updated with status 10 with every step entry forced, then copied to the binder. Otherwise a
     * fresh transaction is created in tempBinder and copied. Both paths continue inside
     * onCreateFlowStepSuccess.
     */
    override fun createAction() {
        Log.d(TAG, "createAction: ")
        // A type 40 action with preparation records the preparation settings and sub type 5 before
        // anything is sent.
        if (actionData.actionType == 40 && isPreparationEnabled()) {
            actionData.preparationEnabled = isPreparationEnabled()
            actionData.preparationEditor = editor
            actionData.preparationSubType = 5
        }
        val fileApi = TransactionListInteractor()
        fileApi.setBinder(tempBinder)
        if (selectedItem != null) {
            val interactor = BinderTransactionInteractorImpl()
            interactor.bind(selectedItem, null)
            updateTempBaseObject(selectedItem!!, interactor, 10, object : ResultCallback2<Boolean> {
                override fun onResult(response: Boolean?) {
                    Log.d(TAG, "updateTempBaseObject for group workspace: success")
                    onCreateFlowStepSuccess { copyTransaction(fileApi, selectedItem) }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "updateTempBaseObject for group workspace: errorCode=$errorCode, message=$message"
                    )
                    commitState.postValue(CommitState.FAILED)
                    error.postValue(ActionCommitError(errorCode, message))
                }
            }, true)
        } else {
            fileApi.createTransaction(actionData, object : ResultCallback2<Transaction> {
                override fun onResult(transaction: Transaction?) {
                    Log.d(TAG, "createTransaction: success")
                    onCreateFlowStepSuccess { copyTransaction(fileApi, transaction) }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                    commitState.postValue(CommitState.FAILED)
                    error.postValue(ActionCommitError(errorCode, message))
                }
            })
        }
    }

    /**
     * Adds the action as a flow step. From a content library template, the tempBinder copy is
     * updated with status 10 and then added. Otherwise a new transaction is created in tempBinder,
     * each file in attachmentsMap is attached to it in turn, and only then is it added.
     */
    override fun commitFlow() {
        Log.d(TAG, "createActionAsFlowStep: will be added around $currentStep")
        val fileApi = TransactionListInteractor()
        fileApi.setBinder(tempBinder)
        if (binderTemplate != null) {
            Log.d(TAG, "createActionAsFlowStep: create from content library")
            val workspace = selectedItem
            if (workspace != null) {
                val objectInteractor = BinderTransactionInteractorImpl()
                objectInteractor.bind(workspace, null)
                updateTempBaseObject(
                    workspace, objectInteractor, 10, object : ResultCallback2<Boolean> {
                        override fun onResult(response: Boolean?) {
                            Log.d(TAG, "updateTempBaseObject: success")
                            onCreateFlowStepSuccess()
                            addStep(workspace)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            Log.e(TAG, "updateTempBaseObject: errorCode=$errorCode, message=$message")
                            commitState.postValue(CommitState.FAILED)
                            error.postValue(ActionCommitError(errorCode, message))
                        }
                    }
                )
            }
            if (selectedItem == null) {
                Log.w(TAG, "createActionAsFlowStep: template is not ready.")
            }
        } else {
            Log.d(TAG, "createActionAsFlowStep: create new")
            fileApi.createTransactionWithOptions(
                actionData, true, object : ResultCallback2<Transaction> {
                    override fun onResult(transaction: Transaction?) {
                        Log.d(TAG, "createTransaction: success")
                        viewModelScope.launch {
                            createReferences(
                                fileApi, tempBinder, transaction!!, attachmentsMap.values.iterator()
                            ) { addStep(transaction) }
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "createTransaction: errorCode=$errorCode, message=$message")
                        commitState.postValue(CommitState.FAILED)
                        error.postValue(ActionCommitError(errorCode, message))
                    }
                })
        }
    }

    // Adds the created transaction as a flow step once the binder is synced and a view token is available.
    private fun addStep(transaction: Transaction) {
        viewModelScope.launch {
            syncBinder()
            val viewToken = getViewToken()
            // An empty token fails the commit with code 500 and stops. When createFlowStep
            // succeeds, the template binder is released and editing ends.
            if (TextUtils.isEmpty(viewToken)) {
                commitState.postValue(CommitState.FAILED)
                error.postValue(ActionCommitError(500, "invalid view token"))
                return@launch
            }
            if (createFlowStep(transaction, viewToken!!)) {
                val template = binderTemplate
                if (template != null) {
                    BinderUtil.releaseBinder(BinderObject(template.objectId), null)
                }
                setEditing(false)
            }
        }
    }

    /**
     * Despite its name, this loads data for editing. An existing object is watched by
     * objectSubscriber and read directly; if it is a mocked template object, it is first copied
     * into tempBinder. Without an object, the content library template's binder is fetched, and
     * once it is up to date the template is copied into tempBinder, becomes selectedItem and is
     * read. Loading starts at INIT, and an error along the way reports FAILURE.
     */
    override fun commitTemplate() {
        Log.d(TAG, "createFromActionTemplate: ")
        val actionObj = currentItem
        if (actionObj != null) {
            loadEvents.postValue(LoadState.INIT)
            objectSubscriber = ActionObjectSubscriber()
            objectSubscriber!!.subscribe(actionObj)
            if (actionObj.isTemplate) {
                Log.d(TAG, "createFromActionTemplate: editing mock transaction object...")
                copyMockedTransactionToTempBinder(actionObj)
            } else {
                Log.d(TAG, "createFromActionTemplate: editing transaction object...")
                readData(actionObj) { updatedTransaction -> loadAttachments(updatedTransaction) }
            }
            return
        }
        val template = binderTemplate
        if (template != null) {
            loadEvents.postValue(LoadState.INIT)
            binderInteractor = BinderInteractorImpl()
            binderInteractor!!.addBinderCallbacks(object : BinderService.BinderEventListener {
                override fun onUpToDate(upToDate: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess: ")
                    retrieveDataFromTemplate(template)
                    val fileApi = TransactionListInteractor()
                    fileApi.setBinder(binderInteractor?.binderSettings)
                    fileApi.copyTransactionTo(template, tempBinder, true, object : ResultCallback2<Transaction> {
                        override fun onResult(response: Transaction?) {
                            selectedItem = response
                            readData(response!!) { copied -> loadAttachments(copied) }
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            loadEvents.postValue(LoadState.FAILURE)
                        }
                    })
                }

                override fun onUpToDateFailed(code: Int, message: String?) {
                    loadEvents.postValue(LoadState.FAILURE)
                }
            }, null)
            binderInteractor!!.fetchBinderById(template.objectId, null)
        }
    }

    /**
     * Commits edits to an existing action. If nothing changed, no reopen was asked and no action
     * template is ready, then either only the preparation settings are pushed to the flow step
     * (when isNotVideoMode) or the commit simply ends as COMMITTED. A template object edits its
     * base object once that has started, or else its tempBinder copy; any other object goes
     * straight to editActionCore.
     */
    override fun commitWorkflow() {
        Log.d(TAG, "editAction: ")
        var reopenReviewer = false
        val editing = currentItem!!
        // actionData.isStarted mirrors editing.isEnded and is passed on to fetchTransactionList
        // and startTransaction.
        actionData.isStarted = editing.isEnded
        // Reopening a reviewer applies only to type 10 actions that have not ended; finishEdit
        // submits the reopen after the update.
        if (actionData.isReopen && !editing.isEnded && editing.type == 10) {
            reopenReviewer = true
        }
        if (!isContentChanged(editing) && !actionData.isReopen && !isActionTemplateReady()) {
            if (isNotVideoMode()) {
                updateFlowStep(
                    null, null, null, null,
                    FlowStepTemplate(
                        runtimeEditingEnable = isPreparationEnabled(),
                        preparer = editor
                    ),
                    false, false
                )
            } else {
                Log.w(TAG, "editAction: no content changed!")
                commitState.postValue(CommitState.COMMITTED)
            }
            return
        }
        val interactor = BinderTransactionInteractorImpl()
        interactor.bind(editing, null)
        if (editing.isTemplate) {
            Log.d(TAG, "editAction: editing not-started flow step...")
            val step = editing.workflowStep
            if (step != null) {
                val stepBaseObject = step.baseObject
                // Once the flow step's base object is a real transaction, the edit goes to it: the
                // due date is recomputed with the weekend flag, and the base object's own reminder
                // is kept.
                if (stepBaseObject is Transaction && !stepBaseObject.isTemplate) {
                    val baseObj = step.baseObject as? Transaction
                    if (baseObj != null) {
                        Log.d(TAG, "editAction: base object became in-progress.")
                        actionData.dueDate =
                            calculateExpiry(actionData.dueDate, actionData.excludeWeekends)
                        actionData.reminderTime = baseObj.myReminderTime
                        val baseInteractor = BinderTransactionInteractorImpl()
                        baseInteractor.bind(baseObj, null)
                        editActionCore(reopenReviewer, baseObj, baseInteractor)
                        return
                    }
                }
            }
            Log.d(TAG, "editAction: actionTemplateCopy=${selectedItem.toString()}")
            val workspace = selectedItem
            if (workspace != null) {
                val tmpInteractor = BinderTransactionInteractorImpl()
                tmpInteractor.bind(workspace, null)
                // The copy is updated with status 0. If it reports no change and isNotVideoMode is
                // false, the commit ends. Otherwise editing ends, the binder is synced, and the
                // flow step gets the new title, description and due settings.
                updateTempBaseObject(
                    workspace, tmpInteractor, 0, object : ResultCallback2<Boolean> {
                        override fun onResult(changed: Boolean?) {
                            Log.d(TAG, "updateTempBaseObject: changed=$changed")
                            if (changed != true && !isNotVideoMode()) {
                                Log.d(TAG, "updateTempBaseObject: do nothing")
                                commitState.postValue(CommitState.COMMITTED)
                            } else {
                                setEditing(false)
                                viewModelScope.launch {
                                    syncBinder()
                                    updateFlowStep(
                                        actionData.title, actionData.description,
                                        DueConfig(actionData.dueDate, actionData.dueInTimeframe),
                                        actionData.excludeWeekends, null, false
                                    )
                                }
                            }
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            Log.e(TAG, "updateTempBaseObject: errorCode=$errorCode, message=$message")
                            commitState.postValue(CommitState.FAILED)
                            error.postValue(ActionCommitError(errorCode, message))
                        }
                    }
                )
            }
        } else {
            editActionCore(reopenReviewer, editing, interactor)
        }
    }

    /**
     * Decides whether the edit reopens the action: a finished step, an assignee change that needs
     * a reopen, or a new editor. A type 40 action that will reopen has its meeting deleted first;
     * deleteMeet continues with the update whether or not the deletion succeeds.
     */
    private fun editActionCore(
        reopenReviewer: Boolean,
        editing: Transaction,
        interactor: BinderTransactionInteractor
    ) {
        Log.d(TAG, "editAction: editing base object...")
        editorChanged = isEditorChanged(editing)
        shouldReopenByLocal = hasFinishedSteps(editing) || needReopenForAssignees(editing) || editorChanged
        Log.d(TAG, "editAction: shouldReopenByLocal=$shouldReopenByLocal")
        if (actionData.actionType == 40 && shouldReopenByLocal) {
            deleteMeet { updateToServer(interactor, reopenReviewer, editing) }
        } else {
            updateToServer(interactor, reopenReviewer, editing)
        }
    }

    /**
     * Once the base object is updated, a reopen goes through updateStatus. Type 75 is the
     * exception and, like a plain edit, goes straight to finishEdit. The changed result becomes
     * the notify flag.
     */
    private fun updateToServer(
        interactor: BinderTransactionInteractor,
        reopenReviewer: Boolean,
        editing: Transaction
    ) {
        Log.d(TAG, "editAction: updateToServer")
        updateBaseObject(editing, interactor) { changed ->
            if (shouldReopenByLocal && editing.type != 75) {
                updateStatus(reopenReviewer, interactor, changed)
            } else {
                finishEdit(reopenReviewer, changed)
            }
        }
    }

    /**
     * Both outcomes run onComplete, so a failed deletion is only logged and the save continues.
     */
    private fun deleteMeet(onComplete: (() -> Unit)?) {
        Log.d(TAG, "deleteMeet: ")
        val transaction = currentItem
        if (transaction != null) {
            FenvaRiaClient.deleteMeet(
                viewModelScope,
                transaction,
                transaction.objectId,
                transaction.sequence,
                {
                    Log.e(TAG, "deleteMeet: Success")
                    onComplete?.invoke()
                },
                { errorCode, message ->
                    Log.e(TAG, "deleteMeet: errorCode=$errorCode, message=$message")
                    onComplete?.invoke()
                })
        }
    }

    /**
     * Ends an edit. The reviewer reopen is submitted without waiting for its result. A flow step
     * finishes through updateFlowStep, which posts COMMITTED itself; otherwise an ActionEvent is
     * posted only when notify is true, and then COMMITTED is posted.
     */
    private fun finishEdit(reopenReviewer: Boolean, notify: Boolean) {
        if (reopenReviewer) {
            reopenReviewerStep(currentItem!!)
        }
        if (currentItem?.workflowStep != null) {
            updateFlowStep(actionData.title, actionData.description, null, null, null, true)
        } else {
            if (notify) {
                val transaction = currentItem
                if (transaction != null) {
                    val event = ActionEvent(if (transaction.workflowStep != null) 230 else 229)
                    EventBus.getDefault().post(event)
                }
            }
            commitState.postValue(CommitState.COMMITTED)
        }
    }

    /**
     * Chooses the sub type and preparation flag: a type 40 action with preparation sends 5 and
     * true, a changed editor sends 5 and false, and anything else sends 0 and false. After the
     * call, a requested reopen reopens the flow step first, and finishEdit runs once that
     * completes.
     */
    private fun updateStatus(
        reopenReviewer: Boolean,
        interactor: BinderTransactionInteractor,
        notify: Boolean
    ) {
        val transaction = currentItem
        var subType = 5
        val preparationEnabled: Boolean
        if (transaction != null && transaction.type == 40 && isPreparationEnabled()) {
            preparationEnabled = true
        } else if (editorChanged) {
            preparationEnabled = false
        } else {
            preparationEnabled = false
            subType = 0
        }
        interactor.fetchTransactionList(actionData.isStarted, subType, preparationEnabled, object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                if (actionData.isReopen) {
                    reopenFlowStep(currentItem?.workflowStep) { finishEdit(reopenReviewer, notify) }
                } else {
                    finishEdit(reopenReviewer, notify)
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "updateTempBaseObject: errorCode=$errorCode, message=$message")
                commitState.postValue(CommitState.FAILED)
                error.postValue(ActionCommitError(errorCode, message))
            }
        })
    }

    /**
     * Takes the first type 200 step of allStepsData and submits its reopen action with no
     * callback. Without such a step or action, nothing happens.
     */
    private fun reopenReviewerStep(transaction: Transaction) {
        val reviewerStep = transaction.allStepsData.firstOrNull { it.type == 200 }
        if (reviewerStep != null) {
            val reopenAction = reviewerStep.actions.firstOrNull { it.type == "ACTION_TYPE_REOPEN" }
            if (reopenAction != null) {
                BinderTransactionInteractor().apply { bind(transaction, null) }.submitStep(reviewerStep, reopenAction, 0, null, null, null, false, null)
            }
        }
    }

    /**
     * Refuses a deleted action with 404, and a completed one with 409 unless it is reopening,
     * posting FAILED in both cases. Otherwise it syncs attachments: each unsubmitted reference
     * whose file is no longer in attachmentsMap is deleted without waiting, and the files left in
     * the map copy are attached one at a time before updateBaseObjectCore runs. Example: with map
     * {f1, f3} and references holding f1 and f2, the f2 reference is deleted and f3 is attached.
     */
    private fun updateBaseObject(
        editing: Transaction,
        interactor: BinderTransactionInteractor,
        callback: (Boolean) -> Unit
    ) {
        if (editing.isDeleted) {
            Log.d(TAG, "updateBaseObject: action deleted.")
            commitState.postValue(CommitState.FAILED)
            error.postValue(ActionCommitError(404, "Action was deleted"))
            return
        }
        if (editing.isCompleted && !actionData.isReopen) {
            Log.d(TAG, "updateBaseObject: action completed or declined.")
            commitState.postValue(CommitState.FAILED)
            error.postValue(ActionCommitError(409, "Unable to save changes"))
            return
        }
        Log.d(TAG, "updateBaseObject: checking attachments...")
        val attachments = attachmentsMap.toMutableMap()
        val fileRefs = editing.getReferences { ref -> !ref.isSubmitted }
        for (fileRef in fileRefs) {
            for (refFile in fileRef.referenceFiles) {
                val file = attachmentsMap.values.firstOrNull { it == refFile }
                if (file == null) {
                    deleteAttachmentsFromBase(
                        editing, binder!!, listOf(fileRef), null
                    )
                    Log.d(TAG, "updateBaseObject: one attachment deleted!")
                } else {
                    attachments.values.removeIfCompatible { it == file }
                }
            }
        }
        if (attachments.isNotEmpty()) {
            Log.d(TAG, "updateBaseObject: " + attachments.size + " attachments added!")
            val attachFileApi = TransactionListInteractor()
            attachFileApi.setBinder(tempBinder)
            createReferences(
                attachFileApi, binder!!, editing, attachments.values.iterator()
            ) { updateBaseObjectCore(interactor, editing, callback) }
        } else {
            Log.d(TAG, "updateBaseObject: no new files added!")
            updateBaseObjectCore(interactor, editing, callback)
        }
    }

    /**
     * Order matters: onCreateFlowStepSuccess wraps the reset, and the field update runs only after
     * the reset succeeds.
     */
    private fun updateBaseObjectCore(
        interactor: BinderTransactionInteractor,
        editing: Transaction,
        callback: (Boolean) -> Unit
    ) {
        onCreateFlowStepSuccess {
            resetTransaction(editing, interactor) {
                updateBaseObjectWithChanges(editing, interactor, callback)
            }
        }
    }

    /**
     * Type 75 and sub type 5 skip the sync and continue at once. A sync failure marks the commit
     * FAILED, and the callback is not run.
     */
    private fun resetTransaction(
        editing: Transaction,
        interactor: BinderTransactionInteractor,
        callback: (() -> Unit)?
    ) {
        if (editing.type != 75 && editing.transactionSubType != 5) {
            interactor.syncTransactions(object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    Log.d(TAG, "reset: success")
                    callback?.invoke()
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "reset: errorCode=$errorCode, message=$message")
                    commitState.postValue(CommitState.FAILED)
                    error.postValue(ActionCommitError(errorCode, message))
                }
            })
        } else if (callback != null) {
            callback.invoke()
        }
    }

    private fun updateBaseObjectWithChanges(
        editing: Transaction,
        interactor: BinderTransactionInteractor,
        callback: (Boolean) -> Unit
    ) {
        // The sub type sent is 10 for a sub type 5 action whose preparation was turned off, 5 for
        // a type 40 action with preparation that is being reopened locally, and 0 otherwise.
        val subType = if (editing.transactionSubType == 5 && !isPreparationEnabled()) {
            10
        } else if (isPreparationEnabled() && editing.type == 40 && isReopenByLocal()) {
            5
        } else {
            0
        }
        // Due dates are compared by calendar day only, so a time change within the same day is not
        // sent. An unchanged date is sent as -1, and each other field is sent as null when
        // unchanged.
        val dueDateChanged = !DateUtil.isSameDay(actionData.dueDate, editing.dueDate)
        // The folder counts as changed here only when the action has attachment references. On
        // success, the folder built from editing.customFolderId is removed.
        val customFolderChanged =
            isCustomFolderChanged(editing) && editing.getAttachmentReferences().isNotEmpty()
        Log.d(TAG, "updateBaseObject: dueDateChanged=$dueDateChanged")
        val title =
            if (!TextUtils.equals(actionData.title, editing.title)) actionData.title else null
        val summary =
            if (!TextUtils.equals(actionData.description, editing.description)) actionData.description else null
        val expiry = if (dueDateChanged) actionData.dueDate else -1L
        val customFolderEnabled: Boolean? =
            if (actionData.customFolderEnabled != editing.hasCustomFolder()) actionData.customFolderEnabled else null
        val customFolderId =
            if (actionData.customFolderEnabled && actionData.customFolderId != editing.customFolderId) actionData.customFolderId else null
        val customData = if (isCustomDataChanged(editing)) actionData.customData else null
        val allowDecline: Boolean? =
            if (editing.isDeclineEnabled != actionData.allowDeclineOption) actionData.allowDeclineOption else null
        interactor.startTransaction(
            title, summary, expiry, subType, customFolderEnabled,
            customFolderId, customFolderChanged, customData,
            { transaction, steps, stepGroups -> fillObjStepsRequest(transaction, steps, stepGroups) },
            true, actionData.isStarted, isActionTemplateReady(), isPreparationEnabled(), editor, allowDecline,
            object : ResultCallback2<Boolean> {
                override fun onResult(response: Boolean?) {
                    val result = response!!
                    Log.d(TAG, "updateBaseObj: result=$result")
                    if (customFolderChanged) {
                        val folder = editing.customFolderId?.let { id -> app.model.Folder().apply { objectId = editing.objectId; setItemId(id) } }
                        if (folder != null) {
                            interactor.removeFolder(folder, null)
                        }
                    }
                    if (editing.type == 50) {
                        // For type 50, submitted references whose stepId matches no step's
                        // sequence are deleted without waiting.
                        val files = editing.getReferences { ref -> ref.isSubmitted }
                        if (files.isNotEmpty()) {
                            Log.d(TAG, "updateBaseObj: submitted files exist.")
                            val stepSequences = editing.steps.map { it.sequence }
                            val toRemove = files.filter { file -> !stepSequences.contains(file.stepId) }
                            if (toRemove.isNotEmpty()) {
                                Log.d(
                                    TAG,
                                    "updateBaseObj: deleting the files have been submitted and are bound to the steps"
                                )
                                deleteAttachmentsFromBase(
                                    editing, binder!!, toRemove, null
                                )
                            }
                        }
                    }
                    // The interactor's Boolean result becomes the notify flag, and it is passed on
                    // only after the reminder step.
                    refreshTransactionOnly(editing) { callback.invoke(result) }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "updateBaseObj: errorCode=$errorCode, message=$message")
                    commitState.postValue(CommitState.FAILED)
                    error.postValue(ActionCommitError(errorCode, message))
                }
            }
        )
    }

    /**
     * Saves the flow step settings and ends the commit. On success it posts event 246 when an
     * action template is ready, or 230 otherwise, then posts COMMITTED. The step used is
     * workflowStep or, failing that, the current object's workflow step.
     */
    internal fun updateFlowStep(
        title: String?,
        subtitle: String?,
        dueCfg: DueConfig?,
        excludeWeekends: Boolean?,
        flowStepTemplate: FlowStepTemplate?,
        isStartedStep: Boolean,
        isActionChange: Boolean = true
    ) {
        val current = currentItem
        val isUploadAction = current != null && current.type == 30
        val interactor = BinderTransactionInteractorImpl()
        interactor.bind(currentItem, null)
        val step = workflowStep ?: currentItem?.workflowStep
        // The custom folder settings go out only for type 30 actions when the call is an action
        // change. allowDecline goes out only when isContentChanged reports a change.
        val customFolderEnabled = if (isUploadAction && isActionChange) actionData.customFolderEnabled else null
        val customFolderId = if (isUploadAction && isActionChange) actionData.customFolderId else null
        val flowStepOption = flowStepOption
        val actionTemplateReady = isActionTemplateReady()
        val editingTransaction = currentItem
        interactor.updateFlowStepConfig(
            step, title, subtitle, dueCfg, excludeWeekends, customFolderEnabled, customFolderId, flowStepOption,
            flowStepTemplate, isStartedStep, actionTemplateReady,
            if (editingTransaction != null && isContentChanged(editingTransaction)) actionData.allowDeclineOption else null,
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    Log.d(TAG, "updateFlowStep: ")
                    val event = if (isActionTemplateReady()) ActionEvent(246) else ActionEvent(230)
                    EventBus.getDefault().post(event)
                    commitState.postValue(CommitState.COMMITTED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "updateFlowStep: errorCode=$errorCode, message=$message")
                    commitState.postValue(CommitState.FAILED)
                    error.postValue(ActionCommitError(errorCode, message))
                }
            })
    }

    /**
     * Works like updateBaseObject, but on the tempBinder copy. References missing from
     * attachmentsMap are deleted without waiting and new files are attached first; then
     * saveToServer updates the content library template, and then updateTempBaseObjectCore sends
     * the rest. Any attachment change is passed on so that fillObjStepsRequest reports a change.
     */
    private fun updateTempBaseObject(
        transaction: Transaction,
        interactor: BinderTransactionInteractor,
        status: Int = 0,
        callback: ResultCallback2<Boolean>,
        forceUpdateSteps: Boolean = false
    ) {
        Log.d(TAG, "updateTempBaseObject: status=$status")
        var attachmentsChanged = false
        Log.d(TAG, "updateTempBaseObject: checking attachments...")
        val attachments = attachmentsMap.toMutableMap()
        val references = transaction.getReferences { ref -> !ref.isSubmitted }
        for (reference in references) {
            for (refFile in reference.referenceFiles) {
                val file = attachmentsMap.values.firstOrNull { it == refFile }
                if (file == null) {
                    deleteAttachmentsFromBase(transaction, tempBinder, listOf(reference), null)
                    Log.d(TAG, "updateTempBaseObject: one attachment deleted!")
                    attachmentsChanged = true
                } else {
                    attachments.values.removeIfCompatible { it == file }
                }
            }
        }
        if (attachments.isNotEmpty()) {
            Log.d(TAG, "updateTempBaseObject: attachments added!")
            attachmentsChanged = true
            val fileApi = TransactionListInteractor()
            fileApi.setBinder(tempBinder)
            createReferences(fileApi, tempBinder, transaction, attachments.values.iterator()) {
                saveToServer(interactor) {
                    updateTempBaseObjectCore(
                        transaction, interactor, status, callback, attachmentsChanged, forceUpdateSteps
                    )
                }
            }
        } else {
            Log.d(TAG, "updateTempBaseObject: no new files added!")
            saveToServer(interactor) {
                updateTempBaseObjectCore(
                    transaction, interactor, status, callback, attachmentsChanged, forceUpdateSteps
                )
            }
        }
    }

    /**
     * The old due settings come from currentItem when there is one, and from the copy itself
     * otherwise. Each field is sent only when it differs, else as null. The custom folder changed
     * flag is always false here, and callback receives the interactor's Boolean result, which
     * commitWorkflow reads as changed.
     */
    private fun updateTempBaseObjectCore(
        transaction: Transaction,
        interactor: BinderTransactionInteractor,
        status: Int,
        callback: ResultCallback2<Boolean>,
        attachmentsChanged: Boolean,
        forceUpdateSteps: Boolean
    ) {
        val oldDueCfg = DueConfig()
        val oldExcludeWeekends: Boolean
        if (currentItem != null) {
            oldDueCfg.dueDate = currentItem!!.dueDate
            oldDueCfg.dueInTimeframe = currentItem!!.dueInTimeframe
            oldExcludeWeekends = currentItem!!.excludeWeekends()
        } else {
            oldDueCfg.dueDate = transaction.dueDate
            oldDueCfg.dueInTimeframe = transaction.dueInTimeframe
            oldExcludeWeekends = transaction.excludeWeekends()
        }
        val newDueCfg = DueConfig(actionData.dueDate, actionData.dueInTimeframe)
        val newExcludeWeekends = actionData.excludeWeekends
        Log.d(
            TAG,
            "updateTempBaseObject: oldDueCfg=$oldDueCfg, newDueCfg=$newDueCfg, oldExcludeWeekends=$oldExcludeWeekends, newExcludeWeekends=$newExcludeWeekends"
        )
        interactor.updateBaseObj(
            if (!TextUtils.equals(actionData.title, transaction.title)) actionData.title else null,
            if (!TextUtils.equals(actionData.description, transaction.description)) actionData.description else null,
            if (oldDueCfg != newDueCfg) newDueCfg else null,
            if (oldExcludeWeekends != newExcludeWeekends) newExcludeWeekends else null,
            status,
            if (actionData.customFolderEnabled != transaction.hasCustomFolder()) actionData.customFolderEnabled else null,
            if (actionData.customFolderEnabled && actionData.customFolderId != transaction.customFolderId) actionData.customFolderId else null,
            false,
            if (isCustomDataChanged(transaction)) actionData.customData else null,
            { target, steps, stepGroups ->
                fillObjStepsRequest(target, steps, stepGroups, attachmentsChanged, forceUpdateSteps)
            },
            false,
            false,
            isActionTemplateReady(),
            isPreparationEnabled(),
            editor,
            if (transaction.isDeclineEnabled != actionData.allowDeclineOption) actionData.allowDeclineOption else null,
            callback
        )
    }

    /**
     * Wraps uploadResource in a suspend call: success resumes with true and an error resumes with
     * false, rather than raising an exception.
     */
    private suspend fun updateResource(transaction: Transaction, resource: TxnResource): Boolean =
        suspendCoroutine { continuation ->
            val interactor = BinderTransactionInteractorImpl()
            interactor.bind(transaction, null)
            interactor.uploadResource(resource, object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    continuation.resume(true)
                }

                override fun onError(errorCode: Int, message: String?) {
                    continuation.resume(false)
                }
            })
        }

    /**
     * Only mocked template objects are copied; anything else ends loading as SUCCESS with nothing
     * read. The workflow step's temporary board view token is used to read the board that holds
     * the real object.
     */
    private fun copyMockedTransactionToTempBinder(transaction: Transaction) {
        if (!transaction.isTemplate) {
            Log.w(TAG, "copyMockedTransactionToTempBinder: must be mocked transaction object.")
            loadEvents.postValue(LoadState.SUCCESS)
            return
        }
        Log.d(TAG, "copyMockedTransactionToTempBinder: mocked transaction -> $transaction")
        val viewTokenInteractor = ViewTokenInteractorImpl()
        viewTokenInteractor.setViewToken(transaction.workflowStep.tmpBoardViewToken)
        viewTokenInteractor.readBoard(null, object : ResultCallback2<BinderObject> {
            override fun onResult(board: BinderObject?) {
                findTransactionObject(viewTokenInteractor, transaction, board!!)
            }

            override fun onError(errorCode: Int, message: String?) {
                loadEvents.postValue(LoadState.FAILURE)
            }
        })
    }

    /**
     * The object found by the mocked object's sequence becomes selectedItem. It is copied into
     * tempBinder with the mocked steps' assignees, in step order. The copy's result is not kept;
     * readData then reads the mocked object and pairs its assignees with selectedItem's steps.
     */
    private fun findTransactionObject(
        viewTokenInteractor: ViewTokenInteractorImpl,
        mockedObj: Transaction,
        board: BinderObject
    ) {
        viewTokenInteractor.findTransactionObject(mockedObj.sequence, object : ResultCallback2<Transaction> {
            override fun onResult(response: Transaction) {
                Log.d(TAG, "findTransactionObject: copying to " + tempBinder.objectId + "...")
                selectedItem = response
                val fileApi = TransactionListInteractor()
                fileApi.setBinder(board)
                val assignees = mockedObj.steps.map { it.assignee }
                val current = currentItem
                val currentSteps = current?.steps
                // Placeholder assignee steps hand their agent config on to the copy, keyed by
                // step sequence (copyTransactionWithOptions' agentConfigs). Without a binder the map is null.
                val stepMap = if (current != null && currentSteps != null) {
                    currentSteps.filter { it.assignee.isPlaceholder }
                        .associate { it.sequence to it.agentConfig }
                } else {
                    null
                }
                fileApi.copyTransactionWithOptions(
                    response, tempBinder, assignees, true, response.myReminderTime, false, stepMap, null,
                    object : ResultCallback2<Transaction> {
                        override fun onResult(copied: Transaction?) {
                            readData(mockedObj) { transaction -> loadAttachments(transaction) }
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            loadEvents.postValue(LoadState.FAILURE)
                        }
                    })
            }

            override fun onError(errorCode: Int, message: String) {
                loadEvents.postValue(LoadState.FAILURE)
            }
        })
    }

    /**
     * Files are attached here only when there is no tempBinder copy; when a copy exists,
     * updateTempBaseObject has already attached them to it.
     */
    private fun copyTransaction(interactor: BinderFileInteractor, transaction: Transaction?) {
        Log.d(TAG, "copyTransaction: ")
        if (attachmentsMap.isNotEmpty() && selectedItem == null) {
            createReferences(
                interactor, tempBinder, transaction!!, attachmentsMap.values.iterator()
            ) { copyTransactionTo(interactor, transaction) }
        } else {
            copyTransactionTo(interactor, transaction)
        }
    }

    private fun copyTransactionTo(interactor: BinderFileInteractor, transaction: Transaction?) {
        val source = transaction!!
        val board = binder!!
        // Wrappers without an assignee are left out, and the rest go in wrapper order.
        val assignees = stepWrappers.filter { it.assignee != null }.map { it.assignee }
        interactor.copyTransactionWithOptions(
            source, board, assignees, true, actionData.reminderTime, true, null, null,
            object : ResultCallback2<Transaction> {
                override fun onResult(response: Transaction?) {
                    Log.d(TAG, "copyTransactionTo: success")
                    val template = binderTemplate
                    if (template != null) {
                        BinderUtil.releaseBinder(BinderObject(template.objectId), null)
                    }
                    onTransactionCopied(response)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                    commitState.postValue(CommitState.FAILED)
                    error.postValue(ActionCommitError(errorCode, message))
                }
            })
    }

    /**
     * Runs after a successful copy; by default it just ends the commit as COMMITTED.
     */
    open fun onTransactionCopied(transaction: Transaction?) {
        commitState.postValue(CommitState.COMMITTED)
    }
}

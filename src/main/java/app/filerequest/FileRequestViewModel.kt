/*
 * Runs a file-request action: building its uploader and reviewer steps, turning edits into JSON
 * step and step-group change entries, tracking the files attached to the request, and submitting
 * step actions. For a new request, loadInitialData builds steps directly into actionData. For an
 * existing transaction, fillObjStepsRequest compares the assignee list, execution orders and
 * reviewerEnabled with the transaction and appends delete, update or create entries. Files flow
 * from onFileAttached through localFileList and onBinderFilesUpdated into addServerFileAttachment,
 * which rewrites uploadedFiles. loadAttachments rebuilds attachments and uploadedFiles from the
 * transaction's references and starts the folder subscription that reports created files.
 * submitAction drives commitState through COMMITTING to COMMITTED or a failure status, reassigning
 * team-owned steps to the current user first.
 */
package app.filerequest

import android.text.TextUtils

import androidx.lifecycle.MutableLiveData

import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderFileFolderService
import app.binder.BinderInteractor2
import app.binder.BinderTransactionInteractor as BinderTransactionInteractorImpl
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.binder.TransactionListInteractor

import app.image.BinderActionUtil

import app.model.File2 as BinderFile
import app.model.BoardUserGroup as BinderMember
import app.model.BinderPage
import app.model.BinderReference
import app.model.Board as ElementData
import app.model.Folder
import app.model.Transaction

import app.transaction.TransactionPresenter

import app.update.ApprovalMode
import app.update.AssigneeType
import app.update.ExecutionOrder
import app.update.StepGroup
import app.update.StepWrapper

import action.await.TransactionStepViews

import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.createStepGroup
import com.belrazo.binder.ui.action.getAssigneeGroup
import com.belrazo.binder.ui.action.getCompletionType
import com.belrazo.binder.ui.action.getReviewerCompletionType
import com.belrazo.binder.ui.action.getReviewerSteps

import com.belrazo.util.Log

import flow.Attachment
import flow.StepList

import org.json.JSONArray
import org.json.JSONObject

import java.util.UUID

private const val TAG = "FileRequestViewModel"

/**
 * Most shared state used here comes from TransactionViewModel: assignees, attachments,
 * uploadedFiles (attachment uuid to file), uploadErrors, actionData, commitState, binder and
 * currentItem.
 */
class FileRequestViewModel : TransactionViewModel() {

    /** The file request its upload screen uploads to; not an edited item (currentItem). */
    override var transaction: Transaction? = null

    /**
     * Guards subscribeFolderUpdates so the folder subscription is created at most once per view
     * model; nothing shown here resets it.
     */
    private var isSubscribed = false

    /**
     * When true, removeAttachment hands over to the superclass and onFileAttached ignores uploads,
     * so the reference bookkeeping below is skipped.
     */
    var isSupportFiles = false

    /**
     * Passed to listFiles when a server file is added to the transaction.
     */
    var parentFolderId: String? = null

    /**
     * Created lazily by getTransactionInteractor and released in onCleared; declared as the
     * interface but always holds the concrete interactor created there.
     */
    private var transactionInteractor: BinderInteractor2? = null
    /**
     * Set by the first successful subscribeFolderUpdates call and cleared in onCleared.
     */
    private var folderSubscription : BinderFileFolderService? = null

    /**
     * Controls whether reviewer steps exist: loadInitialData stops after the uploaders when false,
     * and fillObjStepsRequest then deletes existing reviewer steps and the reviewer group.
     * retrieveDataFromTemplate sets it from the template.
     */
    var reviewerEnabled = true

    /**
     * Files attached before a server copy exists; each one waits here until onBinderFilesUpdated
     * reports an equal server file, then it is removed and attached to the transaction.
     */
    private val localFileList = arrayListOf<BinderFile>()

    /** Which list the multiple-assignee screen edits: the uploaders first, then the reviewers. */
    var assigneeType: AssigneeType = AssigneeType.UPLOADER

    /**
     * Set to true whenever references are created or deleted on the transaction, either through
     * the interactor listener or after removeAttachment's server delete succeeds.
     */
    val attachmentsChanged = MutableLiveData<Boolean>()

    /**
     * Returns at once when there is no transaction. Otherwise it lists serverFile into the
     * transaction, and on success each uploadedFiles entry whose value equals serverFile is
     * repointed to the returned file. Only the first returned reference is read. If it holds
     * several files, matching entries end up pointing at the last one. An empty response or an
     * error leaves uploadedFiles unchanged.
     */
    private fun addServerFileAttachment(serverFile: BinderFile) {
        Log.d(TAG, "addAttachmentTo: serverFile = {}", serverFile)


        val trx = transaction ?: return
        val interactor = TransactionListInteractor()
        interactor.setBinderInteractor(tempBinder)

        interactor.listFiles(
            binder,
            trx,
            serverFile,
            0,
            parentFolderId,
            object: ResultCallback2<List<BinderReference>>{
                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "addAttachmentTo: errorCode=$errorCode, message=$message")
                }

                override fun onResult(response: List<BinderReference>) {

                    Log.d(TAG, "addAttachmentTo: success")

                    if(response.isNotEmpty()) {
                        val files = response[0].referenceFiles
                        if(files.isNotEmpty()) {

                            for (newFile in files) {

                                // Assigning to an existing key only changes a value, so the map's
                                // key set stays as it is during the loop.
                                for ( (attachmentId, localFile) in uploadedFiles) {

                                    if(localFile == serverFile) {
                                        uploadedFiles[attachmentId] = newFile as BinderFile
                                    }
                                }
                            }
                        }
                    }

                }
            })
    }

    /**
     * These defaults apply on construction, before any template or user input changes actionData.
     */
    init {
        // init default value
        actionData.type = 30
        actionData.approvalMode = ApprovalMode.ANYONE
    }

    /**
     * Each builder returns a new StepAction on every call. Uploader steps get uploadAction;
     * reviewer steps get reopenAction followed by confirmAction, in that order.
     */
    companion object {
        fun confirmAction(): Transaction.StepAction {
            return Transaction.StepAction(
                "Button2",
                "branding",
                "Confirm",
                "this is payload field",
                "Confirmed",
                false, false, false,
                "ACTION_TYPE_CONFIRM"
            )
        }

        fun reopenAction(): Transaction.StepAction {
            return Transaction.StepAction(
                "Button1",
                "normal",
                "Reopen",
                "this is payload field",
                "reopened",
                false, false, false,
                "ACTION_TYPE_REOPEN"
            )
        }

        fun uploadAction(): Transaction.StepAction {
            return Transaction.StepAction(
                "Button1",
                "branding",
                "Upload Files",
                "this is payload field",
                "Uploaded",
                false, false, false,
                "ACTION_TYPE_UPLOAD"
            )
        }
    }
    /**
     * The random UUID gives the group an id before the server knows it, so new reviewer steps can
     * reference it in the same request.
     */
    private fun createReviewerGroup():StepGroup {
        return StepGroup(UUID.randomUUID().toString(), getReviewerCompletionType(this), "Reviewer Group")
    }

    /**
     * Appends one deletion entry per step. The result is true exactly when steps is non-empty.
     */
    private fun removeSteps(obj: JSONArray, steps: List<Transaction.Step>): Boolean {
        Log.d(TAG, "removeSteps: ")
        var changed = false
        for (s in steps) {
            val subObj = JSONObject()
            subObj.put("step_id", s.id)
            subObj.put("is_deleted", true)
            obj.put(subObj)
            changed = true
        }
        return changed
    }

    /**
     * Each wrapper produces one entry. An empty stepId with an assignee adds a "new-step" entry
     * with actions. An empty stepId with no assignee is skipped. A stepId with an assignee updates
     * that step, but only if the transaction still contains it. A stepId with no assignee is
     * deleted. onStartOrderCallback maps the wrapper's index to order_number, and setStartOrder
     * receives that number. The result is true if any entry was appended.
     */
    private fun fillStepsRequest(
        transaction: Transaction,
        obj: JSONArray,
        assignees: List<StepWrapper>,
        stepGroupID: String,
        actionsData: (actions: JSONArray) -> Unit,
        onStartOrderCallback: ((Int) -> Int)?,
        setStartOrder: ((Int) -> Unit)?
    ): Boolean {

        var changed = false

        for (index in assignees.indices) {

            val a = assignees[index]

            val subObj = JSONObject()
            // TextUtils.isEmpty treats both null and "" as a missing step id, meaning the assignee
            // has not been saved yet.
            if (TextUtils.isEmpty(a.stepId)) {
                Log.d(TAG, "fillObjStepsRequest: add new assignee")
                // add new assignee

                if (a.assignee == null) {
                    Log.w(TAG, "fillObjStepsRequest: assignee at $index is invalid!")
                    continue
                }

                // actionsData fills a fresh array for each new step, so the steps never share an
                // actions array.
                val actions = JSONArray()
                actionsData.invoke(actions)

                subObj.put("step_id", "new-step")

                if (onStartOrderCallback != null) {
                    val startOrder = onStartOrderCallback.invoke(index)
                    subObj.put("order_number", startOrder)
                    if (setStartOrder != null) {
                        setStartOrder.invoke(startOrder)
                    }
                }

                val assignee = a.assignee
                // Team members are sent by group id and everyone else by user id; the server
                // receives exactly one of the two keys.
                if (assignee is BinderMember) {
                    if (assignee.isOrgType) {
                        subObj.put("assignee_team_id", assignee.groupId)
                    } else {
                        subObj.put("assignee_user_id", assignee.userId)
                    }
                } else {
                    subObj.put("assignee_user_id", assignee!!.userId)
                }


                // Actions are sent as a JSON string, not as a nested array.
                subObj.put("actions", actions.toString())
                subObj.put("step_group_id", stepGroupID)
                obj.put(subObj)
                changed = true
            } else {
                // A wrapper that keeps its stepId but has lost its assignee acts as the deletion
                // marker handled in the else branch.
                if (a.assignee != null) {
                    val oldStep =
                        transaction.steps.firstOrNull { s -> s.id == a.stepId }
                    if (oldStep == null) {
                        Log.d(
                            TAG,
                            "fillObjStepsRequest: " + a.stepId + " is removed, ignored to update it."
                        )
                    } else {
                        Log.d(TAG, "fillObjStepsRequest: update existing assignee")
                        subObj.put("step_id", a.stepId)
                        if (onStartOrderCallback != null) {
                            val startOrder = onStartOrderCallback.invoke(index)
                            subObj.put("order_number", startOrder)

                            if (setStartOrder != null) {
                                setStartOrder.invoke(startOrder)
                            }

                        }

                        val assignee = a.assignee
                        if (assignee is BinderMember) {
                            if (assignee.isOrgType) {
                                subObj.put("assignee_team_id", assignee.groupId)
                            } else {
                                subObj.put("assignee_user_id", assignee.userId)
                            }
                        } else {
                            subObj.put("assignee_user_id", assignee!!.userId)
                        }

                        subObj.put("step_group_id", stepGroupID)

                        // The step's existing agent_config is carried over only for external-admin
                        // assignees with a non-empty config.
                        if (a.assignee!!.isExternalAdmin && oldStep.agentConfig.length > 0) {
                            subObj.put("agent_config", oldStep.agentConfig)
                        }

                        obj.put(subObj)
                        changed = true
                    }
                } else { // to remove the step
                    Log.d(TAG, "fillObjStepsRequest: remove assignee")
                    subObj.put("step_id", a.stepId)
                    subObj.put("is_deleted", true)
                    obj.put(subObj)
                    changed = true
                }
            }
        }
        return changed
    }

    /**
     * The first call creates the interactor and binds it to the transaction as it is at that
     * moment, with a listener that reacts only to attachment creation and deletion. Later calls
     * return the same instance. The listener uses setValue, which LiveData allows only on the main
     * thread.
     */
    private fun getTransactionInteractor(): BinderTransactionInteractorImpl {
        if (transactionInteractor == null) {
            transactionInteractor = BinderTransactionInteractorImpl()
            transactionInteractor!!.bind(transaction, object :BinderInteractor2.BinderInteractorListener {
                override fun onStepsAdded(addedArray: MutableList<Transaction.Step>?) {
                }

                override fun onStepsUpdated(updatedArray: MutableList<Transaction.Step>?) {
                }

                override fun onStepsDeleted(deletedArray: MutableList<Transaction.Step>?) {
                }

                override fun onAttachmentsCreated(result: MutableList<BinderReference>?) {

                    Log.d(TAG,"onAttachmentsCreated: $result")

                    attachmentsChanged.setValue(true)
                }

                override fun onAttachmentsUpdated(result: MutableList<BinderReference>?) {
                }

                override fun onAttachmentsDeleted(result: MutableList<BinderReference>?) {

                    Log.d(TAG,"onAttachmentsDeleted: $result")

                    attachmentsChanged.setValue(true)
                }

            })
        }

        return transactionInteractor as BinderTransactionInteractorImpl
    }

    /**
     * True when the template already has reviewer steps; this is used to turn reviewers on or off
     * for requests made from it.
     */
    private fun hasTemplateSteps(template: Transaction): Boolean {
        val steps = getReviewerSteps(template)
        return steps.isNotEmpty()
    }

    /**
     * Always returns true; it serves as the changed value in hasStepsChanged.
     */
    private fun markContentChanged(): Boolean {
        Log.d(TAG, "contentChanged: ")
        return true
    }

    /**
     * Does nothing without a transaction. Otherwise it makes the current user the step's assignee
     * and submits the action only after that succeeds. If reassignment fails, commitState becomes
     * FAILED and no submit happens.
     */
    private fun reassignActionToMyself(
        step: Transaction.Step,
        stepAction: Transaction.StepAction
    ) {
        transaction?.let {
            val interactor = getTransactionInteractor()
            interactor.bind(it, null)

            this.commitState.setValue(ActionStatus.COMMITTING)

            interactor.setAssignee2(
                step, MyProfileInteractorImpl.getInstance().currentUser.userId, "",
                true,

                object :ResultCallback2<Void> {
                    override fun onError(errorCode: Int, message: String) {
                        Log.i(TAG, "reassignActionToMyself onError message = $message")
                        commitState.setValue(ActionStatus.FAILED)
                    }

                    override fun onResult(result: Void?) {
                        Log.i(TAG, "reassignActionToMyself onCompleted")

                        submitStep(step, stepAction)
                    }
                })
        }
    }

    /**
     * Does nothing without a transaction. commitState goes to COMMITTING, then to COMMITTED on
     * success. An error code of 409 maps to FLOW_STEP_INVALID_STATUS, and any other error maps to
     * FAILED.
     */
    private fun submitStep(
        step: Transaction.Step, action: Transaction.StepAction
    ) {
        transaction?.let {
            val interactor = getTransactionInteractor()
            interactor.bind(it, null)

            this.commitState.setValue(ActionStatus.COMMITTING)

            interactor.submitStepAction(
                step, action, 20, null,
                object :ResultCallback2<Void> {

                    override fun onError(errorCode: Int, message: String) {
                        Log.i(TAG, "submitStep onError message = $message")
                        if (errorCode == 409) {
                            commitState.setValue(ActionStatus.FLOW_STEP_INVALID_STATUS)
                        } else {
                            commitState.setValue(ActionStatus.FAILED)
                        }
                    }

                    override fun onResult(result: Void?) {
                        Log.i(TAG, "submitStep onCompleted")
                        commitState.setValue(ActionStatus.COMMITTED)
                    }
                })

            // This runs right after the submit request is started, not after it completes, so it
            // does not wait for the result.
            TransactionPresenter.sendCallbackUrl(it, step, action)
        }
    }


    /**
     * Removes the server reference that holds the attachment's file, if one exists. Otherwise it
     * only reports the removal locally through removedFileEvents.
     */
    override fun removeAttachment(a: Attachment?) {

        if(isSupportFiles) {
            Log.d(TAG, "removeAttachment: enable support files")
            super.removeAttachment(a)
            return
        }

        Log.d(TAG, "removeAttachment: fileInfo=$a")

        a?.let { fileInfo->

            val refsToDelete: ArrayList<BinderReference> = ArrayList()

            var localFile = uploadedFiles[fileInfo.uuid]

            val trx = transaction

            val references = trx?.getReferences(null)

            if (references != null) {
                // The labeled break stops at the first reference containing the file, so at most
                // one reference is deleted.
                c@for(ref in references) {
                    if(ref.referenceFiles.contains(localFile)) {
                        refsToDelete.add(ref)
                        break@c
                    }
                }
            }

            if(refsToDelete.isNotEmpty()) {

                val interactor = TransactionListInteractor()
                interactor.setBinderInteractor(binder)
                interactor.deleteReferences(transaction!!, refsToDelete, object: ResultCallback2<Void>{
                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "removeAttachment: errorCode=$errorCode, message=$message")
                    }

                    override fun onResult(result: Void?) {
                        Log.d(TAG, "removeAttachment: success")
                        attachmentsChanged.setValue(true)
                    }
                })

            } else {
                // No reference holds the file, so it never reached the transaction and there is
                // nothing to delete on the server.
                removedFileEvents.setValue(fileInfo)
            }

            // clear upload failed files info
            uploadErrors.remove(fileInfo.uuid)
        }

    }


    /**
     * reviewerEnabled is set from the template after the base data is read and before
     * applyTemplate runs.
     */
    override fun retrieveDataFromTemplate(template: Transaction) {
        super.retrieveDataFromTemplate(template)
        reviewerEnabled = hasTemplateSteps(template)
        super.applyTemplate(template)
    }

    /**
     * Only checks whether reviewer steps exist, not which ones. For example, two reviewer steps
     * with reviewerEnabled false gives true, and two reviewer steps with reviewerEnabled true
     * gives false.
     */
    override fun hasStepsChanged(transaction: Transaction): Boolean {

        val steps = getReviewerSteps(transaction)

        val changed = if (steps.isNotEmpty() && !reviewerEnabled) {
            // reviewer steps removed
            markContentChanged()
        } else if (steps.isEmpty() && reviewerEnabled) {
            markContentChanged()
        } else {
            false
        }
        Log.d(TAG, "stepsChanged: changed=$changed")
        return changed

    }

    /**
     * Each server file that equals a waiting local file is moved out of localFileList and
     * attached, so each local file is attached only once.
     */
    override fun onBinderFilesUpdated(files: MutableList<BinderFile>?) {

        Log.d(TAG, "onBinderFilesUpdated: files = {}", files)

        super.onBinderFilesUpdated(files)

        if (files != null) {

            for (f in files) {

                Log.d(TAG,"onBinderFilesUpdated: f.isServerFile = {}", f.isServerFile )

                Log.d(TAG, "onBinderFilesUpdated localFileList = {}", this.localFileList)

                if (f.isServerFile && this.localFileList.contains(f)) {
                    this.localFileList.remove(f)
                    this.addServerFileAttachment(f)
                }

            }

        }
    }

    /**
     * Server files are attached right away. Local files wait in localFileList until their server
     * copy shows up in onBinderFilesUpdated.
     */
    override fun onFileAttached(file: BinderFile) {

        if(isSupportFiles) {
            Log.d(TAG, "doActionAfterUploadFileSuccess: enable support files")
            return
        }

        Log.d(TAG, "doActionAfterUploadFileSuccess file.isServerFile = {}", file.isServerFile)


        if (file.isServerFile) {
            addServerFileAttachment(file)
        } else {
            localFileList.add(file)
            Log.d(TAG, "doActionAfterUploadFileSuccess localFileList = {}", this.localFileList)
        }
    }

    /**
     * Keeps only the attachments that have upload errors and clears uploadedFiles completely, so
     * those kept attachments lose their file mapping. The list is then refilled from all
     * references, or from the step's references when showAllFiles is false. Each BinderFile
     * becomes a new attachment keyed by a new uuid. If there is no transaction, the list is still
     * trimmed but no event is posted.
     */
    fun loadAttachments(step: Transaction.Step, showAllFiles: Boolean) {

        val uploaded: MutableList<Attachment> = ArrayList<Attachment>()

        for (a in attachments) {
            if (uploadErrors[a.uuid] != null) {
                uploaded.add(a)
            }
        }

        // keep only the attachments that have upload errors
        attachments.clear()
        uploadedFiles.clear()
        attachments.addAll(uploaded)

        val trx = transaction
        if (trx != null) {
            val references = if (showAllFiles) {
                trx.getReferences(null)
            } else {
                TransactionStepViews.getStepReferences(trx, step)
            }
            Log.d(TAG, "loadAttachment: $references")
            for (ref in references) {
                for (f in ref.referenceFiles) {
                    if (f is BinderFile) {
                        val page = f.firstPage
                        // A first page of type 60 gives an attachment built from its URL; every
                        // other file gets a blank attachment that carries only the name.
                        val fileInfo = if (page != null && page.pageType == 60) {
                            Attachment.fromUrl(page.url)
                        } else {
                            Attachment.create()
                        }
                        fileInfo.setName(f.name)
                        attachments.add(fileInfo)
                        uploadedFiles[fileInfo.uuid] = f
                        // This is called for every file, but only the first call subscribes
                        // because of isSubscribed.
                        subscribeFolderUpdates(f.parent)
                    }
                }
            }
            // Posts null, unlike onFilesCreated, which posts the single matching attachment.
            updatedFileEvents.setValue(null)
        }
    }

    /**
     * Runs in this order: delete template steps with no matching assignee; delete reviewer steps
     * when reviewers are off; settle the uploader group and the reviewer group; then, if anything
     * relevant changed, rebuild the uploader and reviewer step entries. Group ids settled in the
     * earlier steps feed the step entries. The returned flag ignores template-step deletions but
     * counts reviewer-step removal and step entries.
     */
    override fun fillObjStepsRequest(
        transaction: Transaction,
        steps: JSONArray,
        stepGroups: JSONArray,
        attachmentsChanged: Boolean,
        forceUpdateSteps: Boolean
    ): Boolean {
        var changed = false
        if (transaction.isTemplate) {
            // remove steps from that template
            val templateSteps = transaction.steps
            // A template step survives only if some assignee wrapper carries its id. For example,
            // template steps A and B with wrappers for A alone produce one deletion entry, for B.
            if (templateSteps != null && !templateSteps.isEmpty()) {
                for (s in templateSteps) {
                    val exist = assignees.any { sw ->
                        (!TextUtils.isEmpty(sw.stepId)) && (sw.stepId == s.id)
                    }
                    if (!exist) {
                        Log.d(TAG, "fillObjStepsRequest: remove $s from template")
                        val subObj = JSONObject()
                        subObj.put("step_id", s.id)
                        subObj.put("is_deleted", true)
                        steps.put(subObj)
                    }
                }
            }
        }

        // remove reviewer steps if disabled
        val reviewerSteps = getReviewerSteps(transaction)
        if (!reviewerSteps.isEmpty() && !reviewerEnabled) {
            // removeSteps comes first so the short-circuit cannot skip it.
            changed = removeSteps(steps, reviewerSteps) || changed
        }

        val isUploaderParallel = actionData.uploaderExecutionOrder == ExecutionOrder.PARALLEL
        // generate group array
        var uploaderGroupID = ""
        var stepGroupChanged = false
        val uploaderGroup = transaction.getAssigneeGroup(AssigneeType.UPLOADER)
        // In sequence with an existing group, the group is deleted. In sequence with no group,
        // nothing changes. In parallel, the group is kept, updated or created.
        if (!isUploaderParallel && uploaderGroup != null) {
            // remove uploader group
            Log.d(TAG, "fillObjStepsRequest: deleting $uploaderGroup...")
            val subObj = JSONObject()
            subObj.put("step_group_id", uploaderGroup.stepGroupId)
            subObj.put("is_deleted", true)
            stepGroups.put(subObj)
            stepGroupChanged = true
        } else if (isUploaderParallel) {
            // parallel upload
            if (uploaderGroup != null) {
                uploaderGroupID = uploaderGroup.stepGroupId
                // Only the completion type is updated on an existing group; its id is reused for
                // the steps.
                if (uploaderGroup.completionType != getCompletionType(this)) {
                    Log.d(TAG, "fillObjStepsRequest: update completion type")
                    // update completion type of uploader group
                    val subObj = JSONObject()
                    subObj.put("step_group_id", uploaderGroupID)
                    subObj.put("completion_type", getCompletionType(this))
                    stepGroups.put(subObj)
                    stepGroupChanged = true
                } else {
                    Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                }
            } else {
                // add new uploader group
                Log.d(TAG, "fillObjStepsRequest: create new step group")
                // The new group's uuid becomes the id that the uploader steps reference in this
                // same request.
                val newGroup = createStepGroup(this, "Uploader Group")
                uploaderGroupID = newGroup.uuid
                stepGroups.put(newGroup.toJson())
                stepGroupChanged = true
            }
        }

        var reviewerGroupID = ""
        val reviewerGroup = transaction.getAssigneeGroup(AssigneeType.REVIEWER)
        val isReviewerParallel = actionData.reviewerExecutionOrder == ExecutionOrder.PARALLEL

        // if reviewer is enabled, process the group
        // if reviewer is disabled, and there is existing reviewer, remove reviewer group
        // otherwise no action
        if (!this.reviewerEnabled) {
            // With reviewers off, the only group work is deleting an existing reviewer group.
            // reviewerGroupID stays empty.
            if (reviewerGroup != null) {
                // remove reviewer group
                Log.d(TAG, "fillObjStepsRequest: deleting $reviewerGroup...")
                val _subObj = JSONObject()
                _subObj.put("step_group_id", reviewerGroup.stepGroupId)
                _subObj.put("is_deleted", true)
                stepGroups.put(_subObj)
                stepGroupChanged = true
            }
        } else {
            // for reviewer steps
            if (!isReviewerParallel && reviewerGroup != null) {
                // remove reviewer group
                Log.d(TAG, "fillObjStepsRequest: deleting $reviewerGroup...")
                val _subObj = JSONObject()
                _subObj.put("step_group_id", reviewerGroup.stepGroupId)
                _subObj.put("is_deleted", true)
                stepGroups.put(_subObj)
                stepGroupChanged = true
            } else if (isReviewerParallel) {
                // parallel review
                if (reviewerGroup != null) {
                    reviewerGroupID = reviewerGroup.stepGroupId
                    if (reviewerGroup.completionType != getReviewerCompletionType(this)) {
                        Log.d(TAG, "fillObjStepsRequest: update reviewer completion type")
                        // update completion type of reviewer group
                        val subObj = JSONObject()
                        subObj.put("step_group_id", reviewerGroupID)
                        subObj.put("completion_type", getReviewerCompletionType(this))
                        stepGroups.put(subObj)
                        stepGroupChanged = true
                    } else {
                        Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                    }
                } else {
                    // add new reviewer group
                    Log.d(TAG, "fillObjStepsRequest: create new step group")
                    val newGroup = createReviewerGroup()
                    reviewerGroupID = newGroup.uuid
                    stepGroups.put(newGroup.toJson())
                    stepGroupChanged = true
                }
            }
        }
        Log.d(TAG, "fillObjStepsRequest: uploaderGroupId=$uploaderGroupID, reviewerGroupId=$reviewerGroupID, stepGroupChanged=$stepGroupChanged")

        // for steps (assignee) list
        if (stepGroupChanged
            || currentItem.let { it != null && isAssigneeChanged(it) }
            || currentItem == null && pendingStep != null
            || forceUpdateSteps
            || hasStepsChanged(transaction)
            || isSigningOrderChanged(transaction)
            || isAssigneeOptionsChanged(transaction)
        ) {
            // Each uploader's start order sets this to 100 plus that order, so after the uploader
            // pass it holds 100 plus the last uploader's order. For example, three sequential
            // uploaders get 100, 200 and 300, leaving 400, so sequential reviewers get 400 and
            // 500. Parallel uploaders all get 100, leaving 200. If no uploader gets an order, it
            // stays 100.
            var uploaderOrdering = 100
            // generate steps array
            changed = fillStepsRequest(transaction, steps,
                assignees.filter { a -> a.assigneeType == AssigneeType.UPLOADER },
                uploaderGroupID, { actions -> actions.put(uploadAction().toJson()) },
                { index ->
                    if (isUploaderParallel)
                        100
                    else (index + 1) * 100

                },
                { startOrder ->
                    // reset the order by start order
                    uploaderOrdering = (100 + startOrder)
                }) || changed

            // The trailing "|| changed" keeps each fillStepsRequest call running even when changed
            // is already true.
            changed = fillStepsRequest(transaction, steps,
                assignees.filter { a -> a.assigneeType == AssigneeType.REVIEWER },
                reviewerGroupID,
                { actions ->
                    actions.put(reopenAction().toJson())
                    actions.put(confirmAction().toJson())
                },
                {
                    //calculate the orderNumber
                    when {
                        // Parallel reviewers all share the order right after the uploaders.
                        // Sequential reviewers step up by 100 from there.
                        isReviewerParallel -> uploaderOrdering
                        else -> {
                            val orderNumber = it * 100 + uploaderOrdering
                            orderNumber
                        }
                    }

                },
                { _startOrder -> /* nothing */ })|| changed
        }

        Log.d(TAG, "fillObjStepsRequest: changed=$changed")
        return changed
    }

    /**
     * Rebuilds actionData's steps and groups from scratch for a new request, dropping wrappers
     * that have no assignee. Sequential uploaders get 100, 200 and so on, while parallel ones all
     * get 100 in one new group. Reviewers start 100 after the last step. For example, two
     * sequential uploaders give 100 and 200, so reviewers start at 300, and sequential reviewers
     * get 300 and 400.
     */
    override fun loadInitialData() {

        Log.d(TAG, "generateSteps: ")
        actionData.steps.clear()
        actionData.stepGroups.clear()

        var uploaderGroupID: String? = null

        val isMultiUploader = actionData.uploaderExecutionOrder == ExecutionOrder.PARALLEL

        Log.d(TAG, "generateMultiSteps: isParallel=$isMultiUploader")

        if (isMultiUploader) {
            val group = createStepGroup(this, "Uploader Group")
            uploaderGroupID = group.uuid
            actionData.stepGroups.add(group)
        }

        val uploaderList = assignees.filter {  a->
            a.assignee != null
        }

        val uploaders = uploaderList.filter { a->
            a.assigneeType == AssigneeType.UPLOADER
        }

        for(index in uploaders.indices) {
            val assignee = uploaders[index]

            val actions = arrayListOf<Transaction.StepAction>()
            //Add "Upload files" action
            actions.add(uploadAction())

            val s = StepList()
            s.assignee = assignee.assignee
            s.order = when {
                isMultiUploader -> 100
                else -> (index + 1) * 100
            }
            // New steps start with status 0.
            s.status = 0

            s.stepGroupId = uploaderGroupID
            for (action in actions) {
                s.actions.add(action)
            }
            actionData.steps.add(s)
        }

        // With reviewers off, only uploader steps and any uploader group are produced.
        if (!reviewerEnabled) {
            return
        }

        val isMultiReviewer = actionData.reviewerExecutionOrder == ExecutionOrder.PARALLEL

        Log.d(TAG, "generateMultiSteps: isReviewerParallel=$isMultiReviewer")

        // With reviewers enabled, at least one uploader step is needed here, because last() throws
        // on an empty list.
        var orderIndex =  actionData.steps.last().order + 100 // add gap

        var reviewerGroupID: String? = null

        if (isMultiReviewer) {
            val reviewerGroup = createReviewerGroup()
            reviewerGroupID = reviewerGroup.uuid
            actionData.stepGroups.add(reviewerGroup)
        }

        val reviewers = uploaderList.filter { a->
            a.assigneeType == AssigneeType.REVIEWER
        }

        for (index in reviewers.indices) {
            val reviewer = reviewers[index]

            val actions = ArrayList<Transaction.StepAction>()
            actions.add(reopenAction())
            actions.add(confirmAction())

            val reviewStep = StepList()
            reviewStep.assignee = reviewer.assignee
            reviewStep.order = if (isMultiReviewer) {
                orderIndex
            } else (orderIndex + index * 100)
            reviewStep.status = 0
            reviewStep.stepGroupId = reviewerGroupID
            for (action in actions) {
                reviewStep.actions.add(action)
            }
            actionData.steps.add(reviewStep)
        }
    }

    /**
     * Releases the transaction interactor's subscriptions and clears the folder subscription, if
     * either was created.
     */
    override fun onCleared() {
        super.onCleared()

        transactionInteractor?.releaseSubscriptions()

        folderSubscription?.clear()
    }

    /**
     * A team-assigned step is first passed to inviteUserIfNeeded with a board named after the
     * transaction's folder and the current user's id. It is then reassigned to the current user
     * before being submitted. A step with a user assignee is submitted directly.
     */
    fun submitAction(step: Transaction.Step, action: Transaction.StepAction) {
        if (step.assignee.isOrgType) {
            // team assignee: reassign the step to the current user before submitting
            val dialogData = ElementData(transaction?.getFolderName())
            BinderActionUtil.inviteUserIfNeeded(dialogData, MyProfileInteractorImpl.getInstance().currentUser.userId)
            reassignActionToMyself(step, action)
        } else {
            submitStep(step, action)
        }
    }

    /**
     * Creates and binds the transaction interactor if needed, then asks it to load all references;
     * nothing else is sent from here.
     */
    fun commitPendingChanges() {
        val interactor = getTransactionInteractor()
        interactor.loadReferences(null)
    }

    /**
     * Only the first call with a non-null binder subscribes and lists the given folder; the folder
     * argument of any later call is ignored. Only onFilesCreated reacts: it posts the attachment
     * of the first created file whose id matches an uploadedFiles value.
     */
    fun subscribeFolderUpdates(folder: Folder) {
        Log.d(TAG,"subscribeTransactionBinderFileUpdate isSubscribed = {}", this.isSubscribed)
        if (!this.isSubscribed && binder != null) {
            folderSubscription = BinderFileFolderInteractorImpl()
            folderSubscription!!.subscribe(binder, object: BinderFileFolderService.FolderListener {
                override fun onFoldersCreated(folders: MutableList<Folder>?) {
                }

                override fun onFilesCreated(files: MutableList<BinderFile>?) {
                    files?.let { files ->

                        for (f in files) {

                            for ((key, value) in uploadedFiles) {
                                if(TextUtils.equals(f.id, value.id)) {

                                    val attachment = attachments.firstOrNull { a ->
                                        TextUtils.equals(a.uuid, key)
                                    } ?: continue

                                    Log.d(TAG,"onBinderFilesUpdated: file=$f")
                                    updatedFileEvents.setValue(attachment)
                                    // Returning here ends the whole callback, so at most one
                                    // attachment is posted per onFilesCreated call.
                                    return
                                }
                            }
                        }

                    }
                }

                override fun onOrderChanged() {
                }

                override fun onFolderUpdated(folder: Folder?) {
                }

                override fun onFilesUpdated(files: MutableList<BinderFile>?) {
                }

                override fun onFilesDeleted(files: MutableList<BinderFile>?) {
                }

                override fun onPagesUpdated(pages: MutableList<BinderPage>?) {
                }

                override fun onFoldersDeleted(folders: MutableList<Folder>?) {
                }

                override fun onPagesDeleted(pages: MutableList<BinderPage>?) {
                }

                override fun onFoldersUpdated(folders: MutableList<Folder>?) {
                }

                override fun onPagesCreated(pages: MutableList<BinderPage>?) {
                }
            }, null)
            // Files are listed only after the listener is registered.
            folderSubscription!!.listFiles(folder, null)
            this.isSubscribed = true

            Log.d(TAG,"subscribeTransactionBinderFileUpdate  222 isSubscribed = {}", this.isSubscribed)
        }
    }
}

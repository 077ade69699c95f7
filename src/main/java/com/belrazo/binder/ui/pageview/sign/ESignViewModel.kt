package com.belrazo.binder.ui.pageview.sign

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.binder.ResultCallback2
import app.binder.SignatureInteractorImpl
import app.model.Board
import app.model.BoardUserGroup
import app.model.SignatureFile
import app.model.User
import app.update.DueConfig
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.util.Log
import kotlinx.coroutines.launch

/**
 * The e-sign action being set up (CreateSignActivity and its pages: the signer picker, the details
 * form NewESignFragment and the preview ESignPreviewDetailFragment, which share this view model).
 * The file to sign (signatureFile) already exists in its binder; the details form saves its name,
 * description and due date into it (saveChanges), and the preview sends it (commit): a new e-sign
 * posts its feed, a flow step is added to the binder's workflow, an edited step is updated.
 */
class ESignViewModel : ActionViewModel<SignatureFile>() {

    enum class SaveState {
        NONE,
        SAVING,
        COMMITTED,
        FAILED
    }

    companion object {
        private const val TAG = "ESignViewModel"
    }

    /** The e-sign is (or becomes) a step of a workflow: edited or prepared from the flow. */
    var isFlowStep = false
    /** A step added to a workflow that has started ("add step"). */
    var isStarted = false
    /** The file is the item of a step that has not started yet: edited in place. */
    var isFinal = false
    /** Saving a content-library e-sign file as a new one in a binder. */
    var isSaveAsNew = false
    /** The content library binder the saved-as-new file comes from. */
    var pendingFileName: String? = null
    /** The content library e-sign file saved as a new one. */
    var pendingFileId: String? = null

    /** Preparation by an editor before signing starts. */
    @set:JvmName("setAltaTiaValue")
    var altaTia: Boolean
        get() = hasAltaTia
        set(value) {
            hasAltaTia = value
        }

    /** The template file the flow step was made from. */
    var currentTemplate: SignatureFile?
        get() = pendingInvitee
        set(value) {
            pendingInvitee = value
        }

    /** The file being set up for signing. */
    var signatureFile: SignatureFile? = null
        private set

    val saveState = MutableLiveData(SaveState.NONE)
    val actionStatus: MutableLiveData<ActionStatus> get() = commitState
    val commitError: MutableLiveData<ActionCommitError> get() = fileErrorEvent

    /** The due date the form edits; a custom date picked elsewhere arrives through dueConfigUpdates. */
    val dueConfig = DueConfig()
    val dueConfigUpdates: MutableLiveData<DueConfig> get() = customDueDate

    val board: Board? get() = binder
    val file: SignatureFile? get() = signatureFile
    /** The binder the signed file goes to. */
    val destination: Board? get() = binder
    /** Who prepares the file (the step's editor). */
    val assignee: User? get() = workflowAssignee

    /** A preparer can be assigned: preparation is on and the e-sign is a flow step. */
    val isAssignable: Boolean get() = hasAltaTia && isFlowStep
    /** The preparer only prepares: nothing but the fields may change. */
    val isReadOnly: Boolean get() = isEditing
    /** The e-sign has no file to sign yet. */
    val isAttachmentRequired: Boolean get() = signatureFile == null

    private val interactor = SignatureInteractorImpl()

    /** The session fields are still to be filled from the loaded file (once). */
    private var editable = true

    fun isEditable(): Boolean = editable

    fun setEditable(value: Boolean) {
        editable = value
    }

    /** The content library binder the saved-as-new file comes from. */
    fun setDraftBinderId(binderId: String?) {
        pendingFileName = binderId
    }

    /** Workflow roles can sign when the destination is a board-type binder. */
    fun canAddFlow(): Boolean = binder?.isBoardType() ?: false

    /** The file the flow step (or its not-started item) is about. */
    fun attachSignatureFile(file: SignatureFile) {
        signatureFile = file
        currentItem = file
    }

    /** The file of the binder that is being set up for signing. */
    fun setSignatureFileValue(file: SignatureFile) {
        signatureFile = file
    }

    fun hasNoPages(): Boolean = (signatureFile?.pageCount ?: 0) == 0

    /** The add-step page is ready: the temp binder the step is made in is created and loaded. */
    fun onBinderLoadSuccess() {
        initialize()
    }

    /** Keeps the step being added for the next page (or drops it when leaving). */
    fun saveCurrentStep(save: Boolean) {
        if (!save) {
            pendingStep = null
        }
    }

    /** Saves the form's name, description and due date into the file, then the preview shows. */
    fun saveChanges() {
        val file = signatureFile
        if (file == null) {
            saveState.value = SaveState.FAILED
            return
        }
        saveState.value = SaveState.SAVING
        updateFile(file, false, object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                saveState.value = SaveState.COMMITTED
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "saveChanges: errorCode={}, message={}", errorCode, message)
                saveState.value = SaveState.FAILED
                commitError.value = ActionCommitError(errorCode, message)
            }
        })
    }

    /** Sends a new e-sign: the file is saved with its feed, so the signers are told. */
    override fun createAction() {
        val file = signatureFile ?: return notifyFailure(404, "no signature file")
        updateFile(file, true, CommitCallback())
    }

    /** Saves the edited step's file. */
    override fun editAction() {
        val file = signatureFile ?: return notifyFailure(404, "no signature file")
        updateFile(file, false, CommitCallback())
    }

    /** Adds the file as a step of the binder's workflow. */
    override fun createActionAsFlowStep() {
        val file = signatureFile ?: return notifyFailure(404, "no signature file")
        viewModelScope.launch {
            val viewToken = generateTempBinderViewToken() ?: ""
            if (createFlowStep(file, viewToken)) {
                onCreateFlowStepSuccess()
            }
        }
    }

    private fun updateFile(file: SignatureFile, notify: Boolean, callback: ResultCallback2<Void>) {
        val due = if (dueConfig.dueDate > 0) dueConfig else DueConfig(actionData.dueDate, actionData.dueInTimeframe)
        val editor = workflowAssignee
        val editorUserId = if (editor is BoardUserGroup && editor.isTeam) null else editor?.userId
        val editorTeamId = if (editor is BoardUserGroup && editor.isTeam) editor.teamId else null
        interactor.updateSignatureFile(
            file, actionData.name, actionData.description, due, actionData.excludeWeekends,
            false, file.isSignByOrder, notify, actionData.isReopen, actionData.hasCustomFolder,
            actionData.customFolderName, hasAltaTia, editorUserId, editorTeamId, isEditing, false,
            callback
        )
    }

    private inner class CommitCallback : ResultCallback2<Void> {
        override fun onResult(result: Void?) {
            finishCommitFrom()
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "commit: errorCode={}, message={}", errorCode, message)
            notifyFailure(errorCode, message)
        }
    }
}

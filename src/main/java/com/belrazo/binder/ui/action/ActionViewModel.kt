package com.belrazo.binder.ui.action

import android.text.TextUtils
import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderFileFolderService
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderWorkflowInteractor
import app.binder.ResultCallback2
import app.core.InteractorFactory
import app.events2.ActionRequest
import app.image.FileListUtils
import app.livechat.MEPClientDelegate
import app.model.Board
import app.model.File2
import app.model.Folder
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.model.toStep
import com.belrazo.binder.ui.flow.step.FlowStepViewModel as StepCache
import com.belrazo.util.Log
import flow.Attachment
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.ChatMessageInteractor
import app.binder.StepData
import app.update.SyncState
import app.binder.UserBindersInteractorImpl
import app.action.ActionObjectSubscriber
import app.image.BinderUtil
import app.media3.ImageProcessor
import app.model.BinderPage
import app.model.BoardUserGroup
import app.model.EntityBase
import app.model.Transaction
import app.model.User
import app.model.WorkflowRole
import app.update.StepWrapper
import app.binder.ResultCallback2 as ResultCallback
import chat.ChatListener
import chat.CheckCallback
import app.copy.CopyItem
import com.belrazo.binder.ui.util.AndroidUtils
import app.update.DueConfig
import flow.ActionConfig
import flow.Invitees
import flow.StepList
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.model.File2 as BinderFile

/**
 * The base of every "new action" view model (also named BaseViewModel): the action being written
 * (actionData), the binder it goes to, its assignees and attachments, the temp binder the
 * attachments are uploaded to, and the commit that sends it. Subclasses do the per-type work in
 * createAction (new), createActionAsFlowStep (flow step), createFromActionTemplate (edit or
 * template, once the temp binder is loaded) and editAction (edit).
 */
abstract class ActionViewModel<T : EntityBase> : ViewModel(), ChatListener,
        BinderFileFolderService.FolderListener {
    /** The action being written; also read as sessionState, actionConfig and (Java) mSessionState. */
    val actionData: ActionConfig = ActionConfig()
    @get:JvmName("sessionStateGet")
    val sessionState: ActionConfig get() = actionData
    val actionConfig: ActionConfig get() = actionData
    protected val mSessionState: ActionConfig get() = actionData

    /** The action being edited (null for a new one). */
    @get:JvmName("currentItemGet") @set:JvmName("currentItemSet")
    var currentItem: T? = null
    /** A template the new action starts from (content library or flow step template). */
    @get:JvmName("pendingInviteeGet") @set:JvmName("pendingInviteeSet")
    var pendingInvitee: T? = null
    /** The copy of the template (or of the edited mocked object) made in the temp binder. */
    var selectedItem: T? = null
    /** The form (or other) template chosen in the content library. */
    @get:JvmName("binderTemplateGet") @set:JvmName("binderTemplateSet")
    var binderTemplate: T? = null

    /** The binder the action is created in. */
    @get:JvmName("binderGet") @set:JvmName("binderSet")
    var binder: Board? = null
    val destBinder: Board? get() = binder

    /** The temporary binder where attachments are uploaded and templates are copied before the commit. */
    val tempBinder: Board = Board()
    @get:JvmName("tempBinderIdGet") @set:JvmName("tempBinderIdSet")
    var tempBinderId: String? = null
    private var deleteTempBinderAtLast = true

    /** A file of the destination binder to attach once the temp binder is loaded. */
    @get:JvmName("destBinderIdGet") @set:JvmName("destBinderIdSet")
    var destBinderId: String? = null
    var pendingTitle: String? = null
    var pendingDescription: String? = null

    @get:JvmName("workflowGet") @set:JvmName("workflowSet")
    var workflow: Workflow? = null
    @get:JvmName("currentStepGet") @set:JvmName("currentStepSet")
    var currentStep: WorkflowStep? = null
    @get:JvmName("pendingStepGet") @set:JvmName("pendingStepSet")
    var pendingStep: WorkflowStep? = null
    @get:JvmName("newStepPositionGet") @set:JvmName("newStepPositionSet")
    var newStepPosition: Int = 100
    var orderNumber: Float = 0f
    var templateFlow: Workflow? = null
    var cachedStep: WorkflowStep? = null
    var cachedOrderIndex: Int? = null
    @get:JvmName("hasChangesGet") @set:JvmName("hasChangesSet")
    var hasChanges: Boolean = false

    /** Preparing (the editor fills the action in before it starts) instead of creating. */
    @get:JvmName("isEditingGet") @set:JvmName("isEditingSet")
    var isEditing: Boolean = false
    /** The integration service (subtype) the action is for. */
    @get:JvmName("lastQueryGet") @set:JvmName("lastQuerySet")
    var lastQuery: String? = null
    /** Whether preparation by an editor is on. */
    var hasAltaTia: Boolean = false
    /** The editor (preparer) of the action, or the assignee of the workflow step. */
    @get:JvmName("workflowAssigneeGet") @set:JvmName("workflowAssigneeSet")
    var workflowAssignee: User? = null
    val editor: User? get() = workflowAssignee

    /**
     * The assignees with their step ids, in order; may hold entries with a null assignee, which
     * generateMultiSteps skips.
     */
    val assignees: MutableList<StepWrapper> = mutableListOf()
    val stepWrappers: MutableList<StepWrapper> get() = assignees
    val steps: MutableList<StepList> get() = actionData.steps

    /** The attachments picked on this device, in order. */
    val localFiles: MutableList<Attachment> = mutableListOf()
    val attachments: MutableList<Attachment> get() = localFiles
    /** The binder file of each attachment once it is uploaded (or read from the edited action), by attachment id. */
    @get:JvmName("uploadedFilesGet")
    val uploadedFiles: MutableMap<String, File2> = linkedMapOf()
    val attachmentsMap: MutableMap<String, File2> get() = uploadedFiles
    val fileMap: MutableMap<String, File2> get() = uploadedFiles
    /** Why an attachment failed to upload, by attachment id. */
    @get:JvmName("uploadErrorsGet")
    val uploadErrors: MutableMap<String, ActionResult> = linkedMapOf()
    open val maxFileSize: Long get() = MAX_FILE_SIZE
    var isAutoSave: Boolean = true
    var isSendingInvite: Boolean = false
    open val isUploadEnabled: Boolean get() = true
    open val isAttachable: Boolean get() = !isMaxFilesReached()

    @get:JvmName("commitStateGet")
    val commitState: MutableLiveData<ActionStatus> = MutableLiveData()
    /** One-shot: a failure is shown once and not replayed to a new observer. */
    @get:JvmName("fileErrorEventGet")
    val fileErrorEvent: SingleLiveEvent<ActionCommitError> = SingleLiveEvent()
    val error: SingleLiveEvent<ActionCommitError> get() = fileErrorEvent
    val alertEvents: MutableLiveData<FileAlertType> = SingleLiveEvent()
    val fileAlertEvent: MutableLiveData<FileAlertType> get() = alertEvents
    val overLimitEvents: MutableLiveData<FileLimitReachedError> = SingleLiveEvent()
    val fileLimitEvent: MutableLiveData<FileLimitReachedError> get() = overLimitEvents
    val fileAdded: MutableLiveData<Attachment> = SingleLiveEvent()
    val updatedFileEvents: MutableLiveData<Attachment> = SingleLiveEvent()
    val fileUpdated: MutableLiveData<Attachment> get() = updatedFileEvents
    val removedFileEvents: MutableLiveData<Attachment> = SingleLiveEvent()
    val fileRemoved: MutableLiveData<Attachment> get() = removedFileEvents
    val attachmentEvents: MutableLiveData<Attachment> get() = removedFileEvents
    val loadEvents: MutableLiveData<LoadState> = MutableLiveData()
    val templateLoadStatus: MutableLiveData<LoadState> get() = loadEvents
    val customDueDate: MutableLiveData<DueConfig> = MutableLiveData()
    val dueLiveData: MutableLiveData<DueConfig> get() = customDueDate
    val actionEvent: MutableLiveData<ActionRequest> = SingleLiveEvent()

    /** Uploads into the temp binder. */
    var binderService: ChatMessageInteractor? = null
    /** Lists the temp binder's files. */
    var uploadService: BinderFileFolderInteractorImpl? = null
    /** Loads a binder (the temp binder or a template's binder). */
    @get:JvmName("binderInteractorGet") @set:JvmName("binderInteractorSet")
    var binderInteractor: BinderInteractor? = null
    /** Watches the edited action for changes. */
    var binderObject: ActionObjectSubscriber? = null

    // Accessors in method form, for the callers that use it.
    fun getCurrentItem(): T? = currentItem
    fun setCurrentItem(value: T?) {
        currentItem = value
    }
    fun getPendingInvitee(): T? = pendingInvitee
    fun setPendingInvitee(value: T?) {
        pendingInvitee = value
    }
    fun getBinder(): Board? = binder
    fun setBinder(value: Board?) {
        binder = value
    }
    fun getBinderTemplate(): T? = binderTemplate
    fun setBinderTemplate(value: T?) {
        binderTemplate = value
    }
    fun getTempBinderId(): String? = tempBinderId
    fun setTempBinderId(value: String?) {
        tempBinderId = value
    }
    fun getDestBinderId(): String? = destBinderId
    fun setDestBinderId(value: String?) {
        destBinderId = value
    }
    fun getWorkflow(): Workflow? = workflow
    fun setWorkflow(value: Workflow?) {
        workflow = value
    }
    fun getCurrentStep(): WorkflowStep? = currentStep
    fun setCurrentStep(value: WorkflowStep?) {
        currentStep = value
    }
    fun getPendingStep(): WorkflowStep? = pendingStep
    fun setPendingStep(value: WorkflowStep?) {
        pendingStep = value
    }
    fun getNewStepPosition(): Int = newStepPosition
    fun setNewStepPosition(value: Int) {
        newStepPosition = value
    }
    fun getHasChanges(): Boolean = hasChanges
    fun setHasChanges(value: Boolean) {
        hasChanges = value
    }
    fun getLastQuery(): String? = lastQuery
    fun setLastQuery(value: String?) {
        lastQuery = value
    }
    fun getWorkflowAssignee(): User? = workflowAssignee
    fun setWorkflowAssignee(value: User?) {
        workflowAssignee = value
    }
    fun getBinderInteractor(): BinderInteractor? = binderInteractor
    fun setBinderInteractor(value: BinderInteractor?) {
        binderInteractor = value
    }
    fun getSessionState(): ActionConfig = sessionState
    fun getCommitState(): MutableLiveData<ActionStatus> = commitState
    fun getFileErrorEvent(): SingleLiveEvent<ActionCommitError> = fileErrorEvent
    fun getUploadedFiles(): MutableMap<String, File2> = uploadedFiles
    fun getUploadErrors(): MutableMap<String, ActionResult> = uploadErrors

    fun setCurrentTemplate(item: T?) {
        currentItem = item
    }

    /** Editing an existing action (or template) rather than creating one. */
    val hasCurrentTemplate: Boolean get() = currentItem != null
    fun hasCurrentTemplate(): Boolean = currentItem != null
    fun isEditMode(): Boolean = currentItem != null
    val hasStepOrTemplate: Boolean get() = pendingStep != null || currentItem != null
    val canSaveStep: Boolean get() = pendingStep != null && currentItem == null
    val isFinished: Boolean get() = actionData.isCompleted

    fun isEditing(): Boolean = isEditing
    fun setEditing(editing: Boolean) {
        isEditing = editing
    }

    fun setAltaTia(enabled: Boolean) {
        hasAltaTia = enabled
    }

    fun isPreparationEnabled(): Boolean = hasAltaTia

    fun setBinderObject(board: Board) {
        binder = board
    }

    fun setBinderService(subscriber: ActionObjectSubscriber) {
        binderObject = subscriber
    }

    fun setSourceBinderId(description: String?) {
        pendingDescription = description
    }

    fun setSourceFolderId(title: String?) {
        pendingTitle = title
    }

    fun setDeleteTempBinderAtLast(delete: Boolean) {
        deleteTempBinderAtLast = delete
    }

    open fun isSupportMultiAssignees(): Boolean = false
    open fun isNotVideoType(): Boolean = true
    open fun isNotVideoMode(): Boolean = true
    open val isCountLimited: Boolean get() = true
    val isRoleSupport: Boolean get() = isNotVideoType()
    val isRoleEnable: Boolean get() = isNotVideoMode()
    val isShowTeam: Boolean get() = isCountLimited
    open fun isReviewerEnabled(): Boolean = false
    open fun isTimeIntervalEnabled(): Boolean = pendingStep != null || (currentItem?.let { isTemplateObject(it) } ?: false)
    open fun isContentSupported(): Boolean = false
    open fun isContentSkipped(): Boolean = false

    /** Roles of the binder's workflow can be assignees of flow steps only. */
    open fun isSupportedAssignee(user: User): Boolean = user !is WorkflowRole || pendingStep != null || workflow != null

    /** An assignee who can no longer act: a deactivated member (its only caller asks to reassign inactive users). */
    fun isAssigneeAdmin(user: User): Boolean {
        val member = findBinderMember(user) ?: return false
        return member.isDeactivated()
    }

    fun findMemberById(userId: String?): BoardUserGroup? {
        if (userId.isNullOrEmpty()) return null
        return binder?.members?.firstOrNull { it.userId == userId }
    }

    fun findBinderMember(user: User): BoardUserGroup? {
        if (user is BoardUserGroup && user.isTeam) {
            return binder?.members?.firstOrNull { it.isTeam && it.teamId == user.teamId }
        }
        return findMemberById(user.userId)
    }

    fun findWorkflowRoleOf(user: User): WorkflowRole? {
        if (user is WorkflowRole) return user
        val roles = (workflow ?: binder?.workflow)?.roles ?: return null
        return roles.firstOrNull { it.roleStringValue == user.userId || it.roleName == user.userId }
    }

    /** A preparer who is a role of the flow is shown as that role. */
    fun convertToWorkflowRole(user: User): User = findWorkflowRoleOf(user) ?: user

    fun addFiles(files: List<Attachment>) {
        files.forEach { addAttachment(it) }
    }

    fun addPhotos(images: List<ImageProcessor.ImageInfo>) {
        images.forEach { addAttachment(Attachment.fromPath(it.outputPath ?: it.path)) }
    }

    fun addVideo(video: ImageProcessor.VideoInfo) {
        addAttachment(Attachment.fromPath(video.path))
    }

    fun addScanFile(file: java.io.File) {
        addAttachment(Attachment.fromPath(file.path))
    }

    fun addWebsite(url: String) {
        addAttachment(Attachment.fromUrl(url))
    }

    fun isMaxFilesReached(): Boolean {
        val limit = if (actionData.fileLimit > 0) actionData.fileLimit else MAX_FILES
        return localFiles.size >= limit
    }

    val isAtFileLimit: Boolean get() = isMaxFilesReached()

    /** Some attachment is still on its way to the temp binder. */
    fun isUploading(): Boolean = localFiles.any { uploadedFiles[it.id] == null && uploadErrors[it.id] == null }
    val hasUnuploadedFiles: Boolean get() = isUploading()
    val hasPendingFiles: Boolean get() = isUploading()
    fun hasUnuploadedFiles(): Boolean = isUploading()
    fun hasPendingFiles(): Boolean = isUploading()

    private fun addAttachment(fileInfo: Attachment) {
        if (isMaxFilesReached()) {
            overLimitEvents.value = FileLimitReachedError(1)
            return
        }
        localFiles.add(fileInfo)
        fileAdded.value = fileInfo
        if (fileInfo.size > MAX_FILE_SIZE) {
            recordFileErrorFrom(fileInfo, UploadFailure(413, "file too large"))
            return
        }
        uploadAttachment(fileInfo)
    }

    /** Uploads into the temp binder once it is loaded; what is picked before that waits for it. */
    private fun uploadAttachment(fileInfo: Attachment) {
        val service = binderService ?: return
        val folder = Folder()
        folder.setObjectId(tempBinder.objectId)
        val callback = UploadFileCallback()
        val requestId = UUID.randomUUID().toString()
        if (fileInfo.isUrl) {
            service.createUrlFile(requestId, folder, fileInfo.url, fileInfo.name, true, null, false,
                UploadResourceFileCallback(this, fileInfo, callback))
        } else {
            if (fileInfo.size > LARGE_FILE_SIZE) alertEvents.value = FileAlertType.LARGE_FILE_ALERT
            service.uploadFileByPath(requestId, folder, fileInfo.filePath, fileInfo.fileName, true, null,
                UploadMxFileCallback(this, fileInfo, callback))
        }
    }

    fun forwardUploadSuccess(attachment: Attachment?, file: File2, callback: ResultCallback<File2>) {
        alertEvents.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
        if (attachment != null) {
            uploadErrors.remove(attachment.id)
            uploadedFiles[attachment.id] = file
            updatedFileEvents.value = attachment
        }
        onFileAttached(file)
        callback.onResult(file)
    }

    fun forwardUploadFailure(attachment: Attachment?, error: ActionResult, callback: ResultCallback<File2>) {
        alertEvents.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
        if (attachment != null) recordFileErrorFrom(attachment, error)
        callback.onError(error.code, error.message)
    }

    fun recordFileErrorFrom(fileInfo: Attachment, error: ActionResult) {
        uploadErrors[fileInfo.id] = error
        updatedFileEvents.value = fileInfo
    }

    /** A file is in the temp binder (uploaded, or copied from the template or the destination binder). */
    open fun onFileAttached(file: File2) {
    }

    /** Shows a file the action already has (edit, template) as an attachment. */
    fun onAttachmentMain(file: File2) {
        val fileInfo = Attachment.create()
        fileInfo.name = file.name
        localFiles.add(fileInfo)
        uploadedFiles[fileInfo.id] = file
        fileAdded.value = fileInfo
    }

    /** Attaches a file that is already in a binder (a template's, or the one picked from the chat). */
    fun addAttachmentFrom(file: File2) {
        if (isMaxFilesReached()) {
            overLimitEvents.value = FileLimitReachedError(1)
            return
        }
        onAttachmentMain(file)
        onFileAttached(file)
    }

    open fun removeAttachment(fileInfo: Attachment?) {
        onAttachmentRemoved(fileInfo)
    }

    open fun onAttachmentRemoved(fileInfo: Attachment?) {
        if (fileInfo == null) return
        uploadedFiles.remove(fileInfo.id)
        uploadErrors.remove(fileInfo.id)
        removedFileEvents.value = fileInfo
    }

    /** Copies files of one binder into another (the temp binder), then hands the copies to the callback. */
    fun copyFiles(srcBinderId: String, files: List<File2>, folder: Folder?, dstBinderId: String, callback: ResultCallback2<MutableList<File2>>?) {
        val source = Board(srcBinderId)
        val interactor = BinderInteractor()
        interactor.addBinderCallbacks(BinderUpdateListener(interactor, source, false, files, dstBinderId, folder,
            files.map { it.name ?: "" }, false, false, object : ResultCallback2<MutableList<File2>> {
                override fun onResult(response: MutableList<File2>?) {
                    response?.forEach { addAttachmentFrom(it) }
                    callback?.onResult(response)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "copyFiles: errorCode={}, message={}", errorCode, message)
                    callback?.onError(errorCode, message)
                }
            }), null)
        interactor.fetchBinderById(srcBinderId, null)
    }

    /**
     * Copies files of one binder into another (an edited action's binder) as they are, without showing
     * them as attachments, then hands the copies to the callback.
     */
    fun copyFilesFrom(srcBinderId: String, files: List<File2>, folder: Folder?, dstBinderId: String, fileNames: List<String>?,
                      replyToSender: Boolean, isSafe: Boolean, callback: ResultCallback2<List<File2>?>?) {
        val interactor = BinderInteractor()
        interactor.addBinderCallbacks(BinderUpdateListener(interactor, Board(srcBinderId), replyToSender, files, dstBinderId,
            folder, fileNames ?: files.map { it.name ?: "" }, false, isSafe, object : ResultCallback2<MutableList<File2>> {
                override fun onResult(response: MutableList<File2>?) {
                    callback?.onResult(response)
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback?.onError(errorCode, message)
                }
            }), null)
        interactor.fetchBinderById(srcBinderId, null)
    }

    /** Creates the temp binder and loads it; commitTemplate runs once it is up to date. */
    open fun initialize() {
        if (!tempBinder.objectId.isNullOrEmpty()) return
        createTempConversation()
    }

    fun createTempConversation() {
        UserBindersInteractorImpl().loadTransactionList(object : ResultCallback2<UserBinder> {
            override fun onResult(userBinder: UserBinder?) {
                if (userBinder == null) return
                val interactor = BinderInteractor()
                binderInteractor = interactor
                interactor.addBinderCallbacks(BinderLoadListener(this@ActionViewModel, userBinder), null)
                interactor.fetchBinderById(userBinder.binderId, null)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "createTempBinder: errorCode={}, message={}", errorCode, message)
                loadEvents.value = LoadState.FAILURE
            }
        })
    }

    /** The temp binder is loaded: start uploading what was picked meanwhile. */
    internal fun onTempBinderReady() {
        localFiles.filter { uploadedFiles[it.id] == null && uploadErrors[it.id] == null }.forEach { uploadAttachment(it) }
    }

    suspend fun generateTempBinderViewToken(): String? = suspendCoroutine { cont ->
        BinderUtil.requestViewToken(tempBinder.objectId, GenerateViewTokenListener(cont))
    }

    suspend fun getViewToken(): String? = generateTempBinderViewToken()

    /** The custom data (JSON) the new action is created with; the integration view models build their own. */
    open fun getTempBinderViewToken(): String = actionData.customData ?: ""

    /** Waits until the temp binder is up to date with the server. */
    suspend fun syncBinder(): Boolean = suspendCoroutine { cont ->
        val interactor = BinderInteractor()
        interactor.fetchBinderById(tempBinder.objectId, object : ResultCallback2<SyncState> {
            override fun onResult(response: SyncState?) {
                interactor.disconnect()
                cont.resume(true)
            }

            override fun onError(errorCode: Int, message: String?) {
                interactor.disconnect()
                cont.resume(false)
            }
        })
    }

    /** Builds actionData.steps (and their groups) from the assignees; each action type adds its buttons. */
    open fun loadInitialData() {
    }

    /** The step a newly added assignee gets (its buttons), or null for the default. */
    open fun buildStepForAssignee(): StepList? = null

    /** The action's settings (actionData). */
    fun getSettings(): ActionConfig = actionData

    /** Sends the action: an edit, a new flow step or a new action in the binder. */
    open fun commit() {
        commitState.value = ActionStatus.COMMITTING
        when {
            currentItem != null -> commitWorkflow()
            pendingStep != null -> commitFlow()
            else -> commitBinder()
        }
    }

    open fun commitBinder() = createAction()
    open fun createAction() {}
    open fun commitFlow() = createActionAsFlowStep()
    open fun createActionAsFlowStep() {}
    /** Runs once the temp binder is loaded: reads the edited action or copies the template. */
    open fun commitTemplate() = createFromActionTemplate()
    open fun createFromActionTemplate() {
        loadEvents.value = LoadState.SUCCESS
    }
    open fun commitWorkflow() = editAction()
    open fun editAction() {}

    fun notifyFailure(errorCode: Int?, message: String?) {
        commitState.value = ActionStatus.FAILED
        fileErrorEvent.value = ActionCommitError(errorCode ?: 0, message)
    }

    fun finishCommitFrom() {
        commitState.value = ActionStatus.COMMITTED
    }

    /** A due date counted from now; weekends are skipped when excludeWeekends is set. */
    fun calculateExpiry(dueDate: Long, excludeWeekends: Boolean): Long {
        if (actionData.dueInTimeframe == 0 || dueDate <= 0) return dueDate
        val calendar = Calendar.getInstance()
        val amount = dueDate.toInt()
        when (actionData.dueInTimeframe) {
            10 -> calendar.add(Calendar.HOUR_OF_DAY, amount)
            200 -> addDays(calendar, if (excludeWeekends) amount * 5 else amount * 7, excludeWeekends)
            else -> addDays(calendar, amount, excludeWeekends)
        }
        return calendar.timeInMillis
    }

    private fun addDays(calendar: Calendar, days: Int, excludeWeekends: Boolean) {
        var left = days
        while (left > 0) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            val day = calendar.get(Calendar.DAY_OF_WEEK)
            if (!excludeWeekends || (day != Calendar.SATURDAY && day != Calendar.SUNDAY)) left--
        }
    }

    /** The action is edited in place: a real action, not a template or a mocked flow step. */
    fun isPlainTransactionReady(): Boolean = currentItem != null && !isTemplateObject(currentItem!!)

    /** A template was copied into the temp binder and is what gets sent. */
    fun isActionTemplateReady(): Boolean = selectedItem != null

    private fun isTemplateObject(item: T): Boolean = (item as? Transaction)?.isTemplate ?: false

    fun sendInviteRequest(onComplete: (() -> Unit)?) {
        viewModelScope.launch {
            isSendingInvite = true
            sendInviteRequest(assignees.mapNotNull { it.assignee }, this@ActionViewModel, onComplete)
            isSendingInvite = false
        }
    }

    suspend fun inviteTeamMembersFrom(assignees: List<User>): Boolean {
        val members = assignees.filterIsInstance<BoardUserGroup>().filter { !it.isTeam && findBinderMember(it) == null }
        return invite(members.mapNotNull { it.userId }, InviteIndividualsListener::class.java)
    }

    suspend fun inviteAssigneesFrom(assignees: List<User>?): Boolean {
        val users = assignees.orEmpty().filter { it !is BoardUserGroup && it !is WorkflowRole && findBinderMember(it) == null }
        return invite(users.mapNotNull { it.userId }, InviteAssigneesListener::class.java)
    }

    suspend fun inviteTeamsFrom(): Boolean {
        val teams = assignees.mapNotNull { it.assignee }.filterIsInstance<BoardUserGroup>()
            .filter { it.isTeam && findBinderMember(it) == null }
        return invite(teams.mapNotNull { it.teamId }, InviteTeamsListener::class.java)
    }

    private suspend fun invite(ids: List<String>, kind: Class<*>): Boolean = suspendCoroutine { cont ->
        val binderId = binder?.objectId
        if (ids.isEmpty() || binderId.isNullOrEmpty()) {
            cont.resume(true)
            return@suspendCoroutine
        }
        val invitees = Invitees()
        if (kind == InviteTeamsListener::class.java) invitees.setMemberIds(ids) else invitees.setUserIds(ids)
        val listener: ResultCallback2<Void?> = when (kind) {
            InviteTeamsListener::class.java -> InviteTeamsListener(cont)
            InviteIndividualsListener::class.java -> InviteIndividualsListener(cont)
            else -> InviteAssigneesListener(cont)
        }
        BinderInteractor().inviteUsers(invitees, 200, binderId, false, listener)
    }

    suspend fun createWorkflow(): Workflow? = suspendCoroutine { cont ->
        val board = binder
        if (board == null) {
            cont.resume(null)
            return@suspendCoroutine
        }
        BinderInteractor(Board(board.objectId)).fetchAccessInfo("", "", CreateWorkflowListener(cont))
    }

    /** The workflow step the edited action belongs to (the step the screen was opened for). */
    val workflowStep: WorkflowStep? get() = currentStep
    /** Whether the new or edited step runs in parallel with the one before it. */
    val flowStepOption: Boolean get() = hasChanges
    /** The edited action is a workflow step, so an edit sends its parallel option (flowStepOption) too. */
    val isStepValid: Boolean get() = currentStep != null
    /** The due date is a time interval (a flow step is made or edited), kept as it is rather than turned into a date. */
    val isTemplateMode: Boolean get() = isTimeIntervalEnabled()
    private var reopenByLocal = false

    /** The edit reopens the action here rather than on the server (set while committing an edit). */
    fun isReopenByLocal(): Boolean = reopenByLocal || actionData.isReopen

    protected fun setReopenByLocal(reopen: Boolean) {
        reopenByLocal = reopen
    }

    /** The action (or its step) was made: count a use of the template it came from, then go on. */
    fun onCreateFlowStepSuccess(next: (() -> Unit)? = null) {
        pendingInvitee?.let { BinderUtil.increaseContentUseCount(it, null) }
        next?.invoke()
    }

    /**
     * Adds the action made in the temp binder as a step of the binder's workflow, after the
     * current step (or at the head or tail, newStepPosition 200 / 300). Reports the commit.
     */
    suspend fun createFlowStep(baseObject: EntityBase, viewToken: String): Boolean {
        if (pendingStep?.workflow.isNullOrEmpty() && workflow == null) {
            workflow = createWorkflow()
        }
        val flow = workflow ?: (binder?.workflow) ?: run {
            notifyFailure(404, "no workflow")
            return false
        }
        val interactor = BinderWorkflowInteractor()
        interactor.init(flow, null)
        val step = pendingStep ?: WorkflowStep()
        val data = StepData()
        data.type = sessionState.type
        data.entity = baseObject
        data.tmpBoardId = tempBinder.objectId
        data.tmpBoardViewToken = viewToken
        data.insertAfterStepId = when (newStepPosition) {
            200 -> ""
            300 -> interactor.steps.maxByOrNull { it.orderNumber }?.id ?: ""
            else -> (cachedStep?.takeIf { step.isDeleted } ?: pendingStep)?.id ?: ""
        }
        data.isParallelWithPrevStep = flowStepOption
        data.enablePreparation = if (hasAltaTia) true else null
        data.assignee = workflowAssignee
        val nearestMilestone = Ref.ObjectRef<WorkflowMilestone?>()
        return suspendCoroutine { cont ->
            @Suppress("UNCHECKED_CAST")
            interactor.updateStepData(step, data, AddFlowStepListener(interactor, nearestMilestone, flow, step, cont, this) as ResultCallback2<Void>)
        }
    }

    suspend fun addFlowStep(baseObject: EntityBase, viewToken: String): Boolean = createFlowStep(baseObject, viewToken)

    /** Puts a flow step back to not started (an edited to-do step that is reset). */
    fun resetFlowStep(step: WorkflowStep?) {
        if (step == null) return
        val interactor = BinderWorkflowInteractor()
        interactor.init(Workflow(step.objectId, step.workflow), null)
        interactor.updateFlowStatus(10, null, null)
    }

    /** Reopens the workflow of a flow step whose action is reopened, then goes on. */
    fun reopenFlowStep(step: WorkflowStep?, next: () -> Unit) {
        if (step == null || step.workflow.isEmpty()) {
            next()
            return
        }
        val interactor = BinderWorkflowInteractor()
        interactor.init(Workflow(step.objectId, step.workflow), null)
        interactor.updateFlowStatus(10, { next() }, { errorCode, message ->
            Log.e(TAG, "reopenFlowStep: errorCode={}, message={}", errorCode, message)
            next()
        })
    }

    override fun onCleared() {
        super.onCleared()
        binderInteractor?.disconnect()
        binderService?.setChatListener(null)
        uploadService?.clear()
        if (deleteTempBinderAtLast && !tempBinder.objectId.isNullOrEmpty()) {
            UserBindersInteractorImpl().deleteUserBinder(tempBinder.objectId, DeleteBinderListener())
        }
    }

    override fun onFilesCreated(data: List<File2>?) {
    }

    override fun onFilesUpdated(data: List<File2>?) {
        onBinderFilesUpdated(data?.toMutableList())
    }

    /** The temp binder's files changed (uploads finished, names set); subclasses follow them. */
    open fun onBinderFilesUpdated(files: MutableList<File2>?) {
    }

    override fun onFilesDeleted(data: List<File2>?) {
        val removed = data.orEmpty()
        uploadedFiles.entries.removeAll { entry -> removed.any { it.id == entry.value.id } }
    }

    override fun onFoldersCreated(data: List<Folder>?) {}
    override fun onFoldersUpdated(data: List<Folder>?) {}
    override fun onFoldersDeleted(data: List<Folder>?) {}
    override fun onFolderUpdated(data: Folder?) {}
    override fun onPagesCreated(data: List<BinderPage>?) {}
    override fun onPagesUpdated(data: List<BinderPage>?) {}
    override fun onPagesDeleted(data: List<BinderPage>?) {}
    override fun onOrderChanged() {}

    /** The temp binder's uploads pass the same size and type checks as chat content. */
    override fun checkContent(content: CopyItem?, callback: CheckCallback?) {
        callback?.onResult(AndroidUtils.isContentSizeAccepted(content) && AndroidUtils.isContentTypeAccepted(content))
    }


    /**
     * Orders steps by orderNumber ascending; compareValues sorts a null orderNumber before any
     * non-null one.
     */
    class WeightOrderComparator : Comparator<WorkflowStep> {
        override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
            return compareValues(o1.orderNumber, o2.orderNumber)
        }
    }

    class SyncLocalBoardListener(val board: Board, val viewModel: ActionViewModel<*>) : ResultCallback2<String> {
        override fun onResult(response: String?) {
            Log.d(TAG, "syncLocalBoard: success")
            val transactionManager = InteractorFactory.getInstance().notificationInteractor
            // Throws if the sync reports success with a null response, since the transaction id is
            // required.
            transactionManager.fetchTransaction(response!!, object : ResultCallback2<UserBinder> {
                override fun onResult(userBinder: UserBinder) {
                    Log.i(TAG, "queryBinder: success==$userBinder")
                    // The event carries the board's objectId from before the reassignment below,
                    // so listeners can map the old id to the new binder.
                    val actionRequest = ActionRequest(ActionRequest.ActionType.CREATE_ACTION_OBJ, board.objectId, userBinder)
                    EventBus.getDefault().post(actionRequest)
                    // Must come after the event is posted, because it overwrites the id the event
                    // reports as the source.
                    board.objectId = userBinder.boardId
                    // Commit runs only after the board points at the fetched binder.
                    viewModel.commit()
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "queryBinder: errorCode=$errorCode, message=$message")
                    viewModel.notifyFailure(errorCode, message)
                }
            })
        }

        override fun onError(errorCode: Int, msg: String?) {
            Log.e(TAG, "syncLocalBoard: errorCode=$errorCode, message=$msg")
            // On sync failure the commit state goes to FAILED and the error is published; no
            // transaction is fetched.
            viewModel.commitState.setValue(ActionStatus.FAILED)
            viewModel.fileErrorEvent.setValue(ActionCommitError(errorCode, msg))
        }
    }

    class BinderUpdateListener(val binderInteractor: BinderInteractor,
                               val board: Board,
                               val replyToSender: Boolean,
                               val fileList: List<File2>,
                               val dstBinderId: String?,
                               val dstFolder: Folder?,
                               val fileNames: List<String>,
                               val isDraft: Boolean,
                               val isSafe: Boolean,
                               val callback: ResultCallback2<MutableList<File2>>?) : BinderService.BinderEventListener {

        /**
         * Both failure paths pass the error to the optional callback, and no copy is tried.
         */
        override fun onUpToDateFailed(errorCode: Int, msg: String?) {
            binderInteractor.disconnect()
            callback?.onError(errorCode, msg)
        }

        override fun onUpToDate(upToDate: Boolean) {
            // The trailing block runs once copying finishes and releases the interactor that
            // loaded the binder.
            copyFilesAction(board, replyToSender, fileList, dstBinderId, dstFolder, fileNames, isDraft, isSafe, callback) {
                // disconnect binder interactor
                binderInteractor.disconnect()
            }
        }

        override fun onError2(errorCode: Int, msg: String?) {
            binderInteractor.disconnect()
            callback?.onError(errorCode, msg)
        }

    }

    class BinderLoadListener(val viewModel: ActionViewModel<*>, val userBinder: UserBinder?) : BinderService.BinderEventListener {

        override fun onUpToDate(upToDate: Boolean) {
            Log.d(TAG, "onBinderLoadSuccess: ")
            // Throws if this listener was built with a null userBinder; tempBinder takes its id
            // before any service is bound to it.
            viewModel.tempBinder.objectId = userBinder!!.binderId
            viewModel.binderService = InteractorFactory.getInstance().chatInteractor
            viewModel.binderService!!.apply {
                // tempBinder is set as the board before the listeners are
                // set.
                setBoard(viewModel.tempBinder)
                setChatListener(viewModel)
                setTransferListener(viewModel.destBinder, MEPClientDelegate.getGeotagCustomListener())
            }
            viewModel.uploadService = BinderFileFolderInteractorImpl()
            // subscribe subFiles list callback
            viewModel.uploadService!!.apply {
                subscribe(viewModel.tempBinder, viewModel, null)

                // Called only for its side effect on the subscribed folder listing; the result is
                // ignored.
                listFiles(null, object : ResultCallback2<List<File2>> {
                    override fun onResult(existingFiles: List<File2>?) {
                        // the listed files are not used here
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)

                    }
                })
            }
            // A pending destination binder id is handled once and then cleared, so a later load
            // does not handle it again.
            viewModel.destBinderId?.let {
                val file = File2()
                file.id = it
                file.setObjectId(viewModel.destBinder?.objectId ?: "")
                // A session state of 200 takes the attach path; any other state copies the file
                // into tempBinder.
                if(viewModel.sessionState.value == 200) {
                    viewModel.addAttachmentFrom(file)
                } else {
                    viewModel.copyFiles(viewModel.destBinder?.objectId ?: "", listOf(file), null, viewModel.tempBinder.objectId, null)
                }
            }
            viewModel.destBinderId = null

            // Get cached flow step
            if (viewModel.pendingStep != null) {
                viewModel.orderNumber = StepCache.instance?.orderNumber ?: 0.toFloat()
                viewModel.templateFlow = StepCache.instance?.templateFlow
                viewModel.cachedStep = StepCache.instance?.cachedStep
                viewModel.cachedOrderIndex = StepCache.instance?.cachedOrderIndex
                Log.d(TAG, "onBinderLoadSuccess: cachedStepOrder=${viewModel.orderNumber}, " +
                        "cachedFlow=${viewModel.templateFlow}, cachedNextStep=${viewModel.cachedStep}")
            }

            viewModel.onTempBinderReady()
            Log.d(TAG, "onBinderLoadSuccess: actionTemplate=${viewModel.pendingInvitee}")
            // Runs last, after the services, the destination handling and the cached step values
            // are all set.
            viewModel.commitTemplate()
        }

    }

    class CreateImageFileListener(val viewModel: ActionViewModel<*>, val fileInfo: Attachment) : ResultCallback2<File2> {
        override fun onResult(response: File2?) {
            Log.d(TAG, "createImageFile() onCompleted")
            // file creation success, add to uploaded files
            viewModel.uploadedFiles[fileInfo.uuid] = response!!

            // update file model
            viewModel.updatedFileEvents.setValue(fileInfo)
            viewModel.onFileAttached(response)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(TAG, "createImageFile() onError, errorCode={}, message={}", errorCode, message)
            // Errors are recorded against the attachment so the matching item can show its
            // failure.
            viewModel.recordFileErrorFrom(fileInfo, CodedError(errorCode, message))
        }

    }

    class GenerateViewTokenListener(val cont: Continuation<String?>) : ResultCallback2<String> {
        override fun onResult(response: String) {
            Log.d(TAG, "generateViewToken: viewToken=$response")
            cont.resumeWith(Result.success(response))
        }

        override fun onError(errorCode: Int, msg: String?) {
            Log.d(TAG, "generateViewToken: errorCode=$errorCode, message=$msg")
            // A failed token request resumes with null instead of an exception, so the suspended
            // caller must treat null as failure.
            cont.resumeWith(Result.success(null))
        }
    }

    class CreateWorkflowListener(val cont: Continuation<Workflow?>) : ResultCallback2<Workflow?> {
        override fun onResult(workflow: Workflow?) {
            cont.resumeWith(Result.success(workflow))
        }

        override fun onError(errorCode: Int, msg: String?) {
            Log.d(TAG, "createWorkflow: errorCode=$errorCode, message=$msg")
            // Failure resumes with null instead of throwing, so callers test the returned Workflow
            // for null.
            cont.resumeWith(Result.success(null))
        }
    }

    class AddFlowStepListener(val workflowInteractor: BinderWorkflowInteractor,
                              val nearestMilestone: Ref.ObjectRef<WorkflowMilestone?>,
                              val workflow: Workflow,
                              val step: WorkflowStep,
                              val cont: Continuation<Boolean>,
                              val viewModel: ActionViewModel<*>) :
            ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "addFlowStep: success")
            // A merged list of steps and milestones (as steps), built only for the log line below.
            val stepsAfterAdded = ArrayList<WorkflowStep>()
            stepsAfterAdded.addAll(workflowInteractor.steps)

            stepsAfterAdded.addAll(workflowInteractor.milestones.map { it.toStep() })
            // Sorted by orderNumber ascending, then by sequence descending when order numbers tie.
            Log.d(TAG, "addFlowStep: stepsAfterAdded=${stepsAfterAdded.sortedWith(WeightOrderComparator().thenByDescending { it.sequence })}, " +
                    "nearestMilestone=${nearestMilestone.element}")

            // If flow is completed, or it is newly created, reopen it upon step addition
            if (workflow.getStatus() == 20 || TextUtils.isEmpty(step.workflow)) {
                Log.d(TAG, "addFlowStep: flow is completed/newly created, reopen it.")
                // Reopens the flow by setting status 10; the continuation resumes only after this
                // update reports back, so a caller never sees true before the flow is reopened.
                workflowInteractor.updateFlowStatus(10, {
                    Log.d(TAG, "updateFlowStatus: success")
                    viewModel.finishCommitFrom()
                    cont.resumeWith(Result.success(true))
                }, { errorCode, msg ->
                    Log.e(TAG, "updateFlowStatus: errorCode=${errorCode}, message=${msg}")
                    viewModel.notifyFailure(errorCode, msg)
                    cont.resumeWith(Result.success(false))
                })
            } else {
                viewModel.finishCommitFrom()
                cont.resumeWith(Result.success(true))
            }
        }

        /**
         * Resumes with false after notifying the view model, so the coroutine is not left
         * suspended on failure.
         */
        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "addFlowStep: errorCode=$errorCode, message=$message")
            viewModel.notifyFailure(errorCode, message)
            cont.resumeWith(Result.success(false))
        }
    }

    class InviteTeamsListener(val cont: Continuation<Boolean>):
        ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "inviteTeams: success")
            cont.resumeWith(Result.success(true))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "inviteTeams: errorCode=$errorCode, message=$message")
            cont.resumeWith(Result.success(false))
        }
    }

    class InviteAssigneesListener(val cont: Continuation<Boolean>):
            ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "inviteAssignees: success")
            cont.resumeWith(Result.success(true))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "inviteAssignees: errorCode=$errorCode, message=$message")
            cont.resumeWith(Result.success(false))
        }
    }

    class InviteIndividualsListener(val cont: Continuation<Boolean>): ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "inviteTeamMembersAsIndividual: success")
            cont.resumeWith(Result.success(true))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "inviteTeamMembersAsIndividual: errorCode=$errorCode, message=$message")
            cont.resumeWith(Result.success(false))
        }
    }

    class DeleteBinderListener : ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            // Deletion results are only logged and nothing is waiting on them.
            Log.d(TAG, "deleteBinder: success")
        }

        override fun onError(errorCode: Int, msg: String?) {
            Log.d(TAG, "deleteBinder: errorCode=$errorCode, message=$msg")
        }

    }

    class SubFilesPathListener(private val callback: ResultCallback2<String?>, private val targetId: String?): ResultCallback2<List<File2?>?> {
        override fun onResult(files: List<File2?>?) {
            val path = FileListUtils.getFilePath(targetId, files)
            callback.onResult(path)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
            // A listing error is passed on as a null path, not an error, so callers get a single
            // result channel.
            callback.onResult(null)
        }
    }

    companion object {
        private const val TAG = "ActionViewModel"
        private const val MAX_FILES = 50
        private const val MAX_FILE_SIZE = 2L * 1024 * 1024 * 1024
        private const val LARGE_FILE_SIZE = 100L * 1024 * 1024
    }
}

/** The name most callers give the base of the "new action" view models. */
typealias BaseViewModel<T> = ActionViewModel<T>

/** The name TransactionViewModel gives its action data. */
typealias TransactionState = ActionConfig

/**
 * Copies files of a loaded binder into another binder (and folder), then hands the copies to the
 * callback and runs onDone.
 */
private fun copyFilesAction(board: Board, replyToSender: Boolean, fileList: List<File2>, dstBinderId: String?,
                            dstFolder: Folder?, fileNames: List<String>, isDraft: Boolean, isSafe: Boolean,
                            callback: ResultCallback2<MutableList<File2>>?, onDone: () -> Unit) {
    val service = BinderFileFolderInteractorImpl()
    service.subscribe(board, null, null)
    service.uploadFiles(fileList, dstBinderId, dstFolder, fileNames, isSafe, isDraft || !replyToSender, null,
        object : ResultCallback2<List<File2>> {
            override fun onResult(response: List<File2>?) {
                callback?.onResult(response.orEmpty().toMutableList())
                service.clear()
                onDone()
            }

            override fun onError(errorCode: Int, message: String?) {
                callback?.onError(errorCode, message)
                service.clear()
                onDone()
            }
        })
}

/*
 * Creates and edits a to-do action (Task2) and reports progress through the base class's
 * commitState, fileErrorEvent and loadEvents. A plain create makes the to-do in tempBinder,
 * applies its due config, adds references for uploaded files, then copies it to the target binder
 * after an invite; a flow-step create instead gets a temp binder view token and adds a flow step.
 * An edit compares sessionState, the assignee, uploadedFiles and the three control fields with the
 * stored to-do and sends one interactor call per difference, then updates the flow step. Mock
 * to-dos are edited through their temp copy in selectedItem, which createFromActionTemplate
 * prepares when loading.
 */
package todo

import android.text.TextUtils
import app.action.ActionObjectSubscriber
import app.events2.Payload
import app.image.ActivityLogUtil
import app.image.BinderUtil
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.MyProfileInteractorImpl
import app.binder.CollaborationInteractor
import app.binder.ResultCallback2
import app.binder.TodoProfileInteractor
import app.binder.ViewTokenInteractorImpl
import app.model.User as Assignable
import app.model.Board
import app.model.BoardUserGroup
import app.model.File2
import app.model.Task2
import app.todo.TodoCreatePresenter
import app.update.DueConfig
import app.update.StepWrapper
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.LoadState
import com.belrazo.util.Log
import com.belrazo.util.removeIfCompatible
import flow.Attachment
import flow.FlowStepTemplate
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.greenrobot.eventbus.EventBus

/**
 * Besides the base class's sessionState, assignees and uploadedFiles, keeps three per-to-do
 * settings that are filled from a template, sent on create, and compared with the stored to-do on
 * edit.
 */
class NewTodoViewModel : ActionViewModel<Task2>() {
    /**
     * Sent as the completable editor type on a plain create; a flow-step create sends 20 instead.
     * Starts at 0 until a template or setter changes it.
     */
    var completableControl = 0
    var editableControl = 0
    var reminderTime: Long = 0L

    override val isCountLimited: Boolean
        get() = false

    init {
        // To-do action type
        sessionState.type = 200
    }

    override fun createAction() {
        Log.d(TAG, "createAction: ")

        // The four suspend steps run in sequence, and each starts only after the one before has
        // resumed. createTodoInTempBinder resumes only on a non-null success result, so after an
        // add error the later steps do not run.
        MainScope().launch {
            val todo = createTodoInTempBinder()
            updateDueConfig(todo)
            createTodoReferences(todo)
            copyToTargetBinder(todo)
        }
    }

    /**
     * Suspends until copyTodoToBinder resumes cont. That only happens inside the sendInviteRequest
     * lambda and only on the createBoard success path.
     */
    private suspend fun copyToTargetBinder(todo: Task2) = suspendCancellableCoroutine<Void?> { cont ->
        Log.d(TAG, "copyToTargetBinder: ")
        sendInviteRequest {
            Log.d(TAG, "copyToTargetBinder: invite successfully!")
            copyTodoToBinder(todo, cont)
        }
    }

    /**
     * Creates the to-do in tempBinder rather than the target binder, and suspends until the
     * presenter's callback gives back a non-null Task2.
     */
    private suspend fun createTodoInTempBinder(isInFlow: Boolean = false) =
        suspendCancellableCoroutine<Task2> { cont ->
            Log.d(TAG, "createTodoInTempBinder: ")
            val addTodoPresenter = TodoCreatePresenter()
            // The presenter is bound to tempBinder, so the new to-do and its later references live
            // there until copied.
            addTodoPresenter.attach(tempBinder)
            val addTodoCallback = object : ResultCallback2<Task2> {
                override fun onResult(response: Task2?) {
                    Log.d(TAG, "addTodo: success, sequence=${response?.sequence}")
                    // A null response leaves the continuation suspended, so the caller never gets
                    // past this step.
                    response?.let {
                        cont.resume(it, null)
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "addTodo: errorCode=$errorCode, message=$message")
                    commitState.value = ActionStatus.FAILED
                    fileErrorEvent.value = ActionCommitError(errorCode, message)
                }
            }
            // Flow-step creation overrides the completable control. For example, with
            // completableControl = 10, isInFlow = true sends 20 and isInFlow = false sends 10; the
            // editable control is always passed unchanged.
            val newEditableControl = editableControl
            val newCompletableControl = if (isInFlow) {
                20
            } else {
                completableControl
            }
            // Title, description and due date come from sessionState, and reminder time and both
            // controls from this class's fields; the callback either resumes with the new to-do or
            // sets FAILED with the error.
            addTodoPresenter.addTodo(
                sessionState.title,
                sessionState.description,
                false,
                sessionState.dueDate,
                null,
                reminderTime,
                null,
                newEditableControl,
                newCompletableControl,
                false,
                addTodoCallback
            )
        }

    /**
     * Copies the temp to-do into the target binder with the first assignee and adds matching
     * uploaded files as members of the copy. It resumes cont only on success, after setting
     * COMMITTED.
     */
    private fun copyTodoToBinder(todo: Task2, cont: CancellableContinuation<Void?>) {
        val todoInteractor: CollaborationInteractor = TodoProfileInteractor()
        todoInteractor.loadBoardDetails(todo, null)
        var assigneeEmail = ""
        var assigneeGroupId = ""
        // Only assignees[0] is used. An org-type group fills the group id with its teamId, while a
        // non-org group or a user fills the email with userId. An empty list leaves both as "".
        if (assignees.isNotEmpty()) {
            val assignable = assignees[0].assignee
            if (assignable is BoardUserGroup) {
                if (assignable.isOrgType) {
                    assigneeGroupId = assignable.teamId
                } else {
                    assigneeEmail = assignable.userId ?: ""
                }
            } else {
                assigneeEmail = assignable?.userId ?: ""
            }
        }
        // Requires a non-null binder; the !! throws otherwise, before createBoard is called.
        val currentBinder = binder!!
        todoInteractor.createBoard(
            currentBinder,
            assigneeEmail,
            assigneeGroupId,
            true,
            object : ResultCallback2<Task2?> {
                override fun onResult(binderTodo: Task2?) {
                    if (binderTodo != null) {
                        ActivityLogUtil.logToDoCreated(binder!!, binderTodo)

                        val newTodoInteractor: CollaborationInteractor = TodoProfileInteractor()
                        newTodoInteractor.loadBoardDetails(binderTodo, null)

                        // Here files are matched against the target binder's objectId, whereas
                        // createTodoReferences matches them against the to-do's own objectId.
                        if (uploadedFiles.isNotEmpty()) {
                            val newRefs = ArrayList<app.model.EntityBase>()

                            for (attachment2 in uploadedFiles.values) {
                                if (attachment2.objectId == binder!!.objectId) {
                                    newRefs.add(attachment2)
                                }
                            }

                            if (newRefs.isNotEmpty()) {
                                // The members' outcome is only logged; COMMITTED below is set
                                // without waiting for it.
                                newTodoInteractor.addMembers(newRefs, true, object : ResultCallback2<Void?> {
                                    override fun onResult(response: Void?) {
                                        Log.d(TAG, "createReferences: success!")
                                    }

                                    override fun onError(errorCode: Int, message: String?) {
                                        Log.e(TAG, "createReferences: errorCode=$errorCode, message=$message")
                                    }
                                })
                            }
                        }
                    }
                    (pendingInvitee as Task2?)?.let {
                        BinderUtil.increaseContentUseCount(it, null)
                    }
                    // Set even when binderTodo is null, and before the addMembers call above
                    // reports back.
                    commitState.value = ActionStatus.COMMITTED
                    cont.resume(null, null)
                }

                // On failure cont is not resumed, so createAction's coroutine stays suspended
                // after reporting FAILED.
                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "copyTodo errorCode = $errorCode, message = $message")
                    commitState.value = ActionStatus.FAILED
                    fileErrorEvent.value = ActionCommitError(errorCode, message)
                }
            }
        )
    }

    /**
     * Flow-step create: builds the to-do with completable control 20, applies its due config and
     * references, then attaches it to a workflow through a temp binder view token instead of
     * copying it to a binder.
     */
    override fun createActionAsFlowStep() {
        Log.d(TAG, "createActionAsFlowStep: ")
        MainScope().launch {
            val todo: Task2 = createTodoInTempBinder(true)
            updateDueConfig(todo)
            createTodoReferences(todo)
            // Unlike copyToTargetBinder, the next steps are not placed inside this lambda; it only
            // logs.
            sendInviteRequest {
                Log.d(TAG, "createActionAsFlowStep: invite successfully!")
            }
            val tokenValue = generateTempBinderViewToken()
            // TextUtils.isEmpty also returns true for null, so the tokenValue!! below only sees a
            // non-empty string. A missing token ends the coroutine with FAILED and code 500.
            if (TextUtils.isEmpty(tokenValue)) {
                commitState.value = ActionStatus.FAILED
                fileErrorEvent.value = ActionCommitError(500, "invalid view token")
                return@launch
            }

            createWorkflow()

            // Only a true result increases the use count and keeps the temp binder; on false the
            // delete-at-last flag is left as it was.
            val flowResult: Boolean = addFlowStep(todo, tokenValue!!)
            if (flowResult) {
                (pendingInvitee as Task2?)?.also {
                    BinderUtil.increaseContentUseCount(it, null)
                }
                setDeleteTempBinderAtLast(false)
            }
        }
    }

    /**
     * Pushes sessionState's due date, timeframe and exclude-weekends flag to the to-do; both
     * callbacks resume, so a due config error is logged but never stops creation.
     */
    private suspend fun updateDueConfig(todo: Task2) = suspendCancellableCoroutine<Void?> { cont ->
        val todoInteractor: CollaborationInteractor = TodoProfileInteractor()
        todoInteractor.loadBoardDetails(todo, null)
        todoInteractor.updateBoardPermission(
            DueConfig(sessionState.dueDate, sessionState.dueInTimeframe),
            sessionState.excludeWeekends,
            false,
            true,
            object : ResultCallback2<Void?> {
                override fun onResult(response: Void?) {
                    Log.d(TAG, "updateDueConfig: success")
                    cont.resume(null, null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "updateDueConfig: errorCode=$errorCode, message=$message")
                    cont.resume(null, null)
                }
            }
        )
    }

    /**
     * Every branch resumes, so reference errors never block creation. Only files whose objectId
     * equals the to-do's id are sent to addReferences.
     */
    private suspend fun createTodoReferences(todo: Task2) = suspendCancellableCoroutine<Void?> { cont ->
        Log.d(TAG, "createTodoReferences: ")
        val todoInteractor: CollaborationInteractor = TodoProfileInteractor()
        todoInteractor.loadBoardDetails(todo, null)
        if (uploadedFiles.isNotEmpty()) {
            val newRefs = ArrayList<app.model.EntityBase>()
            newRefs.addAll(uploadedFiles.values.filter { it.objectId == todo.objectId })
            if (newRefs.isNotEmpty()) {
                todoInteractor.addReferences(newRefs, object : ResultCallback2<Void?> {
                    override fun onResult(response: Void?) {
                        Log.d(TAG, "createReferences: success!")
                        cont.resume(null, null)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "createReferences: errorCode=$errorCode, message=$message")
                        cont.resume(null, null)
                    }
                })
            } else {
                cont.resume(null, null)
            }
        } else {
            cont.resume(null, null)
        }
    }

    /**
     * Prepares an edit or create from one of two sources. A non-null currentItem wins: it is
     * subscribed to and copied into sessionState, assignees and the control fields. Otherwise a
     * Task2 in pendingInvitee is fetched by id and copied into tempBinder.
     */
    override fun createFromActionTemplate() {
        Log.d(TAG, "createFromActionTemplate: ")
        var canSubscribe = false
        val template = currentItem
        if (template != null) {
            canSubscribe = true
            // binderObject is read with !! right after setting the service, so it throws if that
            // call left it null.
            setBinderService(ActionObjectSubscriber())
            val binderInteractor = binderObject!!
            binderInteractor.subscribe(template)

            sessionState.title = template.name
            sessionState.description = template.note
            sessionState.dueDate = template.dueDate
            sessionState.dueInTimeframe = template.dueInTimeframe
            sessionState.excludeWeekends = template.isExcludeWeekends
            editableControl = template.editableEditorType
            completableControl = template.completableEditorType
            reminderTime = template.reminderTime
            val assignable = template.assignee

            if (null != assignable) {
                // A template carries at most one assignee, which is appended with a null first
                // StepWrapper argument.
                assignees.add(StepWrapper(null, assignable))
            }

            // A mock template reports SUCCESS later, from copyFoundTodo, once its temp copy
            // exists. A non-mock template has its attachments listed and reports SUCCESS at once.
            if (template.isMock) {
                copyMockedTodo(template)
            } else {
                loadAttachments(template)
                loadEvents.value = LoadState.SUCCESS
            }
        }
        // Only the currentItem branch sets canSubscribe, so the pendingInvitee path runs only when
        // there is no current item.
        if (canSubscribe) return

        val viewTokenBinder = pendingInvitee as? Task2
        if (null != viewTokenBinder) {
            loadEvents.value = LoadState.INIT
            setBinderInteractor(BinderInteractor())
            val boardInteractor = getBinderInteractor()!!
            // The listener is registered before fetchBinderById is called, so it is in place when
            // the fetch reports up-to-date or failure.
            boardInteractor.addBinderCallbacks(object : BinderService.BinderEventListener {
                override fun onUpToDateFailed(errorCode: Int, description: String?) {
                    loadEvents.value = LoadState.FAILURE
                }

                override fun onUpToDate(initialUpToDate: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess: ")
                    // Session fields are filled from the fetched to-do before its copy to
                    // tempBinder; the copy becomes selectedItem, which editAction later edits for
                    // mock items.
                    retrieveDataFromTemplate(viewTokenBinder)
                    val todoInteractor = TodoProfileInteractor()
                    todoInteractor.loadBoardDetails(viewTokenBinder, null)
                    todoInteractor.copyTo(tempBinder, object : ResultCallback2<Task2> {
                        override fun onResult(ret: Task2?) {
                            Log.d(TAG, "copyTodo: success")
                            selectedItem = ret
                            loadEvents.value = LoadState.SUCCESS
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            Log.e(TAG, "copyTodo: errorCode=$errorCode, message=$message")
                            loadEvents.value = LoadState.FAILURE
                        }
                    })
                }
            }, null)
            boardInteractor.fetchBinderById(viewTokenBinder.objectId, null)
        }
    }

    /**
     * Takes one of three routes. A non-mock currentItem is updated in place. A mock whose flow
     * step base object is already a non-mock Task2 updates that base object. Any other mock edits
     * its temp copy in selectedItem, and when selectedItem is null nothing is committed.
     */
    override fun editAction() {
        Log.d(TAG, "editAction: ")
        val todoInteractor = TodoProfileInteractor()
        todoInteractor.loadBoardDetails(currentItem, null)
        // currentItem must be non-null here; the !! throws otherwise.
        val currentAction = currentItem!!
        if (currentAction.isMock) {
            Log.d(TAG, "editTodo: editing not-started flow step...")
            val flowStep = currentAction.workflowStep
            if (flowStep != null) {
                val item = flowStep.baseObject
                if (item != null && !item.isMock) {
                    val todo = flowStep.baseObject as? Task2
                    if (null != todo) {
                        Log.d(TAG, "editTodo: base object became in-progress.")
                        // The due date is passed through calculateExpiry with the exclude-weekends
                        // flag before the started to-do is updated.
                        sessionState.dueDate = calculateExpiry(sessionState.dueDate, sessionState.excludeWeekends)
                        val roleTodoInteractor = TodoProfileInteractor()
                        roleTodoInteractor.loadBoardDetails(todo, null)
                        updateBaseObject(todo, roleTodoInteractor)
                        return
                    }
                }
            }
            // selectedItem is the temp-binder copy made in createFromActionTemplate or
            // copyFoundTodo.
            selectedItem?.let { tempTodo ->
                val tempInteractor = TodoProfileInteractor()
                tempInteractor.loadBoardDetails(tempTodo, null)
                MainScope().launch {
                    // editTodoFlow runs on the main dispatcher, where it and its callbacks set
                    // commitState and fileErrorEvent.
                    launch {
                        editTodoFlow(tempTodo, tempInteractor, currentAction, todoInteractor)
                    }
                }
            }
        } else {
            updateBaseObject(currentAction, todoInteractor)
        }
    }

    /**
     * The guards are checked in this order: deleted gives 404; completed without
     * forceCompletedEdit gives 409; a non-internal user editing a to-do whose editableEditorType
     * is 10 gives 2083. Each guard sets FAILED and returns before any change is sent.
     */
    private fun updateBaseObject(todo: Task2, todoInteractor: TodoProfileInteractor) {
        if (todo.isDeleted) {
            Log.d(TAG, "updateBaseObject: action deleted.")
            commitState.value = ActionStatus.FAILED
            fileErrorEvent.value = ActionCommitError(404, "Action was deleted")
            return
        }
        if (todo.isCompleted && !sessionState.forceCompletedEdit) {
            Log.d(TAG, "updateBaseObject: action completed or declined.")
            commitState.value = ActionStatus.FAILED
            fileErrorEvent.value = ActionCommitError(409, "Unable to save changes")
            return
        }

        if (!MyProfileInteractorImpl.getInstance().permissions.isInternal
            && todo.editableEditorType == 10) {
            commitState.value = ActionStatus.FAILED
            fileErrorEvent.value = ActionCommitError(2083, "Editor type " +
                    "internal only")
            return
        }

        sessionState.isCompleted = todo.isCompleted
        // A completed to-do reaches here only with forceCompletedEdit set, and it goes through
        // setSubscribed(false) before its changes are applied.
        if (sessionState.isCompleted) {
            updateBaseObjectAfterCheck(todoInteractor, todo)
        } else {
            applyBaseObjectChanges(todo, todoInteractor)
        }
    }

    /**
     * Applies the changes only after setSubscribed(false) succeeds; with forceCompletedEdit it
     * first resets the current item's flow step. An error sets FAILED and applies nothing.
     */
    private fun updateBaseObjectAfterCheck(todoInteractor: TodoProfileInteractor, todo: Task2) {
        todoInteractor.setSubscribed(false, object : ResultCallback2<Void?> {
            override fun onResult(response: Void?) {
                if (sessionState.forceCompletedEdit) {
                    resetFlowStep(currentItem?.workflowStep)
                }
                applyBaseObjectChanges(todo, todoInteractor)
            }

            override fun onError(errorCode: Int, message: String?) {
                commitState.value = ActionStatus.FAILED
                fileErrorEvent.value = ActionCommitError(errorCode, message)
            }
        })
    }

    /**
     * Compares each field with the stored to-do and sends one interactor call per difference;
     * needCallAPI records whether anything was sent. For example, if only the due date changes,
     * updateBoardState runs, dueChanged forces the updateName feed call below, and updateFlowStep
     * runs last.
     */
    private fun applyBaseObjectChanges(todo: Task2, todoInteractor: TodoProfileInteractor) {
        Log.d(TAG, "updateBaseObject: ")
        val titleChanged = sessionState.title != todo.name
        if (titleChanged) {
            Log.d(TAG, "updateBaseObject: title changed")
        }
        val descriptionChanged = sessionState.description != todo.note
        if (descriptionChanged) {
            Log.d(TAG, "updateBaseObject: description changed")
        }
        var needCallAPI = false
        if (titleChanged || descriptionChanged) {
            // Unchanged fields are passed as null. For example, title "A" to "B" with the same
            // description calls update("B", null, ...).
            todoInteractor.update(
                if (titleChanged) sessionState.title else null,
                if (descriptionChanged) sessionState.description else null,
                sessionState.isCompleted,
                null
            )
            needCallAPI = true
        }
        var dueChanged = false
        if (sessionState.dueDate != todo.dueDate) {
            Log.d(TAG, "updateBaseObject: due date changed")
            todoInteractor.updateBoardState(
                sessionState.dueDate,
                true,
                true,
                null
            )
            needCallAPI = true
            dueChanged = true
        }
        var controlChanged = false
        if (editableControl != todo.editableEditorType ||
            completableControl != todo.completableEditorType
        ) {
            Log.d(TAG, "updateBaseObject: edit controls changed")
            todoInteractor.updateEditorType(
                editableControl,
                completableControl,
                null
            )
            needCallAPI = true
            controlChanged = true
        }
        // A group is compared by effectiveId and a user by userId. TextUtils.equals treats two
        // nulls as equal, so an empty assignees list only counts as a change when the to-do has an
        // assignee, and then inviteAssignee receives null.
        val assignable = if (assignees.size > 0) assignees[0].assignee else null
        val assigneeEmail = if (assignable is BoardUserGroup) {
            assignable.effectiveId
        } else {
            assignable?.userId
        }
        var assigneeChanged = false
        if (!TextUtils.equals(assigneeEmail, todo.assignee?.effectiveId)) {
            Log.d(TAG, "updateBaseObject: assignee changed")
            sendInviteRequest {
                Log.d(TAG, "updateBaseObject: invite successfully!")
                inviteAssignee(todoInteractor, assignable)
            }
            needCallAPI = true
            assigneeChanged = true
        }
        if (reminderTime != todo.reminderTime) {
            Log.d(TAG, "updateBaseObject: reminder time changed")
            todoInteractor.markAsRead(
                reminderTime,
                true,
                null
            )
            needCallAPI = true
        }

        var attachmentDeleted = false
        // Works out the attachment changes. Existing reference files missing from uploadedFiles
        // are deleted, matched ones are struck from a copy of uploadedFiles, and whatever is left
        // in the copy is new. For example, with references F1 and F2 and uploads F2 and F3, F1's
        // reference is deleted and F3 is added.
        val newFilesCopy: MutableMap<String, File2> = uploadedFiles.toMutableMap()
        for (attachment2 in todo.references) {
            for (file in attachment2.referenceFiles) {
                val fileObj = file
                var sameFile: File2? = null
                for (file2 in uploadedFiles.values) {
                    if (file2 == fileObj) {
                        sameFile = file2
                        break
                    }
                }
                if (sameFile == null) {
                    todoInteractor.deleteReference2(attachment2, true, null)
                    // member is removed.
                    Log.d(TAG, "updateBaseObject: one attachment deleted!")
                    needCallAPI = true
                    attachmentDeleted = true
                } else {
                    // Removing through the values view also removes the matching entries from
                    // newFilesCopy; uploadedFiles itself is not touched.
                    newFilesCopy.values.removeIfCompatible { it == sameFile }
                }
            }
        }
        val hasNewFiles = newFilesCopy.isNotEmpty()
        if (hasNewFiles) {
            Log.d(TAG, "updateBaseObject: add new attachments")
            val tempBinderId = tempBinder.objectId
            val attachFiles = newFilesCopy.values.toList()
            // New files are copied from tempBinder into the current item, and COMMITTED or FAILED
            // comes from those callbacks; "" is passed when there is no current item.
            addMembersFromUpload(todoInteractor, tempBinderId, attachFiles, currentItem?.objectId ?: "")
            needCallAPI = true
        } else {
            // With no new files, COMMITTED is emitted here, before and independently of any
            // updateFlowStep result further down.
            commitState.setValue(ActionStatus.COMMITTED)
        }
        // with title and description unchanged, any other change forces a to-do updated feed
        if (!(titleChanged || descriptionChanged) && (hasNewFiles || attachmentDeleted || dueChanged ||
                    controlChanged || assigneeChanged)
        ) {
            Log.d(TAG, "updateBaseObject: force to generate to-do updated feed.")
            todoInteractor.updateName(sessionState.title, sessionState.isCompleted, null)
        }
        Log.d(TAG, "updateBaseObject: contentChanged=$needCallAPI")
        if (needCallAPI) {
            updateFlowStep(todoInteractor)
        }
    }

    /**
     * Copies the given files from the temp binder into the to-do, then adds the copies as members.
     * A null or empty copy result counts as COMMITTED with nothing added.
     */
    private fun addMembersFromUpload(
        todoInteractor: TodoProfileInteractor,
        tempBinderId: String,
        attachFiles: List<File2>,
        currentTodoId: String
    ) {
        super.copyFilesFrom(
            tempBinderId,
            attachFiles,
            null,
            currentTodoId,
            null,
            true,
            true,
            object : ResultCallback2<List<File2>?> {
                override fun onResult(response: List<File2>?) {
                    if (response != null && response.isNotEmpty()) {
                        addMembersFrom(todoInteractor, response)
                    } else {
                        commitState.value = ActionStatus.COMMITTED
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    commitState.value = ActionStatus.FAILED
                    fileErrorEvent.value = ActionCommitError(errorCode, message)
                }
            }
        )
    }

    /**
     * Adds the copied files as members and reports the final commit state from that result alone.
     */
    private fun addMembersFrom(memberInteractor: TodoProfileInteractor, refFiles: List<File2>) {
        memberInteractor.addMembers(refFiles, true, object : ResultCallback2<Void?> {
            override fun onResult(response: Void?) {
                commitState.value = ActionStatus.COMMITTED
            }

            override fun onError(errorCode: Int, message: String?) {
                commitState.value = ActionStatus.FAILED
                fileErrorEvent.value = ActionCommitError(errorCode, message)
            }
        })
    }

    /**
     * The second argument is true exactly when the new assignee is null, which is the case where
     * the assignee was cleared.
     */
    private fun inviteAssignee(todoInteractor: TodoProfileInteractor, assigneeChanged: Assignable?) {
        todoInteractor.updateBoardSettings(
            assigneeChanged,
            assigneeChanged == null,
            false,
            true,
            null
        )
    }

    /**
     * Sends the session title and description to the current item's workflow step; enableUndecline
     * is hasChanges when isStepValid and null otherwise. Without a step it only posts the event,
     * with 229 since no step was found, and leaves commitState to the earlier steps.
     */
    private fun updateFlowStep(todoInteractor: TodoProfileInteractor) {
        val closeAppOnSuccess: Boolean = true
        val enableUndecline: Boolean? = if (isStepValid) hasChanges else null
        val flowStep = currentItem?.workflowStep
        val result = if (null != flowStep) 230 else 229
        if (currentItem?.workflowStep != null) {
            todoInteractor.updateFlowStep(
                sessionState.title,
                sessionState.description,
                0L,
                enableUndecline,
                "",
                "",
                0,
                0,
                null,
                closeAppOnSuccess,
                object : ResultCallback2<Void?> {
                    override fun onResult(response: Void?) {
                        Log.d(TAG, "updateFlowStep: ")
                        EventBus.getDefault().post(Payload(230))
                        commitState.setValue(ActionStatus.COMMITTED)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(
                            TAG,
                            "updateFlowStep: errorCode=$errorCode, message=$message"
                        )
                        commitState.setValue(ActionStatus.FAILED)
                        fileErrorEvent.setValue(ActionCommitError(errorCode, message))
                    }
                }
            )
        } else {
            EventBus.getDefault().post(Payload(result))
        }
    }

    /**
     * A null fileInfo is ignored. If the file is already among the item's references (the temp
     * copy for a mock) and in uploadedFiles, it is dropped locally only and the base removal is
     * skipped; otherwise the base class removes it.
     */
    override fun removeAttachment(fileInfo: Attachment?) {
        if (fileInfo != null) {
            if (currentItem != null) {
                val removed = if (currentItem!!.isMock) {
                    // For a mock item the temp copy in selectedItem is checked, and it must be
                    // non-null.
                    removeAttachmentFromObject(fileInfo, selectedItem!!)
                } else {
                    removeAttachmentFromObject(fileInfo, currentItem!!)
                }
                if (removed) {
                    Log.d(TAG, "removeAttachment: attachment is removed!")
                    return
                }
            }
            super.removeAttachment(fileInfo)
        }
    }

    /**
     * Flattens every File2 from every reference of the to-do and reports each one in order through
     * onAttachmentMain; non-File2 entries are skipped.
     */
    private fun loadAttachments(todo: Task2) {
        Log.d(TAG, "loadAttachments: ")
        val attachmentList: MutableList<File2> = ArrayList<File2>()
        for (attachment2 in todo.references) {
            for (file in attachment2.referenceFiles) {
                if (file is File2) {
                    file.let { attachmentList.add(it) }
                }
            }
        }
        for (attachment in attachmentList) {
            onAttachmentMain(attachment)
        }
    }

    private fun removeAttachmentFromObject(fileInfo: Attachment?, todoObj: Task2): Boolean {
        val oldFiles: MutableList<File2> = ArrayList<File2>()
        for (attachment2 in todoObj.references) {
            for (file in attachment2.referenceFiles) {
                if (file is File2) {
                    oldFiles.add(file)
                }
            }
        }
        // If fileInfo's id is not in uploadedFiles the lookup gives null, and since oldFiles holds
        // only non-null File2 values, nothing matches and false is returned.
        val uploadedFile: File2? = oldFiles.firstOrNull { it == uploadedFiles[fileInfo?.id] }
        if (uploadedFile != null) {
            Log.d(TAG, "removeAttachmentFromExistingObject: remove ${fileInfo?.id} from local")
            uploadedFiles.remove(fileInfo?.id)
            removedFileEvents.value = fileInfo!!
            return true
        }
        return false
    }

    /**
     * Applies the session's changes to the temp copy without waiting for any call, since every
     * interactor call here passes a null callback. It returns whether anything was sent. Title and
     * description go in separate update calls, each passing null for the other field.
     */
    private suspend fun updateTempBaseObject(todo: Task2, todoInteractor: TodoProfileInteractor) =
        suspendCoroutine<Boolean> { cont ->
            Log.d(TAG, "updateTempBaseObject: ")
            var contentChanged = false
            if (sessionState.title != todo.name) {
                Log.d(TAG, "updateTempBaseObject: title changed")
                todoInteractor.update(sessionState.title, null, false, null)
                contentChanged = true
            }
            if (sessionState.description != todo.note) {
                Log.d(TAG, "updateTempBaseObject: description changed")
                todoInteractor.update(null, sessionState.description, false, null)
                contentChanged = true
            }
            // Due config and controls are compared with currentItem, while the reminder is
            // compared with the temp to-do. With no currentItem the old config is (0, 0), so a
            // session due date of 0 with timeframe 0 counts as unchanged.
            val dueConfig = DueConfig(currentItem?.dueDate ?: 0L, currentItem?.dueInTimeframe ?: 0)
            val newDueConfig = DueConfig(sessionState.dueDate, sessionState.dueInTimeframe)
            if (dueConfig != newDueConfig) {
                Log.d(TAG, "updateTempBaseObject: due config changed")
                todoInteractor.updateBoardState(newDueConfig.dueDate, false, true, null)
                todoInteractor.updateBoardPermission(newDueConfig, null, false, true, null)
                contentChanged = true
            }
            val current = currentItem
            // With no currentItem the exclude-weekends flag is always sent and counts as a change.
            if (current == null || sessionState.excludeWeekends != current.isExcludeWeekends) {
                todoInteractor.updateBoardPermission(null, sessionState.excludeWeekends, false, true, null)
                contentChanged = true
            }

            val oldEditableControl = currentItem?.editableEditorType ?: 0
            val oldCompletableControl = currentItem?.completableEditorType ?: 0
            Log.d(TAG, "updateTempBaseObject: oldEditableControl=$oldEditableControl, oldCompletableControl=$oldCompletableControl")

            if (editableControl != oldEditableControl || completableControl != oldCompletableControl) {
                Log.d(TAG, "updateTempBaseObject: edit controls changed")
                todoInteractor.updateEditorType(editableControl, completableControl, null)
                contentChanged = true
            }
            if (reminderTime != todo.reminderTime) {
                Log.d(TAG, "updateTempBaseObject: reminder time changed")
                todoInteractor.markAsRead(reminderTime, true, null)
                contentChanged = true
            }

            val newFilesCopy: MutableMap<String, File2> = uploadedFiles.toMutableMap()
            // Same attachment work as applyBaseObjectChanges: references whose files are not in
            // uploadedFiles are deleted, and leftover uploads become new references.
            for (attachment2 in todo.references) {
                for (file in attachment2.referenceFiles) {
                    val fileObj = file
                    var sameFile: File2? = null
                    for (file2 in uploadedFiles.values) {
                        if (file2 == fileObj) {
                            sameFile = file2
                            break
                        }
                    }
                    if (sameFile == null) {
                        todoInteractor.deleteReference2(attachment2, true, null)
                        // member is removed.
                        Log.d(TAG, "updateTempBaseObject: one attachment deleted")
                        contentChanged = true
                    } else {
                        newFilesCopy.values.removeIfCompatible { it == sameFile }
                    }
                }
            }
            if (newFilesCopy.isNotEmpty()) {
                Log.d(TAG, "updateTempBaseObject: add new attachments")
                val elements = mutableListOf<app.model.EntityBase>()
                for ((_, value) in newFilesCopy) {
                    elements.add(value)
                }
                // New files are passed to addReferences with no callback, so the outcome is not
                // awaited.
                todoInteractor.addReferences(elements, null)
                contentChanged = true
            } else {
                Log.d(TAG, "updateTempBaseObject: no new files added!")
            }
            Log.d(TAG, "updateTempBaseObject: changed=$contentChanged")
            // Resumes synchronously at the end of the block, so the caller gets the flag as soon
            // as the calls have been issued.
            cont.resume(contentChanged)
        }

    /**
     * Edits a not-started flow step. If the temp copy is unchanged, the temp binder is marked for
     * deletion and only the assignee may be pushed. If it changed, the temp binder is kept and the
     * step is rebuilt from the temp copy through a new view token and FlowStepTemplate.
     */
    private suspend fun editTodoFlow(
        tempTodo: Task2,
        tempInteractor: TodoProfileInteractor,
        todo: Task2,
        todoInteractor: TodoProfileInteractor,
    ) {
        val changed = updateTempBaseObject(tempTodo, tempInteractor)
        if (!changed) {
            setDeleteTempBinderAtLast(true)
            var emailValue = ""
            var groupIdValue = ""
            val assignable = assignees.firstOrNull()?.assignee
            if (assignable is BoardUserGroup) {
                if (assignable.isOrgType) {
                    groupIdValue = assignable.teamId
                } else {
                    emailValue = assignable.userId ?: ""
                }
            } else {
                emailValue = assignable?.userId ?: ""
            }
            // A non-empty group id wins. For example, an org group with teamId "g1" gives "g1",
            // and a user gives their userId.
            val assigneeId = if (groupIdValue.isEmpty()) emailValue else groupIdValue
            // Commits without a call only when the assignee is unchanged and isStepValid is false;
            // a valid step still gets updated even when the assignee is the same.
            val noChanged = TextUtils.equals(assigneeId, todo.assignee?.effectiveId) && !isStepValid
            if (noChanged) {
                commitState.setValue(ActionStatus.COMMITTED)
                return
            }
            Log.d(TAG, "editTodo: assignee changed")
            sendInviteRequest {
                Log.d(TAG, "editTodo: invite successfully!")
                // The step keeps the stored to-do's own name, note, due date and controls, and
                // only the assignee comes from this edit.
                todoInteractor.updateFlowStep(
                    todo.name,
                    todo.note,
                    todo.dueDate,
                    if (isStepValid) hasChanges else null,
                    emailValue,
                    groupIdValue,
                    todo.editableEditorType,
                    todo.completableEditorType,
                    null,
                    false,
                    object : ResultCallback2<Void?> {
                        override fun onResult(response: Void?) {
                            Log.d(TAG, "updateFlowStep: ")
                            EventBus.getDefault().post(Payload(230))
                            commitState.setValue(ActionStatus.COMMITTED)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            Log.e(
                                TAG,
                                "updateFlowStep: errorCode=$errorCode, message=$message"
                            )
                            commitState.setValue(ActionStatus.FAILED)
                            fileErrorEvent.setValue(ActionCommitError(errorCode, message))
                        }
                    }
                )
            }
        } else {
            setDeleteTempBinderAtLast(false)
            // The template ties the step to tempBinder through its objectId and the new token,
            // with tempTodo as the object, which is why the temp binder is not deleted on this
            // path.
            val tokenValue = generateTempBinderViewToken()
            if (!TextUtils.isEmpty(tokenValue)) {
                val flowStepTemplate = FlowStepTemplate(
                    tempBinder.objectId,
                    tokenValue,
                    null,
                    null,
                    tempTodo
                )
                var emailValue = ""
                var groupIdValue = ""
                val assignable = assignees.firstOrNull()?.assignee
                if (assignable is BoardUserGroup) {
                    if (assignable.isOrgType) {
                        groupIdValue = assignable.teamId
                    } else {
                        emailValue = assignable.userId ?: ""
                    }
                } else {
                    emailValue = assignable?.userId ?: ""
                }
                sendInviteRequest {
                    Log.d(TAG, "editTodo: invite successfully!")
                    todoInteractor.updateFlowStepWithConfig(
                        tempTodo.name,
                        tempTodo.note,
                        DueConfig(tempTodo.dueDate, tempTodo.dueInTimeframe),
                        tempTodo.isExcludeWeekends,
                        if (isStepValid) hasChanges else null,
                        emailValue,
                        groupIdValue,
                        tempTodo.editableEditorType,
                        tempTodo.completableEditorType,
                        flowStepTemplate,
                        false,
                        object : ResultCallback2<Void?> {
                            override fun onResult(response: Void?) {
                                Log.d(TAG, "updateFlowStep: ")
                                EventBus.getDefault().post(Payload(230))
                                commitState.setValue(ActionStatus.COMMITTED)
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                Log.e(
                                    TAG,
                                    "updateFlowStep: errorCode=$errorCode, message=$message"
                                )
                                commitState.setValue(ActionStatus.FAILED)
                                fileErrorEvent.setValue(ActionCommitError(errorCode, message))
                            }
                        }
                    )
                }
            } else {
                // No token means no step update at all; FAILED is reported with 404.
                Log.w(TAG, "failed to generate temp binder view token.")
                commitState.value = ActionStatus.FAILED
                fileErrorEvent.value = ActionCommitError(404, "no view token")
            }
        }
    }

    /**
     * Fills the session's title and description from the template. A due date of 0 leaves all due
     * fields as they were. Otherwise template mode keeps the raw date, and any other mode passes
     * it through calculateExpiry with the template's exclude-weekends flag.
     */
    fun retrieveDataFromTemplate(template: Task2) {
        Log.d(TAG, "retrieveDataFromTemplate: ")
        sessionState.title = template.name
        sessionState.description = template.note
        template.dueDate.takeIf { it != 0L }?.let {
            sessionState.dueDate = if (isTemplateMode) {
                it
            } else {
                calculateExpiry(it, template.isExcludeWeekends)
            }
            sessionState.dueInTimeframe = template.dueInTimeframe
            sessionState.excludeWeekends = template.isExcludeWeekends
        }
    }

    /**
     * Loads a mock to-do through its step's temp board view token. It reads that board, then finds
     * the to-do by sequence in copyFoundTodo and copies it into tempBinder. A non-mock argument
     * just reports SUCCESS.
     */
    private fun copyMockedTodo(mockedTodo: Task2) {
        if (!mockedTodo.isMock) {
            Log.w(TAG, "copyMockedTodoToTempBinder: must be mocked to-do.")
            loadEvents.value = LoadState.SUCCESS
            return
        }

        Log.d(TAG, "copyMockedTodoToTempBinder: mockedTodo=$mockedTodo")

        val viewTokenInteractor = ViewTokenInteractorImpl()
        viewTokenInteractor.setViewToken(mockedTodo.workflowStep.tmpBoardViewToken)
        // Inside the anonymous callbacks, this would mean the callback object, so the view model
        // is captured under a separate name.
        val tempCallback = this
        viewTokenInteractor.readBoard(null, object : ResultCallback2<Board> {
            override fun onResult(binder: Board) {
                copyFoundTodo(viewTokenInteractor, mockedTodo, tempCallback, binder)
            }

            override fun onError(errorCode: Int, message: String) {
                loadEvents.value = LoadState.FAILURE
            }
        })
    }

    /**
     * Finds the to-do by sequence through the view-token interactor and stores it in
     * pendingInvitee, which later drives the content use count increase on create. It then copies
     * the to-do into tempBinder, and that copy becomes selectedItem.
     */
    private fun copyFoundTodo(
        viewTokenInteractor: ViewTokenInteractorImpl,
        todo: Task2,
        tempCallback: NewTodoViewModel,
        binder: Board
    ) {
        viewTokenInteractor.findTodoObject(todo.sequence, object : ResultCallback2<Task2> {
            override fun onResult(todo: Task2) {
                Log.d(TAG, "findTodoObject: copying to ${tempCallback.tempBinder.objectId}...")
                tempCallback.pendingInvitee = todo
                val collaborationInteractor = TodoProfileInteractor()
                collaborationInteractor.loadBoardDetails(todo, null)
                collaborationInteractor.createBoard(
                    tempCallback.tempBinder,
                    null,
                    null,
                    true,
                    object : ResultCallback2<Task2?> {
                        override fun onResult(ret: Task2?) {
                            Log.d(TAG, "copyTodo: copy of template data")
                            tempCallback.selectedItem = ret
                            tempCallback.loadEvents.value = LoadState.SUCCESS
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            Log.e(TAG, "copyTodo: errorCode=$errorCode, message=$message")
                            tempCallback.loadEvents.value = LoadState.FAILURE
                        }
                    }
                )
            }

            override fun onError(errorCode: Int, message: String) {
                tempCallback.loadEvents.value = LoadState.FAILURE
            }
        })
    }

    /**
     * These accessors and setters read and write the same public fields declared at the top of the
     * class.
     */
    fun completableControlValue() = completableControl

    fun editableControlValue() = editableControl

    fun reminderTimeValue() = reminderTime

    fun setCompletableControlValue(value: Int) {
        completableControl = value
    }

    fun setEditableControlValue(value: Int) {
        editableControl = value
    }

    fun setReminderTimeValue(value: Long) {
        reminderTime = value
    }

    companion object {
        private const val TAG = "NewTodoViewModel"
    }
}

/*
 * Drives a workspace-building screen: it loads and orders sign-up templates into templatesState,
 * and it launches a flow conversation, optionally after syncing the user's page edits into the
 * remote workflow. Each remote call is a callback-based interactor wrapped in
 * suspendCancellableCoroutine, so the calls can be awaited one after another inside
 * viewModelScope. An onError callback resumes with a PortalException, which
 * filterTemplateListWithSignup or launchWorkspace catches and turns into a failed state. Edits
 * come from pages: the MORE_ACTIONS page supplies checkable steps and the FILE_REQUESTS page
 * supplies file requests, and each is matched to a remote step by clientUuid.
 */
package flowpage

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.chatdata.Resource
import app.core.InteractorFactory
import app.filerequest.FileRequestViewModel
import app.flow.CreateFlowViewModel
import app.flow.CreateFlowState
import app.flow.failFlowConversation
import app.model.Board
import app.model.Transaction
import app.model.UserBinder
import app.model.UserEntity
import app.model.Workflow
import app.model.WorkflowStep
import app.binder.AddToFlowData
import app.binder.BinderInteractor
import app.binder.BinderInteractor2
import app.binder.BinderService
import app.binder.BinderTransactionInteractor
import app.binder.BinderWorkflowInteractor
import app.binder.MyProfileInteractorImpl
import app.binder.PortalException
import app.binder.ResultCallback2
import app.binder.BizPortalManager
import app.binder.TransactionListInteractor
import app.binder.ViewTokenInteractorImpl
import app.binder.WorkflowLibraryInteractor
import app.image.BinderUtil
import flow.ActionConfig
import flow.FlowStepTemplate
import flow.StepList
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class BuildWorkspaceViewModel : CreateFlowViewModel() {

    /**
     * Request state of the template list: REQUESTING before the query, then COMPLETED with the
     * list or FAILED with the portal code and message. Observers get it through getTemplatesState.
     */
    private val templatesState = MutableLiveData<Resource<List<UserBinder>>>()
    private val launchState = MutableLiveData<Resource<Boolean>>()
    /**
     * Source of the user's edits for the sync steps in launchWorkspace. Only the first page of
     * each PageKind is consulted, and the code shown here only reads this list.
     */
    private val pages = mutableListOf<BuilderPage>()
    /**
     * Stored by setFilterText and returned by getFilterText; no method here filters with it.
     */
    private var filterText = ""
    private var retrySignal: (() -> Unit)? = null

    /**
     * Posts REQUESTING synchronously, then queries the org's templates on viewModelScope, and
     * posts either the filtered, sorted list or the failure.
     */
    fun filterTemplateListWithSignup(templateOrgId: String) {
        Log.d(LOG_TAG, "filterTemplateListWithSignup: ")
        templatesState.value = Resource(Resource.Status.REQUESTING)
        viewModelScope.launch {
            try {
                val templates = BizPortalManager.queryTemplateList(templateOrgId)
                    ?.filter { it.workflowTemplateName.startsWith("[SignUp]", true) }
                    ?.sortedWith(Comparator { o1, o2 ->
                        if (o1.workflowTemplateName == "[Signup] I'm not sure yet") {
                            1
                        } else if (o2.workflowTemplateName == "[Signup] I'm not sure yet") {
                            -1
                        } else {
                            // All other pairs are ordered alphabetically, ignoring case.
                            o1.workflowTemplateName.compareTo(o2.workflowTemplateName, true)
                        }
                    })
                templates?.forEach {
                    Log.d(LOG_TAG, "filterTemplateListWithSignup: result={${it.workflowTemplateName}}")
                }
                // A null query result still counts as COMPLETED, with null data.
                templatesState.value = Resource(templates?.toMutableList(), Resource.Status.COMPLETED)
            } catch (e: PortalException) {
                Log.w(LOG_TAG, (e.message ?: ""))
                templatesState.value = Resource(
                    Resource.Status.FAILED,
                    e.code,
                    e.message
                )
            }
        }
    }

    /**
     * Disconnects the temp-board interactors before the superclass clears its own state.
     */
    override fun onCleared() {
        unloadInteractors()
        super.onCleared()
    }

    /**
     * currentBinder takes precedence. Only when it is null does the workflow come from
     * getCurrentBoard().
     */
    override fun getWorkflow(): Workflow? {
        currentBinder?.let { return it.workflow }
        return getCurrentBoard()?.workflow
    }
    /**
     * Written through setCurrentBoard.
     */
    private var currentBoard: UserBinder? = null
    private var currentBinder: Board? = null
    fun setCurrentBoard(board: UserBinder?) {
        this.currentBoard = board
    }

    /**
     * Uses the same precedence as getWorkflow, and returns an empty string rather than null when
     * no id is found.
     */
    override fun getTemplateBoardId(): String {
        currentBinder?.let { return it.objectId ?: "" }
        return getCurrentBoard()?.boardId ?: ""
    }

    fun setFilterText(filtered: String) {
        filterText = filtered
    }

    /**
     * Sets COMMITTING synchronously, then runs the launch on viewModelScope. With isNew true, or
     * when getWorkflow() returns null, only createFlowConversation runs. Otherwise the four sync
     * steps run first. Any PortalException ends the launch through failFlowConversation with the
     * portal code and message.
     */
    fun launchWorkspace(isNew: Boolean = true) {
        Log.d(LOG_TAG, "launchWorkspace: ")
        launchStatusLiveData.value = CreateFlowState.COMMITTING
        viewModelScope.launch {
            try {
                // Runs first on the coroutine, when set, before any sync or creation step.
                retrySignal?.invoke()
                if (isNew) {
                    Log.d(LOG_TAG, "launchWorkspace: begin to create flow workspace")
                    createFlowConversation()
                } else {
                    // The order matters. Unchecked steps and file requests are removed first. Then
                    // renamed requests are updated, and new ones are added. Only after that is the
                    // conversation created from the edited workflow. A PortalException thrown by any
                    // of these suspend calls is caught below, so
                    // createFlowConversation is not reached.
                    getWorkflow()?.let {
                        removeUncheckedSteps(it)
                        removeUnusedFileRequests(it)
                        updateExistingFileRequests(it)
                        addNewFileRequests(it)
                        Log.d(LOG_TAG, "launchWorkspace: begin to create flow workspace")
                        createFlowConversation()
                    } ?: run {
                        Log.d(LOG_TAG, "launchWorkspace: begin to create flow workspace")
                        createFlowConversation()
                    }
                }
            } catch (e: PortalException) {
                Log.w(LOG_TAG, (e.message ?: ""))
                failFlowConversation(this@BuildWorkspaceViewModel, e.code, e.message)
            }
        }
    }

    /**
     * For each LocalCheckableStep on the MORE_ACTIONS page that is not checked, deletes the remote
     * step with the same clientUuid. Deletes are awaited one at a time, so the first failure
     * throws out of the loop and leaves later steps untouched. Entries of other types are skipped.
     * Without a MORE_ACTIONS page, nothing happens.
     */
    private suspend fun removeUncheckedSteps(workflow: Workflow) {
        Log.d(LOG_TAG, "removeUncheckedSteps: begin")
        // A fresh interactor is bound to this workflow for each call, and it must be initialised
        // before deleteStep is used.
        val interactor = BinderWorkflowInteractor()
        interactor.init(workflow, null)

        val steps = pages.firstOrNull { it.getPageKind() == PageKind.MORE_ACTIONS }?.getSteps()
        steps?.forEach {
            (it as? LocalCheckableStep)?.let { localStep ->
                if (!localStep.getIsChecked()) {
                    // If no remote step shares the uuid, this local step is skipped silently.
                    val remoteStep = workflow.getSteps().firstOrNull { localStep.step.clientUuid == it.clientUuid }
                    Log.d(LOG_TAG, "removeUncheckedSteps: remote step uuid -> ${remoteStep?.clientUuid}")
                    remoteStep?.let {
                        Log.d(LOG_TAG, "removeUncheckedSteps: removing $remoteStep...")
                        removeFlowStep(interactor, remoteStep)
                    }
                }
            }

        }
        Log.d(LOG_TAG, "removeUncheckedSteps: end")
    }

    /**
     * Resumes with true on success and throws PortalException on error. Callers only await it;
     * they ignore the Boolean.
     */
    private suspend fun removeFlowStep(interactor: WorkflowLibraryInteractor, step: WorkflowStep) =
        suspendCancellableCoroutine<Boolean> { con ->
            interactor.deleteStep(step, object : ResultCallback2<Void> {
                override fun onResult(res: Void?) {
                    Log.d(LOG_TAG, "removeFlowStep: success")
                    con.resume(true, null)
                }

                override fun onError(errCode: Int, message: String?) {
                    Log.e(LOG_TAG, "removeFlowStep: errorCode=$errCode, message=$message")
                    con.resumeWithException(PortalException(errCode, message))
                }
            })
        }

    /**
     * Deletes the remote step of each local file request for which getIsRequired() is false.
     * Matching is by clientUuid. A request whose step is null matches nothing.
     */
    private suspend fun removeUnusedFileRequests(workflow: Workflow) {
        Log.d(LOG_TAG, "removeUnusedFileRequests: begin")
        val interactor = BinderWorkflowInteractor()
        interactor.init(workflow, null)

        val steps = pages.firstOrNull { it.getPageKind() == PageKind.FILE_REQUESTS }?.getSteps()
        steps?.forEach {
            (it as? LocalFileRequest)?.let { localFileRequest ->
                if (!localFileRequest.getIsRequired()) {
                    val remoteStep = workflow.getSteps().firstOrNull { localFileRequest.step?.clientUuid == it.clientUuid }
                    Log.d(LOG_TAG, "removeUnusedFileRequests: remote step uuid -> ${remoteStep?.clientUuid}")
                    remoteStep?.let {
                        Log.d(LOG_TAG, "removeUnusedFileRequests: removing $remoteStep...")
                        // A failed delete propagates, so the rename and add steps and
                        // createFlowConversation in launchWorkspace do not run.
                        removeFlowStep(interactor, remoteStep)
                    }
                }
            }
        }
        Log.d(LOG_TAG, "removeUnusedFileRequests: end")
    }

    /**
     * Disconnects every interactor kept by createTempBoard and empties the list.
     */
    private fun unloadInteractors() {
        Log.d(LOG_TAG, "unloadInteractors: ")
        interactors.forEach {
            it.disconnect()
        }
        interactors.clear()
    }

    /**
     * Handles each LocalFileRequest whose name changed and that still maps to a remote step. It
     * makes a fresh temp board and view token for it, then loads the step's current transaction
     * through the step's tmpBoardViewToken and the base object's sequence. It copies that
     * transaction into the temp board and renames the copy. Finally it renames the step and points
     * it at a FlowStepTemplate built from the temp board id, its token and the copy. Each await is
     * sequential, and any PortalException aborts the remaining requests.
     */
    private suspend fun updateExistingFileRequests(workflow: Workflow) {
        Log.d(LOG_TAG, "updateExistingFileRequests: begin")
        val flowWorkflowInteractor = BinderWorkflowInteractor()
        flowWorkflowInteractor.init(workflow, null)

        val steps = pages.firstOrNull { it.getPageKind() == PageKind.FILE_REQUESTS }?.getSteps()
        steps?.forEach {
            (it as? LocalFileRequest)?.let { localFileRequest ->
                if (localFileRequest.getIsNameChanged()) {
                    val remoteStep = workflow.getSteps().firstOrNull { localFileRequest.step?.clientUuid == it.clientUuid }
                    Log.d(LOG_TAG, "updateExistingFileRequests: remote step uuid -> ${remoteStep?.clientUuid}")
                    remoteStep?.let {
                        Log.d(LOG_TAG, "updateExistingFileRequests: updating $remoteStep...")
                        val tmpFlowBoard = createTempBoard()
                        val viewToken = generateBoardViewToken(tmpFlowBoard)
                        // The step's base object must be a Transaction. Otherwise this cast throws
                        // ClassCastException, which the PortalException handler in launchWorkspace
                        // does not catch.
                        val baseObj = remoteStep.baseObject as Transaction
                        val srcViewToken = remoteStep.tmpBoardViewToken
                        val seqId = baseObj.sequence
                        val origBaseObj = loadBaseObject(srcViewToken, seqId)
                        Log.d(LOG_TAG, "updateExistingFileRequests: baseObj=$origBaseObj")
                        // The source binder passed to the copy is built from the loaded
                        // transaction's folderName.
                        val newBaseObj = copyTransactionTo(origBaseObj, Board(origBaseObj.folderName), tmpFlowBoard)
                        // If the copy comes back null, neither the transaction nor the step is
                        // renamed, and the loop moves on.
                        if (newBaseObj != null) {
                            val transInteractor = BinderTransactionInteractor()
                            transInteractor.bind(newBaseObj, null)
                            // A null local name is sent as an empty string, here and in
                            // updateStepName.
                            updateBaseObjName(transInteractor, localFileRequest.name ?: "")
                            val sourceId = FlowStepTemplate(tmpFlowBoard.objectId, viewToken, newBaseObj)
                            // the step itself still points at the original base object
                            updateStepName(BinderTransactionInteractor().apply {
                                bind(baseObj, null) }, localFileRequest.name ?: "", sourceId)
                        }
                    }
                }
            }
        }
        Log.d(LOG_TAG, "updateExistingFileRequests: end")
    }

    /**
     * Sends only the new name through updateTransaction; every other argument is a null, false or
     * -1L placeholder. The call resumes with true or throws PortalException.
     */
    private suspend fun updateBaseObjName(
        interactor: BinderInteractor2,
        newName: String
    ) = suspendCancellableCoroutine<Boolean> { cont ->
        Log.d(LOG_TAG, "updateTempBaseObj: newName=$newName")
        interactor.updateTransaction(newName, null, -1L, null, null, false, null,
            null, false, false, false, null, null,
            false, object : ResultCallback2<Boolean> {
                override fun onResult(res: Boolean?) {
                    Log.d(LOG_TAG, "updateBaseObjName: success")
                    cont.resume(true, null)
                }

                override fun onError(errCode: Int, message: String?) {
                    Log.e(LOG_TAG, "updateBaseObjName: updating failure, errorCode=$errCode, message=$message")
                    cont.resumeWithException(PortalException(errCode, message))
                }
            })
    }

    /**
     * Sends the new name and the replacement template through updateFlowStepConfig, with the
     * remaining fields null or false. The call resumes with true or throws PortalException.
     */
    private suspend fun updateStepName(
        interactor: BinderInteractor2,
        newName: String,
        template: FlowStepTemplate
    ) = suspendCancellableCoroutine<Boolean> { cont ->
        Log.d(LOG_TAG, "updateStepName: newName=$newName")
        interactor.updateFlowStepConfig(null,
            newName,
            null,
            null,
            null,
            null,
            null,
            false, template,
            false,
            false,
            null,
            object : ResultCallback2<Void?> {
                override fun onResult(res: Void?) {
                    Log.d(LOG_TAG, "updateStepName: success")
                    cont.resume(true, null)
                }

                override fun onError(errCode: Int, message: String?) {
                    Log.e(LOG_TAG, "updateStepName: updating failure, errorCode=$errCode, message=$message")
                    cont.resumeWithException(PortalException(errCode, message))
                }
            })
    }

    /**
     * Handles each LocalFileRequest that has no remote step yet. It creates a temp board, a view
     * token and a two-step file-request transaction on that board, then attaches the request to
     * the workflow after lastStep. Unlike the other sync steps, a PortalException here is caught
     * per request: one failing request is logged and skipped, and the rest of the launch
     * continues.
     */
    private suspend fun addNewFileRequests(workflow: Workflow) {
        Log.d(LOG_TAG, "addNewFileRequests: begin")
        val flowWorkflowInteractor = BinderWorkflowInteractor()
        flowWorkflowInteractor.init(workflow, null)

        val steps = pages.firstOrNull { it.getPageKind() == PageKind.FILE_REQUESTS }?.getSteps()
        // If no entry has a step, or steps is null, lastStep is null and no request is attached.
        val lastStep = steps?.lastOrNull { it.step != null }?.step
        Log.d(LOG_TAG, "addNewFileRequests: last remote step -> $lastStep")
        var index = 1
        steps?.forEach {
            (it as? LocalFileRequest)?.let { localFileRequest ->
                if (localFileRequest.step == null) {
                    try {
                        val tmpFlowBoard = createTempBoard()
                        val viewToken = generateBoardViewToken(tmpFlowBoard)
                        val name = localFileRequest.name ?: ""
                        val baseObj = createFileRequest(tmpFlowBoard, name)
                        // The current user serves as the assignee for the new request.
                        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
                        val assignees = listOf<UserEntity>(currentUser, currentUser)
                        if (lastStep != null) {
                            // Carries the request name, the id of the step it follows, the
                            // assignees, the temp board id, its view token and the newly created
                            // transaction.
                            val data = AddToFlowData(
                                30,
                                null,
                                localFileRequest.name ?: "",
                                lastStep.id,
                                assignees,
                                tmpFlowBoard.objectId,
                                viewToken,
                                baseObj,
                                null
                            )
                            // Every new request is attached relative to the same lastStep.
                            // Requests added earlier in this loop never become the anchor for
                            // later ones.
                            addFileRequestToFlow(flowWorkflowInteractor, lastStep, data)
                        }
                    } catch (e: PortalException) {
                        Log.w(LOG_TAG, (e.message ?: ""))
                    } finally {
                        index++
                    }
                }
            }
        }
        Log.d(LOG_TAG, "addNewFileRequests: end")
    }

    /**
     * Applies data to current through updateStepData. It resumes with Unit on success or throws
     * PortalException.
     */
    private suspend fun addFileRequestToFlow(interactor: WorkflowLibraryInteractor, current: WorkflowStep, data: AddToFlowData) =
        suspendCancellableCoroutine<Unit> { cont ->
            Log.d(LOG_TAG, "addFileRequestToFlow: ")
            interactor.updateStepData(current, data, object : ResultCallback2<Void> {
                override fun onResult(res: Void?) {
                    Log.d(LOG_TAG, "addFileRequestToFlow: success")
                    cont.resume(Unit, null)
                }

                override fun onError(errCode: Int, message: String?) {
                    Log.e(LOG_TAG, "addFileRequestToFlow: errorCode=$errCode, message=$message")
                    cont.resumeWithException(PortalException(errCode, message))
                }

            })
        }

    /**
     * Builds an ActionConfig named actionName, bound to board, with two ordered steps, both
     * assigned to the current user. Step 1 carries the upload action from FileRequestViewModel,
     * and step 2 offers Reopen and Confirm buttons. The created transaction is returned as
     * delivered by the callback, so it may be null.
     */
    private suspend fun createFileRequest(board: Board, actionName: String) =
        suspendCancellableCoroutine<Transaction?> { cont ->
            Log.d(LOG_TAG, "createFileRequest: actionName=$actionName")
            val transInteractor = TransactionListInteractor()
            transInteractor.setBinder(board)

            val config = ActionConfig()
            config.name = actionName
            config.id = 0
            val steps = config.steps
            val step1 = StepList()
            step1.assignee = MyProfileInteractorImpl.getInstance().currentUser
            step1.type = 0
            // order places the upload step before the review step.
            step1.order = 1
            step1.actions.add(FileRequestViewModel.uploadAction())
            steps.add(step1)
            val step2 = StepList()
            step2.assignee = MyProfileInteractorImpl.getInstance().currentUser
            step2.type = 0
            step2.order = 2

            // Each button is defined by a label, a style, its action type and an action-type
            // constant; the remaining fields are fixed values.
            val actionTypeReopen = "Reopen"
            step2.actions.add(Transaction.StepAction("Button1", "normal", actionTypeReopen,
                "this is payload field", "reopened", false, false,
                false, "ACTION_TYPE_REOPEN"))

            val actionTypeConfirm = "Confirm"
            step2.actions.add(Transaction.StepAction("Button2", "branding", actionTypeConfirm,
                "this is payload field", "Confirmed", false, false,
                false, "ACTION_TYPE_CONFIRM"))
            steps.add(step2)

            transInteractor.createTransactionWithOptions(
                config,
                true,
                object : ResultCallback2<Transaction?> {
                    override fun onResult(transaction: Transaction?) {
                        Log.d(LOG_TAG, "createFileRequest: success")
                        cont.resume(transaction)
                    }

                    override fun onError(errCode: Int, message: String?) {
                        Log.e(LOG_TAG, "createFileRequest: errorCode=$errCode, message=$message")
                        cont.resumeWithException(PortalException(errCode, message))
                    }
                })
        }

    /**
     * Binds a list interactor to srcBinder and copies baseObj into destBinder. It resumes with the
     * new transaction, which may be null, or throws PortalException.
     */
    private suspend fun copyTransactionTo(
        baseObj: Transaction,
        srcBinder: Board,
        destBinder: Board
    ) = suspendCancellableCoroutine<Transaction?> { cont ->
        Log.d(LOG_TAG, "copyTransactionTo: srcBinder=$srcBinder, " +
                "destBinder=$destBinder")
        val transInteractor = TransactionListInteractor()
        transInteractor.setBinder(srcBinder)
        transInteractor.copyTransactionTo(baseObj, destBinder, true,
            object : ResultCallback2<Transaction?> {
                override fun onResult(newBaseObj: Transaction?) {
                    Log.d(LOG_TAG, "copyTransactionTo: success")
                    cont.resume(newBaseObj, null)
                }

                override fun onError(errCode: Int, message: String?) {
                    Log.e(LOG_TAG, "copyTransactionTo: errorCode=$errCode, message=$message")
                    cont.resumeWithException(PortalException(errCode, message))
                }
            })
    }

    /**
     * Works in two stages with one interactor: it sets the view token and reads the board, and
     * only after that read succeeds does it look up the transaction by sequence. A failure in
     * either stage resumes with PortalException.
     */
    private suspend fun loadBaseObject(viewToken: String, sequence: Long) =
        suspendCancellableCoroutine<Transaction> { cont ->
            Log.d(LOG_TAG, "loadBaseObject: ")
            val viewTokenInteractor = ViewTokenInteractorImpl()
            viewTokenInteractor.setViewToken(viewToken)
            viewTokenInteractor.readBoard(null, object : ResultCallback2<Board> {
                override fun onResult(response: Board) {
                    viewTokenInteractor.findTransactionObject(sequence, object : ResultCallback2<Transaction> {
                        override fun onResult(response: Transaction) {
                            Log.d(LOG_TAG, "loadBaseObject: success")
                            cont.resume(response, null)
                        }

                        override fun onError(errCode: Int, message: String) {
                            cont.resumeWithException(PortalException(errCode, message))
                        }

                    })
                }

                override fun onError(errCode: Int, message: String) {
                    cont.resumeWithException(PortalException(errCode, message))
                }

            })
        }

    /**
     * Keeps the BinderInteractor of every temp board created here alive after createTempBoard
     * returns. They are disconnected only by unloadInteractors in onCleared.
     */
    private val interactors = mutableListOf<BinderService>()
    /**
     * Creates a temp binder, then fetches it with a new BinderInteractor. It resumes with a Board
     * for its id only once onUpToDate fires, so callers get a board that has been fetched.
     * Creation errors, up-to-date failures and onError2 all resume with PortalException.
     */
    private suspend fun createTempBoard() = suspendCancellableCoroutine<Board> { cont ->
        Log.d(LOG_TAG, "createTempBoard: ")
        InteractorFactory.getInstance().notificationInteractor.createTempBinder(object : ResultCallback2<UserBinder> {
            override fun onResult(board: UserBinder?) {
                val interactor = BinderInteractor()
                // The listener is attached before fetchBinderById is called, so the up-to-date
                // event of this fetch reaches it.
                interactor.setEventListener(object : BinderService.BinderEventListener {
                    override fun onUpToDate(upToDate: Boolean) {
                        Log.d(LOG_TAG, "createTempBoard: success")
                        cont.resume(Board(board?.id))
                    }

                    override fun onUpToDateFailed(errCode: Int, message: String?) {
                        cont.resumeWithException(PortalException(errCode, message))
                    }

                    override fun onError2(errCode: Int, message: String?) {
                        cont.resumeWithException(PortalException(errCode, message))
                    }
                })
                interactor.fetchBinderById(board?.id ?: "", null)
                // The interactor is kept even after the coroutine resumes, so it is disconnected
                // later rather than here.
                interactors.add(interactor)
            }

            override fun onError(errCode: Int, message: String?) {
                cont.resumeWithException(PortalException(errCode, message))
            }
        })
    }

    /**
     * Requests a view token for the board's objectId and resumes with the token string, or throws
     * PortalException.
     */
    private suspend fun generateBoardViewToken(board: Board) =
        suspendCancellableCoroutine<String> { cont ->
            val binderId = board.objectId
            BinderUtil.requestViewToken(binderId, object : ResultCallback2<String> {
                override fun onResult(response: String) {
                    Log.d(LOG_TAG, "generateBoardViewToken: success -> ${response}")
                    cont.resume(response)
                }

                override fun onError(errCode: Int, message: String?) {
                    Log.e(LOG_TAG, "generateBoardViewToken: errorCode=$errCode, message=$message")
                    cont.resumeWithException(PortalException(errCode, message))
                }

            })
        }

    companion object {
        private const val LOG_TAG = "BuildWorkspaceViewModel"
    }

    /**
     * Returns the mutable LiveData itself rather than a read-only view.
     */
    fun getTemplatesState(): MutableLiveData<Resource<List<UserBinder>>> {
        return templatesState
    }

    fun getFilterText() = filterText

    fun getRetrySignal() = retrySignal
}

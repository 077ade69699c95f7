/*
 * Watches one action object (a transaction, task or signature file) or a workflow on its board,
 * and turns the changes that interactors report into Payload events on the default EventBus.
 * subscribe or subscribeToWorkflow builds the Board from the object id. loadBinder then creates a
 * BinderInteractor, fetches the board once and, from its up-to-date callback, routes to a per-type
 * subscription through subscribeToBaseObject. Each subscription first records a status value and
 * later compares fresh values against it, so status events fire on transitions rather than on
 * every callback. cleanup releases the per-type interactors, disconnects the binder interactor and
 * clears the load flags, so a later subscribe starts a fresh load.
 */
package app.action

import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderFileFolderService
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderWorkflowInteractor
import app.binder.CollaborationInteractor
import app.binder.StepListener
import app.binder.TodoProfileInteractor
import app.binder.WorkflowLibraryInteractor
import app.events2.Payload
import app.model.BinderReference
import app.model.Board
import app.model.EntityBase
import app.model.Feed2
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.Workflow
import app.model.WorkflowStep
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus

class ActionObjectSubscriber {

    /**
     * Built from the subscribed object's id; it is lateinit, so every method that touches it needs
     * subscribe or subscribeToWorkflow to have run first.
     */
    lateinit var mBinderObject: Board
    /**
     * Set only by subscribe(EntityBase); subscribeToWorkflow leaves it as it was, so with no
     * earlier subscribe it stays null and subscribeWorkflowStep does nothing.
     */
    private var workflowStep: WorkflowStep? = null
    private var baseObject: EntityBase? = null

    /**
     * Assigned only in loadBinder, so calling cleanup before any subscribe throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mBinderInteractor: BinderService
    private var workflowInteractor: WorkflowLibraryInteractor? = null
    /**
     * The status, version and completed fields here hold the last value seen for each kind of
     * object, and every callback compares against them to detect a change.
     */
    private var workflowStepStatus: Int = 0
    private var workflowStatus: Int = 0
    private var transactionVersion: Int = 0
    private var todoInteractor: CollaborationInteractor? = null
    private var todoCompleted: Boolean = false
    private var signatureFilesInteractor: BinderFileFolderService? = null
    private var signatureVersion: Int = 0
    /**
     * These guards make the workflow listener registration and the board fetch happen once until
     * cleanup resets them.
     */
    private var workflowSubscribed: Boolean = false
    private var binderLoaded: Boolean = false

    private fun subscribeSignatureFile() {
        Log.d(TAG, "subscribeSignatureFile")

        // Records the starting status so the first update callback has something to compare
        // against.
        signatureVersion = (baseObject as SignatureFile).status2
        signatureFilesInteractor = BinderFileFolderInteractorImpl()
        // The listener reads the status from baseObject itself, not from the delivered list; the
        // list is used only for a membership test through equals.
        signatureFilesInteractor!!.subscribe(mBinderObject, null, object : BinderFileFolderService.SignatureListener {
            override fun onSignaturesCreated(signatureFiles: List<SignatureFile>?) {
                Log.d(TAG, "onSignatureFilesCreated files = " + signatureFiles)
            }

            override fun onSignaturesUpdated(signatureFiles: List<SignatureFile>?) {
                Log.d(TAG, "onSignatureFilesUpdated files = " + signatureFiles)
                if (signatureFiles == null) {
                    return
                }
                if (!signatureFiles.contains(baseObject)) {
                    return
                }
                val status = (baseObject as SignatureFile).status2
                // An event fires only when the status has changed and the file is finished: with a
                // recorded 1, an update at 2 with isFinished true posts once, and a later update
                // still at 2 posts nothing because the recorded value has moved to 2.
                if (status != signatureVersion) {
                    if ((baseObject as SignatureFile).isFinished) {
                        postStatusChangeEvent()
                    }
                }
                signatureVersion = status
            }

            override fun onSignaturesDeleted(signatureFiles: List<SignatureFile>?) {
                Log.d(TAG, "onSignatureFilesDeleted files = " + signatureFiles)
                if (signatureFiles == null) {
                    return
                }
                if (!signatureFiles.contains(baseObject)) {
                    return
                }
                postDeleteEvent()
            }
        })
        // Requests the signature list once the listener is registered.
        signatureFilesInteractor!!.listSignatures(null)
    }

    private fun subscribeTodo() {
        Log.d(TAG, "subscribeTodo")
        // Records completion so onRefreshed can detect the moment it flips.
        todoCompleted = (baseObject as Task2).isCompleted
        todoInteractor = TodoProfileInteractor()
        todoInteractor!!.loadBoardDetails(baseObject as Task2, object : CollaborationInteractor.CollaborationCallback {
            override fun onItemsLoaded(items: List<Feed2>?) {}
            override fun onItemsUpdated(items: List<Feed2>?) {}
            override fun onMembersAdded(members: List<BinderReference>?) {}
            override fun onMembersChanged(members: List<BinderReference>?) {}
            override fun onMembersRemoved(members: List<BinderReference>?) {}

            override fun onUsersLoaded(users: List<Feed2>?) {}

            override fun onDisconnected() {}

            override fun onRefreshed() {
                Log.d(TAG, "onTodoUpdated")
                val completed = (baseObject as Task2).isCompleted
                // Posts only on a false-to-true transition; going from true back to false just
                // updates the recorded value.
                if (todoCompleted != completed && completed) {
                    postStatusChangeEvent()
                }
                todoCompleted = completed
            }

            // A reset of the loaded task is reported as deletion of the action object.
            override fun onReset() {
                Log.d(TAG, "onTodoDeleted")
                postDeleteEvent()
            }
        })
    }

    private fun subscribeTransaction() {
        Log.d(TAG, "subscribeTransaction")
        // Records the starting status for comparison in onActivitiesAdded.
        transactionVersion = (baseObject as Transaction).status
        mBinderInteractor.addItem(object : BinderService.ActivityListener {
            override fun onActivitiesAdded(transactions: List<Transaction>?) {
                Log.d(TAG, "onBinderTransactionsUpdated")
                // The update event is posted for every batch, before the null and membership
                // checks, so it fires even when the batch does not include this transaction.
                postUpdateEvent()
                if (transactions == null) {
                    return
                }
                if (!transactions.contains(baseObject)) {
                    return
                }
                val status = (baseObject as Transaction).status
                // Same rule as for signature files: post only when the status changed and the
                // transaction isEnded, then move the recorded value.
                if (status != transactionVersion) {
                    if ((baseObject as Transaction).isEnded) {
                        postStatusChangeEvent()
                    }
                }
                transactionVersion = status
            }

            override fun onActivitiesUpdated(transactions: List<Transaction>?) {
                Log.d(TAG, "onBinderTransactionsDeleted")
                if (transactions == null) {
                    return
                }
                // Presence of this transaction in the batch, checked through equals, posts a
                // delete event.
                if (!transactions.contains(baseObject)) {
                    return
                }
                postDeleteEvent()
            }

            override fun onActivitiesRemoved(remove: List<Transaction>?) {
                Log.d(TAG, "onBinderTransactionsCreated")
            }
        })
        // Loads activities after the listener has been added.
        mBinderInteractor.fetchActivities(null)
    }

    private fun subscribeWorkflowEvents() {
        Log.d(TAG, "subscribeWorkflow: ")
        // The state listener is added once; later calls skip it until cleanup clears
        // workflowSubscribed.
        if (!workflowSubscribed) {
            workflowStatus = mBinderObject.workflow.getStatus()
            mBinderInteractor.addStateListener(object : BinderService.BinderStateListener {
                override fun onReady() {}

                override fun onClosed() {}

                override fun onUpdated() {
                    val status = mBinderObject.workflow.getStatus()
                    if (workflowStatus != status) {
                        // Events fire only when the status changes into 20 or 30. Entering 30 with
                        // no active step at 30 first posts code 227, and then either value posts
                        // 232. For example, 20 to 30 with all active steps at 20 posts 227 and
                        // then 232, while 10 to 20 posts only 232.
                        if (status == 20 || status == 30) {
                            if (status == 30) {
                                var forStep = true
                                // forStep stays true only if no active step has status 30; the
                                // loop does not stop early, but a single match is enough.
                                for (step : WorkflowStep in mBinderObject.workflow.activeSteps) {
                                    if (step.status == 30) {
                                        forStep = false
                                    }
                                }
                                if (forStep) {
                                    // baseObject is null if subscribe(EntityBase) was never
                                    // called, and then nothing is posted.
                                    if (baseObject != null) {
                                        Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_IS_CANCELED")
                                        EventBus
                                                .getDefault()
                                                .post(Payload(baseObject, 227))
                                    }
                                }
                            }
                            if (baseObject != null) {
                                EventBus.getDefault()
                                        .post(Payload(baseObject, 232))
                            }
                        }
                    }
                    workflowStatus = status
                }
            })
            mBinderInteractor.reset()
            workflowSubscribed = true
        }
    }

    private fun subscribeWorkflowStep() {
        // Copying the field into a local keeps the listener tied to this step even if a later
        // subscribe replaces workflowStep.
        val step = workflowStep
        if (step != null) {
            workflowStepStatus = step.status
            workflowInteractor = BinderWorkflowInteractor()
            workflowInteractor!!.init(mBinderObject.workflow, object : StepListener {
                override fun onStepsAdded(added: List<WorkflowStep>) {}

                override fun onStepsDeleted(deleted: List<WorkflowStep>) {
                    Log.d(TAG, "onWorkflowStepsDeleted steps = " + deleted)
                    // Matching uses equals; this payload carries the step itself, while the other
                    // step events carry baseObject.
                    if (deleted.contains(step)) {
                        Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_DELETED")
                        EventBus
                                .getDefault()
                                .post(Payload(step, 224))
                    }
                }

                override fun onStepsUpdated(updated: List<WorkflowStep>) {
                    Log.d(TAG, "onWorkflowStepsUpdated steps = " + updated)
                    if (updated.contains(step)) {
                        val status = step.status
                        // Only a change is acted on: 60 posts 245, 20 or 30 posts 225, and any
                        // other value is only logged. The recorded status updates whenever the
                        // step is in the batch, so 10 to 20 posts 225 once and a repeated 20 posts
                        // nothing.
                        if (status != workflowStepStatus) {
                            when (status) {
                                60 -> {
                                    Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_SKIPPED")
                                    EventBus
                                            .getDefault()
                                            .post(Payload(baseObject, 245))
                                }
                                20, 30 -> {
                                    Log.d(TAG, "onWorkflowStepsUpdated workflowStepStatus = {}", status)
                                    Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_FINISHED")
                                    EventBus
                                            .getDefault()
                                            .post(Payload(baseObject, 225))
                                }
                                else -> {
                                    Log.d(TAG, "onWorkflowStepsUpdated: ignore workflowStepStatus=$status")
                                }
                            }
                        }
                        workflowStepStatus = status
                    }
                }
            })
            // Requests the steps once the listener is in place.
            workflowInteractor?.retrieveSteps(null)
        }
    }

    private fun subscribeToBaseObject() {
        // Board-type objects get both workflow subscriptions. Other objects are routed by runtime
        // type, and an entity of any other type gets no subscription.
        if (mBinderObject.isBoardType) {
            subscribeWorkflowEvents()
            subscribeWorkflowStep()
        } else {
            when (baseObject) {
                is Transaction -> {
                    subscribeTransaction()
                }
                is Task2 -> {
                    subscribeTodo()
                }
                is SignatureFile -> {
                    subscribeSignatureFile()
                }
            }
        }
    }

    private fun loadBinder() {
        Log.d(TAG, "loadBinder: ")
        // The first call creates the interactor, registers the callback and fetches the board;
        // later calls reuse the loaded board and subscribe at once.
        if (!binderLoaded) {
            mBinderInteractor = BinderInteractor()
            mBinderInteractor.setBinderCallbacks(object : BinderService.BinderEventListener {
                // Calls subscribeToBaseObject every time this callback is invoked, whatever the
                // upToDate value.
                override fun onUpToDate(upToDate: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess")
                    subscribeToBaseObject()
                }
            })
            mBinderInteractor.fetchBinderById(mBinderObject.objectId, null)
            // Set as soon as the fetch is requested, not when it completes, so a second loadBinder
            // before the callback arrives subscribes at once.
            binderLoaded = true
        } else {
            subscribeToBaseObject()
        }
    }

    /**
     * The three post methods share one rule: nothing is posted for board-type objects, and
     * otherwise baseObject is posted with a fixed code.
     */
    private fun postDeleteEvent() {
        if (!mBinderObject.isBoardType) {
            Log.d(TAG, "postActionObjectDeleteEvent mBaseObject = {}", baseObject)
            EventBus.getDefault().post(Payload(baseObject, 223))
        }
    }

    private fun postStatusChangeEvent() {
        if (!mBinderObject.isBoardType) {
            Log.d(TAG, "postActionObjectStatusChangeEvent mBaseObject = {}", baseObject)
            EventBus.getDefault().post(Payload(baseObject, 226))
        }
    }

    private fun postUpdateEvent() {
        if (!mBinderObject.isBoardType) {
            Log.d(TAG, "postActionObjectUpdateEvent mBaseObject = {}", baseObject)
            EventBus.getDefault().post(Payload(baseObject, 244))
        }
    }

    /**
     * Sets up only the board; baseObject and workflowStep keep whatever they held before.
     */
    fun subscribeToWorkflow(workflow: Workflow) {
        Log.d(TAG, "subscribe: ")
        mBinderObject = Board(workflow.objectId)
        loadBinder()
    }

    fun subscribe(baseObject: EntityBase) {
        Log.d(TAG, "subscribe: ")
        mBinderObject = Board(baseObject.objectId)
        this.baseObject = baseObject
        // Takes the step link from each of the three supported types; any other type leaves
        // workflowStep as it was.
        when (baseObject) {
            is Transaction -> {
                workflowStep = baseObject.workflowStep
            }
            is Task2 -> {
                workflowStep = baseObject.workflowStep
            }
            is SignatureFile -> {
                workflowStep = baseObject.workflowStep
            }
        }
        loadBinder()
    }

    /**
     * mBinderInteractor is disconnected rather than nulled, and loadBinder replaces it on the next
     * load because binderLoaded is cleared.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup: ")
        if (workflowInteractor != null) {
            workflowInteractor!!.reset()
            workflowInteractor = null
        }
        if (todoInteractor != null) {
            todoInteractor!!.release()
            todoInteractor = null
        }
        if (signatureFilesInteractor != null) {
            signatureFilesInteractor!!.clear()
            signatureFilesInteractor = null
        }
        mBinderInteractor.disconnect()
        workflowSubscribed = false
        binderLoaded = false
    }

    fun hasWorkflowSteps(): Boolean {
        // Builds a fresh Board from mBinderObject.id and returns true when either active steps or
        // milestones are non-empty; a prior subscribe is required.
        val workflow = Board(mBinderObject.id).workflow
        return workflow.activeSteps.isNotEmpty() || workflow.milestones.isNotEmpty()
    }

    companion object {

        private const val TAG = "ActionObjectSubscriber"
    }
}

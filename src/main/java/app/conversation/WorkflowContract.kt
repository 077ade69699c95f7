/*
 * The presenter loads a user binder's board, reads the workflow from the loaded binder settings,
 * and pushes milestones and steps sorted by order number to a WorkflowView. setData must run
 * before attachView: it stores the binder and registers the sync and archive listeners, and
 * attachView starts loading only when a binder is already set. A load success calls
 * reloadWorkflow, which hands the presenter to workflowSync as its step and milestone listener, so
 * later step and milestone changes come back through reloadSteps. The shared state is the
 * workflow, a per-step status snapshot and a map of short-lived mock steps that a main-thread
 * handler removes after 3 seconds. The companion's performRemoveStep gates step deletion behind
 * edit, status and confirmation checks before calling the supplied remove function.
 */
package app.conversation

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderWorkflowInteractor
import app.binder.MilestoneListener
import app.binder.ResultCallback2
import app.binder.StepListener
import app.binder.UserBindersInteractorImpl
import app.binder.ViewTokenInteractorImpl
import app.collab.MepCoreManager
import app.collab.RepositoryListener
import app.events2.Payload
import app.image.ActionDispatcher
import app.image.ActionListener
import app.image.BinderActionUtil
import app.image.WorkflowUtil
import app.model.Board
import app.model.EntityBase
import app.model.Transaction
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.mvp.MxView
import app.mvp.Presenter
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import java.util.UUID

internal class WorkflowContract {

    /**
     * Besides the MVP presenter role, the instance is registered through
     * binderSync.addStateListener(this) in setData and passed as both listeners to
     * workflowSync.init in reloadWorkflow, so the overrides below are driven by those two
     * interactors.
     */
    internal class WorkflowPresenter : Presenter<WorkflowView, UserBinder>, BinderService.BinderStateListener, StepListener,
        MilestoneListener {

        private var view: WorkflowView? = null
        private var binder: UserBinder? = null
        /**
         * A new dispatcher is made on each load success, and the old one is released first;
         * detachView also releases it.
         */
        private var binderSubscription: ActionDispatcher? = null
        private var binderSync = BinderInteractor()
        private val workflowSync = BinderWorkflowInteractor()
        /**
         * Only set when the binder settings carry a workflow, so a later load without one keeps
         * the previous value.
         */
        var workflow: Workflow? = null
            private set
        /**
         * Keyed by the id of the real step each mock copies, so a second qualifying update for the
         * same step replaces the earlier mock in the map.
         */
        private val mockSteps: MutableMap<String, WorkflowStep> = HashMap()

        /**
         * Bound to the main looper so the delayed mock removal and the re-render it triggers run
         * on the UI thread.
         */
        private val handler: Handler = Handler(Looper.getMainLooper())
        /**
         * Status of every step by id as of the last reloadSteps; onStepsUpdated compares incoming
         * statuses against it to spot transitions.
         */
        private var stepCodes: HashMap<String, Int> = HashMap()

        /**
         * A display-only copy of a real step whose order number is half a step higher, so sorting puts it
         * right after its source. For example, a source at 3.0 yields a mock at 3.5.
         */
        private class MockWorkflowStep(private val step: WorkflowStep, objectId: String, mockId: String) :
            WorkflowStep(objectId, mockId) {

            override val orderNumber: Float
                get() = step.orderNumber + 0.5f

            // Forwards the source step's count so the copy reports the same branch size as the
            // step it mirrors.
            override val selectedDecisionBranchStepsCount: Int
                get() = step.selectedDecisionBranchStepsCount
        }

        /**
         * Records the current wall-clock milliseconds as the dismissed time; a failure is only
         * logged by DismissTimeCallback.
         */
        private fun markDismissedNow() {
            binderSync.updateDismissedTime2(System.currentTimeMillis(), DismissTimeCallback())
        }

        /**
         * Only the first entry with this binder's board id that is also a user board counts, and
         * only its archive flag reaches the view; entries for other boards are ignored.
         */
        private val bindersListener: RepositoryListener<UserBinder> = object : RepositoryListener<UserBinder> {
            override fun onItemsUpdated(binders: MutableCollection<UserBinder>) {
                val first = binders.firstOrNull {
                    it.boardId == binder?.boardId && it.isUserBoard
                }
                first?.let {
                    view?.showManualArchived(it.isArchive)
                }
            }

            override fun onItemsLoaded(objects: MutableCollection<UserBinder>) {}

            // Created entries are treated exactly like updated ones, so a newly created matching
            // binder also updates the archive display.
            override fun onItemsCreated(binders: MutableCollection<UserBinder>) {
                val first = binders.firstOrNull {
                    it.boardId == binder?.boardId && it.isUserBoard
                }
                first?.let {
                    view?.showManualArchived(it.isArchive)
                }
            }

            override fun onItemsDeleted(objects: MutableCollection<UserBinder>) {}
        }

        /**
         * The added actions themselves are not read; any addition just triggers a full view
         * refresh.
         */
        private val actionsListener: ActionListener = object : ActionListener() {
            override fun onAdd(actions: List<EntityBase>?) {
                Log.d(TAG, "SimpleOnBinderActionsChangeListener onUpdated:")
                view?.refreshView()
            }
        }

        /**
         * If setData has not run yet, binder is null and nothing is loaded here.
         */
        override fun attachView(view: WorkflowView) {
            Log.d(TAG, "onViewCreate: ")
            this.view = view
            binder?.let {
                binderSync.loadContent(it, null)
            }
        }

        /**
         * Clearing the handler cancels pending mock removals, but mockSteps itself is not cleared,
         * so any mocks still in it stay there.
         */
        override fun detachView() {
            Log.d(TAG, "cleanup: ")
            binderSync.disconnect()
            workflowSync.reset()
            MepCoreManager.getInstance().activityManager.removeListener(bindersListener)
            binderSubscription?.release()
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * Only the view reference is dropped; callbacks that arrive afterwards reach nothing
         * because every view call uses a safe call.
         */
        override fun destroy() {
            view = null
        }

        /**
         * Registering listeners here does not start a load; loading begins in attachView.
         */
        override fun setData(data: UserBinder) {
            Log.d(TAG, "initialize: ")
            binder = data

            // listen for sync state changes
            binderSync.setBinderCallbacks(object : BinderService.BinderEventListener {
                // The view's onLoaded is called when sync starts as well as from
                // handleLoadSuccess.
                override fun onSyncStarted() {
                    view?.onLoaded()
                }

                // Only a true result counts as a successful load; false is ignored.
                override fun onUpToDate(upToDate: Boolean) {
                    if (upToDate) {
                        handleLoadSuccess()
                    }
                }

                // A deleted binder is reported both as a 404 error and as a deleted template.
                override fun onBinderDeleted() {
                    view?.showError(404, "flow template is deleted")
                    view?.onTemplateDeleted()
                }

                override fun onError2(code: Int, message: String?) {
                    view?.showError(code, message)
                }

                override fun onPermissionChanged(type: Int) {
                    view?.refreshView()
                }

                override fun onBinderLoaded() {
                    handleLoadSuccess()
                }

            })
            binderSync.addStateListener(this)
            MepCoreManager.getInstance().activityManager.addListener(bindersListener)

        }

        /**
         * Renders active steps plus any mocks, without scrolling. For example, active steps at
         * 1.0, 2.0 and 3.0 with a mock of step 2 are shown as 1.0, 2.0, 2.5, 3.0. Nothing happens
         * while workflow is null.
         */
        private fun reloadSteps() {
            Log.d(TAG, "reloadSteps: ")
            workflow?.let { flow ->
                val steps: MutableList<WorkflowStep> = ArrayList(
                    flow.activeSteps
                )
                // The snapshot covers every step from getSteps, not only the active ones. The cast
                // holds because associate builds a LinkedHashMap, which is a subclass of HashMap.
                stepCodes = flow.getSteps().associate { step ->
                    step.id to step.status
                } as HashMap<String, Int>
                if (mockSteps.isNotEmpty()) {
                    steps.addAll(mockSteps.values)
                }
                view?.showWorkflowData(flow.milestones.sortedBy { it.getOrderNumber() },
                    steps.sortedBy { it.orderNumber }, false)
            }
        }

        /**
         * Runs 3000 ms after the mock was added; removing the entry and re-rendering makes the
         * mock disappear from the list.
         */
        private fun onMockStepDelayed(step: WorkflowStep) {
            Log.d(TAG, "handler.postDelayed: $step")
            mockSteps.remove(step.id)
            reloadSteps()
        }

        /**
         * A successful delete only posts Payload(231) on the EventBus; failures are logged, and
         * the view is not touched here.
         */
        fun removeStep(step: WorkflowStep) {
            workflowSync.deleteStep(step, RemoveStepCallback())
        }

        /**
         * The floating view is shown for the duration of the request and hidden on either success
         * or error.
         */
        fun deleteMilestone(m: WorkflowMilestone) {
            Log.d(TAG, "deleteMilestone: ")
            view?.ensureFloatView()
            workflowSync.removeMilestone2(m, object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    view?.hideFloatingView()
                }

                override fun onError(errorCode: Int, message: String?) {
                    view?.hideFloatingView()
                }
            })
        }

        fun setActivated(activated: Boolean) {
            val interactor = UserBindersInteractorImpl()
            // This throws if setData has not set the binder. Success leaves the view unchanged,
            // and only errors are reported.
            interactor.activateBinder(binder!!, activated, object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {}
                override fun onError(errorCode: Int, message: String) {
                    view?.onActivationError(errorCode, message)
                }
            })
        }

        /**
         * Works in two stages: it reads the board with the step's temporary view token, then looks
         * up the transaction by the base object's sequence. onSuccess runs only after both
         * succeed; errors at either stage are just logged.
         */
        fun fetchTransactionObject(step: WorkflowStep, baseObject: Transaction, onSuccess: ((Transaction) -> Unit)?) {
            val interactor = ViewTokenInteractorImpl()
            interactor.setViewToken(step.tmpBoardViewToken)
            interactor.readBoard(null, TransactionObjectCallback(interactor, baseObject, onSuccess))
        }

        /**
         * Unlike reloadSteps, this renders with scrolling enabled and re-initialises workflowSync,
         * re-fetching steps and re-subscribing to milestones on every call.
         */
        private fun reloadWorkflow() {
            val settings = binderSync.getBinderSettings()
            var flow: Workflow? = null
            if (settings != null) {
                flow = settings.workflow
            }
            // A missing settings object or workflow leaves the previously stored workflow in
            // place.
            if (flow != null) {
                Log.d(TAG, "reInitWorkflow: ")
                this.workflow =  flow
            }
            workflow?.let { wf ->
                val milestones: List<WorkflowMilestone> = wf.milestones.sortedBy { it.getOrderNumber() }
                val steps: List<WorkflowStep> = wf.activeSteps.sortedBy { it.orderNumber }
                view?.showWorkflowData(milestones, steps, true)
                workflowSync.init(this.workflow, this, this)
                workflowSync.retrieveSteps(null)
                workflowSync.subscribeMilestones2(null)
            }
            // With no workflow at all, the view still gets a render, with empty milestone and step
            // lists.
            if (workflow == null) {
                view?.showWorkflowData(emptyList(), emptyList(), false)
            }
        }

        /**
         * This can be reached from both onUpToDate(true) and onBinderLoaded. Each call records a
         * new dismissed time and creates a new action dispatcher.
         */
        private fun handleLoadSuccess() {
            Log.d(TAG, "handleLoadSuccess: ")
            markDismissedNow()
            // The workflow is read from the loaded board before reset() drops it.
            reloadWorkflow()
            binderSync.reset()

            view?.onLoaded()
            // This throws if setData has not set the binder.
            val board = Board(binder!!.boardId)
            binderSubscription?.release()
            binderSubscription = ActionDispatcher(board, actionsListener).apply { load() }
        }

        /**
         * The success callback ignores the returned id list, and the same view success is reported
         * whether isArchive is true or false. The error path hands the scope flags back to the
         * view along with the error.
         */
        fun markAsUnarchived(isArchive: Boolean, forAllMembers: Boolean, forAllInternals: Boolean = false) {
            Log.d(TAG, "markAsUnarchived: ")
            UserBindersInteractorImpl().markBindersAsArchived(listOf(binder?.id ?: ""), isArchive, forAllMembers, forAllInternals, object : ResultCallback2<List<String>> {
                override fun onResult(response: List<String>) {
                    view?.onUnarchiveSuccess()
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showUnarchiveError(errorCode, message, forAllMembers, forAllInternals)
                }
            })
        }

        /**
         * This and the delete and milestone callbacks ignore the lists passed in and re-render
         * from the current workflow state.
         */
        override fun onStepsAdded(steps: List<WorkflowStep>) {
            Log.d(TAG, "onWorkflowStepsCreated: $steps")
            reloadSteps()
        }

        override fun onStepsUpdated(steps: List<WorkflowStep>) {
            Log.d(TAG, "onWorkflowStepsUpdated: $steps")
            for (step in steps) {
                // Only step types 4 and 75 can get a mock.
                if (step.type == 4 || step.type == 75) {
                    // An id missing from the snapshot maps to -1, so a step first seen with status
                    // 20 also counts as a transition.
                    val prevStatus = stepCodes[step.id] ?: -1
                    // Example: the snapshot holds 10 and the update brings 20, so a mock is added
                    // and its removal is scheduled. Because reloadSteps below refreshes the
                    // snapshot to 20, repeated updates that stay at 20 add no further mocks.
                    if (prevStatus != 20 && step.status == 20) {
                        // add a temporary mock step placed right after the changed step
                        val wfStep = MockWorkflowStep(step, step.objectId, "mock-" + UUID.randomUUID())
                        mockSteps[step.id] = wfStep

                        // drop the mock step again after 3 seconds
                        handler.postDelayed({ onMockStepDelayed(step) }, 3000)
                    }
                }
            }
            // Besides rendering, this refreshes stepCodes, so the next update is compared against
            // the statuses seen now.
            reloadSteps()
        }

        override fun onStepsDeleted(steps: List<WorkflowStep>) {
            Log.d(TAG, "onWorkflowStepsDeleted: $steps")
            reloadSteps()
        }

        override fun onMilestonesAdded(milestones: List<WorkflowMilestone>) {
            Log.d(TAG, "onWorkflowMilestonesDeleted: ")
            reloadSteps()
        }

        override fun onMilestonesUpdated(milestones: List<WorkflowMilestone>) {
            Log.d(TAG, "onWorkflowMilestonesCreated: ")
            reloadSteps()
        }

        override fun onMilestonesDeleted(milestones: List<WorkflowMilestone>) {
            Log.d(TAG, "onWorkflowMilestonesUpdated: ")
            reloadSteps()
        }

        /**
         * Posts Payload(221) on the default EventBus before refreshing the view.
         */
        override fun onUpdated() {
            Log.d(TAG, "onWorkflowUpdated: ")
            EventBus.getDefault().post(Payload(221))
            view?.refreshView()
        }

        /**
         * Despite the callback name, the view is told the workflow was deleted.
         */
        override fun onReady() {
            Log.d(TAG, "onWorkflowDeleted: ")
            view?.onWorkflowDeleted()
        }

        /**
         * Retries reading the workflow only while none has been found yet; once one is stored,
         * this does nothing.
         */
        override fun onClosed() {
            if ( workflow == null) {
                reloadWorkflow()
            }
        }

        /**
         * A successful result is ignored; only failures are logged.
         */
        private class DismissTimeCallback internal constructor() : ResultCallback2<Void?> {

            override fun onResult(response: Void?) {
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "updateDismissedTime errorCode={},message={}", errorCode, message)
            }
        }

        private class RemoveStepCallback : ResultCallback2<Void> {

            override fun onResult(response: Void?) {
                EventBus.getDefault().post(Payload(231))
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "removeFlowStep errorCode={},message={}", errorCode, message)
            }
        }

        /**
         * Keeps the interactor that already carries the step's view token and uses it again for
         * the transaction lookup once the board has been read.
         */
        private class TransactionObjectCallback(private val viewTokenInteractor: ViewTokenInteractorImpl,
            private val transaction: Transaction, private val onSuccess: ((Transaction) -> Unit)?) : ResultCallback2<Board> {

            override fun onResult(response: Board) {
                viewTokenInteractor
                    .findTransactionObject(
                        transaction.sequence,
                        TransactionObjectInnerCallback(this.onSuccess)
                    )
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "findTransactionObject errorCode={},message={}", errorCode, message)
            }
            private class TransactionObjectInnerCallback(private val onSuccess: ((Transaction) -> Unit)?) :
                ResultCallback2<Transaction> {
                override fun onResult(response: Transaction) {
                    onSuccess?.invoke(response)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "findTransactionObject errorCode={},message={}", errorCode, message)
                }
            }
        }
    }

    /**
     * The steps list is typed to allow nulls, but the presenter only passes lists built from
     * non-null steps.
     */
    interface WorkflowView: MxView {
        fun showWorkflowData(milestones: List<WorkflowMilestone>, steps: List<WorkflowStep?>, scrollTo: Boolean)
        fun onLoaded()
        fun onTemplateDeleted()
        fun onWorkflowDeleted()
        fun showError(code: Int, message: String?)
        fun showManualArchived(isManualArchived: Boolean)
        fun showUnarchiveError(errorCode: Int, message: String, forAllMembers: Boolean, forAllInternals: Boolean)
        fun onUnarchiveSuccess()
        fun onActivationError(errorCode: Int, message: String?)
        fun refreshView()
    }

    companion object {
        private const val TAG = "WorkflowContract"

        private fun canRemove(): Boolean {
            return true
        }

        /**
         * Does not delete anything itself; removeFunc does the work, for example by calling the
         * presenter's removeStep.
         */
        @JvmStatic
        fun performRemoveStep(context: Context, flow: Workflow, step: WorkflowStep, removeFunc: () -> Unit) {
            if (!WorkflowUtil.canEditStep(step)) {
                Log.w(TAG, "performRemoveStep: not allowed to remove step!!")
                return
            }

            // A flow status of 30 or above blocks removal without any alert, so 20 passes while 30
            // and 40 stop here.
            if (flow.status >= 30) {
                return
            }

            if (!canRemove()) {
                BinderActionUtil.showUnableToRemoveAlert(context)
                return
            }

            // This main-branch check runs only before the dialog and is not repeated when the user
            // confirms.
            if ( step.isUndeletableAbMainBranch) {
                BinderActionUtil.showCannotDeleteMainBranchAlert(context)
                return
            }

            // the same checks run again once the user confirms
            BinderActionUtil.showRemoveStepConfirm(
                context,
                BinderActionUtil.getWorkflowStepName(step)
            ) { dialog, which ->
                if (!WorkflowUtil.canEditStep(step)) {
                    return@showRemoveStepConfirm
                }
                if (flow.status >= 30) {
                    return@showRemoveStepConfirm
                }
                if (!canRemove()) {
                    BinderActionUtil.showUnableToRemoveAlert(context)
                    return@showRemoveStepConfirm
                }
                removeFunc.invoke()
            }
        }
    }
}

/*
 * Creates a new workflow milestone, or edits an existing one, from the session's title and
 * description, and publishes the outcome through commitState and fileErrorEvent. When currentItem
 * is set, commit routes to editing; otherwise, when pendingStep is set, it routes to creation.
 * Creation runs in viewModelScope. It snapshots the flow's steps and milestones, picks an order
 * number for the new milestone relative to that snapshot, and suspends in createMilestone until
 * the server answers. It then renumbers the entries that follow the insertion point and, when
 * needed, reactivates the flow before reporting success.
 */
package app.milestone

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import app.binder.BinderWorkflowInteractor
import app.binder.NewMilestoneData
import app.binder.ResultCallback2
import app.events2.Payload
import app.model.Board
import app.model.Workflow
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.model.toStep
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.BaseViewModel
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.greenrobot.eventbus.EventBus

class MilestoneViewModel: BaseViewModel<WorkflowMilestone>() {
    init {
        sessionState.type = 220
    }

    /**
     * Wraps the callback-based interactor call as a suspend function. The coroutine resumes
     * through CreateMilestoneCallback, or resumes immediately with false when there is no
     * pendingStep.
     */
    private suspend fun createMilestone(orderNum: Float): Boolean =
        suspendCoroutine { cont ->
            Log.d("MilestoneViewModel", "createMilestone: orderNum=$orderNum")
            pendingStep?.let {
                val binderId = binder?.objectId ?: ""
                // The step's own workflow id wins. When it is empty, the Board's workflow id is
                // used. A non-Board binder leaves the id null, which becomes "" below.
                val flowId = it.workflow.ifEmpty {
                    (binder as? Board)?.workflow?.id
                }
                val flow = Workflow(binderId, flowId ?: "")
                val interactor = BinderWorkflowInteractor()
                interactor.init(flow, null)
                interactor.createMilestone(NewMilestoneData(sessionState.title, sessionState.description, orderNum), CreateMilestoneCallback(cont))
            }

            // Without this branch the coroutine would never be resumed when there is no
            // pendingStep, and commitFlow would hang at its await.
            if (pendingStep == null) {
                Log.w("MilestoneViewModel", "createMilestone: current step is invalid!")
                cont.resume(false)
            }
        }

    /**
     * Editing an existing milestone takes priority over creating one, even when pendingStep is
     * also set.
     */
    override fun commit() {
        commitState.value = ActionStatus.COMMITTING
        when {
            currentItem != null -> {
                commitWorkflow()
            }
            pendingStep != null -> {
                commitFlow()
            }
        }
    }

    override fun commitBinder() {
        Log.w("MilestoneViewModel", "createAction: not yet implemented")
    }

    override fun commitFlow() {
        Log.d("MilestoneViewModel", "createActionAsFlowStep: ")

        viewModelScope.launch {
            if (pendingStep?.workflow?.isEmpty() == true) {
                // Create a workflow.
                createWorkflow()
            }
            // pendingStep is read again after createWorkflow, and the launch stops here if it is
            // null.
            val currentStep = pendingStep ?: run { return@launch }
            val binderId = binder?.objectId ?: ""
            val flowId = currentStep.workflow.ifEmpty {
                (binder as? Board)?.workflow?.id
            }
            val flow = Workflow(binderId, flowId ?: "")
            Log.d("MilestoneViewModel", "createActionAsFlowStep: flow=$flow")

            val interactor = BinderWorkflowInteractor()
            interactor.init(flow, null)
            // A deleted current step has no usable position of its own, so the cached orderNumber
            // is used instead.
            var currentOrderNum = if (currentStep.isDeleted) {
                // Use cached order number.
                Log.d("MilestoneViewModel", "createActionAsFlowStep: using cached order number -> $orderNumber")
                orderNumber
            } else {
                Log.d("MilestoneViewModel", "createActionAsFlowStep: add after the current step.")
                currentStep.orderNumber
            }

            // Steps and milestones (converted to steps) are merged and sorted by order number.
            // This snapshot is taken before creation so it can later be diffed against the list
            // taken afterwards.
            val stepsBeforeAdded = mutableListOf<WorkflowStep>().apply {
                addAll(interactor.steps)
                addAll(interactor.milestones.map { it.toStep() })
            }.sortedWith(StepOrderComparator())

            Log.d("MilestoneViewModel", "createActionAsFlowStep: stepsBeforeAdded=$stepsBeforeAdded, currentOrderNum=$currentOrderNum, newStepPosition=${newStepPosition}")

            val tailStep = cachedStep
            // Picks the new milestone's order number. In the default case it goes 100 after the
            // current step: a current order of 200 gives 300, which may equal the next step's
            // number; the renumbering after creation resolves such ties.
            val newAddedStepOrder = when {
                stepsBeforeAdded.isEmpty() -> {
                    // First step.
                    100f
                }
                // Tail example: a snapshot ending at 300 gives 400, so no existing entry needs
                // renumbering.
                newStepPosition == 300 -> {
                    // Add at tail
                    stepsBeforeAdded.last().orderNumber + 100
                }
                // The new milestone shares the first entry's number. The newest-first tie-break
                // then sorts it ahead, and the whole list is renumbered below.
                newStepPosition == 200 -> {
                    // Add at head.
                    stepsBeforeAdded.first().orderNumber
                }
                // Both the current step and the cached step are deleted, so the new milestone
                // takes the slot at cachedOrderIndex in the snapshot. With orders [100, 200, 300],
                // index 1 gives 200. An index of 3 or more gives 400, and a null index falls back
                // to currentOrderNum.
                currentStep.isDeleted && tailStep != null && tailStep.isDeleted -> {
                    Log.d("MilestoneViewModel", "createActionAsFlowStep: run into case 2, cachedStepIndex=$cachedOrderIndex")
                    cachedOrderIndex?.let {
                        if (stepsBeforeAdded.isNotEmpty()) {
                            if (it >= stepsBeforeAdded.size) {
                                stepsBeforeAdded.last().orderNumber + 100
                            } else {
                                stepsBeforeAdded[it].orderNumber
                            }
                        } else {
                            currentOrderNum
                        }
                    } ?: currentOrderNum
                }
                // Only the current step is deleted, so the milestone reuses the cached step's
                // order number.
                currentStep.isDeleted && tailStep != null -> {
                    Log.d("MilestoneViewModel", "createActionAsFlowStep: run into case 1")
                    tailStep.orderNumber
                }
                else -> {
                    // Order after the current step.
                    currentOrderNum + 100
                }
            }

            Log.d("MilestoneViewModel", "createActionAsFlowStep: newAddedStepOrder=$newAddedStepOrder")

            // On failure the error is reported with code 500 and the launch ends, so no
            // renumbering or flow status change happens.
            val result = createMilestone(newAddedStepOrder)
            Log.d("MilestoneViewModel", "createActionAsFlowStep: result=$result")
            if (!result) {
                // Failed to create milestone.
                Log.w("MilestoneViewModel", "createActionAsFlowStep: create milestone failure!")
                reportFailure(500, "failed to create milestone")
                return@launch
            }

            // Sorted by ascending order, with ties putting the more recently created entry first.
            // A new milestone that shares an order number with an older entry therefore sorts just
            // before it.
            val stepsAfterAdded = mutableListOf<WorkflowStep>().apply {
                addAll(interactor.steps)
                addAll(interactor.milestones.map { it.toStep() })
            }.sortedWith(TieBreakComparator(StepOrderAscComparator()))
            Log.d("MilestoneViewModel", "createActionAsFlowStep: stepsAfterAdded=$stepsAfterAdded")

            when (newStepPosition) {
                // The full list is passed with a start value of 0f. Failures here are only logged,
                // and the commit is still reported as successful further down.
                200 -> {
                    Log.d("MilestoneViewModel", "createActionAsFlowStep: add at head")
                    if (stepsAfterAdded.isNotEmpty()) {
                        // We have added a step at head, need to re-arrange all the subsequent steps' order.
                        interactor.updateStepOrderNumbers2(stepsAfterAdded, 0f, {
                            Log.d("MilestoneViewModel", "updateStepOrderNumbers: success")
                        }, { errorCode, message ->
                            Log.e("MilestoneViewModel", "updateStepOrderNumbers: errorCode=$errorCode, message=$message")
                        })
                    }
                }
                300 -> {
                    // Do nothing.
                }
                else -> {
                    // Add in the middle or at deactivated step.
                    val diff = stepsAfterAdded - stepsBeforeAdded.toSet()
                    Log.d("MilestoneViewModel", "createActionAsFlowStep: diff=$diff")

                    // diff holds the entries of the new list that equal no entry in the snapshot,
                    // and the first of them is treated as the new milestone. For [A 100, New 200,
                    // B 200, C 300], the offset is 1 and B and C are passed on for renumbering.
                    if (diff.isNotEmpty()) {
                        val newAddedStep = diff[0]
                        val offset = stepsAfterAdded.indexOf(newAddedStep)
                        val stepsChanged = stepsAfterAdded.subList(offset + 1, stepsAfterAdded.size)
                        Log.d("MilestoneViewModel", "createActionAsFlowStep: stepsChanged=$stepsChanged")
                        updateSubsequentOrders(interactor, stepsChanged)
                    }
                }
            }

            // When the flow needs reactivating, success is reported only from the status-update
            // callback. A null error code or message is reported as 0 or an empty string.
            if (flow.getStatus() == 20 || TextUtils.isEmpty(currentStep.workflow)) {
                // Completed or newly created workflow, mark it as active.
                Log.d("MilestoneViewModel", "addFlowStep: flow is completed/newly created, reopen it.")
                interactor.updateFlowStatus(10, {
                    Log.d("MilestoneViewModel", "updateFlowStatus: success")
                    reportCommitted()
                }, { errorCode, message ->
                    Log.e("MilestoneViewModel", "updateFlowStatus: errorCode=$errorCode, message=$message")
                    reportFailure(errorCode ?: 0, message ?: "")
                })
            } else {
                reportCommitted()
            }
        }
    }

    /**
     * Does nothing for an empty list. Otherwise it passes the first step's own order number as the
     * starting value. Errors are only logged and never reach commitState.
     */
    private fun updateSubsequentOrders(interactor: BinderWorkflowInteractor, steps: List<WorkflowStep>) {
        if (steps.isNotEmpty()) {
            interactor.updateStepOrderNumbers2(steps, steps[0].orderNumber, {
                Log.d("MilestoneViewModel", "updateSubsequentOrders: success")
            }, { errorCode, message ->
                Log.e("MilestoneViewModel", "updateSubsequentOrders: errorCode=$errorCode, message=$message")
            })
        }
    }

    /**
     * Sets FAILED and publishes the error so the UI can show the code and message.
     */
    private fun reportFailure(errorCode: Int, message: String) {
        commitState.value = ActionStatus.FAILED
        fileErrorEvent.value = ActionCommitError(errorCode, message)
    }

    /**
     * After COMMITTED is set, the payload is posted on the default EventBus so that its
     * subscribers are notified of the change.
     */
    private fun reportCommitted() {
        commitState.value = ActionStatus.COMMITTED
        EventBus.getDefault().post(Payload(228))
    }

    override fun commitTemplate() {
        Log.w("MilestoneViewModel", "createFromActionTemplate: not yet implemented")
    }

    /**
     * Edits the milestone in place with an interactor bound to the milestone's own workflow.
     * Unlike creation, this path posts no EventBus event.
     */
    override fun commitWorkflow() {
        Log.d("MilestoneViewModel", "editAction: ")
        currentItem?.let {
            Log.d("MilestoneViewModel", "editAction: flow=${it.getWorkflow()}")
            val interactor = BinderWorkflowInteractor()
            interactor.init(it.getWorkflow(), null)
            interactor.updateMilestone(it, sessionState.title, sessionState.description, object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    commitState.value = ActionStatus.COMMITTED
                }

                override fun onError(errorCode: Int, message: String) {
                    commitState.value = ActionStatus.FAILED
                    fileErrorEvent.value = ActionCommitError(errorCode, message)
                }
            })
        }
    }

}

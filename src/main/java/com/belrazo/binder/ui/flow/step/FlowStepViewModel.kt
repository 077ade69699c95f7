/*
 * Holds the workflow step being acted on and the workflow rebuilt from it. It exposes these, with
 * the step's order number and position, to a step view model created around that step. subscribe
 * sets this state and starts an ActionObjectSubscriber on the step's base object, while
 * attachWorkflow subscribes it to a workflow instead. onCleared undoes either subscription and
 * empties the shared slot.
 */
package com.belrazo.binder.ui.flow.step

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import app.action.ActionObjectSubscriber
import app.image.WorkflowUtil
import app.model.Workflow
import app.model.WorkflowStep

class FlowStepViewModel() : ViewModel() {
    companion object {
        /**
         * A single process-wide slot. onCleared sets it back to null when it still holds that view model.
         */
        var instance: FlowStepViewModel? = null
            private set

        fun getShared(): FlowStepViewModel? {
            return instance
        }

        fun setShared(vm: FlowStepViewModel?) {
            instance = vm
        }
    }

    private var workflow: Workflow? = null
    private var step: WorkflowStep? = null
    private var cachedStepIndex = 0
    private var progress = 0f
    private var stepRepository = ActionObjectSubscriber()
    private var subscribed = false

    /** What a new step's view model reads of the step it is added around (as StepCache). */
    val orderNumber: Float get() = progress
    val templateFlow: Workflow? get() = workflow
    val cachedStep: WorkflowStep? get() = getWorkflowStep()
    val cachedOrderIndex: Int get() = cachedStepIndex

    fun getWorkflow(): Workflow? {
        return workflow
    }

    /**
     * Returns the step that WorkflowUtil.getNextStep finds after the stored step, not the stored
     * step itself, and null until both workflow and step are set.
     */
    fun getWorkflowStep(): WorkflowStep? {
        if (workflow != null && step != null) {
            return WorkflowUtil.getNextStep(workflow!!, step!!)
        }
        return null
    }

    fun getCachedStepIndex(): Int {
        return cachedStepIndex
    }

    fun getProgress(): Float {
        return progress
    }

    /**
     * Both checks matter: subscribed only says a subscription was started, and the repository must
     * also report workflow steps.
     */
    fun isReady(): Boolean {
        return subscribed && stepRepository.hasWorkflowSteps()
    }

    fun attachWorkflow(workflow: Workflow?) {
        if (workflow != null) {
            this.stepRepository.subscribeToWorkflow(workflow)
            subscribed = true
        }
    }

    fun subscribe(step: WorkflowStep) {
        com.belrazo.util.Log.d("SelectActionType", "subscribe: ")
        this.step = step
        // progress is the step's order number as a float; order 3 gives 3.0.
        this.progress = step.orderNumber.toFloat()
        // With an empty workflow string, workflow, cachedStepIndex and the subscription keep their
        // earlier values; only step and progress change.
        if (!TextUtils.isEmpty(step.workflow)) {
            workflow = Workflow(step.getObjectId(), step.workflow)
            cachedStepIndex = WorkflowUtil.getStepPosition(workflow!!, step)
            com.belrazo.util.Log.d(
                "SelectActionType",
                "subscribe: cachedStepIndex=" + cachedStepIndex
            )
            val baseObj = step.baseObject
            if (baseObj != null) {
                this.stepRepository.subscribe(baseObj)
                subscribed = true
            }
        }
    }

    override fun onCleared() {
        com.belrazo.util.Log.d("SelectActionType", "onCleared: ")
        if (subscribed) {
            this.stepRepository.cleanup()
            subscribed = false
        }
        workflow = null
        // Empties the shared slot only if it still points here, so a newer view model stored by
        // setShared is kept.
        if (instance === this) instance = null
        super.onCleared()
    }
}

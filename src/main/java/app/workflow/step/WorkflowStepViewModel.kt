/*
 * Watches one workflow step and publishes UPDATED or DELETED through changes when the step
 * listener reports that step updated or removed, or when deleteStep succeeds. load must be called
 * first: it sets the lateinit step, builds a Workflow from the step's objectId and workflow,
 * registers the listener and asks for the steps. The shared interactor is reset when the view
 * model is cleared.
 */
package app.workflow.step

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.BinderWorkflowInteractor
import app.binder.ResultCallback2
import app.binder.StepListener
import app.model.Workflow
import app.model.WorkflowStep

class WorkflowStepViewModel: ViewModel() {

    lateinit var mStep: WorkflowStep

    lateinit var mWorkflow: Workflow

    private val updater: BinderWorkflowInteractor = BinderWorkflowInteractor()

    val changes = MutableLiveData<StepChangeType>()

    private val listener = object : StepListener {
        // Added steps are ignored, so this listener never posts CREATED.
        override fun onStepsAdded(steps: List<WorkflowStep>) {
        }

        override fun onStepsUpdated(steps: List<WorkflowStep>) {
            // Matching relies on List.contains, and therefore on how WorkflowStep defines
            // equality.
            if (steps.contains(mStep)) {
                changes.value = StepChangeType.UPDATED
            }
        }

        override fun onStepsDeleted(steps: List<WorkflowStep>) {
            if (steps.contains(mStep)) {
                changes.value = StepChangeType.DELETED
            }
        }
    }

    fun load(workflowStep: WorkflowStep) {
        this.mStep = workflowStep

        // create workflow from the step candidate and load all steps for this workflow
        this.mWorkflow = Workflow(mStep.objectId, mStep.workflow)

        updater.init(mWorkflow, listener, null)
        updater.retrieveSteps(null)
    }

    fun deleteStep() {
        updater.deleteStep(mStep, object: ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                changes.value = StepChangeType.DELETED
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        updater.reset()
    }
}

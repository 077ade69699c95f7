/*
 * Holds the edit state for one workflow step and pushes a changed name and description for it.
 * loadStep must run first, since mStep is lateinit and both hasChanges and submitUpdate read it.
 * commit compares the step's stored name and description with those in actionData, then either
 * reports COMMITTED at once or sends the update through a fresh BinderWorkflowInteractor. The
 * outcome reaches observers through commitState and, on failure, errors.
 */
package app.workflow.step

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.BinderWorkflowInteractor
import app.binder.ResultCallback2
import flow.ActionConfig
import app.model.Workflow
import app.model.WorkflowStep
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.util.Log

class EditWorkflowStepViewModel: ViewModel() {

    lateinit var mStep: WorkflowStep

    var position: Int = 0
        private set

    var title: String? = null
    var description: String? = null

    fun loadStep(workflowStep: WorkflowStep) {
        mStep = workflowStep

        position = mStep.type
        // initialize title and description.
        title = mStep.name
        description = mStep.description
    }

    /**
     * The edited values that commit compares and submits come from this config, not from the title
     * and description fields set in loadStep.
     */
    val actionData = ActionConfig()

    fun commit() {
        // Example: a step named "A" with actionData.title "B" counts as changed; if both title and
        // description match, nothing is sent.
        if (hasChanges()) {
            commitState.value = ActionStatus.COMMITTING

            submitUpdate()
        } else {
            // no changes.
            Log.w(TAG, "commit: no content changed!")
            commitState.value = ActionStatus.COMMITTED
        }
    }

    val commitState = MutableLiveData<ActionStatus>()
    val errors = MutableLiveData<ActionCommitError>()


    private fun hasChanges(): Boolean {
        /// check if there is any changes to be committed
        return mStep.name != actionData.title || mStep.description != actionData.description
    }

    private fun submitUpdate() {
        // Each commit builds its own Workflow and interactor from the step's objectId and
        // workflow, and resets that interactor in both callbacks.
        val workflow = Workflow(mStep.objectId, mStep.workflow)
        val binderInteractor = BinderWorkflowInteractor()
        binderInteractor.init(workflow, null)
        binderInteractor.updateFlowStep2(mStep, actionData.title, actionData.description, object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                Log.d(TAG, "updateFlowStep: ")
                binderInteractor.reset() // clean up
                commitState.value = ActionStatus.COMMITTED
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "updateFlowStep: errorCode=$errorCode, message=$message")
                binderInteractor.reset()
                commitState.value = ActionStatus.FAILED
                // commitState becomes FAILED before errors is set, so status observers are told
                // first.
                errors.value = ActionCommitError(errorCode, message)
            }
        })
    }

    companion object {
        const val TAG = "EditWorkflowStepViewModel"
    }
}

package app.conversation

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import app.chatdata.Resource
import com.talmelor.service.docusign.DocuSignUtil
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import app.calendar3.MeetListViewModel
import app.model.Task2 as BinderTodo
import app.model.Transaction as BinderTransaction
import app.model.SignatureFile
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowStep

abstract class AddStepFragment : Fragment() {

    private lateinit var presenter: WorkflowContract.WorkflowPresenter

    protected var reopen = false

    protected abstract val hostActivity: Activity?

    class CompletedObserver(private val meetViewModel: MeetListViewModel) : (Resource<List<UserBinder>>) -> Unit {
        override fun invoke(listResource: Resource<List<UserBinder>>) {
            if (listResource.status == Resource.ResourceStatus.COMPLETED) {
                meetViewModel.refreshTodayMeets()
            }
        }

    }

    class LoadedObserver(private val meetViewModel: MeetListViewModel) : (Resource<List<UserBinder>>) -> Unit {
        override fun invoke(listResource: Resource<List<UserBinder>>) {
            if (listResource.status == Resource.ResourceStatus.COMPLETED) {
                meetViewModel.refreshTodayMeets()
            }
        }

    }

    class ErrorObserver(private val meetViewModel: MeetListViewModel) : (Resource<List<UserBinder>>) -> Unit {
        override fun invoke(listResource: Resource<List<UserBinder>>) {
            if (listResource.status == Resource.ResourceStatus.COMPLETED) {
                meetViewModel.refreshTodayMeets()
            }
        }

    }

    class SortComparator : (UserBinder, UserBinder) -> Int {
        override fun invoke(lhs: UserBinder, rhs: UserBinder): Int {
            // A meet that has started sorts by its actual start time; otherwise by its scheduled
            // start (a meetStartTime of zero or less counts as not started).
            val lTime = if (lhs.meetStartTime > 0) lhs.meetStartTime else lhs.scheduledStartTime
            val rTime = if (rhs.meetStartTime > 0) rhs.meetStartTime else rhs.scheduledStartTime
            // Compares explicitly rather than subtracting, so large Long times cannot overflow an
            // Int result.
            return if (lTime == rTime) 0 else if (lTime > rTime) 1 else -1
        }

        companion object {
            val instance = SortComparator()
        }
    }

    class ItemDiffCallback : DiffUtil.ItemCallback<UserBinder>() {
        override fun areItemsTheSame(
            oldItem: UserBinder,
            newItem: UserBinder
        ): Boolean {
            // Items match only when equal by UserBinder equality.
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: UserBinder,
            newItem: UserBinder
        ): Boolean {
            // Always false, so every matched item is treated as changed and rebound.
            return false
        }
    }

    abstract inner class StepViewHolder(private val statusView: View) {

        protected abstract fun onActionSucceeded(step: WorkflowStep)

        protected abstract fun updateView()

        protected abstract fun onActionFailed(step: WorkflowStep)

        // Results for a transaction this holder no longer shows are ignored
        fun createResultCallback(step: WorkflowStep): (Boolean, BinderTransaction) -> Unit = { success, resultTransaction ->
            if (hostActivity != null) {
                val activity = hostActivity
                // Results that arrive after the activity starts finishing are dropped.
                if (activity == null || !activity.isFinishing) {
                    // The status view's tag holds the reference id of the transaction it shows; a
                    // recycled view with another tag ignores this result.
                    if (statusView.tag == resultTransaction.referenceId) {
                        if (success) {
                            onActionSucceeded(step)
                            updateView()
                        } else {
                            onActionFailed(step)
                        }
                    }
                }
            }
        }
    }

    private fun handleStep(workflow: Workflow, step: WorkflowStep) {
        when (step.type) {
            50 -> {
                // A mock signature has no real file yet, so it goes to upload instead of signing.
                if (step.baseObject!!.isMock) {
                    openSignatureUpload(workflow, step)
                } else {
                    var file = step.baseObject as SignatureFile
                    // A real file without pages needs its image info fetched before it can be
                    // signed.
                    if (file.pages.isEmpty()) {
                        openSignatureRequest(workflow, step)
                    } else {
                        val data = Bundle()
                        data.putString("workflow_binder_id", workflow.objectId)
                        data.putString("workflow_step_id", step.id)
                        data.putBoolean("esign_action_reopen", reopen)

                        // The bundle lets the signing screen return to this workflow step and
                        // honour reopen.
                        startActivity(ESignActivity.newIntentFull(requireActivity(), step.objectId,
                            step.baseObject as SignatureFile, null, null, 4,
                            true, data))
                    }
                }
            }
            60 -> {
                startActivity(
                    NewActionActivity.createEditTodoIntent(requireContext(), step.objectId, step.baseObject as BinderTodo, reopen)
                )
            }
            70 -> startActivity(
                NewEnvelopeActivity.createActionIntent(requireContext(), step.objectId, step.baseObject as BinderTransaction)
            )
            // Steps backed by a transaction
            20, 30, 31, 40, 41, 73, 74, 75, 77 -> handleTransactionStep(
                workflow,
                step
            )
        }
    }

    private fun handleTransactionStep(workflow: Workflow, step: WorkflowStep) {
        val transaction = step.baseObject as BinderTransaction
        // Mock transactions of type 50 or 70 lack form details, so the real object is fetched
        // first to learn whether the form is empty.
        if (transaction.isMock && (transaction.type == 50 || transaction.type == 70)) {
            presenter.fetchTransactionObject(step, transaction) { realTransaction ->
                openTransactionStep(
                    transaction,
                    step,
                    reopen,
                    realTransaction.isEmptyForm
                )
            }
        } else {
            openTransactionStep(transaction, step, reopen, transaction.isEmptyForm)
        }
    }

    private fun completeStep(step: WorkflowStep) {
        // DocuSign steps (type 70) are handed to DocuSignUtil before the step is removed.
        if (step.type == 70) {
            DocuSignUtil.handleTransaction(null, step.baseObject as BinderTransaction)
        }
        presenter.removeStep(step)
    }

    private fun openSignatureRequest(workflow: Workflow, step: WorkflowStep) {
        presenter.getFileImageInfo(step.baseObject.objectId, null)
    }

    private fun openSignatureUpload(workflow: Workflow, step: WorkflowStep) {
        presenter.getFileImageInfo(step.objectId, null)
    }

    private fun openTransactionStep(
        transaction: BinderTransaction,
        step: WorkflowStep,
        reopen: Boolean,
        emptyFormType: Boolean
    ) {
    }

}

/*
 * Drives the first screen for creating an e-sign action on top of NewActionFragment, keeping its
 * state in an ESignViewModel held by the activity. Pressing next saves the form fields, then
 * either calls saveChanges at once or first shows ActionAssigneesFragment, whose completion calls
 * saveChanges. Observers set up in onViewCreated react to the results. A COMMITTED save state
 * opens ESignPreviewDetailFragment, while a COMMITTED action status posts two EventBus payloads
 * and finishes the activity. viewModel is assigned only in observeViewModel, and onViewCreated
 * reads it after the super call.
 */
package com.belrazo.binder.ui.pageview.sign

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.events2.Payload
import app.model.SignatureFile
import app.model.WorkflowRole
import com.belrazo.binder.ui.action.ActionAssigneesFragment
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.CommitErrorDialogs
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus

class NewESignFragment : NewActionFragment<ESignViewModel>() {

    override fun getRequestFrom(): String {
        return "NEW_ESIGN"
    }

    /**
     * The instance lives in the activity's view model store, so it outlives this fragment being
     * replaced by the assignee or preview screens.
     */
    override fun createViewModel(): ESignViewModel {
        return ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
    }

    override fun onNextAction() {
        saveActionFields()
        // Goes straight to saving when the action is read-only, not a flow step, not assignable,
        // or needs an attachment. Only an editable, assignable flow step with no required
        // attachment gets the assignee and due screen first.
        if (viewModel.isReadOnly || !viewModel.isFlowStep || !viewModel.isAssignable || viewModel.isAttachmentRequired) {
            viewModel.saveChanges()
        } else {
            showAttachmentDueFragment()
        }
    }

    override fun canAddFile(): Boolean {
        return false
    }

    override fun updateNextButtonState() {
        if (isTitleEmpty) {
            setNextEnabled(false)
        } else {
            setNextEnabled(true)
        }
    }

    override fun getIconResId(): Int {
        return R.drawable.ic_new_e_sign
    }

    /**
     * Save-as-new and flow-step actions both show review_details; only a plain new action shows
     * Add_details.
     */
    override fun getTitleText(): String {
        return if (viewModel.isSaveAsNew) {
            requireContext().getString(R.string.review_details)
        } else if (viewModel.isFlowStep) {
            requireContext().getString(R.string.review_details)
        } else requireContext().getString(R.string.Add_details)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        additionalOptions.visibility = if (viewModel.isReadOnly) View.GONE else View.VISIBLE
        val typedValue = TypedValue()
        context?.theme?.resolveAttribute(R.attr.colorSurface, typedValue, true)
        view.setBackgroundColor(typedValue.data)

        // LiveData hands a new observer its current value. Resetting to NONE first stops a
        // COMMITTED value left in the shared view model from reopening the preview as soon as the
        // view is recreated.
        viewModel.saveState.value = ESignViewModel.SaveState.NONE
        viewModel.saveState.observe(viewLifecycleOwner, Observer { saveState ->
            if (saveState == ESignViewModel.SaveState.COMMITTED) {
                showPreview()
            }
        })

        // While committing, the next menu item shows a progress layout. FAILED clears that action
        // view so the button is usable again.
        viewModel.actionStatus.observe(viewLifecycleOwner, Observer { status ->
            if (status == ActionStatus.COMMITTING) {
                nextMenuItem?.setActionView(R.layout.toolbar_item_progress)
            } else if (status == ActionStatus.COMMITTED) {
                EventBus.getDefault().post(Payload(this, 213))
                EventBus.getDefault().post(Payload(266))
                requireActivity().finish()
            } else if (status == ActionStatus.FAILED) {
                nextMenuItem?.setActionView(null)
            }
        })

        viewModel.commitError.observe(viewLifecycleOwner, Observer { actionError ->
            CommitErrorDialogs.showCommitErrorDialog(actionError, requireContext(), viewModel)
        })

        loadDataFromTemplate()
    }

    override fun observeViewModel() {
        viewModel = createViewModel()
        // Copies each custom due date update into dueConfig field by field and refreshes the
        // interval text, so the text follows the latest value.
        viewModel.dueConfigUpdates.observe(viewLifecycleOwner) {
            Log.d("NewESignFragment", "initViewModel: custom due date -> $it")
            viewModel.dueConfig.dueDate = it.dueDate
            viewModel.dueConfig.dueInTimeframe = it.dueInTimeframe
            updateTimeIntervalText()
        }
    }

    private fun showPreview() {
        val fragmentManager = parentFragmentManager

        val assignment = viewModel.assignee
        val signatureId = viewModel.signatureFile?.objectId
        val signatureFile = viewModel.signatureFile
        val boardId = viewModel.board?.id2
        // The assignee is passed only when it is assignable and not a WorkflowRole, and the email
        // only when it is a placeholder. An assignable placeholder user that is not a WorkflowRole
        // supplies both.
        val assignee =
            if (assignment != null && viewModel.isAssignable && assignment !is WorkflowRole) {
                assignment
            } else null
        val externalEmail = if (assignment != null && viewModel.isAssignable && assignment.isPlaceholder) {
            assignment.email
        } else null
        val fileObjectId = (viewModel.file as SignatureFile?)?.objectId
        val destinationId = viewModel.destination?.id

        val previewDetailFragment = ESignPreviewDetailFragment.newInstance(
            signatureId, signatureFile, boardId, assignee, externalEmail, fileObjectId, destinationId,
            viewModel.isReadOnly
        )

        // Added to the back stack, so back from the preview returns to this form.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container, previewDetailFragment, "Esign_preview")
            .addToBackStack(null)
            .commit()
    }

    private fun showAttachmentDueFragment() {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ActionAssigneesFragment.create(viewModel, true, object : ActionAssigneesFragment.Listener {
                // Finishing the assignee screen reaches the same saveChanges call as the direct
                // branch in onNextAction.
                override fun onCompleted() {
                    viewModel.saveChanges()
                }
            }), ActionAssigneesFragment.tag())
            .addToBackStack(null)
            .commit()
    }

    companion object {

        fun newInstance(destBinderId: String?): NewESignFragment {
            val args = Bundle()
            args.putString("dest_binder_id", destBinderId)
            val fragment = NewESignFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

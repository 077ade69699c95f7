/*
 * Builds the new-file-request screen on top of NewActionFragment by filling in its hooks: an
 * activity-scoped FileRequestViewModel, a fixed request source tag, an icon, a title that depends
 * on view-model state, and attachment support. newInstance puts the destination binder id and
 * source tag into the arguments bundle. On next, fields are saved first; pending uploads then stop
 * the flow behind an alert, and otherwise the assignee type is set to UPLOADER before handleNext
 * runs.
 */
package app.filerequest

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.update.AssigneeType
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

/**
 * Fragment to create new action.
 *
 */
class NewFileRequestFragment : NewActionFragment<FileRequestViewModel>() {
    companion object Factory {
        fun newInstance(binderIdFrom: String?): Fragment {
            val fragment = NewFileRequestFragment()
            val bundle = Bundle()
            // A null binder id is stored as an empty string, so the argument key is always
            // present.
            bundle.putString("dest_binder_id", binderIdFrom ?: "")
            bundle.putString("REQUEST_FROM", "NEW_FILE_REQUEST")
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun createViewModel(): FileRequestViewModel {
        // Scoping to the activity lets other fragments of the same activity share this view model.
        return ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)
    }

    override fun getRequestFrom(): String?
        = "NEW_FILE_REQUEST"

    override fun getIconResId(): Int {
        return R.drawable.ic_new_file_request
    }

    override fun getTitleText(): String
        = if (viewModel.pendingInvitee == null && !viewModel.hasCurrentTemplate()) {
            requireContext().getString(R.string.Describe_your_file_request)
        } else {
            requireContext().getString(R.string.review_file_request_details)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.isSupportFiles = true
    }

    override fun isAttachmentAllowed(): Boolean {
        return true
    }

    override fun onNextAction() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)
        // Fields are saved before the pending-file check, so entered text is kept even when the
        // upload alert stops the flow.
        saveActionFields()
        if (viewModel.hasPendingFiles()) {
            showUploadingAlert()
        } else {
            viewModel.assigneeType = AssigneeType.UPLOADER
            handleNext()
        }
    }
}

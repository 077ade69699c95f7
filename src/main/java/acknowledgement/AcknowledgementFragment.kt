/*
 * Supplies the acknowledgement variant of the new-action screen on top of NewActionFragment,
 * getting its view model from the hosting activity so other fragments in that activity share it.
 * When the user moves on, it saves the entered fields and then either shows an uploading alert
 * while files are pending or goes straight to handleNext.
 */
package acknowledgement

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

class AcknowledgementFragment : NewActionFragment<AcknowledgeViewModel>() {

    override fun getRequestFrom(): String = "NEW_ACKNOWLEDGEMENT"

    override fun createViewModel(): AcknowledgeViewModel {
        // The provider is scoped to requireActivity(), so this returns the activity's existing
        // AcknowledgeViewModel instance if one was already created.
        return ViewModelProvider(requireActivity()).get(AcknowledgeViewModel::class.java)
    }

    override fun onNextAction() {
        // The force-reading flag is cleared only when no files remain unuploaded; otherwise it
        // keeps its value.
        if (!viewModel.hasUnuploadedFiles()) {
            viewModel.isForceReading = false
        }
        titleEditText?.clearFocus()
        val activity = requireContext()
        AndroidUtils.hideSoftKeyboard2(activity, titleEditText)
        // Fields are saved before the pending-files check, so both the alert path and handleNext
        // run after the save.
        saveActionFields()
        if (viewModel.hasPendingFiles()) {
            showUploadingAlert()
        } else {
            handleNext()
        }
    }

    override fun getIconResId(): Int {
        return R.drawable.ic_new_acknowledgement
    }

    override fun getTitleText(): String {
        // The review wording is used when either an invitee is pending or a template is set;
        // otherwise the add-details wording is used.
        return if (viewModel.pendingInvitee != null || viewModel.hasCurrentTemplate()) {
            requireContext().getString(R.string.review_details_to_acknowledge)
        } else {
            requireContext().getString(R.string.Add_details_to_acknowledge)
        }
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun isAttachmentAllowed(): Boolean {
        return true
    }

    companion object AcknowledgementFactory {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = AcknowledgementFragment()
            val bundle = Bundle()
            // A null destination binder id is stored as an empty string, and the REQUEST_FROM
            // value matches what getRequestFrom returns.
            bundle.putString("dest_binder_id", destBinderId ?: "")
            bundle.putString("REQUEST_FROM", "NEW_ACKNOWLEDGEMENT")
            fragment.arguments = bundle
            return fragment
        }
    }
}

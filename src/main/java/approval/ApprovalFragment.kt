/*
 * Approval-creation screen built on NewActionFragment. It supplies the request origin, icon,
 * title, attachment permission and an activity-scoped ApprovalViewModel. When the user moves on,
 * it drops focus and the keyboard and saves extra fields into the view model. It then either warns
 * about uploads still pending or proceeds through handleNext.
 */
package approval

import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binder.MyProfileInteractorImpl
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

class ApprovalFragment : NewActionFragment<ApprovalViewModel>() {
    override fun getRequestFrom(): String {
        return "NEW_APPROVAL"
    }

    /**
     * Scoped to the activity, so other fragments of the same activity obtain this same view model
     * instance.
     */
    override fun createViewModel(): ApprovalViewModel = ViewModelProvider(requireActivity())[ApprovalViewModel::class.java]

    override fun onNextAction() {
        titleEditText?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)

        saveActionFields() //save additional fields
        if (viewModel.hasPendingFiles()) {
            showUploadingAlert()
        } else {
            handleNext()
        }
    }

    @DrawableRes
    override fun getIconResId(): Int {
        return R.drawable.ic_new_approval
    }

    override fun getTitleText(): String {
        // The add wording appears only when there is no pending invitee and no current template;
        // otherwise the review wording is used.
        return if (viewModel.pendingInvitee == null && !viewModel.hasCurrentTemplate()) {
            requireContext().getString(R.string.add_approval_details)
        } else {
            requireContext().getString(R.string.review_approval_details)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun isAttachmentAllowed(): Boolean {
        return MyProfileInteractorImpl.getInstance().permissions.allowsAttachments()
    }

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            val instance = ApprovalFragment()
            val bundle = Bundle()
            // A null destination binder is stored as an empty string.
            bundle.putString(
                "dest_binder_id",
                destBinderId ?: ""
            )
            bundle.putString("REQUEST_FROM", "NEW_APPROVAL")
            instance.arguments = bundle
            return instance
        }
    }
}

/*
 * Adapts NewActionFragment for creating a form action. It supplies the factory arguments, an
 * activity-scoped view model, the icon and title, and disables file attachments. The next step
 * waits for pending uploads before moving on.
 */
package com.belrazo.binder.ui.form

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

class NewFormFragment : NewActionFragment<NewFormViewModel>() {
    companion object Factory {
        fun newInstance(destBinderId: String?): Fragment {
            return NewFormFragment().apply {
                arguments = Bundle().apply {
                    // A null destination binder id is stored as an empty string. REQUEST_FROM
                    // matches the value getRequestFrom returns.
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_FORM_REQUEST")
                }
            }
        }
    }

    override fun getRequestFrom(): String = "NEW_FORM_REQUEST"

    override fun createViewModel(): NewFormViewModel {
        // Activity-scoped, so fragments in the same activity share this instance.
        return ViewModelProvider(requireActivity()).get(NewFormViewModel::class.java)
    }

    override fun getIconResId(): Int {
        return R.drawable.ic_new_form
    }

    override fun getTitleText(): String {
        // The "add" title appears only when there is neither a pending invitee nor a current
        // template; otherwise the screen reads as a review.
        return if (viewModel.pendingInvitee == null && !viewModel.hasCurrentTemplate()) {
            requireContext().getString(R.string.add_form_details)
        } else {
            requireContext().getString(R.string.review_form_details)
        }
    }

    override fun canAddFile(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onNextAction() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)
        // Fields are saved before the upload check, so edits are kept whether the alert is shown
        // or the flow moves on.
        saveActionFields()

        if (viewModel.hasPendingFiles()) {
            showUploadingAlert()
        } else {
            handleNext()
        }
    }
}

/*
 * Sets up the shared action screen for adding or reviewing a meet request, backed by a
 * FenvaRiaViewModel scoped to the host activity. The overrides tag requests as NEW_MEET_REQUEST,
 * turn off attachments and file adding, and choose the icon and title. newInstance puts the
 * destination binder id into the arguments.
 */
package app.fenvaria

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.mepsdk.R

class NewFenvaRiaFragment : NewActionFragment<FenvaRiaViewModel>() {

    override fun getRequestFrom(): String {
        return "NEW_MEET_REQUEST"
    }

    /**
     * Using the activity as owner lets its fragments share one FenvaRiaViewModel instance.
     */
    override fun createViewModel(): FenvaRiaViewModel {
        return ViewModelProvider(requireActivity()).get(FenvaRiaViewModel::class.java)
    }

    override fun isAttachmentAllowed(): Boolean {
        return false
    }

    override fun canAddFile(): Boolean {
        return false
    }

    override fun getIconResId(): Int {
        return R.drawable.ic_new_meet_request
    }

    override fun getTitleText(): String {
        // Shows the review title when the view model already holds a request or is in edit mode,
        // and the add title otherwise.
        return if (viewModel.getFenvaRia() != null || viewModel.isEditMode()) {
            requireContext().getString(R.string.Review_meeting_request_details)
        } else {
            requireContext().getString(R.string.Add_meeting_request_details)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
        fun newInstance(binderIdFrom: String?): Fragment {
            val fragment = NewFenvaRiaFragment()
            val args = Bundle()
            args.putString("dest_binder_id", binderIdFrom?:"")
            args.putString("REQUEST_FROM", "NEW_MEET_REQUEST")
            fragment.arguments = args
            return fragment
        }
    }
}

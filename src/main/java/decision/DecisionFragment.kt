/*
 * Decision variant of the new-action screen. It uses a DecisionViewModel scoped to the activity
 * and hides the additional options. Next clears focus, hides the keyboard, saves the fields and
 * proceeds, in that order. The title stays empty until an invitee is pending or a template is
 * loaded.
 */
package decision

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

class DecisionFragment : NewActionFragment<DecisionViewModel>() {
    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = DecisionFragment()
            val args = Bundle()
            // A null id is stored as an empty string, so the argument is always present.
            args.putString("dest_binder_id", destBinderId ?: "")
            fragment.arguments = args
            return fragment
        }
    }

    override fun getRequestFrom(): String = "NEW_DECISION"

    override fun createViewModel(): DecisionViewModel {
        requireActivity().let {
            // Scoped to the activity, so every fragment of that activity shares this view model
            // and it outlives the fragment.
            return ViewModelProvider(it).get(DecisionViewModel::class.java)
        }
    }

    /**
     * Fields are saved before handleNext, so the next step sees the latest input.
     */
    override fun onNextAction() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)
        saveActionFields()
        handleNext()
    }

    override fun canAddFile() = true

    override fun getIconResId() = R.drawable.ic_new_decision

    override fun getTitleText(): String {
        // Empty unless there is a pending invitee or a current template; otherwise it shows the
        // review-details title.
        return if (viewModel.pendingInvitee == null && !viewModel.hasCurrentTemplate()) "" else requireContext().getString(R.string.review_details)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        additionalOptions.visibility = View.GONE
    }
}

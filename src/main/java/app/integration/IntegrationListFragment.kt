/*
 * Backs the screen for starting a new integration action on top of NewActionFragment. It takes its
 * JumioIntegrationViewModel from the hosting activity, so other fragments in that activity share
 * the same instance. Once the view exists, it hands that model to a JumioInputFragment found by
 * tag. The title switches between a new label and an edit title.
 */
package app.integration

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.feed.filerequest.TransactionTypeProvider
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.mepsdk.R

class IntegrationListFragment : NewActionFragment<JumioIntegrationViewModel>() {
    override fun getRequestFrom() = REQUEST_FROM

    /**
     * Because the model is scoped to the activity, it outlives this fragment and is the same
     * object passed to the input fragment in onViewCreated.
     */
    override fun createViewModel() =
        ViewModelProvider(requireActivity())[JumioIntegrationViewModel::class.java]

    override fun getIconResId() = R.drawable.ic_new_jumio

    override fun getTitleText(): String {
        // A new label is shown only when there is neither a pending invitee nor a current
        // template.
        return if (viewModel.pendingInvitee == null && !viewModel.hasCurrentTemplate()) {
            TransactionTypeProvider.forCode(viewModel.sessionState.code).createTypeInfo(
                requireContext(),
                viewModel.lastQuery
            ).newLabel
        } else {
            TransactionTypeProvider.forCode(viewModel.sessionState.code).createTypeInfo(
                requireContext(),
                viewModel.lastQuery
            ).editTitle
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (parentFragmentManager.findFragmentByTag(JumioInputFragment.getTag()) as? JumioInputFragment)?.apply {
            setViewModel(this@IntegrationListFragment.viewModel)
        }
    }

    companion object {
        private const val REQUEST_FROM = "NEW_INTEGRATION"

        /**
         * A null destination id is stored as an empty string, so the dest_binder_id key is always
         * present.
         */
        fun newInstance(destBinderId: String?): Fragment = IntegrationListFragment().apply {
            arguments = Bundle().apply {
                putString("dest_binder_id", destBinderId ?: "")
                putString("REQUEST_FROM", REQUEST_FROM)
            }
        }
    }
}

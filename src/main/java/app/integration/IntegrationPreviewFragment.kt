/*
 * Drives the integration action screen, backed by an IntegrationViewModel scoped to the hosting
 * activity and shared with an InputListFragment found by tag. A special path applies only for
 * session code 78 with a lastQuery other than the literal that canAddFile checks. On that path,
 * Next saves the form, rebuilds the steps and then either warns about uploads or pushes
 * ActionPreviewFragment. On the same path, editing an existing item shows an edit-message banner.
 * Every other combination keeps the inherited NewActionFragment behavior.
 */
package app.integration

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.feed.filerequest.FeedItemFactory
import app.feed.filerequest.IconType
import app.feed.filerequest.TransactionTypeProvider
import app.image.BinderActionUtil
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

class IntegrationPreviewFragment : NewActionFragment<IntegrationViewModel>() {
    override fun getRequestFrom() = REQUEST_FROM

    override fun createViewModel(): IntegrationViewModel =
        ViewModelProvider(requireActivity())[IntegrationViewModel::class.java]

    override fun onNextAction() {
        // Any other session code, or the literal query, leaves the inherited Next handling
        // unchanged.
        if (viewModel.sessionState.code != 78 ||
            viewModel.lastQuery == "Jumio"
        ) {
            super.onNextAction()
            return
        }
        // Order matters here: the fields are saved before loadInitialData rebuilds the steps, and
        // the steps are rebuilt before the preview is created from the same model.
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)
        saveActionFields()
        viewModel.loadInitialData()
        // Pending uploads stop the flow with an alert. Otherwise the preview is pushed only when
        // checkDeletingStatus returns false, and the lambda given to it finishes the whole
        // activity if the helper calls it.
        if (viewModel.hasPendingFiles()) {
            showUploadingAlert()
        } else if (!BinderActionUtil.checkDeletingStatus(requireContext(), viewModel) {
                requireActivity().finish()
            }) {
            // Using add rather than replace keeps this fragment underneath the preview, and
            // addToBackStack lets Back return here.
            parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, ActionPreviewFragment.newInstance(viewModel), TAG_PREVIEW)
                .addToBackStack(null)
                .commit()
        }
    }

    override fun canAddFile() =
        viewModel.lastQuery == "Jumio"

    override fun getIconResId() = R.drawable.ic_new_jumio

    override fun getTitleText(): String {
        return if (viewModel.pendingInvitee == null && !viewModel.hasCurrentTemplate()) {
            TransactionTypeProvider.forCode(viewModel.sessionState.code).createTypeInfo(
                requireContext(), viewModel.lastQuery
            ).newLabel
        } else {
            // Unlike the list screen, the edit title here is built with withTxn(currentItem), so
            // the existing transaction feeds into it.
            TransactionTypeProvider.forCode(viewModel.sessionState.code).createTypeInfo(
                requireContext(), viewModel.lastQuery
            ).withTxn(viewModel.currentItem).editTitle
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (parentFragmentManager.findFragmentByTag(InputListFragment.getLogTag()) as? InputListFragment)?.apply {
            this.viewModel = this@IntegrationPreviewFragment.viewModel
        }
        // The banner appears only for session code 78, a non-literal query, an existing template
        // and a non-null current item; in any other case the layout stays as inflated.
        if (viewModel.sessionState.code != 78 ||
            viewModel.lastQuery == "Jumio" ||
            !viewModel.hasCurrentTemplate() || viewModel.currentItem == null
        ) {
            return
        }
        val item = viewModel.currentItem ?: return
        FeedItemFactory.loadIcon(requireContext(), item, typeIconImageView, IconType.ACTION_ICON)
        view.findViewById<ConstraintLayout>(R.id.action_docusign_edit_message_layout).visibility =
            View.VISIBLE
        view.findViewById<TextView>(R.id.tv_action_edit_msg).apply {
            // The type name comes from the item's own type and subtype rather than the session
            // code, and it fills both placeholders of edit_action_message.
            val actionType =
                TransactionTypeProvider.forCode(item.type).createTypeInfo(
                    requireContext(),
                    item.getSubType()
                ).withTxn(viewModel.currentItem).typeName
            text = getString(
                R.string.edit_action_message,
                actionType,
                actionType
            )
        }
    }

    companion object {
        private const val REQUEST_FROM = "NEW_INTEGRATION"
        private const val TAG_PREVIEW = "ActionPreviewFragment"

        fun newInstance(destBinderId: String?): Fragment = IntegrationPreviewFragment().apply {
            arguments = Bundle().apply {
                putString("dest_binder_id", destBinderId ?: "")
                putString("REQUEST_FROM", REQUEST_FROM)
            }
        }
    }
}

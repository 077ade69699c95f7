package transaction.todo

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.feed.filerequest.TransactionTypeProvider
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

class NewTodoFragment : NewActionFragment<TodoViewModel>() {

    companion object {
        const val REQ_FROM = "NEW_TODO"

        @JvmField
        val FACTORY = Factory.INSTANCE
    }

    /**
     * Scoped to the activity, so the instance outlives this fragment and is the one shared with
     * the options panel.
     */
    override fun createViewModel(): TodoViewModel {
        return ViewModelProvider(requireActivity()).get(TodoViewModel::class.java)
    }

    override fun getRequestFrom(): String
        = REQ_FROM

    /**
     * Pending files hold back handleNext behind an uploading alert; otherwise the step proceeds at
     * once.
     */
    override fun onNextAction() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)
        saveActionFields()
        if (viewModel.hasPendingFiles()) {
            showUploadingAlert()
        } else {
            handleNext()
        }
    }

    override fun getIconResId(): Int {
        return R.drawable.ic_new_todo
    }

    override fun getTitleText(): String
    {
            // A pending invitee or a current template selects editTitle instead of newLabel from
            // the same type info.
            return if (viewModel.pendingInvitee != null || viewModel.hasCurrentTemplate()) {
                TransactionTypeProvider.forCode(79).createTypeInfo(
                    requireContext(), null
                ).editTitle
            } else {
                TransactionTypeProvider.forCode(79).createTypeInfo(
                    requireContext(), null
                ).newLabel
            }
        }

    override fun isAttachmentAllowed(): Boolean {
        return viewModel.workflow == null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Additional options are wired only when there is no workflow, the same condition
        // isAttachmentAllowed uses.
        if (viewModel.workflow == null) {
            additionalOptions.setOnClickListener { v: View -> openAdditionalOptions(v) }
        }
        // After recreation, an options fragment may already sit in the manager with its lateinit
        // viewModel unset, so it is given this one.
        parentFragmentManager.findFragmentByTag(TodoOptionsFragment.TAG).let {
            if (it is TodoOptionsFragment) {
                it.viewModel = viewModel
            }
        }
    }

    private fun openAdditionalOptions(anchor: View) {
        parentFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container, TodoOptionsFragment.FACTORY.newInstance(viewModel),
                TodoOptionsFragment.TAG
            )
            .addToBackStack(null)
            .commit()
    }

    class Factory private constructor() {
        /**
         * A null destination binder ID is stored as an empty string.
         */
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = NewTodoFragment()
            val args = Bundle()
            args.putString("dest_binder_id", destBinderId ?: "")
            args.putString("REQUEST_FROM", REQ_FROM)
            fragment.arguments = args
            return fragment
        }

        companion object {
            val INSTANCE = Factory()
        }
    }
}

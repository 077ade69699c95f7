/*
 * Hosts the new to-do screen on top of the shared action screen, using an activity-scoped
 * NewTodoViewModel. When to-dos are enabled, the next step saves the fields and then either warns
 * about uploads still pending or proceeds. Otherwise it defers to the base behaviour. Additional
 * options open as a stacked AdditionalOptionsFragment that shares the same view model, which is
 * handed to it again after the view is recreated.
 */
package todo

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.collab.MepCoreManager
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

class NewTodoFragment : NewActionFragment<NewTodoViewModel>() {

    companion object {
        /**
         * Create new NewTodoFragment
         */
        fun newInstance(binderIdFrom: String?): Fragment {
            return NewTodoFragment().apply {
                val bundle = Bundle()
                // A null binder id is stored as an empty string; REQUEST_FROM matches
                // getRequestFrom.
                bundle.putString("dest_binder_id", binderIdFrom ?: "")
                bundle.putString(
                    "REQUEST_FROM",
                    "NEW_TODO"
                )
                arguments = bundle
            }
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_TODO"
    }

    override fun createViewModel(): NewTodoViewModel {
        // Scoped to the activity, so other fragments that fetch it the same way get the same
        // instance.
        return ViewModelProvider(requireActivity()).get(NewTodoViewModel::class.java)
    }

    override fun onNextAction() {
        when {
            MepCoreManager.getInstance().boardManager.isTodoEnabled -> {
                rootView?.clearFocus()
                AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)
                saveActionFields()
                if (viewModel.hasPendingFiles()) {
                    showUploadingAlert()
                    return
                }
                handleNext()
            }
            else -> {
                super.onNextAction()
            }
        }
    }

    override fun getIconResId(): Int {
        return R.drawable.ic_new_todo
    }

    private fun onAdditionalOptionsClick(view: View) {
        // Added rather than replaced, with a back-stack entry, so Back removes the options and
        // returns here; the tag lets onViewCreated find it later.
        parentFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container,
                AdditionalOptionsFragment.newInstance(viewModel),
                "fragment_additional_opts"
            )
            .addToBackStack(null)
            .commit()
    }

    override fun getTitleText(): String {
        return requireContext().getString(if (viewModel.pendingInvitee != null || viewModel.hasCurrentTemplate()) R.string.review_details else R.string.add_details)
    }

    override fun isAttachmentAllowed(): Boolean {
        return viewModel.workflow == null
    }

    override val isPageTypeBlackListEnabled: Boolean get() {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (viewModel.workflow == null) {
            additionalOptions.setOnClickListener { view -> onAdditionalOptionsClick(view) }
        }
        val fragment = parentFragmentManager.findFragmentByTag("fragment_additional_opts")
        // A restored options fragment has lost its viewModel field, so it is given this one again.
        if (fragment is AdditionalOptionsFragment)
            fragment.viewModel = viewModel
    }
}

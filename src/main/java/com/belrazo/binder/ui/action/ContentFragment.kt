package com.belrazo.binder.ui.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.fenvaria.FenvaRiaInputsFragment
import app.fenvaria.FenvaRiaViewModel
import app.integration.InputListFragment
import app.integration.IntegrationViewModel
import app.integration.JumioInputFragment
import app.integration.JumioIntegrationViewModel
import com.belrazo.mepsdk.R

/**
 * The content page of a new action, shown after its first page for the actions that have inputs
 * of their own: a meet request's inputs, an integration's input list or a Jumio verification's
 * details. It holds that page (chosen by the view model, as ActionAssigneesFragment chooses it) as
 * a child sharing the action's view model; with a next listener (content actions before the
 * steps) the host is told when the user goes on.
 */
class ContentFragment : Fragment() {

    interface OnNextListener {
        fun onNext()
    }

    companion object {
        private const val TAG = "ContentFragment"

        fun getFragmentTag(): String = TAG

        fun newInstance(
            viewModel: ActionViewModel<*>,
            showNext: Boolean = false,
            listener: OnNextListener? = null
        ): ContentFragment {
            val fragment = ContentFragment()
            fragment.viewModel = viewModel
            fragment.nextListener = if (showNext) listener else null
            return fragment
        }
    }

    /**
     * Set before the page is shown; a page the system recreates gets it again from the host. Its
     * plain setter has another JVM name: setViewModel below also hands the view model to the page.
     */
    @set:JvmName("assignViewModel")
    lateinit var viewModel: ActionViewModel<*>

    private var nextListener: OnNextListener? = null

    private val containerId = R.id.fragment_container

    fun setViewModel(vm: ActionViewModel<*>) {
        viewModel = vm
        val child = childFragmentManager.findFragmentByTag(TAG)
        when {
            child is JumioInputFragment && vm is JumioIntegrationViewModel -> child.setViewModel(vm)
            child is InputListFragment && vm is IntegrationViewModel -> child.viewModel = vm
            child is FenvaRiaInputsFragment && vm is FenvaRiaViewModel -> child.viewModel = vm
            child is ActionPreviewFragment -> child.viewModel = vm
        }
    }

    /** Goes on from the content page: to the host's next page when it gave a listener. */
    fun onNext() {
        nextListener?.onNext()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Laid over the action's first page: it takes the taps its content page leaves.
        return FrameLayout(inflater.context).apply { id = containerId; isClickable = true }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.findFragmentByTag(TAG) != null) {
            return
        }
        val page: Fragment = when (val vm = viewModel) {
            // A Jumio verification's assignee first: ActionAssigneesFragment goes on to its details.
            is JumioIntegrationViewModel -> ActionAssigneesFragment.create(vm)
            is IntegrationViewModel -> InputListFragment.newInstance(vm)
            is FenvaRiaViewModel -> FenvaRiaInputsFragment.create(vm)
            else -> ActionPreviewFragment.newInstance(vm)
        }
        childFragmentManager.beginTransaction().add(containerId, page, TAG).commit()
    }
}

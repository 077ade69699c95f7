package com.belrazo.binder.ui.flowlibrary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.flow.CreateFlowState
import app.flow.CreateFlowViewModel
import app.flow.FlowCoverFragment
import app.meet.client.MEPClientInternal
import app.model.UserBinder
import app.mvp.MxFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import parcel.ParcelUtils

/**
 * The last step of starting a conversation from a flow template (after AddDetailsFragment): a
 * read-only preview of the conversation that will be created (FlowCoverFragment, from the
 * activity-scoped CreateFlowViewModel) with a Create action. Create sends the template with what
 * the earlier steps collected (CreateFlowViewModel.createFlowConversation); once the conversation
 * exists it opens (with the role tips) and the activity finishes; a failure shows the error dialog.
 */
class FlowPreviewFragment : MxFragment() {
    private lateinit var viewModel: CreateFlowViewModel
    private var createMenuItem: MenuItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_flow_preview, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.flow_preview_container, FlowCoverFragment())
                .commit()
        }
        viewModel.launchStatusLiveData.observe(viewLifecycleOwner) { state ->
            when (state) {
                CreateFlowState.COMMITTING -> {
                    ensureFloatView()
                    createMenuItem?.actionView?.isEnabled = false
                }
                CreateFlowState.COMMITTED -> {
                    hideFloatingView()
                    val extras = Bundle()
                    extras.putBoolean("extra_show_role_tips", true)
                    MEPClientInternal.openChat(viewModel.sessionIdLiveData.value ?: "", 0, extras, null)
                    requireActivity().finish()
                }
                CreateFlowState.FAILED -> {
                    hideFloatingView()
                    createMenuItem?.actionView?.isEnabled = true
                }
                else -> {
                }
            }
        }
        viewModel.launchResultLiveData.observe(viewLifecycleOwner) { error ->
            Log.d(TAG, "create failed: code={}, message={}", error.code, error.message)
            if (error.code == 100) {
                AndroidUtils.showDefaultErrorDialog(requireContext())
            } else {
                AndroidUtils.showGenericErrorDialog(requireContext())
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Create is the only action of this step.
        menu.clear()
        val item = menu.add(4, 1000, 0, R.string.Create)
        val actionButton = ActionButtonView(requireContext())
        actionButton.setText(getString(R.string.Create))
        actionButton.setOnClickListener { viewModel.createFlowConversation() }
        item.actionView = actionButton
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        createMenuItem = item
    }

    companion object {
        private const val TAG = "FlowPreviewFragment"

        /** The template is the one the activity's CreateFlowViewModel holds; kept in the arguments too. */
        fun newInstance(template: UserBinder?): Fragment {
            val fragment = FlowPreviewFragment()
            if (template != null) {
                val vo = UserBinderVO()
                vo.copyFrom(template)
                val args = Bundle()
                args.putParcelable("UserBinderVO", ParcelUtils.toParcel(vo))
                fragment.arguments = args
            }
            return fragment
        }
    }
}

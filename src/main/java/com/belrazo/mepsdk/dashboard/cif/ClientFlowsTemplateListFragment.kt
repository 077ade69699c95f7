/*
 * Lets the user pick one client-initiated flow template from a list and continue with it. A view
 * model scoped to the host activity publishes FlowsState values. The fragment collects them while
 * started and shows a spinner, the empty layout or the template list. The inner adapter keeps the
 * templates and a selected index, which the toolbar's Continue action reads. Submitting stores the
 * chosen template on the view model and loads its init flow; that either opens the variables
 * screen or refreshes the workspace, and a failure shows an error dialog.
 */
package com.belrazo.mepsdk.dashboard.cif

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.ClientInitFlow
import app.image.ImePadding
import app.mvp.MxFragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.radiobutton.MaterialRadioButton
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.binder.ui.wsvariables.SetVariablesStartFragment as WsVariablesFragment
import com.belrazo.mepsdk.R
import kotlinx.coroutines.launch

class ClientFlowsTemplateListFragment : MxFragment(){

    /**
     * Owned by the activity, so the loaded flows and the chosen config are shared with other
     * fragments of that activity and outlive this fragment's view.
     */
    private val viewModel: CreateCIFViewModel by viewModels(ownerProducer = { requireActivity() })
    private lateinit var rvTemplates: RecyclerView
    private lateinit var emptyView: ConstraintLayout
    private lateinit var templatesAdapter: TemplatesAdapter


    /**
     * Kept so both the menu callback and the submit result can reach the Continue action; it stays
     * null until the menu has been created.
     */
    private var continueItem: MenuItem? = null

    companion object {
        fun newInstance(): ClientFlowsTemplateListFragment {
            val args = Bundle()
            val fragment = ClientFlowsTemplateListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Collection runs only between start and stop, and a fragment reaches STARTED after
        // onViewCreated, so the lateinit views used by renderState are set before any state is
        // rendered.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.flowsStateFlow.collect { state ->
                    renderState(state)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_client_initiated_flow_templates, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImePadding.padBottomForIme(rootView)
        emptyView = view.findViewById(R.id.cif_empty_layout)

        rvTemplates = view.findViewById(R.id.rv_templates)
        rvTemplates.layoutManager = LinearLayoutManager(context)
        templatesAdapter = TemplatesAdapter()
        rvTemplates.adapter = templatesAdapter
        // The provider is bound to the view lifecycle and attached only while resumed, so it is
        // removed when the view is destroyed rather than stacked again on recreation.
        activity?.addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menu.clear()

                    menuInflater.inflate(R.menu.menu_new_action, menu)
                    continueItem = menu.findItem(R.id.menu_item_next)
                    continueItem?.let { item ->
                        val context = requireContext()
                        val actionView = ActionButtonView(context).apply {
                            text = getString(R.string.Continue)
                            setOnClickListener { submitSelection() }
                        }
                        item.actionView = actionView
                    }
                    // Continue appears only once templates exist, so getSelectedTemplate never
                    // runs against an empty list from this button. invalidateOptionsMenu after a
                    // successful load re-runs this method to reveal it.
                    continueItem?.isVisible = templatesAdapter.hasTemplates()
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean = true

            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED
        )
        // Starts a load whose results reach renderState through the collector started in onCreate.
        viewModel.refreshFlows()
    }

    /**
     * Idle raises the spinner, and Success and Error dismiss it. Loading, Error and an empty
     * Success all show the empty layout; only a non-empty Success fills the list.
     */
    private fun renderState(state: FlowsState) {
        when (state) {
            is FlowsState.Idle -> {
                ProgressHudManager.showSpinner(requireContext())
            }
            is FlowsState.Loading -> {
                emptyView.visibility = View.VISIBLE
            }

            is FlowsState.Success -> {
                ProgressHudManager.dismiss2()
                if(state.flows.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                } else {
                    templatesAdapter.submitTemplates(state.flows)
                    // Rebuilds the menu so onCreateMenu sees hasTemplates() as true and shows
                    // Continue.
                    activity?.invalidateOptionsMenu()
                }
            }
            is FlowsState.Error -> {
                ProgressHudManager.dismiss2()
                emptyView.visibility = View.VISIBLE
            }
        }
    }

    private fun openVariablesFragment() {
        val variablesFragment = WsVariablesFragment()
        // Using add rather than replace keeps this fragment alive beneath the new one, and the
        // back stack entry makes Back return to this list.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, variablesFragment, "CreateClientFlowVariablesFragment")
            .addToBackStack(null)
            .commit()
    }

    private fun submitSelection() {
        ProgressHudManager.showSpinner(requireContext())
        // The selection defaults to index 0, so tapping Continue without choosing a row submits
        // the first template.
        viewModel.config = templatesAdapter.getSelectedTemplate()
        val config = viewModel.config!!
        viewModel.loadInitFlow(
            config,
            {
                // When flows are available the next step is the variables screen. Otherwise
                // Continue is disabled, so it cannot be tapped again, and the workspace is
                // refreshed.
                if (viewModel.hasFlows()) {
                    hideFloatingView()
                    openVariablesFragment()
                } else {
                    continueItem?.actionView?.isEnabled = false
                    viewModel.refreshWorkspace()
                }
            },
            { _, _ ->
                hideFloatingView()
                // Both failure arguments are ignored, so every load error shows the same fixed
                // message.
                showErrorDialog()
            }
        )
    }

    private fun showErrorDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Error)
            .setMessage(R.string.cif_error_message)
            .setPositiveButton(R.string.Dismiss, null)
            .show()
    }


    private inner class TemplatesAdapter :  RecyclerView.Adapter<TemplatesAdapter.TemplateViewHolder>() {
        private var templates: List<ClientInitFlow> = emptyList()
        /**
         * This is a position, not a template id. After submitTemplates it keeps its number and so
         * names whatever template now sits at that position.
         */
        private var selectedIndex : Int =0

        override fun getItemCount(): Int {
            return templates.size
        }

        fun getSelectedTemplate(): ClientInitFlow {
            return templates[selectedIndex]
        }

        fun hasTemplates(): Boolean {
            return templates.isNotEmpty()
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            val clientInitFlow = templates[position]
            holder.bind(clientInitFlow, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_item_cif_tempate, parent, false)
            return TemplateViewHolder(itemView)
        }

        fun submitTemplates(newTemplates: List<ClientInitFlow>) {
            // The diff is computed against the old list before the list is replaced. For example,
            // old ids [A, B] and new ids [A, C, B] give one insertion at position 1 and leave A
            // and B unchanged.
            val diffCallback = TemplatesDiffCallback(templates, newTemplates)
            val diffResult = DiffUtil.calculateDiff(diffCallback)
            templates = newTemplates
            diffResult.dispatchUpdatesTo(this)
        }

        inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val titleView: AppCompatTextView = itemView.findViewById(R.id.tv_cil_template_title)
            private val descriptionView: AppCompatTextView = itemView.findViewById(R.id.tv_cil_template_description)
            private val checkmarkView: MaterialRadioButton = itemView.findViewById(R.id.iv_checkmark)
            private val cardLayout : MaterialCardView = itemView.findViewById(R.id.card_layout)

            fun bind(clientInitFlow: ClientInitFlow, position: Int) {

                titleView.text = clientInitFlow.name

                if (clientInitFlow.description != null && clientInitFlow.description.isNotEmpty()) {
                    descriptionView.visibility = View.VISIBLE
                    descriptionView.text = clientInitFlow.description
                } else {
                    descriptionView.visibility = View.GONE
                }
                // Holders are reused, so both branches set the checked state and stroke color
                // explicitly; this stops a recycled row from keeping another row's highlight.
                if(selectedIndex == position){
                    checkmarkView.isChecked = true
                    cardLayout.strokeColor = MaterialColors.getColor(cardLayout, R.attr.colorPrimary)
                }else {
                    checkmarkView.isChecked = false
                    cardLayout.strokeColor = MaterialColors.getColor(cardLayout, R.attr.colorOutlineVariant)
                }
                // The position is captured at bind time. notifyDataSetChanged rebinds every row,
                // so only the new selection shows as checked with the primary stroke.
                itemView.setOnClickListener {
                    selectedIndex = position
                    notifyDataSetChanged()
                }
            }
        }
    }

    private class TemplatesDiffCallback(
        private val oldList: List<ClientInitFlow>,
        private val newList: List<ClientInitFlow>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size

        /**
         * Rows are matched by templateId, so a template whose other fields change is treated as a
         * changed row, not as a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].templateId == newList[newItemPosition].templateId
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Equality via equals decides whether a matched row needs to be rebound.
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }
}

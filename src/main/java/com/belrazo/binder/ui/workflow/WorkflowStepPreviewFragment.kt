/*
 * A preview of the edited workflow step, with a Save action that commits it through the
 * activity-scoped EditWorkflowStepViewModel. A ConcatAdapter shows a one-row details adapter and
 * may add a one-row conditions adapter after it. Save first calls
 * ActionLabels.checkStepEditingStatus and commits only if that returns false. Observed commit
 * states then drive the toolbar and the activity: a progress view while committing, finishing once
 * committed, and a rebuilt menu after a failure. Errors from the view model go to showActionError,
 * which finishes the activity through its callback.
 */
package com.belrazo.binder.ui.workflow

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import action.await.ActionRules
import app.binder.SessionManager
import app.image.BinderActionUtil as ActionLabels
import app.mvp.MxFragment
import app.model.WorkflowStep
import app.workflow.step.EditWorkflowStepViewModel
import theme.ThemeColors

class WorkflowStepPreviewFragment : MxFragment() {

    private lateinit var viewModel: EditWorkflowStepViewModel
    private var sendMenuItem: MenuItem? = null
    /**
     * Applied to the Save view each time onCreateOptionsMenu builds the menu.
     */
    private var sendEnabled: Boolean = true

    private lateinit var recyclerView: RecyclerView
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var detailsAdapter: StepDetailsAdapter

    companion object Factory {
        private val TAG = "WorkflowStepPreviewFragment"

        fun newInstance(): Fragment {
            return WorkflowStepPreviewFragment()
        }

        /**
         * Used by the edit form as the tag for this fragment's transaction.
         */
        fun getTag(): String {
            return TAG
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(requireActivity())[EditWorkflowStepViewModel::class.java]
    }

    private fun updateSendMenu(enabled: Boolean) {
        Log.d(TAG, "updateSendMenu: enabled=$enabled")
        // Targets the action view, since that view carries the click handling.
        sendMenuItem?.actionView?.isEnabled = enabled
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_workflow_step_preview, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)

        initViewModel()

        // Bound to the view lifecycle, so the observers stop when this view is destroyed and are
        // added again on the next onViewCreated.
        viewModel.commitState.observe(viewLifecycleOwner) { status ->
            when (status) {
                ActionStatus.COMMITTING -> {
                    // Swapping in the progress layout removes the Save button and its click
                    // listener while the commit runs.
                    sendMenuItem?.setActionView(R.layout.toolbar_item_progress)
                }
                ActionStatus.COMMITTED -> {
                    requireActivity().finish()
                }
                ActionStatus.FAILED -> {
                    // Rebuilding the menu runs onCreateOptionsMenu again, which puts a fresh Save
                    // button back in place of the progress view.
                    activity?.invalidateOptionsMenu()
                }
                else -> {
                    Log.d(TAG, "onViewCreated: unknown status!")
                }
            }
        }

        viewModel.errors.observe(viewLifecycleOwner) { error ->
            showActionError(error, requireContext(), viewModel) {
                requireActivity().finish()
            }
        }


        recyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        detailsAdapter = StepDetailsAdapter()
        // The details row is always first; any adapter added later appears below it.
        concatAdapter = ConcatAdapter(detailsAdapter)
        recyclerView.adapter = concatAdapter

        // The conditions row is added only when the step type equals 4 and the session permissions
        // enable workflow conditions. Otherwise the list holds just the details row.
        if (viewModel.step.type == 4 && SessionManager.getInstance()
                .getPermissions().isWorkflowConditionEnabled()
        ) {
            concatAdapter.addAdapter(CbDetailsAdapter())
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_send -> {
                // A true result means the commit is skipped here; the lambda finishes the activity
                // when checkStepEditingStatus invokes it.
                val handled = ActionLabels.checkStepEditingStatus(
                    requireContext(),
                    viewModel.step,
                    viewModel.position
                ) {
                    requireActivity().finish()
                }.also {
                    Log.d(TAG, "onOptionsItemSelected: handled=$it")
                }
                if (!handled) {
                    // Starts the commit, whose progress reaches this screen through the
                    // commitState observer.
                    viewModel.commit()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_action_preview, menu)
        sendMenuItem = menu.findItem(R.id.menu_item_send)?.apply {
            setActionView(
                ActionButtonView(requireContext()).apply {
                    setText(getString(R.string.Save))
                    setOnClickListener {
                        // Routes button taps through onOptionsItemSelected, so the tap and the
                        // menu item share the check-then-commit path. sendMenuItem is assigned by
                        // the time a tap can happen.
                        this@WorkflowStepPreviewFragment.onOptionsItemSelected(sendMenuItem!!)
                    }
                })
        }
        updateSendMenu(sendEnabled)
        super.onCreateOptionsMenu(menu, inflater)
    }

    inner class CbDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val conditionMsgView: TextView = itemView.findViewById(R.id.tv_conditions_msg_1)
        private val conditionLayout: LinearLayout = itemView.findViewById(R.id.layout_condition)
        fun bind(step: WorkflowStep) {
            // Delegates all condition text and layout filling to ActionRules for the current step.
            ActionRules.bindConditions(step, conditionMsgView, conditionLayout)
        }
    }

    inner class CbDetailsAdapter : RecyclerView.Adapter<CbDetailsViewHolder>() {

        override fun getItemCount(): Int {
            // Always a single conditions row.
            return 1
        }

        override fun onBindViewHolder(holder: CbDetailsViewHolder, position: Int) {
            holder.bind(viewModel.step)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CbDetailsViewHolder {
            return CbDetailsViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_action_cb_details, parent, false)
            )
        }

    }

    inner class StepDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val typeIcon: ImageView = itemView.findViewById(R.id.iv_type)
        private val typeText: TextView = itemView.findViewById(R.id.tv_type)
        private val titleText: TextView = itemView.findViewById(R.id.tv_title)
        private val subtitleText: FlexibleRichTextView = itemView.findViewById(R.id.tv_subtitle)


        private fun showSubtitle(subtitle: String) {
            // A null or empty description hides the subtitle, so no blank gap is left.
            if (!TextUtils.isEmpty(subtitle)) {
                subtitleText.setText(subtitle)
                subtitleText.visibility = View.VISIBLE
            } else {
                subtitleText.visibility = View.GONE
            }
        }

        init {
            subtitleText.setTextColor(ThemeColors.getColor(subtitleText, R.attr.colorOnSurface))
            // Content width is the screen width minus 32dp in pixels. For example, a 1080px screen
            // where 32dp converts to 96px gives 984.
            subtitleText.setContentWidth(
                UIDeviceHelper.getScreenSize(itemView.context).width.toInt() - UIDeviceHelper.dpToPx(
                    itemView.context,
                    32f
                )
            )
        }

        /**
         * Reads the view model on each bind, so a rebind shows the current actionData and step.
         */
        fun bind() {
            titleText.setText(viewModel.actionData.title)
            typeIcon.setImageResource(ActionLabels.getStepTypeIcon(viewModel.step.type))
            typeText.setText(ActionLabels.getStepTypeLabel(viewModel.step))
            showSubtitle(viewModel.actionData.description)
        }
    }

    inner class StepDetailsAdapter : RecyclerView.Adapter<StepDetailsViewHolder>() {

        override fun getItemCount(): Int {
            // Always a single details row.
            return 1
        }

        override fun onBindViewHolder(holder: StepDetailsViewHolder, position: Int) {
            holder.bind()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepDetailsViewHolder {
            return StepDetailsViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_workflow_step_details, parent, false)
            )
        }
    }

}

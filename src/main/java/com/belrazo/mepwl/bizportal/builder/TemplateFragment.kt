/*
 * Shows a preview of a workflow template passed in the fragment arguments and lets the user launch
 * a workspace from it. newInstance wraps the template into a parcelable value object, and
 * onViewCreated unwraps it to fill the title, the description and a list with a header row
 * followed by one row per milestone, each holding a nested list of steps. Continue copies the
 * template into the activity-scoped BuildWorkspaceViewModel, assigns the current user to its
 * Internal roles and starts the launch. The launch status and result observers then drive the
 * floating view, the opening of the main and chat windows, the finishing of the activity and the
 * error dialogs.
 */
package com.belrazo.mepwl.bizportal.builder

import com.belrazo.mepwl.R
import parcel.ParcelUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.MyProfileInteractorImpl as MyProfileInteractor
import app.feed.model.ContactInfo
import app.flow.CreateFlowState
import app.image.BinderActionUtil
import app.meet.client.MEPClientInternal
import app.model.UserBinder
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.mvp.MxFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import flowpage.BuildWorkspaceViewModel
import flowpage.TemplateResources

class TemplateFragment : MxFragment() {

    /**
     * Taken from the activity's ViewModelProvider, so the same instance is shared with any other
     * fragment of that activity.
     */
    private lateinit var viewModel: BuildWorkspaceViewModel

    private lateinit var recyclerView: RecyclerView
    private lateinit var templateTitle: AppCompatTextView
    private lateinit var templateDescription: AppCompatTextView
    private lateinit var btnContinue: MaterialButton
    private lateinit var loading: ConstraintLayout

    private lateinit var adapter: TemplateAdapter

    /**
     * Set in onViewCreated from the argument, and read by the adapter and the continue handler; it
     * stays null when no template was passed.
     */
    private var userBinder: UserBinder? = null

    companion object {
        /**
         * A null template leaves the arguments empty, and onViewCreated then keeps the loading
         * view shown. The "UserBinderVO" key must match the one read in onViewCreated.
         */
        fun newInstance(template: UserBinder?): TemplateFragment {
            val args = Bundle()
            template?.let {
                val templateVO = UserBinderVO()
                templateVO.copyFrom(it)
                args.putParcelable("UserBinderVO", ParcelUtils.wrap(templateVO))
            }
            val fragment = TemplateFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[BuildWorkspaceViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_create_workspace_template_preview,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val templateVO = ParcelUtils.unwrap<UserBinderVO>(arguments?.getParcelable("UserBinderVO"))
        loading = view.findViewById(R.id.loading)
        // Without a template the method returns early, so the list, the title, the button and both
        // observers are never set up.
        if (templateVO == null) {
            loading.visibility = View.VISIBLE
            return
        } else {
            loading.visibility = View.GONE
        }
        // Must run before TemplateAdapter is created, because the adapter's milestone list is
        // built from userBinder in its initializer.
        userBinder = templateVO.toUserBinder()
        recyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = TemplateAdapter()
        recyclerView.adapter = adapter
        templateTitle = view.findViewById(R.id.tv_template_title)
        // A workflow without a name falls back to an empty string for the title lookup.
        templateTitle.text =
            TemplateResources.getTemplateTitle(userBinder!!.workflow?.name ?: "", requireContext())
        templateDescription = view.findViewById(R.id.tv_template_description)
        templateDescription.text = TemplateResources.getTemplateDescription(
            userBinder?.workflow?.name ?: "",
            userBinder?.workflow?.getDescription() ?: "",
            requireContext()
        )
        btnContinue = view.findViewById(R.id.btn_continue)
        btnContinue.setOnClickListener { view -> onContinueClick(view) }

        // COMMITTING shows the floating view, and FAILED hides it. COMMITTED hides it, opens the
        // main window and then the chat for the session id, and finishes the hosting activity. Any
        // other state is ignored.
        viewModel.launchStatusLiveData.observe(viewLifecycleOwner) { state ->
            when (state) {
                CreateFlowState.COMMITTING -> {
                    ensureFloatView()
                }
                CreateFlowState.COMMITTED -> {
                    hideFloatingView()
                    // Open the MainWindow
                    MEPClientInternal.openMainWindow(fragmentContext);
                    // Open the chat window
                    val extraData = Bundle()
                    extraData.putBoolean("extra_show_role_tips", true)
                    // The session id falls back to an empty string when the view model holds no
                    // value yet.
                    MEPClientInternal.openChat(
                        viewModel.sessionIdLiveData.value ?: "",
                        0,
                        extraData,
                        null
                    )
                    requireActivity().finish()
                }
                CreateFlowState.FAILED -> {
                    hideFloatingView()
                }
                else -> {
                    // do nothing
                }
            }
        }
        // Every emitted result is logged and shows a dialog: code 100 selects the default error
        // dialog, and any other code selects the generic one.
        viewModel.launchResultLiveData.observe(viewLifecycleOwner) { launchResult ->
            Log.d(
                "BuildWorkspaceTemplatePreviewFragment",
                "onViewCreated: code=${launchResult.code}, message=${launchResult.message}"
            )
            if (launchResult.code == 100) {
                AndroidUtils.showDefaultErrorDialog(requireContext())
            } else {
                AndroidUtils.showGenericErrorDialog(requireContext());
            }
        }
    }

    /**
     * Fills the shared view model from the template and calls launchWorkspace last, after every
     * field has been set.
     */
    private fun onContinueClick(view: View) {
        viewModel.currentBoard = userBinder
        viewModel.binder = userBinder
        // Only roles whose roleType is exactly "Internal" are assigned the current user, keyed by
        // roleName, so two such roles with the same name share one entry. Other roles keep
        // whatever is already in roleAssignees.
        userBinder?.workflow?.roles?.filter {
            it.roleType == "Internal"
        }?.forEach {
            // Using current user as the participant.
            viewModel.roleAssignees[it.roleName] =
                ContactInfo.createFromUserObject(MyProfileInteractor.getInstance().currentUser)
        }
        viewModel.topic =
            TemplateResources.getTemplateTitle(userBinder?.workflow?.name ?: "", requireContext())
        // An empty string is used when the workflow has no welcome message.
        viewModel.initTopicValue = userBinder?.workflow?.welcomeMessage ?: ""
        viewModel.description = TemplateResources.getFormattedTemplateTitle(
            userBinder?.workflow?.name ?: "",
            requireContext()
        )
        viewModel.launchWorkspace()
    }

    /**
     * Position 0 is the header and positions 1 to n map to milestones 0 to n-1. Milestone steps
     * are computed once, when the adapter is constructed.
     */
    inner class TemplateAdapter : RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder>() {

        // Each milestone gets the active steps ordered between it and the next milestone.
        private val milestones = ArrayList<WorkflowMilestone>().apply {
            val activeSteps = userBinder?.workflow?.activeSteps
            userBinder?.workflow?.milestones?.let {
                addAll(it)
                // Iterates the list being built, while it refers to the source milestones, so
                // index + 1 looks ahead to the next milestone. setSteps mutates the milestone
                // objects held by the workflow.
                forEachIndexed { index, workflowMilestone ->
                    val nextMileStone = it.getOrNull(index + 1)
                    // Example: with milestones at order 10, 20 and 30 and active steps at 5, 12,
                    // 15, 25 and 35, milestone 10 gets 12 and 15, milestone 20 gets 25, and
                    // milestone 30 gets 35. Step 5 and any step whose order equals a milestone's
                    // order belong to no milestone, because both bounds are strict.
                    workflowMilestone.setSteps(if (nextMileStone != null) {
                        activeSteps?.filter {
                            it.orderNumber > workflowMilestone.getOrderNumber() && it.orderNumber < nextMileStone.getOrderNumber()
                        }?.sortedBy { it.orderNumber }
                    } else {
                        activeSteps?.filter {
                            it.orderNumber > workflowMilestone.getOrderNumber()
                        }?.sortedBy { it.orderNumber }
                    })
                }
            }
        }

        override fun getItemCount(): Int {
            // One extra row for the header, so an empty or missing milestone list still shows the
            // header.
            return milestones.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            if (position == 0) {
                holder.bindHeader()
            } else {
                // Subtracts one to skip the header row.
                val milestone = milestones[position - 1]
                holder.bindMilestone(milestone)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): TemplateViewHolder {
            // View type 0 inflates the header layout and type 1 the stage layout, and both use the
            // same holder class.
            val view = if (viewType == 0) {
                layoutInflater.inflate(R.layout.item_workflow_template_header, parent, false)
            } else {
                layoutInflater.inflate(R.layout.item_workflow_template_stage, parent, false)
            }
            return TemplateViewHolder(view)
        }

        /**
         * Serves both layouts. Views whose ids are absent from the inflated layout come back null,
         * which is why every member is used with ?.
         */
        inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val headerIcon = itemView.findViewById<AppCompatImageView>(R.id.iv_header_logo)
            private val coverView = itemView.findViewById<MXCoverView>(R.id.iv_header_cover)
            private val titleText = itemView.findViewById<AppCompatTextView>(R.id.tv_title)
            /**
             * The layout manager is attached once per holder, while the adapter is replaced on
             * each bind.
             */
            private val milestoneView = itemView.findViewById<RecyclerView>(R.id.actions_recyclerview)?.apply {
                layoutManager = LinearLayoutManager(requireContext())
            }

            fun bindHeader() {
                headerIcon?.setImageResource(
                    TemplateResources.getTemplateIcon(
                        userBinder?.workflow?.name ?: "",
                        requireContext()
                    )
                )
                coverView?.let {
                    // Falls back to a new empty UserBinder when no template is set.
                    CoverLoader.showFlowCoverAuto(it, userBinder ?: UserBinder())
                }
            }

            fun bindMilestone(workflowMilestone: WorkflowMilestone) {
                titleText?.text = workflowMilestone.getName()
                // A new StepAdapter is created on each bind, so a recycled holder never shows the
                // steps of its previous milestone.
                val milestoneAdapter = StepAdapter()
                val steps = workflowMilestone.getSteps()?.toList() ?: emptyList()
                milestoneAdapter.updateSteps(steps)
                milestoneView?.adapter = milestoneAdapter
            }
        }

        inner class StepAdapter : RecyclerView.Adapter<StepAdapter.StepViewHolder>() {

            /**
             * Replaced as a whole by updateSteps, and owned by this adapter only.
             */
            private val workflowSteps = mutableListOf<WorkflowStep>()

            override fun getItemCount(): Int {
                return workflowSteps.size
            }

            override fun onBindViewHolder(holder: StepViewHolder, position: Int) {
                holder.bind(workflowSteps[position], position)
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): StepViewHolder {
                return StepViewHolder(
                    layoutInflater.inflate(R.layout.item_wps_step_view, parent, false)
                )
            }

            fun updateSteps(newSteps: List<WorkflowStep>) {
                workflowSteps.clear()
                workflowSteps.addAll(newSteps)
                notifyDataSetChanged()
            }

            inner class StepViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                private val stepText: AppCompatTextView = itemView.findViewById(R.id.tv_step)
                private val typeIcon: ImageView = itemView.findViewById(R.id.iv_type)
                private val actionTitle: AppCompatTextView = itemView.findViewById(R.id.tv_action_title)
                private val actionType: AppCompatTextView = itemView.findViewById(R.id.tv_action_type)
                private val divider1: MaterialDivider = itemView.findViewById(R.id.divider_1)
                private val divider2: MaterialDivider = itemView.findViewById(R.id.divider_2)

                fun bind(workflowStep: WorkflowStep, position: Int) {
                    // The number is the 1-based position among all of the workflow's active steps
                    // sorted by order, not the position within the milestone. In the example
                    // above, step 25 shows as 3 in the second milestone.
                    val stepNumber =
                        userBinder?.workflow?.activeSteps?.sortedBy { it.orderNumber }
                            ?.indexOf(workflowStep)?.plus(1)
                    stepText.text = stepNumber.toString()
                    typeIcon.setImageResource(
                        BinderActionUtil.getActionIconForType(
                            workflowStep.type,
                            workflowStep.baseObject
                        )
                    )
                    actionTitle.text = BinderActionUtil.getWorkflowStepName(workflowStep)
                    actionType.text = BinderActionUtil.getStepTypeText(
                        workflowStep,
                        false
                    )
                    // The first row hides divider2 and the last row hides divider1, so a
                    // single-step list hides both.
                    if (position == 0) divider2.visibility = View.GONE
                    else divider2.visibility = View.VISIBLE
                    // itemCount is the enclosing StepAdapter's count, which is the size of
                    // workflowSteps.
                    if (position == itemCount - 1) divider1.visibility = View.GONE
                    else divider1.visibility = View.VISIBLE
                }
            }
        }
    }
}

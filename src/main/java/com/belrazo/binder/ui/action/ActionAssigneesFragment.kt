/*
 * Lets the user choose who will act on an action being created: one preparer slot, or one or two
 * assignee slots (two only for a file request with reviewers enabled), seeded from the view
 * model's workflow assignee or existing steps. The adapter draws one row per slot; tapping a row
 * records the slot in selectedIndex and launches the member chooser, whose result onAssigneeResult
 * checks before writing it into the assignees array. The Next menu item rejects empty slots,
 * assignees flagged by isAssigneeAdmin and users barred by the to-do completion rule. It then
 * either hands the preparer to the view model and notifies the listener, or rebuilds the step
 * wrappers and pushes the next fragment, chosen by view model type.
 */
package com.belrazo.binder.ui.action

import parcel.ParcelUtils
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.common.MeetUiUtil
import app.feed.model.ContactInfo
import decision.DecisionViewModel
import app.filerequest.FileRequestViewModel
import app.integration.InputListFragment
import app.integration.IntegrationViewModel
import app.integration.JumioInputFragment
import app.integration.JumioIntegrationViewModel
import app.fenvaria.FenvaRiaInputsFragment
import app.fenvaria.FenvaRiaViewModel
import app.model.Board
import app.model.BoardUserGroup
import app.model.User
import app.model.WorkflowRole
import app.mvp.MxFragment
import pdfform.NewPdfFormViewModel as PdfFormViewModel
import app.update.StepWrapper
import approval.ApprovalViewModel
import acknowledgement.AcknowledgeViewModel
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.form.NewFormViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.capitalizeSentence
import app.image.BinderActionUtil
import app.image.BinderUtil
import app.image.UserNames
import app.image.WorkflowUtil
import todo.NewTodoViewModel

/**
 * Simple class name, returned by tag() and usable as this fragment's transaction tag.
 */
private val TAG = ActionAssigneesFragment::class.java.simpleName

class ActionAssigneesFragment : MxFragment() {

    companion object {
        fun tag() : String {
            return TAG
        };
        /**
         * Sets the fields directly on the new instance instead of through arguments; viewModel
         * must be assigned before onViewCreated reads it, or the lateinit access throws.
         */
        fun create(
            vm: BaseViewModel<*>,
            isPreparer: Boolean = false,
            actionListener: Listener? = null
        ): ActionAssigneesFragment {
            val fragment = ActionAssigneesFragment()
            fragment.viewModel = vm
            fragment.isPreparer = isPreparer
            fragment.listener = actionListener

            return fragment
        }
    }

    /**
     * Public so that a caller can also assign it directly; child flow fragments found in
     * onViewCreated are re-pointed to this same instance.
     */
    lateinit var viewModel: BaseViewModel<*>
    private lateinit var roleRecyclerView: RecyclerView
    private lateinit var errorView: TextView
    /**
     * Slot being edited in the chooser; set by the row click handlers before launch and read by
     * createReassignIntent and onAssigneeResult.
     */
    private var selectedIndex = 0
    /**
     * One entry per slot, where null means not yet selected; its size is fixed in onViewCreated
     * and is also the adapter's item count.
     */
    private lateinit var assignees: Array<User?>

    private var nextMenuItem: MenuItem? = null
    private var isPreparer = false
    var listener: Listener? = null
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment reaches STARTED.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onAssigneeResult(result)
    }
    /**
     * onCompleted is called only from the preparer path, after the workflow assignee is stored.
     */
    interface Listener {
        fun onCompleted()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_action_assignees, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Preparer mode takes priority over the view model type; the when branches are tested in
        // order and the first matching type picks the title.
        view.findViewById<TextView>(R.id.action_assignees_title).setText(
            if (isPreparer) {
                R.string.Who_needs_to_prepare
            } else {
                when (viewModel) {
                    is ApprovalViewModel -> R.string.Who_needs_to_approve
                    is AcknowledgeViewModel -> R.string.Who_needs_to_acknowledge
                    is FileRequestViewModel -> R.string.Who_needs_to_work_on_this
                    is NewFormViewModel -> R.string.who_needs_fill_form
                    is PdfFormViewModel -> R.string.Who_needs_to_fill_this_PDF_form
                    is FenvaRiaViewModel -> R.string.who_needs_to_choose_the_meeting_time
                    is DecisionViewModel -> R.string.who_needs_to_make_this_decision
                    else -> R.string.Who_needs_to_complete_this
                }
            }
        )
        errorView = view.findViewById<TextView>(R.id.action_assignees_error)
        roleRecyclerView = view.findViewById<RecyclerView>(R.id.action_assignees_role_list).apply {
            layoutManager = FixedLinearLayoutManager(requireContext())
            adapter = AssigneeAdapter()
        }

        // A FileRequestViewModel with isReviewerEnabled() gives 2 slots; every other case,
        // including preparer mode, gives 1.
        val assigneesSize = if (!isPreparer && viewModel is FileRequestViewModel) {
            val vm = viewModel as FileRequestViewModel
            if (vm.isReviewerEnabled()) {
                2
            } else {
                1
            }
        } else {
            1
        }
        assignees = arrayOfNulls<User>(assigneesSize)

        if (isPreparer) {
            // May be null, in which case the row shows the Select prompt.
            assignees[0] = viewModel.workflowAssignee
        } else {
            // Fill the slots from the existing steps that still have a valid assignee
            viewModel.steps.toList().filter { it?.assignee != null }.filter { step ->
                step.assignee?.let { assignee ->
                    if (!assignee.isPlaceholder()) {
                        // A real user or group is kept as is.
                        return@let true
                    }
                    // A role assignee needs a matching workflow role
                    if (viewModel.findWorkflowRoleOf(assignee) == null) {
                        // A placeholder with no matching workflow role is dropped, so it never
                        // takes a slot.
                        return@let false
                    }
                    return@let true
                } ?: false
            }.forEachIndexed { index, step ->
                if (index < assigneesSize) {
                    assignees[index] = step.assignee
                }
            }
        }

        // Re-points any next-step fragment already in the parent manager to this view model; the
        // tags match those used in showNextFragment.
        parentFragmentManager.findFragmentByTag(
            "ActionPreviewFragment"
        )?.let { fragment ->
            if (fragment is ActionPreviewFragment) {
                fragment.viewModel = viewModel
            }
        }

        parentFragmentManager.findFragmentByTag(
            JumioInputFragment.getTag()
        )?.let { fragment ->
            if (fragment is JumioInputFragment) {
                fragment.setViewModel(viewModel as JumioIntegrationViewModel)
            }
        }

        parentFragmentManager.findFragmentByTag(
            InputListFragment.getLogTag()
        )?.let { fragment ->
            if (fragment is InputListFragment) {
                fragment.viewModel = viewModel as IntegrationViewModel
            }
        }

        parentFragmentManager.findFragmentByTag(
            FenvaRiaInputsFragment.TAG
        )?.let { fragment ->
            if (fragment is FenvaRiaInputsFragment) {
                fragment.viewModel = viewModel as FenvaRiaViewModel
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears items added by the host so that only Next appears.
        menu.clear()
        val titleRes = R.string.Next
        // Item id 831 is the id that onOptionsItemSelected matches.
        nextMenuItem = menu.add(2022, 831, 0, titleRes)
        nextMenuItem?.let { itMenu ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // MenuItem.setContentDescription exists only from API 26.
                itMenu.contentDescription = getString(R.string.Description_Next)
            }
            itMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            // A custom action view takes the clicks itself, so the framework does not call
            // onOptionsItemSelected; the listener forwards each click instead.
            itMenu.actionView = ActionButtonView(requireContext()).apply {
                text = getString(titleRes)
                setOnClickListener { view -> onNextActionViewClick(itMenu, view) }
            }
        }
    }

    /**
     * Routes action-view clicks through the same validation as a normal menu selection.
     */
    private fun onNextActionViewClick(item: MenuItem, view: View) {
        onOptionsItemSelected(item)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean { return when (item.itemId) {
        831 -> {
            // Both flags are computed once, before any dialog, and are reused below.
            val assigneeIncomplete = assignees.any { it == null }
            val hasInvalidAssignee = hasInvalidAssignee()
            // The error is shown but the checks continue; its text depends on whether the first
            // slot holds an AI actor.
            if (hasInvalidAssignee) {
                errorView.visibility = View.VISIBLE
                if (assignees[0]?.isAiActor() == true) {
                    errorView.text = getString(R.string.Invalid_AI_Prepare_Agent_Please_select_another_assignee)
                } else {
                    errorView.text = getString(R.string.Please_reassign_inactive_users_to_continue)
                }
            }
            // Is new To Do and has a guest or restricted assignee, show alert.
            if (isNewTodoType10()) {
                // A guest, or an org-type group whose membership is a client team, stops Next with
                // a dialog before the completeness check runs.
                val assignee0 = assignees[0]
                if (assignee0?.isGuest() == true) {
                    AndroidUtils.showCannotCompleteTodoDialog(requireContext())
                    return true
                } else if (assignee0 is BoardUserGroup && assignee0.isOrgType()) {
                    if (assignee0.getMembership().isClientTeam()) {
                        AndroidUtils.showCannotCompleteTodoDialog(requireContext())
                        return true
                    }
                }
            }
            // The flow moves on only when every slot is filled and no slot is flagged invalid;
            // otherwise it stays on this screen.
            if (assigneeIncomplete) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.Select_Assignees).capitalizeSentence())
                    .setMessage(R.string.To_continue_select_assignees_for_all_fields)
                    .setPositiveButton(R.string.Dismiss, null)
                    .show()
            } else if (!hasInvalidAssignee) {
                if (isPreparer) {
                    completeSingleAssignment()
                } else {
                    // assigneeIncomplete is always false here, so showNextFragment fills the step
                    // wrappers.
                    showNextFragment(assigneeIncomplete)
                }
            }
            true
        }

        else -> super.onOptionsItemSelected(item)
    } }

    /**
     * Empty slots are skipped; returns true if any filled slot is flagged by isAssigneeAdmin.
     */
    private fun hasInvalidAssignee(): Boolean {
        return assignees.any { user ->
            user != null && viewModel.isAssigneeAdmin(user)
        }
    }
    /**
     * Reads the fragment's assignees, isPreparer and viewModel directly, so calling
     * notifyItemChanged after a slot changes is enough to redraw it.
     */
    inner class AssigneeAdapter :
        RecyclerView.Adapter<AssigneeViewHolder>() {

        override fun getItemCount(): Int {
            return assignees.size
        }

        override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
            if (isPreparer) {
                holder.roleName.setText(R.string.Preparer_)
                holder.promptView.visibility = View.VISIBLE
                holder.promptView.setText(R.string.The_Preparer_can_only_be_assigned_to_an_internal_user)
            } else {
                holder.roleName.setText(R.string.Assignee)
                holder.promptView.visibility = View.GONE
            }
            // The divider is hidden on the last row, so with a single slot no divider shows.
            holder.divider.visibility = if (position != itemCount - 1) View.VISIBLE else View.GONE
            val assignee = assignees[position]
            // Looks up the assignee in the view model's members by userId; null when the slot is
            // empty or no member matches.
            val groupOwner = assignee?.let { viewModel.findMemberById(it.userId) }
            TextViewCompat.setTextAppearance(
                holder.userName,
                if (assignee != null) R.style.M3_Body_Medium else R.style.M3_Label_Large
            )
            if (assignee == null) {
                holder.userName.setText(R.string.Select_x)
            } else {
                // The name comes from the first match: a workflow role's label, then the workflow
                // assignee name for a placeholder member, then the fallback user name.
                if (assignee is WorkflowRole) {
                    holder.userName.text = assignee.roleLabel
                } else if (groupOwner != null && groupOwner.isPlaceholder()) {
                    holder.userName.text = WorkflowUtil.getAssigneeName(
                        requireContext(),
                        Board(groupOwner.getObjectId()).workflow,
                        groupOwner.userId
                    )
                } else {
                    holder.userName.text = UserNames.getFallbackUserName(assignee!!)
                }
            }
            // Shown whenever isPresenting is true; otherwise only for an org-type group whose
            // membership passes isTypeEnabled. Every branch sets the visibility because holders
            // are recycled.
            if (!MeetUiUtil.isPresenting(assignee)) {
                if (assignee is BoardUserGroup) {
                    if (assignee.isOrgType() && MeetUiUtil.isTypeEnabled(assignee.membership)) {
                        holder.externalBadge.visibility = View.VISIBLE
                        holder.externalBadge.setImageResource(R.drawable.ic_external_badge)
                    } else {
                        holder.externalBadge.visibility = View.GONE
                    }
                } else {
                    holder.externalBadge.visibility = View.GONE
                }
            } else {
                holder.externalBadge.visibility = View.VISIBLE
                holder.externalBadge.setImageResource(R.drawable.ic_external_badge)
            }

            // Show team indicator for org type users
            if (assignee is BoardUserGroup && assignee.isOrgType()) {
                holder.teamIndicator.visibility = View.VISIBLE
                holder.teamIndicator.setOnClickListener {
                    openTeamMembers(assignee, it)
                }
            } else {
                holder.teamIndicator.visibility = View.GONE
            }
            // Both backgrounds are cast to GradientDrawable and recolored on every bind to match
            // the selectable state.
            val layout = holder.selectLayout.background as GradientDrawable
            val teamIndicatorDrawable = holder.teamIndicator.background as GradientDrawable
            // A row cannot be selected when its member is deactivated, or when it holds a deleted
            // org-type group. For example, a deactivated member turns the row grey, removes the
            // row click and shows Reassign instead.
            val canSelect = (groupOwner == null || !groupOwner.isDeactivated()) && (assignee !is BoardUserGroup || !assignee.isOrgType() || !assignee.isOrgDeleted())
            if (canSelect) {
                layout.setColor(MaterialColors.getColor(holder.selectLayout, R.attr.colorSecondaryContainer))
                teamIndicatorDrawable.setColor(MaterialColors.getColor(holder.selectLayout, R.attr.colorSecondaryContainer))
                holder.userName.setTextColor(MaterialColors.getColor(holder.userName, R.attr.colorOnSecondaryContainer))
                holder.selectLayout.setOnClickListener { view ->
                    onRowClicked(
                        position,
                        view
                    )
                }
                holder.reassignButton.visibility = View.GONE
                // Clears any listener left over from a recycled holder.
                holder.reassignButton.setOnClickListener(null)
                holder.teamIndicator.isEnabled = true
                holder.externalBadge.alpha = 1.0f
            } else {
                // A fixed tint for the disabled state, used for both backgrounds.
                layout.setColor(Color.parseColor("#1F1F1F1F"))
                teamIndicatorDrawable.setColor(Color.parseColor("#1F1F1F1F"))
                holder.userName.setTextColor(MaterialColors.getColor(holder.userName, R.attr.colorOnDisabled))
                holder.selectLayout.setOnClickListener(null)
                holder.reassignButton.visibility = View.VISIBLE
                holder.reassignButton.setOnClickListener {
                    onReassignClicked(position, it)
                }
                holder.teamIndicator.isEnabled = false
                // The badge is dimmed to match the disabled row.
                holder.externalBadge.alpha = 0.6f
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): AssigneeViewHolder {
            val root = LayoutInflater.from(requireContext())
                .inflate(R.layout.list_item_flow_roles, parent, false)
            return AssigneeViewHolder(root)
        }

        /**
         * The cast holds because the indicator is wired only for BoardUserGroup assignees.
         */
        private fun openTeamMembers(user: User, view: View) {
            startActivity(
                TeamMemberListActivity.createIntent(
                    requireContext(),
                    (user as BoardUserGroup).getMembership()
                )
            )
        }

        /**
         * Takes the same path as a row click; the position is captured when the row is bound.
         */
        private fun onReassignClicked(position: Int, view: View) {
            selectedIndex = position
            val intent = createReassignIntent()
            resultLauncher.launch(intent)
        }

        private fun onRowClicked(position: Int, view: View) {
            selectedIndex = position
            resultLauncher.launch(createReassignIntent())
        }
    }

    inner class AssigneeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val roleName: TextView = itemView.findViewById(R.id.tv_role_name)
        val selectLayout: View = itemView.findViewById(R.id.layout_select)
        val userName: TextView = itemView.findViewById(R.id.tv_user_name)
        val externalBadge: AppCompatImageView = itemView.findViewById(R.id.iv_external_badge)
        val reassignButton: MaterialButton = itemView.findViewById(R.id.btn_reassign)
        val promptView: TextView = itemView.findViewById(R.id.tv_prompt)
        val divider: View = itemView.findViewById(R.id.divider)
        val teamIndicator: ImageView = itemView.findViewById(R.id.team_indicator)
    }

    /**
     * Builds the chooser request; getBinder() must be non-null or the !! throws.
     */
    private fun createReassignIntent(): Intent {
        val board = viewModel.getBinder()!!
        val selectedAssignee = assignees[selectedIndex]
        val intent = Intent(requireActivity(), ReassignMemberActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("invite_type", 28)
        bundle.putBoolean("is_role_support", viewModel.isNotVideoType())
        bundle.putBoolean("is_role_enable", viewModel.isNotVideoMode())
        bundle.putBoolean("is_show_team", viewModel.isCountLimited)
        bundle.putBoolean("is_create_edit", true)
        if (isPreparer) {
            // Matches the preparer prompt shown in onBindViewHolder, which limits the choice to
            // internal users.
            bundle.putBoolean("arg_is_show_internal_only", true)
        }
        // Passes the id of the current selection; a group uses its effective id rather than its
        // user id.
        if (selectedAssignee != null) {
            val user = selectedAssignee
            bundle.putString(
                "current_assignee_user_id",
                if (user is BoardUserGroup) user.getEffectiveId() else user.getUserId()
            )
        }
        bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(board)))
        intent.putExtras(bundle)
        return intent
    }

    /**
     * Cancelled or empty results leave the slot as it was.
     */
    private fun onAssigneeResult(result: ActivityResult?) {
        if (result == null || result.resultCode != Activity.RESULT_OK || result.data == null) {
            return
        }
        val data = result.data

        val isBoardMember = data?.getBooleanExtra("is_board_member", false) ?: false
        val isTeamBoardMember = data?.getBooleanExtra("is_team_board_member", false) ?: false

        // The contact extra is required; the !! throws if it is missing.
        val contactInfo = data?.getParcelableExtra<ContactInfo<*>?>("contact")!!
        var user = contactInfo.item as User?
        if (isBoardMember) {
            user = BoardUserGroup(
                (user as User).getObjectId(),
                user.getId()
            )
        }
        // Writes the chosen user into the edited slot and redraws only that row; the error is
        // hidden once no slot is flagged, but it is never shown again from here.
        fun updateAssignee() {
            assignees[selectedIndex] = user
            roleRecyclerView.adapter!!.notifyItemChanged(selectedIndex)
            if (!hasInvalidAssignee()) {
                errorView.visibility = View.GONE
            }
        }
        // Picking the current assignee again is a no-op, compared with equals.
        if (user == assignees[selectedIndex]) {
            return
        }
        // Workflow roles and null skip the guest, membership and team checks.
        if (user is WorkflowRole || user == null) {
            updateAssignee()
            return
        }
        // A user already in another slot is written without further checks, so two slots can then
        // hold the same user.
        if (assignees.contains(user)) {
            // already assigned to another slot
            updateAssignee()
            return
        }

        // guest or restricted team user
        if (user.isGuest() || user is BoardUserGroup && user.isOrgType() && user.getMembership()
                .isClientTeam()
        ) {
            if (isNewTodoType10()) {
                // completable == 10: such users cannot complete
                AndroidUtils.showCannotCompleteTodoDialog(requireContext())
                return
            }
        }

        // 1. not a board member
        if (!isBoardMember) {
            // For a non-member, the slot is updated only from the dialog's button callback.
            AndroidUtils.showNotInConversationDialog(
                requireContext(),
            ) { _: DialogInterface?, _: Int -> updateAssignee() }
            return
        }

        // 2. is this user from the team?
        if (isTeamBoardMember) {
            // The team-member dialog only informs; the slot is updated right after it.
            AndroidUtils.showIndividualMemberDialog(
                requireContext(),
                user.isGuest(),
                BinderUtil.isAllInvitesResolved(user)
            )
        }
        updateAssignee()
    }

    /**
     * Only slot 0 is used, since preparer mode has a single slot.
     */
    private fun completeSingleAssignment() {
        viewModel.setWorkflowAssignee(assignees[0])
        listener?.onCompleted()
    }

    /**
     * Rebuilds the step wrappers as one per slot, in slot order, each with a null step, and
     * notifies an ActionFlowViewModel. Integration branches are tested first, in order, and each
     * may stop early through showExitDialog after the wrappers are already rebuilt.
     */
    private fun showNextFragment(unassigned: Boolean) {
        val bVm = viewModel as BaseViewModel<*>
        bVm.stepWrappers.clear()

        // Update all assignees to StepWrapper list
        if (!unassigned) {
            for (assignee in assignees) {
                bVm.stepWrappers.add(StepWrapper(null, assignee))
            }
        }

        (bVm as? ActionFlowViewModel)?.let {
            it.onAssigneesChanged()
        }
        
        val fragment: Fragment
        val tag: String
        if (this.viewModel is JumioIntegrationViewModel) {
            if (showExitDialog()) return

            fragment = JumioInputFragment.newInstance(this.viewModel as JumioIntegrationViewModel)
            tag = JumioInputFragment.getTag()
        } else if (this.viewModel is IntegrationViewModel) {
            if (showExitDialog()) return

            fragment = InputListFragment.newInstance(this.viewModel as IntegrationViewModel)
            tag = InputListFragment.getLogTag()
        } else if (this.viewModel is FenvaRiaViewModel) {
            if (showExitDialog()) return

            fragment = FenvaRiaInputsFragment.create(this.viewModel as FenvaRiaViewModel)
            tag = FenvaRiaInputsFragment.TAG
        } else {
            fragment = ActionPreviewFragment.newInstance(bVm)
            tag = "ActionPreviewFragment"
        }

        // add rather than replace keeps this fragment underneath, and the back stack entry returns
        // to it.
        parentFragmentManager
            .beginTransaction()
            .add(R.id.fragment_container, fragment, tag)
            .addToBackStack(null)
            .commit()
    }

    /**
     * True only for a NewTodoViewModel whose completableControlValue() is 10.
     */
    private fun isNewTodoType10(): Boolean {
        val bVm = viewModel as BaseViewModel<*>
        return if (bVm is NewTodoViewModel && bVm.completableControlValue() == 10) {
            true
        } else false
    }

    /**
     * Returns checkDeletingStatus's result; a true result stops the navigation, and the callback
     * finishes the activity.
     */
    private fun showExitDialog(): Boolean {
        val context = requireContext()
        return BinderActionUtil.checkDeletingStatus(context, viewModel) { requireActivity().finish() }
    }

}

/*
 * Lets the user pick an assignee, either a user or a team, for each workflow role that the shared
 * BinderViewModel lists as unassigned, then submits all picks at once. Tapping a row stores that
 * role in pendingRole and launches SelectUserActivity. The picker's result comes back through
 * contactPickerLauncher and is written into the adapter's role map. The Invite button is enabled
 * once any role has an assignee; pressing it splits the map into user and team maps for
 * viewModel.assignRoles. The view model's roleAssignStatus then drives the spinner, closing the
 * screen, or an error dialog.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import app.image.BinderUtil
import app.image.ErrorHandler
import app.image.UserNames
import app.members.BinderViewModel
import app.mvp.MxFragment
import app.model.EntityBase
import app.model.User
import app.model.UserTeam
import app.model.WorkflowRole
import app.feed.model.ContactInfo
import parcel.ParcelHelper

class AssignWorkflowRolesFragment : MxFragment() {

    /**
     * activityViewModels shares this view model with the host activity, so members, unassigned
     * roles and assignment status all come from state held at activity scope.
     */
    private val viewModel by activityViewModels<BinderViewModel>()

    /**
     * Registered during construction, as the Activity Result API requires before the fragment is
     * created; every picker result is routed to onContactResult.
     */
    private val contactPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onContactResult(it) }

    /**
     * Set just before the picker launches and cleared in onUserPicked; it is a plain field, so a
     * fragment recreated while the picker is open starts with null and onContactResult drops the
     * result.
     */
    private var pendingRole: WorkflowRole? = null

    private val roleSelectListener = object : RoleSelectListener {
        override fun onRoleSelected(role: WorkflowRole) {
            // A role with no entry in userRoleMap falls back to true for both flags.
            val state = viewModel.userRoleMap[role.id]
            val isPrepareRole = state?.isEnabled ?: true
            val canAssignToTeam = state?.isValidFor() ?: true
            // A role that is not enabled starts from flag 5, an enabled one from 15.
            val containsFlag = if (!isPrepareRole) {
                5
            } else {
                15
            }

            // When the role cannot go to a team, bits 0xc are cleared, so 15 becomes 3 and 5
            // becomes 1.
            val allowedFlag = if (canAssignToTeam) {
                containsFlag
            } else {
                containsFlag and 0xc.inv()
            }

            // Current members are wrapped as parcels and passed to the picker as its initial list.
            val initialMembers = viewModel.members.map { ParcelHelper.wrap(UserObjectVO.from(it)) }

            val intent = Intent(context, SelectUserActivity::class.java)
            intent.putExtra("title", getString(R.string.select_assignee))
            intent.putExtra("invite_type", 25)
            intent.putExtra("contact_type", 15)
            intent.putExtra("arg_contains_myself", true)
            intent.putExtra("is_show_invite_user_in_contacts_list", true)
            intent.putExtra("arg_is_select_prepare_role", !isPrepareRole)
            intent.putExtra("arg_role_can_assign_to_team", canAssignToTeam)
            intent.putExtra("contact_can_select_type", allowedFlag)
            intent.putParcelableArrayListExtra("initial_members", ArrayList(initialMembers))
            // Recorded before launching so the returned pick can be matched back to this row's
            // role.
            pendingRole = role
            contactPickerLauncher.launch(intent)
        }
    }

    private lateinit var assignmentsAdapter: RoleAssignmentsAdapter

    private lateinit var actionButton: Button
    private lateinit var actionProgress: View
    private lateinit var progressBar: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_assign_workflow_roles, container, false)
        assignmentsAdapter = RoleAssignmentsAdapter(requireActivity(), roleSelectListener)

        view.findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { onNavigationClick(it) }
            // The menu item's action view holds both the Invite button and its progress view; the
            // button starts disabled until updateActionButton finds an assignment.
            actionButton = menu.findItem(R.id.menu_item_btn).actionView!!.run {
                actionProgress = findViewById(R.id.progressBar_action)
                findViewById<Button>(R.id.btn_menu).apply {
                    setText(R.string.Invite)
                    setOnClickListener { onInviteClick(it) }
                    isEnabled = false
                }
            }
        }

        progressBar = view.findViewById(R.id.cpi_progress)

        view.findViewById<RecyclerView>(R.id.rv_role_assignments).apply {
            layoutManager = FixedLinearLayoutManager(requireContext())
            adapter = assignmentsAdapter
        }

        // Each emission replaces the adapter's role list, which may drop or add assignments, so
        // the button state is recomputed afterwards.
        viewModel.unassignedRoles.observe(viewLifecycleOwner) { list ->
            assignmentsAdapter.updateRoles(list.map { it.role })
            updateActionButton()
        }

        // Every status first resets to button shown and spinner hidden; only 100 swaps them, 200
        // leaves the screen, 312 and 313 show their own dialogs, and any other non-zero value
        // shows a generic error.
        viewModel.roleAssignStatus.observe(viewLifecycleOwner) {
            actionProgress.visibility = View.GONE
            actionButton.visibility = View.VISIBLE
            when (it) {
                0 -> {}

                100 -> {
                    actionProgress.visibility = View.VISIBLE
                    actionButton.visibility = View.GONE
                }

                200 -> {
                    requireActivity().onBackPressed()
                }

                312 -> {
                    ErrorHandler.showLimitError(requireContext())
                }

                313 -> {
                    AndroidUtils.showNoInternetDialog(requireContext(), null)
                }

                else -> {
                    AndroidUtils.showGenericErrorDialog(requireContext())
                }
            }
        }

        return view
    }

    private fun onNavigationClick(view: View) {
        requireActivity().onBackPressed()
    }

    private fun onInviteClick(view: View) {
        val users = mutableMapOf<String, String>()
        val groups = mutableMapOf<String, String>()

        // Both maps are keyed by role name; roles still mapped to null match neither branch and
        // are left out.
        assignmentsAdapter.assignments.forEach { (role, entity) ->
            when (entity) {
                is UserTeam -> {
                    groups[role.roleName] = entity.groupId
                }

                is User -> {
                    users[role.roleName] = entity.userId
                }
            }
        }

        // Nothing is sent when no role has an assignee.
        if (users.isNotEmpty() || groups.isNotEmpty()) {
            viewModel.assignRoles(users, groups)
        }
    }

    private fun onUserPicked(userOrTeam: EntityBase) {
        // pendingRole is non-null here because onContactResult returns early otherwise; assignUser
        // returns false if a later updateRoles removed the role, and then the dialog and button
        // update are skipped.
        if (assignmentsAdapter.assignUser(pendingRole!!, userOrTeam)) {
            if (userOrTeam is User) {
                // A picked user who also appears in members with isFromTeam set gets a dialog,
                // told whether the user is a guest and whether all their invites are resolved.
                viewModel.members.find { it.userId == userOrTeam.userId }?.let {
                    if (it.isFromTeam) {
                        AndroidUtils.showIndividualMemberDialog(
                            requireContext(),
                            userOrTeam.isGuest,
                            BinderUtil.isAllInvitesResolved(userOrTeam)
                        )
                    }
                }
            }
            updateActionButton()
        }
        // Cleared whether or not the assignment succeeded, so a later result cannot land on this
        // role.
        pendingRole = null
    }

    private fun onContactResult(result: ActivityResult) {
        // A cancelled pick leaves pendingRole as is; the next row tap overwrites it.
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        val contactInfo = result.data?.getParcelableExtra<ContactInfo?>("arg_contact_info")
        if (pendingRole == null) return
        (contactInfo?.item as EntityBase?)?.let {
            onUserPicked(it)
        }
    }

    private fun updateActionButton() {
        // Enabled when at least one role maps to a non-null user or team.
        actionButton.isEnabled = with(assignmentsAdapter) {
            assignments.any { (_, userOrTeam) -> userOrTeam != null }
        }
    }

    /**
     * Rows come from an insertion-ordered map, so position n is the n-th role given to
     * updateRoles; onBindViewHolder reaches it by walking the entries, which costs time linear in
     * the number of roles.
     */
    private class RoleAssignmentsAdapter(
        private val context: Context,
        private val listener: RoleSelectListener
    ) : RecyclerView.Adapter<RoleAssignmentViewHolder>() {

        val assignments: LinkedHashMap<WorkflowRole, EntityBase?> = linkedMapOf()

        override fun getItemCount(): Int = assignments.size

        override fun onBindViewHolder(holder: RoleAssignmentViewHolder, position: Int) {
            assignments.entries.elementAt(position).let { (role, userOrTeam) ->
                holder.roleNameView.text = role.getRoleLabel()

                // Unassigned rows show the placeholder in body style and assigned rows use label
                // style; every branch sets both badges because holders are reused across rows.
                if (userOrTeam == null) {
                    holder.externalBadge.visibility = View.GONE
                    holder.teamBadge.visibility = View.GONE
                    holder.userNameView.setText(R.string.Select_x)
                    TextViewCompat.setTextAppearance(holder.userNameView, R.style.M3_Body_Medium)
                } else {
                    if (userOrTeam is User) {
                        holder.externalBadge.visibility =
                            if (userOrTeam.isGuest) View.VISIBLE else View.GONE
                        holder.teamBadge.visibility = View.GONE
                        holder.userNameView.text = UserNames.getFallbackUserName(userOrTeam)
                    } else if (userOrTeam is UserTeam) {
                        holder.externalBadge.visibility =
                            if (userOrTeam.isExternal) View.VISIBLE else View.GONE
                        holder.teamBadge.visibility = View.VISIBLE
                        // Tapping the team badge opens the member list of that team.
                        holder.teamBadge.setOnClickListener {
                            context.startActivity(
                                TeamMemberListActivity.createIntent(context, userOrTeam)
                            )
                        }
                        holder.userNameView.text = userOrTeam.groupName
                    }
                    TextViewCompat.setTextAppearance(holder.userNameView, R.style.M3_Label_Large)
                }

                // Show divider only when it's not the last assignment
                holder.divider.visibility =
                    if (position == itemCount - 1) View.GONE else View.VISIBLE

                // The click hands the role to the fragment's listener, which launches the picker
                // for it.
                holder.selectContainer.setOnClickListener { listener.onRoleSelected(role) }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RoleAssignmentViewHolder = RoleAssignmentViewHolder(parent)

        /**
         * Only roles already in the map are updated; the result tells the caller whether the pick
         * was stored, and only that row is redrawn.
         */
        fun assignUser(role: WorkflowRole, entity: EntityBase): Boolean {
            val index = assignments.keys.indexOf(role)
            if (index >= 0) {
                assignments[role] = entity
                notifyItemChanged(index)
                return true
            }
            return false
        }

        /**
         * Rebuilds the map in the order of roles, keeping an earlier pick for any role still
         * present (matched by WorkflowRole equality) and starting new roles at null; for example,
         * old {A→u, B→v} with roles [B, C] gives {B→v, C→null}, and the whole list is redrawn.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun updateRoles(roles: List<WorkflowRole>) {
            val assignments = linkedMapOf<WorkflowRole, EntityBase?>()
            for (role in roles) {
                assignments[role] = this.assignments[role]
            }
            this.assignments.clear()
            this.assignments.putAll(assignments)

            notifyDataSetChanged()
        }
    }

    /**
     * Inflates one row and looks up its views once, so binding only sets their contents.
     */
    private class RoleAssignmentViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_role_assignment,
            parent, false
        )
    ) {
        val roleNameView: TextView = itemView.findViewById(R.id.tv_role_name)
        val selectContainer: View = itemView.findViewById(R.id.cl_select)
        val externalBadge: View = itemView.findViewById(R.id.iv_external_badge)
        val userNameView: TextView = itemView.findViewById(R.id.tv_user_name)
        val teamBadge: View = itemView.findViewById(R.id.siv_team_badge)
        val divider: View = itemView.findViewById(R.id.divider)
    }

    private interface RoleSelectListener {
        fun onRoleSelected(role: WorkflowRole)
    }

    companion object {
        fun newInstance(): AssignWorkflowRolesFragment {
            return AssignWorkflowRolesFragment()
        }
    }
}

/*
 * Lets the user give each role of the flow being built a contact or team, and add viewers, before
 * moving on to the next setup screen. Role keys come from the activity-scoped
 * CreateFlowViewModel's role map and are listed by RolesAdapter. Assignments live in the view
 * model's roleAssignees map, keyed by role, and edited rows are redrawn by position. Tapping a
 * role opens SelectUserActivity, and its result flows through onSelectUserResult into
 * handleSelectUser. Add viewers opens InviteActivity, and its result flows through
 * handleSelectViewers into ViewersAdapter and back into the view model. Next runs goToNextStep,
 * which checks the assignments and then stacks the next fragment.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import app.feed.model.ContactInfo
import app.flow.CreateFlowViewModel
import app.image.ImePadding
import app.image.UserNames
import app.invite2.CreateProjectAdapter
import app.mvp.MxFragment
import app.model.User
import app.model.UserTeam
import app.binder.MyProfileInteractorImpl
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import org.parceler.Parcels

/**
 * The lateinit fields are all set in onViewCreated, so no helper that touches them may run before
 * the view exists.
 */
class AssignRolesFragment : MxFragment() {
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var rvRoles: RecyclerView
    private lateinit var rolesAdapter: RolesAdapter
    private lateinit var rvViewers: RecyclerView
    private lateinit var viewersAdapter: CreateProjectAdapter
    private lateinit var addViewersLayout: ConstraintLayout
    private lateinit var noViewersContainer: View
    /**
     * Stays null until onCreateOptionsMenu runs, so code that uses it goes through safe calls.
     */
    private var nextMenuItem: MenuItem? = null

    /**
     * Only the whole-data onChanged callback is overridden, so the empty-state swap follows full
     * change notifications from the viewers adapter, not item-range ones.
     */
    private val viewersDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateViewersVisibility()
        }
    }
    /**
     * Both launchers are registered as field initialisers because AndroidX requires registration
     * before the fragment is created; registering later, for example in a click handler, throws.
     */
    private val selectUserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onSelectUserResult(it)
    }
    private val inviteLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onInviteResult(it)
    }

    /**
     * Records the contact's id in the view model's self-role id list only when the contact is
     * flagged as newly invited and has a non-empty getUserId2. The list is not checked for
     * duplicates, so the same contact arriving twice is added twice.
     */
    private fun markNewlyInvited(selectedUser: ContactInfo<*>) {
        if (selectedUser.isNewlyInvited() && !TextUtils.isEmpty(selectedUser.getUserId2())) {
            Log.d(
                TAG,
                "checkIfIsNewlyInvited: add a newly invited user",
            )
            viewModel.getSelfRoleIds().add(selectedUser.getUserId2())
        }
    }

    /**
     * Collects everyone already picked, as Parcels-wrapped value objects: first the current
     * viewers, then every role assignee except the one held under `name`. Items that are neither
     * User nor UserTeam are skipped. A contact who is both a viewer and an assignee appears twice.
     */
    private fun buildInitialMembers(name: String?): ArrayList<Parcelable> {
        val initialMembers = ArrayList<Parcelable>()
        for (contact in viewersAdapter.getMembers()) {
            val item = contact.getItem()
            if (item is User) {
                initialMembers.add(
                    Parcels.wrap(
                        UserObjectVO.from(
                            item,
                        ),
                    ),
                )
            } else if (item is UserTeam) {
                initialMembers.add(
                    Parcels.wrap(
                        UserTeamVO.from(
                            item,
                        ),
                    ),
                )
            }
        }
        // selectUser passes its role here, so that role's current holder is left out of the list.
        // performAddViewers passes null, which matches no String key, so every assignee is listed.
        val assignees = viewModel.roleAssignees()
        for ((key, value) in assignees) {
            if (name == key) {
                continue
            }
            val item = value.getItem()
            if (item is User) {
                initialMembers.add(
                    Parcels.wrap(
                        UserObjectVO.from(
                            item,
                        ),
                    ),
                )
            } else if (item is UserTeam) {
                initialMembers.add(
                    Parcels.wrap(
                        UserTeamVO.from(
                            item,
                        ),
                    ),
                )
            }
        }
        return initialMembers
    }

    /**
     * A null role name does nothing. For a role that hasServiceRole reports as a service role, a
     * single User without an email is refused with a dialog and nothing is stored. Teams skip the
     * email check. Otherwise the pick replaces any earlier assignee of the role.
     */
    private fun handleSelectUser(roleName: String?, selectedUser: ContactInfo<*>) {
        Log.d(
            TAG,
            "handleSelectUser: roleName=$roleName, selectedUser=$selectedUser",
        )
        if (roleName != null) {
            if (viewModel.hasServiceRole(roleName)) {
                val item = selectedUser.getItem()
                if (item is User) {
                    val contactInfo = selectedUser
                    if (TextUtils.isEmpty(contactInfo.getEmail())) {
                        AndroidUtils.showSignerNoEmailDialog(
                            requireContext(),
                        )
                        return
                    }
                }
            }

            viewModel.roleAssignees().put(roleName, selectedUser)
            markNewlyInvited(selectedUser)
            // Only the assignee changed, not the role key list, so the diffing differ sees nothing
            // new. The matching row is redrawn by hand. Keys come from a map, so the first match
            // is the only one and the loop stops there.
            for ((position, item) in rolesAdapter.differ.currentList.withIndex()) {
                if ((TextUtils.equals(item, roleName))) {
                    rolesAdapter.notifyItemChanged(position)
                    break
                }
            }
        }
    }

    /**
     * A null list, such as from a result with no data, changes nothing. The view model then
     * receives the adapter's whole member list, not just the new picks, so it always mirrors what
     * is shown.
     */
    private fun handleSelectViewers(selectedViewers: List<ContactInfo<*>>?) {
        Log.d(
            TAG,
            "handleSelectViewers: ",
        )
        if (selectedViewers != null) {
            viewersAdapter.addMembers(selectedViewers)
            viewModel.setRoleList(viewersAdapter.getMembers())
            for (item in selectedViewers) {
                markNewlyInvited(item)
            }
        }
    }

    /**
     * Exactly one of the list and the empty placeholder is visible. For example, zero items shows
     * the placeholder and hides the list.
     */
    private fun updateViewersVisibility() {
        rvViewers.visibility = if (viewersAdapter.itemCount != 0) View.VISIBLE else View.GONE
        noViewersContainer.visibility = if (viewersAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * After removal, the redrawn row finds no assignee and falls back to the Select placeholder in
     * RoleViewHolder.bind.
     */
    private fun clearRoleUser(roleName: String) {
        viewModel.roleAssignees().remove(roleName)
        for ((position, item) in rolesAdapter.differ.currentList.withIndex()) {
            if ((TextUtils.equals(item, roleName))) {
                rolesAdapter.notifyItemChanged(position)
                break
            }
        }
    }

    /**
     * Opens the invite picker with the current viewers. Current role assignees are sent as
     * separately wrapped user and team lists, and every picked contact is also sent under
     * "initial_members". Each optional extra is added only when its list is non-empty.
     */
    private fun performAddViewers() {
        Log.d(
            TAG,
            "performAddViewers: ",
        )
        val intent = InviteActivity.createIntent(
            context,
            viewersAdapter.getMembers(),
            26,
        )
        val viewersList = ArrayList<UserObjectVO>()
        val teamsList: ArrayList<UserTeamVO> = ArrayList()
        val it = viewModel.roleAssignees().entries.iterator()
        while (it.hasNext()) {
            // Assignee entries whose item is null are skipped instead of being wrapped.
            val item = it.next().value.getItem() ?: continue
            if (item is User) {
                viewersList.add(
                    UserObjectVO.from(
                        item,
                    ),
                )
            } else if (item is UserTeam) {
                teamsList.add(
                    UserTeamVO.from(
                        item,
                    ),
                )
            }
        }
        if (viewersList.isNotEmpty()) {
            intent.putExtra(
                "extra_invited_roles_viewers",
                Parcels.wrap(viewersList),
            )
        }
        if (teamsList.isNotEmpty()) {
            intent.putExtra(
                "extra_invited_roles_viewers_teams",
                Parcels.wrap(teamsList),
            )
        }
        intent.putExtra(
            "arg_contains_myself",
            true,
        )
        intent.putExtra(
            "is_show_invite_user_in_contacts_list",
            true,
        )
        val initialMembers = buildInitialMembers(null)
        if (initialMembers.isNotEmpty()) {
            intent.putParcelableArrayListExtra(
                "initial_members",
                initialMembers,
            )
        }
        inviteLauncher.launch(intent)
    }

    /**
     * The checks run in a fixed order. Unfilled roles stop the flow with a dialog first. Next, if
     * the user is neither assigned a role nor among the viewers, an alert offers to add them, and
     * confirming re-enters this method. Only then are the viewers copied into the view model and
     * the next screen chosen.
     */
    private fun goToNextStep() {
        if (viewModel.isMissingAssignees()) {
            AndroidUtils.showSelectAssigneesDialog(
                requireContext(),
            )
            return
        }
        if (!viewModel.isSelfAssigned() && !viewersAdapter.containsSelf()
        ) {
            showAutoAddedAsViewerAlert()
            return
        }
        viewModel.setRoleList(viewersAdapter.getMembers())
        val fragmentManager = parentFragmentManager
        val fragment: Fragment
        val tag: String
        // Workflow steps take precedence over identity or account checks, and the basic-details
        // screen is the fallback.
        if (viewModel.hasWorkflowSteps()) {
            fragment = AssignSFRolesFragment.newInstance()
            tag = "assign_sf_role"
        } else if (viewModel.hasPendingIdentityVerification() ||
            viewModel.needsAccountConnection()
        ) {
            fragment = ConnectIntegrationAccountFragment.newInstance()
            tag = "connect_account"
        } else {
            fragment = AddDetailsFragment.newInstance()
            tag = "add_basic_info"
        }
        // The next fragment is added on top rather than replacing this one, and is put on the back
        // stack, so Back pops it and leaves this screen and its picks in place.
        fragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment, tag)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Builds the picker intent for one role. The role name travels in "role_name", and
     * onSelectUserResult reads it back from the result, so a result without it assigns nothing.
     */
    private fun selectUser(name: String) {
        Log.d(
            TAG,
            "selectUser: name=$name",
        )
        val intent = SelectUserActivity.Companion.createIntent(
            requireContext(),
            25,
            15,
        ).apply {
            putExtra(
                "role_name",
                name,
            )
            putExtra(
                "arg_contains_myself",
                true,
            )
            putExtra(
                "is_show_invite_user_in_contacts_list",
                true,
            )
            // This flag is true when the view model's isFlagged returns false for the role.
            putExtra(
                "arg_is_select_prepare_role",
                !viewModel.isFlagged(name),
            )
            putExtra(
                "arg_role_can_assign_to_team",
                viewModel.expiryTime(name),
            )
            putExtra(
                "contact_can_select_type",
                viewModel.binderNameProvider2(name),
            )
        }

        // The current viewers are split into users and teams, mirroring how performAddViewers
        // sends the role assignees.
        val invitedViewers = ArrayList<UserObjectVO>()
        val invitedTeams = ArrayList<UserTeamVO>()
        for (contact in viewersAdapter.getMembers()) {
            val item = contact.getItem()
            if (item is User) {
                invitedViewers.add(
                    UserObjectVO.from(
                        item,
                    ),
                )
            } else if (item is UserTeam) {
                invitedTeams.add(
                    UserTeamVO.from(
                        item,
                    ),
                )
            }
        }
        if (invitedViewers.isNotEmpty()) {
            intent.putExtra(
                "extra_invited_roles_viewers",
                Parcels.wrap(invitedViewers),
            )
        }
        if (invitedTeams.isNotEmpty()) {
            intent.putExtra(
                "extra_invited_roles_viewers_teams",
                Parcels.wrap(invitedTeams),
            )
        }
        // The role being edited is excluded, so its present holder is not marked as already
        // chosen.
        val initialMembers = buildInitialMembers(
            name,
        )
        if (initialMembers.isNotEmpty()) {
            intent.putParcelableArrayListExtra(
                "initial_members",
                initialMembers,
            )
        }
        selectUserLauncher.launch(intent)
    }

    /**
     * A cancelled result is ignored. An OK result must carry data and an "arg_contact_info"
     * parcelable. If either is missing, the !! throws NullPointerException, and a value that is
     * not a ContactInfo throws ClassCastException.
     */
    private fun onSelectUserResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data!!
            val selectedUser = data.getParcelableExtra<Parcelable>(
                "arg_contact_info",
            )!! as ContactInfo<*>
            handleSelectUser(
                data.getStringExtra(
                    "role_name",
                ),
                selectedUser,
            )
        }
    }

    /**
     * From API 33 the typed getParcelableArrayListExtra is used, and older versions fall back to
     * the untyped overload. Missing data reaches handleSelectViewers as null, which is a no-op.
     */
    private fun onInviteResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            handleSelectViewers(
                if (data != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) data.getParcelableArrayListExtra(
                        "contacts",
                        ContactInfo::class.java,
                    ) else data.getParcelableArrayListExtra(
                        "contacts",
                    )
                } else null,
            )
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Cancel closes it and leaves the user
     * on this screen with nothing added.
     */
    private fun showAutoAddedAsViewerAlert() {
        Log.d(
            TAG,
            "showAutoAddedAsViewerAlert: ",
        )
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.title_added_as_viewer)
            .setMessage(R.string.msg_auto_add_to_conversation_as_viewer)
            .setPositiveButton(
                R.string.Continue,
            ) { _: DialogInterface?, _: Int ->
                onAutoAddConfirmed()
            }
            .setNegativeButton(R.string.Cancel, null)
            .setCancelable(false)
            .show()
    }

    /**
     * Wraps the signed-in user's profile permissions in a ContactInfo and appends it to the
     * viewers. goToNextStep is then posted to this thread's looper instead of called directly, so
     * it runs after the dialog click returns and repeats every check. myLooper is non-null here
     * because dialog callbacks run on the main thread.
     */
    private fun onAutoAddConfirmed() {
        val permissions = MyProfileInteractorImpl.getInstance().getPermissions()
        val contactInfo = ContactInfo(permissions)
        viewersAdapter.addMembers(
            listOf(contactInfo),
        )
        Handler(Looper.myLooper()!!).post {
            onAutoAddPosted()
        }
    }

    private fun onAutoAddPosted() {
        goToNextStep()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // mRootView is the MxFragment field, which ImePadding uses in onViewCreated.
        mRootView = inflater.inflate(R.layout.fragment_flow_assign_roles, container, false)
        return mRootView
    }

    /**
     * The view model is fetched from the activity, so assignments and viewers are shared with the
     * other fragments of the flow. The role list is filled once from the role map's keys, in that
     * map's iteration order.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        ImePadding.padBottomForIme(mRootView)
        viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        val addViewersBtn = view.findViewById<Button>(R.id.btn_add_viewers)
        addViewersBtn.setOnClickListener { onAddViewersClick(it) }
        rvRoles = view.findViewById(R.id.rv_roles)
        rolesAdapter = RolesAdapter()
        rvRoles.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = rolesAdapter
        }
        val differ = rolesAdapter.differ
        differ.submitList(
            viewModel.getRoleMap().keys.toList(),
        )
        addViewersLayout = view.findViewById(R.id.add_viewers_layout)
        rvViewers = view.findViewById(R.id.rv_viewers)
        rvViewers.layoutManager = FixedLinearLayoutManager(requireContext())
        viewersAdapter = ViewersAdapter(requireContext(), ArrayList<ContactInfo<*>>())
        val canSelectProvider = viewModel.canSelectProvider()
        // A null or empty provider list leaves the viewer list empty, so the placeholder shows.
        if (canSelectProvider != null && !canSelectProvider.isEmpty()) {
            viewersAdapter.addMembers(viewModel.canSelectProvider())
        }
        // Registered before the adapter is attached and unregistered in onDestroyView, so the
        // observer's lifetime matches the view's.
        viewersAdapter.registerAdapterDataObserver(viewersDataObserver)
        rvViewers.adapter = viewersAdapter
        noViewersContainer = view.findViewById(R.id.container_no_viewers)
        updateViewersVisibility()
        viewModel.getAccountAuthsLiveData().observe(viewLifecycleOwner) {
            // Only COMPLETED results are used, and loading or failed states leave the assignments
            // alone.
            if (it.getStatus() == Resource.ResourceStatus.COMPLETED) {
                val accountAuths = it.getData()
                accountAuths.keys.forEach { roleName ->
                    // a service role can't take a user without an email
                    val blocked = viewModel.hasServiceRole(roleName) &&
                            accountAuths[roleName]!!.getItem() is User &&
                            TextUtils.isEmpty(accountAuths[roleName]!!.getEmail())
                    if (!blocked) {
                        // A default assignee overwrites any pick already stored for the role. Rows
                        // are refreshed here without a break, unlike handleSelectUser.
                        viewModel.roleAssignees()[roleName] = accountAuths[roleName]!!
                        for ((position, item) in rolesAdapter.differ.currentList
                            .withIndex()) {
                            if ((TextUtils.equals(item, roleName))) {
                                rolesAdapter.notifyItemChanged(position)
                            }
                        }
                    }
                }
            }
        }
        // Default-assignee search is started only after the observer above is attached.
        viewModel.searchDefaultAssignees()
    }

    private fun onAddViewersClick(view: View) {
        performAddViewers()
    }

    /**
     * Replaces any inherited items with one Next item carrying a custom action view. Taps on the
     * action view go to its own listener, onNextClick, not to onOptionsItemSelected, so both paths
     * are wired to goToNextStep.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        nextMenuItem = menu.add(
            0,
            1000,
            0,
            R.string.Next,
        )
        nextMenuItem?.let {
            val actionView = ActionButtonView(requireContext()).apply {
                text = getString(R.string.Next)
                setOnClickListener {
                    onNextClick(this)
                }
            }
            it.actionView = actionView
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        updateNextMenu(true)
    }

    /**
     * Handles the Next item by group and id, and always returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId == 0) {
            when (item.itemId) {
                1000 -> {
                    goToNextStep()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onNextClick(view: View) {
        goToNextStep()
    }

    /**
     * Toggles the action view, not the MenuItem itself. Before the menu exists, this does nothing.
     */
    private fun updateNextMenu(enabled: Boolean) {
        Log.d(
            TAG,
            "updateNextMenu: enabled=$enabled",
        )
        nextMenuItem?.apply {
            actionView?.apply {
                this.isEnabled = enabled
            }
        }
    }

    /**
     * Unregistered before super so the adapter holds no observer into a destroyed view.
     */
    override fun onDestroyView() {
        viewersAdapter.unregisterAdapterDataObserver(viewersDataObserver)
        super.onDestroyView()
    }

    /**
     * Items are the role keys only, compared by string value. Assignee changes therefore never
     * show up as diffs, and callers refresh rows with notifyItemChanged.
     */
    inner class RolesAdapter : RecyclerView.Adapter<RoleViewHolder>() {
        private val diffCallback = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
                return TextUtils.equals(oldItem, newItem)
            }
        }
        val differ = AsyncListDiffer(this, diffCallback)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            val view = LayoutInflater.from(requireContext()).inflate(
                R.layout.list_item_flow_roles,
                parent,
                false,
            )
            return RoleViewHolder(view)
        }

        /**
         * The last row is bound without a divider. For example, with three roles, positions 0 and
         * 1 show one and position 2 does not.
         */
        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            val roleKey = differ.currentList[position]
            holder.bind(roleKey, position != itemCount - 1)
        }

        override fun getItemCount(): Int {
            return differ.currentList.size
        }
    }

    /**
     * The click listener is set once per holder and reads the role from layoutSelect's tag, which
     * bind rewrites. A recycled holder therefore always opens the picker for the role it currently
     * shows.
     */
    inner class RoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val roleNameView: AppCompatTextView
        private val layoutSelect: View
        private val userNameView: TextView
        private val externalBadge: View
        private val teamIndicator: View
        private val removeButton: ImageView
        private var divider: View

        init {
            roleNameView = itemView.findViewById(R.id.tv_role_name)
            layoutSelect = itemView.findViewById(R.id.layout_select)
            userNameView = itemView.findViewById(R.id.tv_user_name)
            externalBadge = itemView.findViewById(R.id.iv_external_badge)
            teamIndicator = itemView.findViewById(R.id.team_indicator)
            removeButton = itemView.findViewById(R.id.iv_remove)
            divider = itemView.findViewById(R.id.divider)
            layoutSelect.setOnClickListener {
                selectUser(it.tag as String)
            }
        }

        /**
         * There are three display states: a team, with its group name, team indicator and remove
         * button; a user, with a fallback name and remove button; and no assignee, with the Select
         * text and both controls hidden. The external badge shows only when the assignee reports
         * itself external.
         */
        fun bind(roleName: String, showDivider: Boolean) {
            layoutSelect.tag = roleName
            val selectedUser = viewModel.roleAssignees()[roleName]
            val item = selectedUser?.getItem()
            if (item is UserTeam) {
                userNameView.text = item.getGroupName()
                externalBadge.visibility = if (item.isExternal()) View.VISIBLE else View.GONE
                teamIndicator.visibility = View.VISIBLE
                // The listener captures this binding's team, so tapping the indicator opens that
                // team's member list.
                teamIndicator.setOnClickListener {
                    startActivity(
                        TeamMemberListActivity.createIntent(
                            requireContext(),
                            item,
                        ),
                    )
                }
                removeButton.visibility = View.VISIBLE
                removeButton.setOnClickListener {
                    clearRoleUser(roleName)
                }
            } else if (item is User) {
                userNameView.text = UserNames.getFallbackUserName(item)
                externalBadge.visibility = if (item.isExternal()) View.VISIBLE else View.GONE
                teamIndicator.visibility = View.GONE
                removeButton.visibility = View.VISIBLE
                removeButton.setOnClickListener {
                    clearRoleUser(roleName)
                }
            } else if (item == null) {
                userNameView.text =
                    getString(R.string.Select_x)
                externalBadge.visibility = View.GONE
                teamIndicator.visibility = View.GONE
                removeButton.visibility = View.GONE
            }
            // Assigned names use the body style and the placeholder uses the label style, so the
            // appearance is reset on every bind.
            val userNameStyle = if (item != null) {
                R.style.M3_Body_Medium
            } else {
                R.style.M3_Label_Large
            }
            TextViewCompat.setTextAppearance(userNameView, userNameStyle)
            // The map key identifies the role and its value is the shown label. A missing value
            // shows an empty label.
            roleNameView.text = viewModel.getRoleMap()[roleName] ?: ""
            divider.visibility = if (showDivider) View.VISIBLE else View.GONE
        }
    }

    /**
     * Reuses CreateProjectAdapter's member storage and row holder with this screen's row layout.
     * Members start disabled through setMembersEnabled(false) in init.
     */
    inner class ViewersAdapter(
        context: Context,
        data: List<ContactInfo<*>>,
    ) : CreateProjectAdapter(context, data) {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val contactInfo = members[position]
            if (holder is CreateProjectAdapter.MemberViewHolder) {
                holder.bindContact(contactInfo, position, position != itemCount - 1)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(
                R.layout.create_project_list_item,
                parent,
                false,
            )
            return this.MemberViewHolder(view, true, true)
        }

        override fun getItemCount(): Int {
            // A null member list counts as zero rows, which shows the empty placeholder.
            return members?.size ?: 0
        }

        init {
            setMembersEnabled(false)
        }
    }

    companion object {
        private const val TAG = "AssignRolesFragment"

        /**
         * Returns a fresh instance with no arguments. Everything the screen shows comes from the
         * shared view model.
         */
        fun newInstance(): Fragment {
            return AssignRolesFragment()
        }
    }
}

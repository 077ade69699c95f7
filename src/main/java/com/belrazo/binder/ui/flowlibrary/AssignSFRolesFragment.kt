/*
 * Lets the user assign a person or team to each role of every step in the flow's step list, and
 * add extra participants per step, before moving on. The fragment watches the activity-scoped
 * CreateFlowViewModel. Once step data leaves INIT, it builds SfRoleAdapter: a title row, then one
 * TemplateViewHolder per step, each with its own ConcatAdapter of role rows, an add-participants
 * header, a contact list or an empty placeholder, and a tips row. Each bind creates an
 * SfStepManager for that step. Tapping a role or the add button stores that manager in stepManager
 * before a picker activity starts, and the result callbacks apply the selection through it. Next
 * checks the roles and assignees through SfStepsHelper, then adds either an account-connection
 * fragment or a details fragment on the back stack.
 */
package com.belrazo.binder.ui.flowlibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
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
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.MyProfileInteractorImpl
import com.google.android.material.card.MaterialCardView
import com.google.android.material.divider.MaterialDivider
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.feed.model.ContactInfo
import app.ui.util.DdrUtil
import app.flow.CreateFlowViewModel
import app.flow.LoadState
import app.invite2.CreateProjectAdapter
import app.model.User
import app.model.UserTeam
import app.model.Workflow
import app.mvp.MxFragment
import parcel.ParcelUtils
import app.session.SessionHolder
import action.await.SfStepsHelper
import action.await.ShadowFlowStepData
import action.await.ShadowFlowVariable
import theme.ThemeColors
import app.image.ImePadding
import app.image.UserNames

class AssignSFRolesFragment : MxFragment() {

    /**
     * Shows the title row plus one row per step. It is set in onViewCreated and used by
     * proceedToNext to scroll, so proceedToNext must not run before the view exists.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Replaced by a fresh adapter each time the step-data status leaves INIT.
     */
    private lateinit var roleAdapter: SfRoleAdapter
    /**
     * Taken from the activity's ViewModelProvider, so fragments of the same activity that ask the
     * same way share this instance and its flowList.
     */
    private lateinit var viewModel: CreateFlowViewModel

    /**
     * Stays null until onCreateOptionsMenu runs; until then updateNextMenu changes nothing.
     */
    private var nextMenuItem: MenuItem? = null
    /**
     * Registered as a field initializer, so registration happens before the fragment is started,
     * as the Activity Result API requires. Role picks come back through onSelectUserResult.
     */
    private val selectUserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::onSelectUserResult)
    /**
     * The manager of the step whose row last started a picker. onSelectClicked and onAddEpClicked
     * set it before launching, so both the launch extras and the later result apply to that step.
     * While it is null, every tryOnStepManager call does nothing.
     */
    private var stepManager: SfStepManager? = null
    /**
     * Participant picks from InviteActivity come back through onContactsSelected.
     */
    private val addViewersLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::onContactsSelected)

    /**
     * Rebuilds the menu with a single Next item, group 3 and id 1000, backed by an
     * ActionButtonView. Taps on that action view go to onNextClicked, which calls proceedToNext.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        val nextItem: MenuItem? = menu.add(3, 1000, 0, R.string.Next)
        nextMenuItem = nextItem
        if (nextItem != null) {
            val actionMenuView = ActionButtonView(requireContext())
            actionMenuView.setText(getString(R.string.Next))
            actionMenuView.setOnClickListener { view -> onNextClicked(view) }
            nextItem.actionView = actionMenuView
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Enables the Next action view as soon as it exists.
        updateNextMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(com.belrazo.mepsdk.R.layout.fragment_flow_assign_sf_roles, container, false)
        return mRootView
    }

    /**
     * Items in any group other than Menu.NONE go straight to super. For the rest, id 1000 is the
     * Next id used in onCreateOptionsMenu.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId != Menu.NONE) {
            return super.onOptionsItemSelected(item)
        }
        val id = item.itemId
        if (id == 1000) {
            proceedToNext()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs the block with stepManager as its receiver only when a manager has been chosen.
     * Otherwise it returns silently, so callers need no null check of their own.
     */
    private inline fun tryOnStepManager(block: SfStepManager.() -> Unit) {
        stepManager?.run(block)
    }

    private fun onNextClicked(view: View) {
        // Handle next button click
        proceedToNext()
    }

    /**
     * Opens InviteActivity with the chosen step's current contacts, plus every role assignee of
     * that step as initial members. The caller must set stepManager first; without it, contacts is
     * null and only the blank placeholder user is sent.
     */
    private fun performAddViewers() {
        Log.d("AssignSFRolesFragment", "performAddViewers: ")
        val context = getContext()

        val contacts = stepManager?.contactsAdapter?.members
        val intent = InviteActivity.buildIntent(context, contacts, 30)
        intent.putExtra("arg_contains_myself", true)
        intent.putExtra("is_show_invite_user_in_contacts_list", true)
        // No role name is passed, so no role is excluded and every assignee of the step is listed.
        val initialMembers = buildInitialMembers()
        if (!initialMembers.isEmpty()) {
            intent.putParcelableArrayListExtra("initial_members", initialMembers)
        }
        addViewersLauncher.launch(intent)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun handleSelectEPs(selectedEPs: List<ContactInfo<*>>?) {
        Log.d("AssignSFRolesFragment", "handleSelectEPs: ")
        if (selectedEPs == null) return
        tryOnStepManager {
            // The empty placeholder comes out first, so it cannot stay next to the contact rows.
            emptyAdapter?.let(concatAdapter::removeAdapter)
            sfStepData.extraParticipants.addAll(selectedEPs)
            contactsAdapter?.let {
                // The tips row is always last, so size minus one places the contacts just before
                // it. Example: after the placeholder is removed, [roles, header, tips] has size 3,
                // so the contacts go in at index 2.
                val index = concatAdapter.adapters.size - 1
                concatAdapter.addAdapter(index, it)
                contactsAdapter?.notifyDataSetChanged()
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun handleSelectUser(roleName: String?, selectedUsers: ContactInfo<*>) {
        Log.d("AssignSFRolesFragment", "handleSelectUser: roleName=$roleName, selectedUsers=$selectedUsers")
        if (roleName == null) return
        // The email check covers only User picks. A team pick passes even when the role needs an
        // email, and buildAlertText later reports other rule breaks on the row.
        if (stepManager?.isRoleRequired(roleName) == true && selectedUsers.item is User && TextUtils.isEmpty(selectedUsers.email)) {
            // The role needs an email address but the selected user has none
            AndroidUtils.showSignerNoEmailDialog(requireContext())
            return
        }
        tryOnStepManager { assignUser(roleName, selectedUsers) }
    }

    /**
     * Only RESULT_OK is handled. A cancelled picker leaves the step unchanged.
     */
    private fun onContactsSelected(res: ActivityResult) {
        if (res.resultCode == Activity.RESULT_OK) {
            // On API 33 and above, the class-typed getter is used. Older releases fall back to the
            // deprecated untyped one.
            val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                res.data?.getParcelableArrayListExtra("contacts", ContactInfo::class.java)
            } else {
                @Suppress("DEPRECATION")
                res.data?.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
            }
            handleSelectEPs(list)
        }
    }

    /**
     * A RESULT_OK result must carry data and an "arg_contact_info" extra. If either is missing,
     * the !! throws.
     */
    private fun onSelectUserResult(res: ActivityResult) {
        if (res.resultCode == Activity.RESULT_OK) {
            val data = res.data!!
            val selectedUser = data.getParcelableExtra<ContactInfo<*>>("arg_contact_info")!!
            // Read back from the result. If it is absent, handleSelectUser ignores the pick.
            val roleName = data.getStringExtra("role_name")
            handleSelectUser(roleName, selectedUser)
        }
    }

    /**
     * Runs three checks in order and stops at the first that applies: scroll to a step that still
     * needs attention, show the assignee dialog, or open the next screen.
     */
    private fun proceedToNext() {
        val helper = SfStepsHelper
        // check first required sf role index
        val index = helper.indexOfMainRole(viewModel.flowList)
        // A non-negative result is an index into viewModel.flowList. Row 0 of the list is the
        // title, so step index 2 scrolls to adapter position 3.
        if (index != -1) {
            recyclerView.smoothScrollToPosition(index + 1)
            return
        }
        // check whether any assignee is still unresolved
        val assigned = helper.hasUnresolvedAssignee(viewModel.flowList)
        // When this returns true, the dialog is shown and navigation does not happen.
        if (assigned) {
            AndroidUtils.showSelectAssigneesDialog(requireContext())
            return
        }
        // open the next step
        val fm = parentFragmentManager
        val fragment: Fragment
        val tag: String
        // Either a pending verification or a required one leads to the account-connection step.
        // Only when both are false does the details step open.
        if (viewModel.hasPendingIdentityVerification() || viewModel.isIdvRequired()) {
            fragment = ConnectIntegrationAccountFragment.newInstance()
            tag = "connect_account"
        } else {
            fragment = AddDetailsFragment.newInstance()
            tag = "add_basic_info"
        }
        // Uses add, not replace, so this fragment stays under the new one. addToBackStack(null)
        // lets Back pop back to it.
        fm.beginTransaction()
            .add(com.belrazo.mepsdk.R.id.fragment_container, fragment, tag)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Starts SelectUserActivity for one role. The extras carry the chosen step's rules for that
     * role, so stepManager must already point at the step that owns the role.
     */
    private fun selectUser(name: String) {
        Log.d("AssignSFRolesFragment", "selectUser: name=$name")
        val context = requireContext()
        val intent = SelectUserActivity.createIntent(context, 31, 15)
        intent.putExtra("role_name", name)
        intent.putExtra("arg_contains_myself", true)
        intent.putExtra("is_show_invite_user_in_contacts_list", true)
        // These three values are null when stepManager is null, and they are passed on as they
        // are.
        val isAllowed = stepManager?.isRoleAllowed(name)
        val canAssignToTeam = stepManager?.canAssignToTeam(name)
        val selectType = stepManager?.getSelectType(name)
        intent.putExtra("arg_is_select_prepare_role", isAllowed)
        intent.putExtra("arg_role_can_assign_to_team", canAssignToTeam)
        intent.putExtra("contact_can_select_type", selectType)
        // Passing the role name leaves that role's own current assignee out of the initial
        // members.
        val initialMembers = buildInitialMembers(name)
        if (!initialMembers.isEmpty()) {
            intent.putParcelableArrayListExtra("initial_members", initialMembers)
        }
        selectUserLauncher.launch(intent)
    }

    /**
     * Changes only the action view's enabled state; the menu item itself keeps its state.
     */
    private fun updateNextMenu(isNextEnabled: Boolean) {
        Log.d("AssignSFRolesFragment", "updateNextMenu: enabled=$isNextEnabled")
        val view = nextMenuItem?.actionView
        view?.isEnabled = isNextEnabled
    }

    /**
     * Builds the list in this order: a wrapped blank User, then the chosen step's participant
     * contacts, then the assignee of each role whose name differs from name. Users are wrapped as
     * UserObjectVO and teams as UserTeamVO; any other item type is skipped.
     */
    private fun buildInitialMembers(name: String? = null): ArrayList<Parcelable> {
        val initMembers = ArrayList<Parcelable>()
        // Because of this first element, the returned list always has at least one entry.
        initMembers.add(ParcelUtils.wrap(UserObjectVO.from(User())))
        tryOnStepManager {
            contactsAdapter?.members?.forEach {
                if (it.item is User) {
                    initMembers.add(ParcelUtils.wrap(UserObjectVO.from(it.item as User)))
                } else if (it.item is UserTeam) {
                    initMembers.add(ParcelUtils.wrap(UserTeamVO.from(it.item as UserTeam)))
                }
            }
        }
        tryOnStepManager {
            // A role with no assignee adds nothing. With name null, every named role's assignee is
            // added.
            sfStepData.data.variables?.forEach {
                if (it.name != name) {
                    val contactInfo = it.userOrTeam
                    val item = contactInfo?.item
                    if (item is User) {
                        initMembers.add(ParcelUtils.wrap(UserObjectVO.from(item)))
                    } else if (item is UserTeam) {
                        initMembers.add(ParcelUtils.wrap(UserTeamVO.from(item)))
                    }
                }
            }
        }
        return initMembers
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        ImePadding.padBottomForIme(mRootView)
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        recyclerView = view.findViewById(R.id.rv_sf)
        // INIT shows the floating view. Any other status hides it and installs a new
        // SfRoleAdapter, so each status change rebuilds every step row from viewModel.flowList.
        viewModel.sfDataStatusLiveData.observe(viewLifecycleOwner) { status ->
            when (status) {
                LoadState.INIT -> {
                    ensureFloatView()
                }
                else -> {
                    hideFloatingView()
                    // The adapter reads viewModel.flowList once, when it is constructed.
                    roleAdapter = SfRoleAdapter()
                    recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                    recyclerView.adapter = roleAdapter
                }
            }
        }
        // Called after observe, so status changes from this load are delivered to the observer
        // above.
        viewModel.initSFStepData()
    }

    @SuppressLint("NotifyDataSetChanged")
    inner class SfRoleAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Fixed when the adapter is constructed. A later change to the flow list needs a new
         * adapter.
         */
        private val roles: List<ShadowFlowStepData> = viewModel.flowList

        /**
         * Returns the warning for a role's current assignee, or null when nothing is assigned or
         * no rule is broken. The first matching branch wins. Example: a client team on a role with
         * isNeedInternal true and isDisableGroup false gives Assign_role_alert_client.
         */
        private fun buildAlertText(
            variable: ShadowFlowVariable
        ): String? {
            val contact = variable.userOrTeam ?: return null
            val item = contact.item
            var errorText: String? = null
            if (item is UserTeam) {
                val isClientTeam = item.isClientGroup
                // When groups are disabled and the role needs an internal assignee, the combined
                // message wins, whether or not the team is a client team.
                if (variable.isDisableGroup && variable.isNeedInternal) {
                    errorText = getString(R.string.Assign_role_alert_team_client)
                } else if (variable.isNeedInternal && isClientTeam) {
                    errorText = getString(R.string.Assign_role_alert_client)
                } else if (variable.isDisableGroup) {
                    errorText = if (isClientTeam) getString(R.string.Assign_role_alert_client_group) else getString(
                        R.string.Assign_role_alert_team
                    )
                }
            } else if (item is User) {
                val isGuest = item.isGuest
                // A guest fails an internal-only role before the email rule is checked. A missing
                // email matters only when the role has isNeedEmail set.
                if (variable.isNeedInternal && isGuest) {
                    errorText = getString(R.string.Assign_role_alert_client)
                } else if (variable.isNeedEmail && TextUtils.isEmpty(item.email)) {
                    errorText = getString(R.string.ds_signer_without_eamil_message)
                }
            }
            return errorText
        }

        override fun getItemCount(): Int {
            // The extra item is the title row at position 0.
            return roles.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            // Title rows use view type 1. Steps use the default type from super, which is 0 in
            // RecyclerView.Adapter.
            return if (position == 0) 1 else super.getItemViewType(position)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TemplateViewHolder) {
                // Shifts the position by one past the title. With 3 steps, positions 1 to 3 bind
                // roles[0] to roles[2], and only position 3 gets lastOne true, which hides its
                // divider.
                holder.bindStep(roles[position - 1], position == roles.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                val view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.list_item_sf_flow_roles_title, parent, false)
                TitleViewHolder(view)
            } else {
                val itemView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.list_item_sf_flow_template_roles, parent, false)
                TemplateViewHolder(itemView)
            }
        }

        /**
         * A holder with no behavior, reused for all static rows: the title, the empty placeholder,
         * the add header and the tips.
         */
        inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

        /**
         * Lists one step's extra participants, built on CreateProjectAdapter with its member
         * controls turned off.
         */
        inner class ContactsAdapter(context: Context, data: List<ContactInfo<*>>) :
            CreateProjectAdapter(context, data) {

            init {
                // Runs once, when the adapter is created.
                setMembersEnabled(false)
            }

            override fun getItemCount(): Int {
                // Reports 0 rows when members is null, so the empty case never indexes the list.
                return members?.size ?: 0
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val contactInfo = members[position]
                if (holder is CreateProjectAdapter.MemberViewHolder) {
                    // The third argument is false only for the last row; for every other row it is
                    // true.
                    holder.bindContact(contactInfo, position, position != itemCount - 1)
                }
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): RecyclerView.ViewHolder {
                val inflater = LayoutInflater.from(context)
                val itemView = inflater.inflate(R.layout.create_project_list_item, parent, false)
                return this.MemberViewHolder(itemView, true, true)
            }
        }

        /**
         * Always shows exactly one placeholder row. The step's manager adds and removes it from
         * the ConcatAdapter as participants come and go.
         */
        inner class EmptyEpAdapter() : RecyclerView.Adapter<TitleViewHolder>() {
            override fun getItemCount(): Int {
                return 1
            }

            override fun onBindViewHolder(
                holder: TitleViewHolder,
                position: Int
            ) {
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): TitleViewHolder {
                val view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.list_item_sf_ep_empty, parent, false)
                return TitleViewHolder(view)
            }
        }

        /**
         * One header row with an add button. The manager is fixed per adapter instance, so the
         * button always targets the step it was built for.
         */
        inner class AddEpHeaderAdapter(
            private val adapterManager: SfStepManager
        ) : RecyclerView.Adapter<TitleViewHolder>() {

            override fun getItemCount(): Int {
                return 1
            }

            override fun onBindViewHolder(
                holder: TitleViewHolder,
                position: Int
            ) {
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): TitleViewHolder {
                val view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.list_item_sf_ep_title, parent, false)
                // Wired once when the view is created; it does not depend on position.
                view.findViewById<Button>(R.id.btn_add_ep).setOnClickListener {
                    onAddEpClicked(it)
                }
                return TitleViewHolder(view)
            }

            private fun onAddEpClicked(view: View) {
                // Points stepManager at this step before performAddViewers reads it for contacts
                // and initial members.
                stepManager = adapterManager
                performAddViewers()
            }
        }

        /**
         * One row for each role variable of the manager's step, read live from sfStepData.
         */
        inner class RoleListAdapter(val adapterManager: SfStepManager) : RecyclerView.Adapter<RoleListAdapter.RoleViewHolder>() {

            override fun getItemCount(): Int {
                return adapterManager.sfStepData.data.variables.size
            }

            override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
                holder.bind(position)
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): RoleViewHolder {
                val view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.list_item_flow_roles, parent, false)
                return RoleViewHolder(view)
            }

            /**
             * Binds one role row. The select area, badges, remove icon and error card are all
             * looked up once per holder.
             */
            inner class RoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                private val roleNameView = itemView.findViewById<AppCompatTextView>(R.id.tv_role_name)
                private val selectLayout = itemView.findViewById<View>(R.id.layout_select)
                private val userNameView = itemView.findViewById<TextView>(R.id.tv_user_name)
                private val externalBadge = itemView.findViewById<View>(R.id.iv_external_badge)
                private val teamIndicator = itemView.findViewById<View>(R.id.team_indicator)
                private val removeIcon = itemView.findViewById<ImageView>(R.id.iv_remove)
                private val errorLayout = itemView.findViewById<MaterialCardView>(R.id.error_layout)
                private val errorMessageView = itemView.findViewById<AppCompatTextView>(R.id.tv_error_msg)

                private var divider = itemView.findViewById<View>(R.id.divider)

                init {
                    // Set once per holder. The role is read from the view's tag at click time, so
                    // a recycled holder uses the role it was last bound to.
                    selectLayout.setOnClickListener {
                        onSelectClicked(it)
                    }
                }

                private fun onSelectClicked(view: View) {
                    stepManager = adapterManager
                    // The tag is the role name that bind stores, so the cast holds for any bound
                    // row.
                    selectUser(view.tag as String)
                }

                /**
                 * The team argument must be a UserTeam, or the cast throws.
                 */
                private fun onTeamClicked(team: Any?, view: View) {
                    startActivity(
                        TeamMemberListActivity.createIntent(
                            requireContext(),
                            team as UserTeam
                        )
                    )
                }

                /**
                 * All three removal handlers clear the role through the step manager in the same
                 * way, then refresh the role list.
                 */
                private fun onRemoveTeamRole(variable: ShadowFlowVariable, view: View) {
                    adapterManager.clearUser(variable.name)
                }

                private fun onRemoveUserRole(variable: ShadowFlowVariable, view: View) {
                    adapterManager.clearUser(variable.name)
                }

                private fun onRemoveEmptyRole(variable: ShadowFlowVariable, view: View) {
                    adapterManager.clearUser(variable.name)
                }

                /**
                 * Sets the assignee line by assignment type: team, user, a role with nothing
                 * assigned that uses defaults, or a role with nothing assigned at all. Then it
                 * applies the text style, the error state and the divider.
                 */
                fun bind(position: Int, showDivider: Boolean = true) {
                    val variable = adapterManager.sfStepData.data.variables[position]
                    // Stored for onSelectClicked, which turns it into the role name for the
                    // picker.
                    selectLayout.tag = variable.name

                    val contact = variable.userOrTeam
                    val item = contact?.item
                    // Teams get a tappable indicator that opens their member list. The external
                    // badge appears only for client groups.
                    if (item is UserTeam) {
                        userNameView.text = item.groupName
                        externalBadge.visibility = if (item.isClientGroup) View.VISIBLE else View.GONE
                        teamIndicator.visibility = View.VISIBLE
                        teamIndicator.setOnClickListener {
                            onTeamClicked(item, it)
                        }
                        removeIcon.visibility = View.VISIBLE
                        removeIcon.setOnClickListener {
                            onRemoveTeamRole(variable, it)
                        }
                    } else if (item is User) {
                        // Users show their fallback name, and the external badge appears only for
                        // guests.
                        userNameView.text = UserNames.getFallbackUserName(item)
                        externalBadge.visibility = if (item.isGuest) View.VISIBLE else View.GONE
                        teamIndicator.visibility = View.GONE
                        removeIcon.visibility = View.VISIBLE
                        removeIcon.setOnClickListener {
                            onRemoveUserRole(variable, it)
                        }
                    } else {
                        // check ddr
                        if (item == null) {
                            // A role with nothing assigned and isDdr set shows default values from
                            // DdrUtil instead of the plain Select prompt. It is still removable,
                            // and clearUser resets isDdr, which turns it back into a plain prompt.
                            if (variable.isDdr) {
                                val defaultUser = variable.defaultUserId
                                val stepData: ShadowFlowStepData = adapterManager.sfStepData
                                val step = stepData.step
                                val ddrWf = Workflow(step.objectId, step.workflow)
                                // The text width passed in is the screen width minus dimen_115
                                // pixels. Row 0 of the step's workflow is used, with the
                                // secondary-container text color and the error color as the two
                                // colors.
                                DdrUtil.applyVariableSpansDefaults(
                                    defaultUser,
                                    false,
                                    ddrWf,
                                    step,
                                    0,
                                    ThemeColors.resolveColor(userNameView, R.attr.colorOnSecondaryContainer),
                                    ThemeColors.resolveColor(userNameView, R.attr.colorError),
                                    true,
                                    userNameView,
                                    resources.displayMetrics.widthPixels - resources.getDimension(R.dimen.dimen_115).toInt(),
                                    0,
                                    resources.getDimension(R.dimen.dimen_20)
                                )
                                externalBadge.visibility = View.GONE
                                teamIndicator.visibility = View.GONE
                                removeIcon.visibility = View.VISIBLE
                                removeIcon.setOnClickListener {
                                    onRemoveEmptyRole(variable, it)
                                }

                            } else {
                                // A role that is unassigned and not under DDR shows the Select
                                // prompt, with no badge, indicator or remove icon.
                                userNameView.text = getString(com.belrazo.mepsdk.R.string.Select_x)
                                externalBadge.visibility = View.GONE
                                teamIndicator.visibility = View.GONE
                                removeIcon.visibility = View.GONE
                            }
                        }
                    }
                    // Rows with an assignee use the body style, and empty rows use the label
                    // style.
                    TextViewCompat.setTextAppearance(
                        userNameView,
                        if (item != null) R.style.M3_Body_Medium else R.style.M3_Label_Large
                    )
                    roleNameView.text = variable.label
                    // Rebuilds the error state on every bind, so a fixed assignment clears an old
                    // warning the next time the row is bound.
                    val errorText = buildAlertText(variable)
                    // These casts need both backgrounds to be GradientDrawable instances, or they
                    // throw.
                    val background = selectLayout.background as GradientDrawable
                    val teamIndicatorBg = teamIndicator.background as GradientDrawable
                    if (TextUtils.isEmpty(errorText)) {
                        // The result is also stored on the variable, so code holding the step data
                        // can see whether the row shows a warning.
                        variable.hasErrorMessage = false
                        errorLayout.visibility = View.GONE

                        teamIndicator.isEnabled = true

                        background.setColor(ThemeColors.resolveColor(selectLayout, R.attr.colorSecondaryContainer))
                        teamIndicatorBg.setColor(ThemeColors.resolveColor(teamIndicator, R.attr.colorSecondaryContainer))
                        userNameView.setTextColor(ThemeColors.resolveColor(userNameView, R.attr.colorOnSecondaryContainer))
                    } else {
                        variable.hasErrorMessage = true
                        errorLayout.visibility = View.VISIBLE
                        errorMessageView.text = errorText

                        // In the error state, both backgrounds get this fixed literal color
                        // instead of a theme color.
                        background.setColor(Color.parseColor("#1F1F1F1F"))
                        teamIndicatorBg.setColor(Color.parseColor("#1F1F1F1F"))
                        // Disables the team indicator while a warning shows; it is enabled again
                        // when the warning clears.
                        teamIndicator.isEnabled = false
                        userNameView.setTextColor(ThemeColors.resolveColor(userNameView, R.attr.colorOnDisabled))
                    }
                    // Every current caller uses the default, so the divider is shown.
                    divider.visibility = if (showDivider) View.VISIBLE else View.GONE
                }
            }
        }

        /**
         * Always one static tips row, kept as the last adapter of each step's ConcatAdapter.
         */
        inner class TipsAdapter() : RecyclerView.Adapter<TitleViewHolder>() {
            override fun getItemCount(): Int {
                return 1
            }

            override fun onBindViewHolder(
                holder: TitleViewHolder,
                position: Int
            ) {
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): TitleViewHolder {
                val view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.list_item_sf_tips, parent, false)
                return TitleViewHolder(view)
            }
        }

        /**
         * One step row: cover, title, and a nested role list. Its ConcatAdapter is rebuilt on
         * every bind.
         */
        inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val cover = itemView.findViewById<MXCoverView>(R.id.cover)
            private val title = itemView.findViewById<FlexibleRichTextView>(R.id.title)
            private val rolesList = itemView.findViewById<RecyclerView>(R.id.rv_sf_template_roles)
            private val divider = itemView.findViewById<MaterialDivider>(R.id.sf_divider)
            /**
             * Created once per holder and emptied at the start of each bindStep, so a recycled
             * holder never keeps another step's sections.
             */
            private val concatAdapter = ConcatAdapter()

            init {
                title.setMaxLines(2)
                title.setEllipsize(TextUtils.TruncateAt.END)
                rolesList.layoutManager = LinearLayoutManager(requireContext())
                rolesList.adapter = concatAdapter
            }

            fun bindStep(
                sfStepData: ShadowFlowStepData,
                lastOne: Boolean
            ) {
                // The cover URL is https, plus the session host, plus the thumbnail path. An empty
                // thumbnail gives Uri.EMPTY.
                CoverLoader.showUriCover(
                    cover,
                    if (!TextUtils.isEmpty(sfStepData.data.thumbnail)) Uri.parse(
                        "https://" + SessionHolder.getSession().host + sfStepData.data.thumbnail
                    ) else Uri.EMPTY
                )
                divider.setVisibility(if (lastOne) View.GONE else View.VISIBLE)
                val input = sfStepData.data.name
                // Whether the current user is a guest, as given by the profile permissions; passed
                // to DdrUtil for the title text.
                val isGuest: Boolean =
                    MyProfileInteractorImpl.getInstance().permissions.isGuest()
                // The !! below throws when the view model has no binder or the binder has no
                // workflow.
                val step: Workflow? = viewModel.getBinder()?.workflow
                title.setText(
                    DdrUtil.convertWorkflowContent(
                        input,
                        isGuest, step!!, null,
                        ThemeColors.resolveColor(title, R.attr.colorSurfaceContainerLow),
                        ThemeColors.resolveColor(title, R.attr.colorOnSurface),
                        ThemeColors.resolveColor(title, R.attr.colorError)
                    )
                )
                // wrap step data
                concatAdapter.adapters.forEach { concatAdapter.removeAdapter(it) }
                // Each bind creates a new manager for this step. Taps read whichever manager the
                // row's adapters captured.
                val stepManager = SfStepManager(sfStepData, concatAdapter)
                val roleAdapter = RoleListAdapter(stepManager)
                // The manager's adapter fields are filled here, after construction. Until then,
                // assignUser and clearUser refresh nothing.
                stepManager.rolesAdapter = roleAdapter
                concatAdapter.addAdapter(roleAdapter)
                // EP section: empty placeholder, contacts and add button
                val emptyAdapter = EmptyEpAdapter()
                stepManager.emptyAdapter = emptyAdapter
                // Fed from the step's extraParticipants, the same list that handleSelectEPs adds
                // to.
                val contactsAdapter = ContactsAdapter(requireContext(), sfStepData.extraParticipants)
                stepManager.contactsAdapter = contactsAdapter

                contactsAdapter.setMemberListener(object : CreateProjectAdapter.OnMembersChangeListener {
                    override fun onAddMembers(mDatas: MutableList<ContactInfo<Any>>?) {
                        // nothing
                    }

                    override fun onRemoveMember(contactInfo: ContactInfo<*>?) {
                        // Once the last participant is removed, the placeholder goes back in just
                        // before the tips row. Example: [roles, header, contacts, tips] has size
                        // 4, so it goes in at index 3.
                        if (contactsAdapter.getItemCount() <= 0) {
                            val tipsAdapter = emptyAdapter
                            val index = concatAdapter.adapters.size - 1
                            concatAdapter.addAdapter(index, tipsAdapter)
                        }
                    }
                })

                // Final order: role rows, add header, then either contacts or the empty
                // placeholder, then tips.
                concatAdapter.addAdapter(AddEpHeaderAdapter(stepManager))
                // add contacts list, tips
                if (contactsAdapter.getItemCount() > 0) {
                    concatAdapter.addAdapter(contactsAdapter)
                    concatAdapter.addAdapter(TipsAdapter())
                } else {
                    concatAdapter.addAdapter(emptyAdapter)
                    concatAdapter.addAdapter(TipsAdapter())
                }
            }
        }
    }

    /**
     * Holds one step's data and its ConcatAdapter, plus the section adapters that bindStep
     * assigns. It is the object the picker results act on through stepManager.
     */
    inner class SfStepManager(
        val sfStepData: ShadowFlowStepData,
        val concatAdapter: ConcatAdapter
    ) {
        /**
         * Null until bindStep wires them; the calls that use them go through ?. and do nothing
         * before that.
         */
        var rolesAdapter: SfRoleAdapter.RoleListAdapter? = null
        var contactsAdapter: SfRoleAdapter.ContactsAdapter? = null
        var emptyAdapter: SfRoleAdapter.EmptyEpAdapter? = null

        /**
         * Returns the first role whose name matches, or null. Every query below treats a missing
         * role as false.
         */
        private fun findRole(roleName: String): ShadowFlowVariable? {
            return sfStepData.data.variables.find { it.name == roleName }
        }

        @SuppressLint("NotifyDataSetChanged")
        fun assignUser(roleName: String, user: ContactInfo<*>) {
            val role = findRole(roleName)
            if (role != null) {
                role.userOrTeam = user
                role.isFollowMainRole = false
                role.isDdr = false
            }
            rolesAdapter?.notifyDataSetChanged()
        }

        /**
         * Teams are allowed unless the role disables groups.
         */
        fun canAssignToTeam(roleName: String): Boolean {
            val role = findRole(roleName)
            return role != null && !role.isDisableGroup
        }

        /**
         * Starts from 5 for an internal-only role and 15 otherwise. When teams are not allowed,
         * bits 4 and 8 are cleared: 15 becomes 3 and 5 becomes 1.
         */
        fun getSelectType(roleName: String): Int {
            val isAllowed = isRoleAllowed(roleName)
            val canAssignToTeam = canAssignToTeam(roleName)
            var selectType = if (isAllowed) {
                5
            } else {
                15
            }
            if (!canAssignToTeam) {
                // drop the selectable types that are not allowed when teams cannot be assigned
                selectType = selectType and 0xc.inv()
            }
            return selectType
        }

        /**
         * True only when the role exists and needs an email.
         */
        fun isRoleRequired(roleName: String): Boolean {
            val role = findRole(roleName)
            return role != null && role.isNeedEmail
        }

        /**
         * True only when the role exists and needs an internal assignee.
         */
        fun isRoleAllowed(roleName: String): Boolean {
            val role = findRole(roleName)
            return role != null && role.isNeedInternal
        }

        @SuppressLint("NotifyDataSetChanged")
        fun clearUser(roleName: String) {
            val role = findRole(roleName)
            if (role != null) {
                role.userOrTeam = null
                role.isFollowMainRole = false
                role.isDdr = false
                // Resets the stored string value to empty, along with the assignee.
                role.stringValue = ""
            }
            rolesAdapter?.notifyDataSetChanged()
        }
    }

    companion object {
        fun newInstance(): Fragment {
            return AssignSFRolesFragment()
        }
    }
}

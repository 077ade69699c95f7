/*
 * Lets a workspace's members be managed from one scrolling list, where a ConcatAdapter stacks five
 * section adapters: pending requests, share link, roles, members with roles and members without.
 * onCreate obtains a BinderViewModel scoped to the host activity and keyed by the "binder_id"
 * argument, so it must run before onCreateView, which builds the sections and observes the view
 * model's LiveData. Taps reach listener objects that call the view model or the navigator. Results
 * come back as status values that toggle a progress view, show snackbars or open dialogs.
 * Navigation happens only once setNavigatorOrNull has supplied a FragmentShower.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.ResultCallback2
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import contract.PickFileContract
import dialog.AlertDialogBuilder
import app.feed.model.ContactInfo
import flow.Invitees
import app.image.BinderActionUtil
import app.image.FormFieldState
import app.image.VideoLimit
import media.ActivityResult
import media.ActivityResultLauncher
import app.members.BinderViewModel
import app.members.BinderViewModelFactory
import app.members.FragmentShower
import app.members.MemberListAdapter
import app.members.PendingRequestsAdapter
import app.members.RoleItemData
import app.members.RoleListAdapter
import app.members.RoleListener
import app.members.UserActionListener
import app.members.WorkspaceLinkAdapter
import app.model.BoardUserGroup
import app.model.User
import app.model.UserTeam
import app.model.WorkflowRole
import app.mvp.MxFragment

/**
 * Fragment for workspace member management with role-based organization.
 * Displays:
 * 1. Pending approval requests
 * 2. Workspace share link section
 * 3. Roles section
 * 4. Assignee section (users with roles)
 * 5. Viewer section (users without roles)
 */
class WorkspaceMembersFragment : MxFragment() {
    /**
     * Scoped to the host activity in onCreate, so another fragment of that activity asking for
     * BinderViewModel gets this same instance and sees the same state.
     */
    private lateinit var viewModel: BinderViewModel

    /**
     * Section adapters are recreated in each onCreateView and captured by the observers registered
     * there; touching them before the first view exists throws, since they are lateinit.
     */
    private lateinit var requestingUsersSectionAdapter: PendingRequestsAdapter
    private lateinit var shareLinkAdapter: WorkspaceLinkAdapter
    private lateinit var rolesSectionAdapter: RoleListAdapter
    private lateinit var assigneeMembersAdapter: MemberListAdapter
    private lateinit var viewerMembersAdapter: MemberListAdapter
    /**
     * Null until setNavigatorOrNull is called; every navigation call goes through ?., so taps that
     * open another fragment are silently ignored while it is null.
     */
    private var navigator: FragmentShower? = null
    /**
     * Set just before the contact picker launches; handleContactPickResult drops any result while
     * it is still null.
     */
    private var selectedUser: BoardUserGroup? = null
    /**
     * Guards shareWorkspaceLink against starting a second fetch before the first one's callback
     * has cleared it.
     */
    private var isSharingLink = false

    /**
     * Created once per fragment instance, so it outlives each view; onCreateView empties and
     * refills it.
     */
    private val concatAdapter = ConcatAdapter()
    /**
     * Registered during construction, as the Activity Result API requires registration before the
     * fragment is created; every result is handed to handleContactPickResult.
     */
    private val contactPickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            PickFileContract(),
        ) { activityResult -> handleContactPickResult(activityResult) }

    /**
     * Handles approve and remove actions on requesting users
     */
    private val requestingUserListener =
        object : UserActionListener {
            // Approval ends one of three ways: blocked by the member limit, invited directly
            // through the view model, or passed to InviteRequestingUserFragment.
            override fun onUserAdded(user: BoardUserGroup) {
                // Check members limit
                val currentMembersCount = viewModel.members.size
                val membersLimit = VideoLimit.getMaxMembers()
                // A limit of zero or below disables the check; otherwise approval is blocked once
                // the current count has reached the limit (e.g. limit 10 blocks at 10 members),
                // since `..` includes the upper bound.
                if (membersLimit in 1L..currentMembersCount) {
                    // Members limit reached - show dialog and abort
                    AlertDialogBuilder(requireContext())
                        .setTitle(R.string.Unable_to_approve)
                        .setMessage(
                            getString(
                                R.string.Maximum_members_limit_reached_n_n,
                                currentMembersCount,
                                membersLimit,
                            ),
                        ).setPositiveButton(R.string.Dismiss, null)
                        .show()
                    // Returning here means neither the direct invite nor the next screen is
                    // reached.
                    return
                }

                // Invite directly when the user has an id and there are no roles to assign
                if (!user.userId.isNullOrEmpty()) {
                    // Read once from the LiveData, so it is null before the first value arrives;
                    // null counts as empty and leads to a direct invite.
                    val unassignedRoles = viewModel.unassignedRoles.value
                    if (unassignedRoles.isNullOrEmpty()) {
                        viewModel.inviteMember(user)
                        return
                    }
                }

                // Reached when the user has no id, or when the unassigned-role list is non-empty.
                navigator?.showFragment(
                    InviteRequestingUserFragment.newInstance(user),
                    "Invite_Requesting_User",
                )
            }

            override fun onUserRemoved(user: BoardUserGroup) {
                // This listener asks for no confirmation before removal.
                viewModel.removeUser(user)
            }
        }

    /**
     * Handles delete, rename and invite taps from the roles section; its private helpers build the
     * dialogs with the fragment's context and inflater.
     */
    private val roleListener =
        object : RoleListener {
            // A role is deleted only when the view model counts no members in it; any positive
            // count shows the blocking dialog instead. Example: a count of 2 shows the dialog and
            // leaves the role in place.
            override fun onDelete(role: RoleItemData) {
                val roleMemberCount = viewModel.countRoleMembers(role.role)
                if (roleMemberCount <= 0) {
                    viewModel.deleteRole(role.role)
                } else {
                    showCannotDeleteRoleDialog()
                }
            }

            // The current label prefills the dialog, so it opens in rename mode unless the label
            // is null or empty, in which case it shows the Add wording.
            override fun onRename(role: WorkflowRole) {
                showRoleNameDialog(
                    role.getRoleLabel(),
                    RoleRenameCallback(this@WorkspaceMembersFragment, role),
                )
            }

            override fun onInviteClick() {
                navigator?.showFragment(
                    AssignWorkflowRolesFragment.newInstance(),
                    "Assign_Workflow_Roles",
                )
            }

            private fun showCannotDeleteRoleDialog() {
                // Not cancelable, so the Dismiss button is the only way to close it.
                AlertDialogBuilder(requireContext())
                    .setTitle(R.string.Cannot_delete_role)
                    .setMessage(R.string.Cannot_delete_this_role_Please_assign_its_actions)
                    .setPositiveButton(
                        R.string.Dismiss,
                    ) { dialog: DialogInterface?, which: Int ->
                        onCannotDeleteDismissed(
                            dialog,
                            which,
                        )
                    }.setCancelable(false)
                    .show()
            }

            private fun onCannotDeleteDismissed(
                dialog: DialogInterface?,
                which: Int,
            ) {
            }

            /**
             * Shows a dialog for entering or editing a role name.
             * @param initialName Initial name to populate (null or empty for add, otherwise edit)
             * @param onResult Callback with the entered name, trimmed, called only when not empty
             */
            private fun showRoleNameDialog(
                initialName: String?,
                onResult: (String) -> Unit,
            ) {
                // A null or empty name selects Add for both title and button; anything else
                // selects Rename and preselects the text so typing replaces it.
                val isAdd = initialName.isNullOrEmpty()
                // Inflated with a null parent because the dialog, not a view group, hosts the
                // layout.
                val view =
                    layoutInflater.inflate(R.layout.layout_dialog_with_branding_edit, null)
                val etLabel = view.findViewById<EditText>(R.id.edit_dialog)
                if (!isAdd) {
                    etLabel.setText(initialName)
                    etLabel.selectAll()
                }

                val builder: AlertDialogBuilder =
                    AlertDialogBuilder(requireContext())
                        .setTitle(if (isAdd) R.string.Add else R.string.Rename)
                        .setView(view)
                        .setPositiveButton(
                            if (isAdd) R.string.Add else R.string.Rename,
                            DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                                this.onRoleNameConfirmed(
                                    etLabel,
                                    onResult,
                                    dialog,
                                    which,
                                )
                            },
                        )
                        .setNegativeButton(R.string.Cancel, null)
                // show() returns the live dialog so the watcher below can be bound to it; the show
                // listener runs when the dialog appears.
                val dialog: AlertDialog =
                    builder
                        .setOnShowListener { dialog1: DialogInterface? ->
                            this.onRoleNameDialogShown(
                                this@WorkspaceMembersFragment,
                                etLabel,
                                dialog1,
                            )
                        }.show()

                // Attached after show(), so the prefilled text set earlier does not reach the
                // watcher.
                etLabel.addTextChangedListener(RoleNameWatcher(dialog))
            }

            // Runs from the positive button and reads the field at click time, not its value when
            // the dialog opened.
            private fun onRoleNameConfirmed(
                etLabel: EditText,
                onResult: (String) -> Unit,
                dialog: DialogInterface?,
                which: Int,
            ) {
                // Trimming turns "  QA  " into "QA" and makes whitespace-only input empty.
                val name =
                    etLabel.text
                        .toString()
                        .trim()
                // Empty names are dropped without any message, so onResult never sees an empty
                // string.
                if (!TextUtils.isEmpty(name)) {
                    onResult.invoke(name)
                }
            }

            private fun onRoleNameDialogShown(
                fragment: WorkspaceMembersFragment,
                etLabel: EditText,
                dialogInterface: DialogInterface?,
            ) {
                UIDeviceHelper.hideKeyboardFromView(fragment.requireActivity(), etLabel)
            }
        }

    /**
     * One instance serves both member sections, so both adapters report taps to the same object.
     */
    private val memberListener = MemberActionListener(this)

    /**
     * Opens the workspace share link editor.
     */
    private fun editWorkspaceLink() {
        // Passes the id read from arguments, which is empty when the argument is missing.
        navigator?.showFragment(
            WorkspaceLinkFragment.newInstance(getBinderId()),
            "Edit_Workspace_Link",
        )
    }

    /**
     * Falls back to an empty string when arguments or the key are absent, so callers never get
     * null.
     */
    private fun getBinderId(): String = arguments?.getString("binder_id") ?: ""

    /**
     * Handle status changes with generic error messages
     */
    private fun handleStatus(status: Int) {
        // Statuses 0, 100 and 200 show nothing; 313 shows the no-internet dialog and every other
        // value the generic error dialog. Example: 404 shows the generic error.
        when (status) {
            0, 100, 200 -> {}
            313 -> AndroidUtils.showNoInternetDialog(requireContext(), null)
            else -> AndroidUtils.showGenericErrorDialog(requireContext())
        }
    }

    /**
     * Update progress indicator visibility based on status
     */
    private fun updateProgress(
        cpiProgress: View,
        status: Int,
    ) {
        // Visible only for status 100; every other status, 200 and errors alike, hides it, so each
        // update resets the view.
        cpiProgress.visibility =
            if (status == 100) View.VISIBLE else View.GONE
    }

    /**
     * Handle toolbar navigation click - close the activity
     */
    private fun onNavigationClick(v: View?) {
        // Finishes the whole host activity, not only this fragment.
        requireActivity().finish()
    }

    /**
     * Handle share link button click
     */
    private fun onShareClick(v: View?) {
        shareWorkspaceLink()
    }

    /**
     * Handle edit link button click
     */
    private fun onEditLinkClick(v: View?) {
        editWorkspaceLink()
    }

    /**
     * Launch user selection for role assignment
     */
    private fun launchUserSelection(from: BoardUserGroup) {
        // Looks up the user's form state by effective id; a missing entry leaves teamAllowed true
        // and internalUserOnly false.
        val formFieldState = viewModel.userRoleMap.get(from.effectiveId) as FormFieldState?
        val teamAllowed = if (formFieldState != null) formFieldState.isTeamSupported(false) else true
        // The internal-only flag is the inverse of isEnabled(), so a disabled form state sets it
        // to true.
        val internalUserOnly = if (formFieldState != null) !formFieldState.isEnabled() else false
        // Stored before launching so the result handler knows a pick was started from here.
        selectedUser = from
        contactPickerLauncher.launch(
            BinderActionUtil.createSelectContactsIntent(
                requireActivity(),
                viewModel.binder.objectId,
                selectedUser,
                false,
                false,
                true,
                null,
                false,
            ).apply {
                // These extras are added on top of the intent built by BinderActionUtil and carry
                // the two flags computed above.
                putExtra("is_team_supported", teamAllowed)
                putExtra("arg_is_internal_only", internalUserOnly)
            },
        )
    }

    /**
     * Handle contact pick result from contact selection activity
     */
    private fun handleContactPickResult(activityResult: ActivityResult) {
        // Results arriving with no selected user are ignored; the field is not saved with the
        // fragment's state, so it is null again after recreation.
        if (selectedUser == null) {
            return
        }
        // Parsing of the result is left to BinderActionUtil; the selection reaches
        // ContactSelectionCallback wrapped in ContactResultCallback.
        BinderActionUtil.handleContactPickResult(
            activityResult,
            viewModel.binder.objectId,
            ContactResultCallback(this, ContactSelectionCallback(this)),
        )
    }

    /**
     * Share workspace link via system share sheet
     */
    private fun shareWorkspaceLink() {
        // A second tap while a fetch is pending is ignored; both callbacks clear the flag, so the
        // next tap works after either outcome.
        if (isSharingLink) return

        isSharingLink = true
        viewModel.fetchShareUrl(
            object : ResultCallback2<String> {
                override fun onResult(url: String) {
                    // The URL goes into both subject and text, so targets that read either field
                    // receive it.
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, url)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url)
                    // When no app can handle plain-text sending, no chooser opens, but the flag is
                    // still cleared below.
                    if (sendIntent.resolveActivity(requireActivity().packageManager) != null) {
                        val shareIntent = Intent.createChooser(sendIntent, getString(R.string.Share))
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(shareIntent)
                    }
                    isSharingLink = false
                }

                override fun onError(
                    errorCode: Int,
                    errorMessage: String?,
                ) {
                    // Error code 3000 shows the no-internet dialog; any other code, whatever the
                    // message, shows the something-went-wrong dialog.
                    if (errorCode == 3000) {
                        AndroidUtils.showNoInternetDialog(requireContext(), null)
                    } else {
                        AndroidUtils.showSomethingWentWrongWithOk(requireContext(), null)
                    }
                    isSharingLink = false
                }
            },
        )
    }

    /**
     * Returns null until setNavigatorOrNull supplies a navigator.
     */
    fun getNavigatorOrNull(): FragmentShower? = navigator

    /**
     * Navigation taps do nothing until this is called; passing null turns navigation off again.
     */
    fun setNavigatorOrNull(fragmentShower: FragmentShower?) {
        navigator = fragmentShower
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory is only used when the activity has no BinderViewModel yet; otherwise the
        // existing instance is returned whatever id is passed.
        val factory =
            BinderViewModelFactory(
                getBinderId(),
            )
        viewModel =
            ViewModelProvider(requireActivity(), factory).get(BinderViewModel::class.java)
    }

    /**
     * Rebuilds all five sections and registers every observer against viewLifecycleOwner, so
     * observers stop with each view and are registered fresh for the next.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_workspace_members, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { v: View? -> onNavigationClick(v) }

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_members)
        // The default vertical LinearLayoutManager stacks the sections one after another.
        recyclerView.layoutManager =
            LinearLayoutManager(
                requireContext(),
            )

        // Sections from a previous view are dropped before this view adds its own.
        concatAdapter.adapters.forEach { concatAdapter.removeAdapter(it) }

        // 1. Pending requests
        requestingUsersSectionAdapter =
            PendingRequestsAdapter(
                requireContext(),
                viewModel.binder,
                requestingUserListener,
            )
        // The order in which adapters are added is the display order, so pending requests always
        // appear first.
        concatAdapter.addAdapter(requestingUsersSectionAdapter)

        // 2. Workspace share link
        shareLinkAdapter =
            WorkspaceLinkAdapter(
                requireContext(),
                viewModel.binder,
                { v: View? -> onShareClick(v) },
                { v: View? -> onEditLinkClick(v) },
            )
        concatAdapter.addAdapter(shareLinkAdapter)

        // 3. Roles section
        rolesSectionAdapter =
            RoleListAdapter(
                requireContext(),
                true,
                roleListener,
            )
        concatAdapter.addAdapter(rolesSectionAdapter)

        // 4. Assignee section
        assigneeMembersAdapter =
            MemberListAdapter(
                requireContext(),
                viewModel.binder,
                true,
                memberListener,
            )
        // Both member adapters share the binder and listener; only the boolean differs, true here
        // and false for the viewer section.
        concatAdapter.addAdapter(assigneeMembersAdapter)

        // 5. Viewer section
        viewerMembersAdapter =
            MemberListAdapter(
                requireContext(),
                viewModel.binder,
                false,
                memberListener,
            )
        concatAdapter.addAdapter(viewerMembersAdapter)

        // The concat adapter is a property created once per fragment, while this runs per view;
        // earlier sections are removed above, so each view shows one set of sections.
        recyclerView.adapter = concatAdapter

        // One progress view is shared by the rename, delete and invite observers, so the latest
        // status from any of them decides whether it shows.
        val cpiProgress = view.findViewById<View>(R.id.cpi_progress)

        // observer: close the activity when requested
        viewModel.needsRefresh.observe(
            viewLifecycleOwner,
            Observer { _: Boolean? ->
                requireActivity().finish()
            },
        )
        // observer: 1. Pending requests changes
        viewModel.users.observe(
            viewLifecycleOwner,
            Observer { userList: List<BoardUserGroup> ->
                requestingUsersSectionAdapter.setUsers(
                    userList,
                )
                // The whole section is redrawn on every list change, with no diffing.
                requestingUsersSectionAdapter.notifyDataSetChanged()
            },
        )
        // observer: 2. Share link settings changed
        viewModel.shareLinkProgress.observe(
            viewLifecycleOwner,
            Observer { shareLinkProgress: Int? ->
                val groupEnabled = viewModel.isGroupEnabled
                // Counts as available only when the value is exactly 0; null or any other number
                // passes false.
                val progressAvailable = shareLinkProgress != null && shareLinkProgress == 0
                val isList =
                    shareLinkAdapter.updateSettings(
                        groupEnabled,
                        progressAvailable,
                        viewModel.isCurrentUserAdmin,
                    )
                // The boolean from updateSettings decides whether the section is redrawn.
                if (isList) {
                    shareLinkAdapter.notifyDataSetChanged()
                }
            },
        )
        // observer: 3. Rename role changes
        viewModel.roleRenameStatus.observe(
            viewLifecycleOwner,
            Observer { status: Int ->
                updateProgress(cpiProgress, status)
                // 200 shows a success snackbar with the progress view hidden; other values go to
                // handleStatus, so for example 100 shows progress and no dialog.
                if (status == 200) {
                    Snackbar.make(view, R.string.Role_name_updated, Snackbar.LENGTH_SHORT).show()
                } else {
                    handleStatus(status)
                }
            },
        )
        // observer: 3. Delete role changes
        viewModel.roleStatus.observe(
            viewLifecycleOwner,
            Observer { status: Int ->
                updateProgress(cpiProgress, status)
                // Same handling as the rename observer, with its own success message.
                if (status == 200) {
                    Snackbar.make(view, R.string.Role_deleted, Snackbar.LENGTH_SHORT).show()
                } else {
                    handleStatus(status)
                }
            },
        )
        // observer: 3. Assign or unassign role changes
        viewModel.roleAssignStatus.observe(
            viewLifecycleOwner,
            Observer(RoleAssignObserver(view)),
        )
        // observer: 3. Unassigned roles changed
        viewModel.unassignedRoles.observe(
            viewLifecycleOwner,
            Observer { roleItems: List<RoleItemData> ->
                val canManageMembers = viewModel.canManageMembers()
                // Both permission checks are re-read on every roles update, so a permission change
                // shows with the next roles value.
                val canShareBinder = viewModel.canShareBinder()
                rolesSectionAdapter.setRoles(roleItems, canManageMembers, canShareBinder)
                rolesSectionAdapter.notifyDataSetChanged()
            },
        )
        // observer: 4. Presence changes
        viewModel.presenceChanged.observe(
            viewLifecycleOwner,
            Observer { presenceStatusChanged: Boolean? ->
                assigneeMembersAdapter.notifyDataSetChanged()
                // Any presence change redraws both member sections in full; the emitted value is
                // not read.
                viewerMembersAdapter.notifyDataSetChanged()
            },
        )
        // observer: 4. Online user summary changed
        viewModel.presenceSummary.observe(
            viewLifecycleOwner,
            Observer(ToolbarUpdater(toolbar, this)),
        )
        // observer: 5. Member action status updates
        viewModel.userActionStatus.observe(
            viewLifecycleOwner,
            Observer(ContentUpdater(view)),
        )
        // observer: 5. invite status
        viewModel.inviteStatus.observe(
            viewLifecycleOwner,
            Observer { status: Int ->
                updateProgress(cpiProgress, status)
                // 200 shows a snackbar and 310 a dialog; any other value only updates the progress
                // view.
                if (status == 200) {
                    Snackbar.make(view, R.string.Request_approved, Snackbar.LENGTH_SHORT).show()
                } else if (status == 310) {
                    AlertDialogBuilder(
                        requireContext(),
                    ).setTitle(R.string.Unable_to_approve)
                        .setMessage(R.string.This_user_has_been_deactivated_and_may_not_be_able_to_to_log_into_their_account_To_reactive_this_users_account_please_contact_your_org_admin)
                        .setPositiveButton(
                            R.string.Dismiss,
                            null,
                        ).show()
                }
            },
        )
        // observer: binder loaded
        viewModel.binderLoaded.observe(
            viewLifecycleOwner,
            Observer { _: Boolean? ->
                concatAdapter.notifyDataSetChanged()
                // The concat notification already covers every section; the share link section is
                // also notified directly.
                shareLinkAdapter.notifyDataSetChanged()
            },
        )

        return view
    }

    companion object {
        /**
         * Factory method to create fragment with arguments.
         */
        fun newInstance(binderId: String): WorkspaceMembersFragment {
            // Stores the id under "binder_id", the key getBinderId reads; without it the fragment
            // works with an empty id.
            val fragment = WorkspaceMembersFragment()
            val args =
                bundleOf(
                    "binder_id" to binderId,
                )
            fragment.arguments = args
            return fragment
        }

        /**
         * Splits the picked contacts into user ids, team ids and emails.
         */
        fun buildInviteRequest(contactInfos: List<ContactInfo<*>>): Invitees {
            // Each contact lands in one list at most: User items give user ids, UserTeam items
            // give team ids, anything else gives its email if it has one.
            val userIds: MutableList<String> = ArrayList()
            val teamIds: MutableList<String> = ArrayList()
            val emails: MutableList<String> = ArrayList()
            for (contactInfo in contactInfos) {
                val item: Any? = contactInfo.getItem()
                if (item is User) {
                    userIds.add(item.userId)
                } else if (item is UserTeam) {
                    teamIds.add(item.teamId)
                } else {
                    // Contacts that are neither users nor teams and have no email are dropped.
                    // Example: a User, a UserTeam and two plain contacts, one with a null email,
                    // give one user id, one team id and one email.
                    val email: String? = contactInfo.getEmail()
                    if (email != null) {
                        emails.add(email)
                    }
                }
            }
            // All three lists are set even when empty, so an empty input yields an Invitees
            // holding three empty lists.
            val request = Invitees()
            request.setUserIds(userIds)
            request.setTeamIds(teamIds)
            request.setEmails(emails)
            return request
        }
    }
}

/*
 * Shows a client group's profile: a collapsing header with the group's avatar, name and member
 * count, then one RecyclerView whose ConcatAdapter stacks four sections in order: description,
 * clients, managers and a shared-workspaces entry. The group and an optional binder come from
 * fragment arguments and are unwrapped again on each read, while member and manager lists,
 * permissions and the async actions live in a ClientGroupProfileViewModel scoped to the activity.
 * onViewCreated builds the adapters, observes the view model's state LiveData to show or hide
 * progress and refresh sections, and then starts the load. Long-pressing a member opens a chat,
 * call or remove menu; editing and the full lists open as fragments added to layout_fragment on
 * the back stack.
 */
package app.cyneza

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.conversations.SharedConversationsFragment
import app.core2.ApplicationDelegate
import dialog.AlertDialogBuilder
import app.image.UserNames as MemberLabels
import app.image.SnackbarUtils
import app.meet.client.FeatureConfig
import app.meet.client.MEPClientInternal
import meetings.MeetOptionsMapper
import app.binder.MyProfileInteractorImpl
import meet.brief.MeetFloatingIndicator
import app.model.BizGroupMember
import app.model.Board
import app.model.GroupObject
import app.model.User
import app.model.UserTeam
import app.mvp.MxFragment
import parcel.ParcelUtils
import app.core.ParcelableUser
import app.chatdata.Resource
import app.collab.MepCoreManager
import app.util.StringUtils
import app.common.MeetUiUtil as UserInfoHelper
import kotlinx.coroutines.launch
import java.util.ArrayList

/**
 * Also acts as a GroupObject.GroupListener: it is registered at the end of onViewCreated and
 * unregistered in onDestroyView, and any group update redraws all four sections.
 */
class ClientGroupProfileFragment : MxFragment(), GroupObject.GroupListener {

    /**
     * All of these lateinit views and adapters are assigned in onViewCreated, so touching one
     * before the view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var clientsAdapter: ClientsAdapter
    private lateinit var descriptionAdapter: DescriptionAdapter
    private lateinit var viewModel: ClientGroupProfileViewModel
    private lateinit var collapseToolbarLayout: CollapsingToolbarLayout
    private lateinit var clientGroupTitle: androidx.appcompat.widget.AppCompatTextView
    private lateinit var clientGroupSubtitle: androidx.appcompat.widget.AppCompatTextView
    private lateinit var clientGroupAvatar: MXCoverView
    private lateinit var recyclerView: RecyclerView
    private lateinit var managerAdapter: ManagerAdapter
    private lateinit var sharedConversationAdapter: SharedConversationAdapter


    companion object {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching; the fragment manager adds the returned root to the
        // container.
        return inflater.inflate(R.layout.mep_fragment_client_group_profile, container, false)
    }

    /**
     * Errors reported through this callback are only logged; nothing on screen changes.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.e("ClientGroupProfileFragment", "errorCode=$errorCode, message=$message")
    }

    /**
     * First section of the list: one row holding the group's description, or no row at all when
     * the description is empty.
     */
    inner class DescriptionAdapter :
        RecyclerView.Adapter<DescriptionAdapter.DescriptionViewHolder>() {
        inner class DescriptionViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            private val descriptionView: TextView = itemView.findViewById(R.id.team_profile_detail_des)

            fun bind(userTeam: UserTeam?) {
                // The team is rebuilt from the "UserTeamVO" argument on every bind, so this always
                // shows the description passed in, not a live copy.
                val description = userTeam?.getGroupDescription()

                // getItemCount already returns 0 for an empty description, so this branch only
                // hides a row if the two checks disagree.
                if (StringUtils.isEmpty(description)) {
                    itemView.visibility = View.GONE
                } else {
                    itemView.visibility = View.VISIBLE
                    descriptionView.text = description
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DescriptionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.mep_client_group_description, parent, false)
            return DescriptionViewHolder(view)
        }

        override fun onBindViewHolder(holder: DescriptionViewHolder, position: Int) {
            holder.bind(getUserTeamArgument())
        }

        override fun getItemCount(): Int {
            val userTeam = getUserTeamArgument()
            // Returns 1 only when a team argument exists and its description is not empty;
            // updateHeader calls notifyDataSetChanged so this count is read again after a load.
            return if (userTeam == null || StringUtils.isEmpty(userTeam.getGroupDescription())) {
                0
            } else {
                1
            }
        }
    }

    /**
     * Second section: a header, then either an empty-state row or up to ten members, plus a "view
     * all" row when the group has more than ten clients.
     */
    inner class ClientsAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Local copy of at most the first ten entries of viewModel.members, filled only by
         * reloadClients.
         */
        private val members = ArrayList<BizGroupMember>()

        /**
         * View types: 0 header, 1 member, 2 empty state, 3 view all. For example, with 15 clients
         * the local list holds 10, positions 1 to 10 are members and position 11 is view all.
         */
        override fun getItemViewType(position: Int): Int {
            val isEmpty = members.isEmpty()

            return when (position) {
                0 -> 0
                1 -> if (isEmpty) 2 else 1
                else -> if (viewModel.members.size > 10 && position == members.size + 1) 3 else 1
            }
        }

        override fun getItemCount(): Int {
            // Counting mixes the view model's full list with the local copy, so reloadClients has
            // to run after viewModel.members changes for the rows to match. An empty group gives 2
            // rows: header and empty state.
            if (viewModel.members.size == 0) return 2
            if (viewModel.members.size > 10) {
                // Header, ten members and the view-all row: 12 rows when there are more than ten
                // clients.
                return 2 + members.size
            }
            return members.size + 1
        }

        /**
         * Holds the title with the client count, the edit button and a fixed message line.
         */
        inner class ClientsHeaderViewHolder(
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {
            val titleView: androidx.appcompat.widget.AppCompatTextView = itemView.findViewById(R.id.tv_header)
            val editButton: Button = itemView.findViewById(R.id.button_edit_groups)
            val messageView: androidx.appcompat.widget.AppCompatTextView = itemView.findViewById(R.id.tv_message)
        }


        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            when (viewType) {
                0 -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.mep_client_group_title,
                        parent,
                        false
                    )
                    return ClientsHeaderViewHolder(view)
                }

                2 -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.mep_client_group_empty,
                        parent,
                        false
                    )
                    return EmptyViewHolder(view)
                }

                3 -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.mep_client_group_members_view_all,
                        parent,
                        false
                    )
                    return ViewAllViewHolder(view)
                }

                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.mep_people_list_item, parent, false)
                    return MemberViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ClientsHeaderViewHolder -> {
                    // The count is the full size of viewModel.members, not the capped local list,
                    // so 15 clients reads as 15 even though only 10 rows follow.
                    holder.titleView.text = holder.titleView.resources.getString(R.string.Clients_x, viewModel.members.size)
                    holder.messageView.text = holder.messageView.resources.getString(R.string.profile_edit_message)
                    // The edit button is removed from the layout, not just hidden, when the view
                    // model says the viewer cannot manage members.
                    holder.editButton.visibility = if (viewModel.canManageMembers().not()) View.GONE else View.VISIBLE
                    holder.editButton.setOnClickListener(::onEditClientsClick)
                }

                is EmptyViewHolder -> {
                    holder.iconView.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            holder.iconView.resources,
                            R.drawable.ic_client_group_empty,
                            null
                        )
                    )
                    holder.titleView.text = holder.titleView.resources.getString(R.string.No_Clients)
                }

                is ViewAllViewHolder -> {
                    holder.viewAllButton.setOnClickListener(::onViewAllClientsClick)
                }

                is MemberViewHolder -> {
                    // Member rows start at position 1 because the header takes position 0, hence
                    // the minus one.
                    val member = members.get(position - 1)
                    bindMember(holder, member)
                }
            }
        }

        private fun onEditClientsClick(view: View) {
            // Opens the client editor rather than the manager editor.
            showEditClientFragment(false)
        }

        fun onViewAllClientsClick(view: android.view.View) {
            // The tag is shared with the managers' view-all, so a fragment already registered
            // under it is reused instead of creating a new one.
            val viewAllFragment = parentFragmentManager.findFragmentByTag("ClientGroupMemberListFragment")
                ?: ClientGroupMemberFragment.newInstance(arguments)
            // add, not replace: this profile stays underneath, and back pops the list off the
            // stack.
            parentFragmentManager.beginTransaction()
                .add(R.id.layout_fragment, viewAllFragment, "ClientGroupMemberListFragment")
                .addToBackStack(null)
                .commit()
        }

        fun reloadClients() {
            members.clear()
            // Keeps at most ten rows; subList(0, 10) takes indices 0 to 9, and the rest are
            // reached through the view-all row.
            if (viewModel.members.size > 10) {
                members.addAll(viewModel.members.subList(0, 10))
            } else {
                members.addAll(viewModel.members)
            }
            // A full refresh is used because the header count, the row count and the view-all row
            // can all change together.
            notifyDataSetChanged()
        }
    }

    /**
     * Header row layout shared by the managers section and the shared-workspaces section; the
     * latter hides its title.
     */
    class ManagerHeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val titleView: androidx.appcompat.widget.AppCompatTextView = itemView.findViewById(R.id.group_profile_title_item)
        val editButton: Button = itemView.findViewById(R.id.button_edit_groups)
    }
    /**
     * Empty-state row used by both the clients and the managers sections; the icon and text are
     * set when bound.
     */
    class EmptyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val iconView: android.widget.ImageView = itemView.findViewById(R.id.empty_icon)
        val titleView: androidx.appcompat.widget.AppCompatTextView = itemView.findViewById(R.id.empty_title)
    }

    /**
     * A single person row layout shared by the client and manager lists; the checkbox is always
     * hidden here.
     */
    class MemberViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val rootView = itemView.findViewById<ConstraintLayout>(R.id.rootview)
        val externalIndicator: android.widget.ImageView = itemView.findViewById(R.id.external_indicator)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        val avatarView: MXCoverView = itemView.findViewById(R.id.user_avatar)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        val pendingIcon: android.widget.ImageView = itemView.findViewById(R.id.iv_status_pending)
    }

    class ViewAllViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewAllButton: Button = itemView.findViewById(R.id.view_all)
    }

    /**
     * Fills a person row for either list; isManager is only passed on to the long-press menu and
     * does not change what is shown.
     */
    private fun bindMember(viewHolder: MemberViewHolder, member: BizGroupMember, isManager: Boolean = false) {
        viewHolder.titleView.text = MemberLabels.getPlainContactName(member)
        // The external indicator follows UserInfoHelper.isPresenting for this member.
        viewHolder.externalIndicator.visibility = if (UserInfoHelper.isPresenting(member)) View.VISIBLE else View.GONE
        val isClientRole = FeatureConfig.isUserPresenceEnabled()
        val isClientUser = MEPClientInternal.isClientUser()
        // Status is shown only while user presence is on, to a viewer who is not a client user, and only when
        // the member has not hidden it.
        val shouldLoadStatus = isClientRole && !isClientUser && !member.isStatusHidden()
        // The avatar loader receives the status flag so it can draw a presence status only when
        // the rule above allows.
        CoverLoader.loadMemberAvatar(viewHolder.avatarView, member, shouldLoadStatus)
        viewHolder.subtitleView.visibility = View.VISIBLE

        // Subtitle order matters: "You" or the display id is set first, and the deactivated text
        // below overwrites either.
        if (member.isMyself()) {
            viewHolder.subtitleView.text = ApplicationDelegate.getString(R.string.You)
        } else {
            viewHolder.subtitleView.text = UserInfoHelper.getDisplayId(member)
        }
        viewHolder.checkBox.visibility = View.GONE
        if (member.isDeactivated()) {
            viewHolder.subtitleView.text = ApplicationDelegate.getString(R.string.User_Deactivated)
            // Deactivated members are dimmed to half opacity; the else branch restores full
            // opacity because rows are recycled.
            viewHolder.rootView.alpha = .5f
        } else {
            viewHolder.rootView.alpha = 1f
        }
        // Tapping opens a profile only when the "key_can_open_client_profile" argument is true;
        // long-press is wired in every case.
        if (shouldOpenClientProfile()) {
            viewHolder.itemView.setOnClickListener {
                openMemberProfile(member, it)
            }
        }
        viewHolder.itemView.setOnLongClickListener {
            handleMemberLongClick(member, isManager, it)
        }
    }

    /**
     * Resolves the richest User it can for the tapped member and opens ProfileDetailsActivity with
     * it.
     */
    private fun openMemberProfile(
        member: BizGroupMember,
        it: View
    ) {
        var realUser: User? = null
        val binderObject = getBinderObjectArgument()
        if (binderObject != null) {
            // The binder's own member list is searched first, matching by user id; the first match
            // wins.
            for (user in binderObject.getMembers()) {
                if (member.getUserId() == user.getUserId()) {
                    realUser = user
                    break
                }
            }
        }
        // Not a member of the binder: look the user up, falling back to the group member itself
        if (realUser == null) {
            realUser = MepCoreManager.getInstance().getChatManager().getRelation(member.getUserId())
            if (realUser == null) {
                realUser = MepCoreManager.getInstance().getChatManager().getMember(member.getUserId())
            }
            if (realUser == null) {
                // BizGroupMember is used as a User here, so the profile always has something to
                // show even when no lookup finds the person.
                realUser = member
            }
        }

        val intent = ProfileDetailsActivity.createIntent(getFragmentContext(), realUser, true)
        startActivity(intent)
    }

    /**
     * Returns true at once so the long-press counts as handled, while the availability check runs
     * in a coroutine and the menu appears when it finishes.
     */
    private fun handleMemberLongClick(
        member: BizGroupMember,
        isManager: Boolean,
        it: View
    ): Boolean {
        // lifecycleScope is tied to the fragment's lifecycle, so the pending check is cancelled
        // when the fragment is destroyed.
        lifecycleScope.launch {
            val isUserAvailable = viewModel.checkUserAvailable(member)
            // The availability result decides whether the Chat item is offered.
            showMemberMenu(it, member, isUserAvailable, isManager)
        }
        return true
    }

    /**
     * True when a binder was passed in or when the profile was opened from a meet; in either case
     * the managers section shows no rows.
     */
    private fun hasClientProfile(): Boolean {
        return (getBinderObjectArgument() != null ||
                (arguments
                    ?.getBoolean("key_open_client_profile_from_meet", false) == true))
    }

    /**
     * Reads the flag only when arguments exist; requireArguments would throw otherwise.
     */
    private fun shouldOpenClientProfile(): Boolean {
        return (arguments != null
                && requireArguments().getBoolean("key_can_open_client_profile", false))
    }

    /**
     * Unwraps the "BinderObjectVO" argument and converts it to a Board on every call; null when
     * the key is absent or unwraps to null.
     */
    private fun getBinderObjectArgument(): Board? {
        var binderObject: Board? =
            null
        if (arguments != null && requireArguments().containsKey("BinderObjectVO")) {
            val obj: Parcelable? = requireArguments().getParcelable<Parcelable>("BinderObjectVO")
            val binderObjectVO =
                ParcelUtils.unwrap(obj) as BinderObjectVO?
            if (binderObjectVO != null) {
                binderObject = binderObjectVO.toBinderObject()
            }
        }
        return binderObject
    }

    /**
     * Same pattern for the "UserTeamVO" argument: converted to a UserTeam on every call, null when
     * missing. Most of this fragment reads the group through here.
     */
    private fun getUserTeamArgument(): UserTeam? {
        var userTeam: UserTeam? =
            null
        if (arguments != null && requireArguments().containsKey("UserTeamVO")) {
            val obj: Parcelable? = requireArguments().getParcelable<Parcelable>("UserTeamVO")
            val userTeamVO =
                ParcelUtils.unwrap(obj) as UserTeamVO?
            if (userTeamVO != null) {
                userTeam = userTeamVO.toUserTeam()
            }
        }
        return userTeam
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so other fragments of the same activity see the same member
        // lists and states.
        viewModel = ViewModelProvider(requireActivity())[ClientGroupProfileViewModel::class.java]
        collapseToolbarLayout = view.findViewById(R.id.collapsing_toolbar_layout)
        setupToolbar(view)

        val externalBadge: android.widget.ImageView = view.findViewById(R.id.external_badge)
        clientGroupAvatar = view.findViewById(R.id.ic_group_avatar)
        clientGroupTitle = view.findViewById(R.id.tv_group_title)
        clientGroupSubtitle = view.findViewById(R.id.tv_group_subtitle)
        recyclerView = view.findViewById(R.id.recycler_client_groups_profile)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        descriptionAdapter = DescriptionAdapter()
        clientsAdapter = ClientsAdapter()
        managerAdapter = ManagerAdapter()
        sharedConversationAdapter = SharedConversationAdapter()
        // Order here is order on screen: description, clients, managers, shared workspaces.
        concatAdapter = ConcatAdapter(descriptionAdapter, clientsAdapter, managerAdapter, sharedConversationAdapter)

        recyclerView.adapter = concatAdapter

        // The main load: progress while requesting, then header and both lists are refreshed from
        // the view model once it completes.
        viewModel.loadState.observe(viewLifecycleOwner, Observer {
            when (it.getStatus()) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    // updateHeader runs first so the description section is recounted together
                    // with the member lists.
                    updateHeader()
                    refreshClients()
                    refreshManagers()
                    hideFloatingView()
                }

                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                    AndroidUtils.showErrorDialog(requireContext(), null)
                }

                else -> {
                    Log.d("LOG_TAG", "onViewCreated: handle ${it.getStatus()}")
                }
            }
        })

        // Presence results only change avatar status, so every section is redrawn without
        // reloading data.
        viewModel.presenceState.observe(viewLifecycleOwner, Observer {
            when (it.getStatus()) {
                Resource.ResourceStatus.COMPLETED -> {
                    concatAdapter.notifyDataSetChanged()
                }

                else -> {
                    Log.d("LOG_TAG", "queryPresenceStatusObserve: handle ${it.getStatus()}")
                }
            }
        })

        // After clients are added or edited the whole group is loaded again, which triggers the
        // loadState observer above to refresh the header and lists.
        viewModel.clientUpdateState.observe(viewLifecycleOwner, Observer {
            when (it.getStatus()) {
                // Nothing is shown while the edit request is running.
                Resource.ResourceStatus.REQUESTING -> {
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    val userTeam = getUserTeamArgument()
                    if (userTeam != null) {
                        viewModel.loadMemberAndManagers(userTeam)
                    }
                    // The snackbar is only shown while the fragment still has a view.
                    getView()?.let {
                        SnackbarUtils.make(requireContext(), it, getString(R.string.Edit_saved), 0, false)
                            .show()
                    }
                }

                else -> {
                    Log.d("LOG_TAG", "addMembersStatusObserve: handle ${it.getStatus()}")
                }
            }
        })

        // Member removal is reflected from the view model's list, which the menu handler has
        // already shortened before the request starts.
        viewModel.memberRemoveState.observe(viewLifecycleOwner, Observer {
            when (it.getStatus()) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    // The plural form and the number both come from the current size, so a group
                    // of 1 gets the singular text.
                    clientGroupSubtitle.text = ApplicationDelegate.getQuantityString(
                        R.plurals.group_members_x,
                        viewModel.members.size,
                        viewModel.members.size
                    )
                    clientsAdapter.reloadClients()
                }

                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                    AndroidUtils.showErrorDialog(requireContext(), null)
                }

                else -> {
                    Log.d("LOG_TAG", "removeMembersStatusObserve: handle ${it.getStatus()}")
                }
            }
        })

        // Manager changes refresh only the managers section.
        viewModel.managerUpdateState.observe(viewLifecycleOwner, Observer {
            when (it.getStatus()) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    refreshManagers()
                }

                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                    AndroidUtils.showErrorDialog(requireContext(), null)
                }

                else -> {
                    Log.d("LOG_TAG", "removeManagersStatusObserve: handle ${it.getStatus()}")
                }
            }
        })

        // Starting a chat only drives the progress indicator and the error dialog here.
        viewModel.chatState.observe(viewLifecycleOwner, Observer {
            when (it.getStatus()) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                }

                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                    AndroidUtils.showErrorDialog(requireContext(), null)
                }

                else -> {
                    Log.d("LOG_TAG", "startChatStatusObserve: handle ${it.getStatus()}")
                }
            }
        })

        // Calls use ProgressHudManager with a "Connecting" message instead of ensureFloatView
        // while the request runs.
        viewModel.meetState.observe(viewLifecycleOwner, Observer {
            when (it.getStatus()) {
                Resource.ResourceStatus.REQUESTING -> {
                    ProgressHudManager.show(getFragmentContext(), getString(R.string.Connecting))
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                }

                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                    UIDeviceHelper.showCallFailedAlert(requireContext())
                }

                else -> {
                    Log.d("LOG_TAG", "startCallStatusObserve: handle ${it.getStatus()}")
                }
            }
        })

        // Each peer the view model emits starts a call, with the peer stored under
        // "call_peer_user".
        viewModel.peerLiveData.observe(viewLifecycleOwner, Observer {
            val bundle = Bundle()
            bundle.putParcelable("call_peer_user", ParcelableUser(it))
            Navigator.startCall(
                requireContext(), null, bundle
            )
        })

        val userTeam = getUserTeamArgument()
        if (userTeam != null) {
            // The external badge follows UserInfoHelper.isTypeEnabled for the group; badge and
            // load are both skipped when no team argument was passed.
            externalBadge.visibility = if (UserInfoHelper.isTypeEnabled(userTeam)) View.VISIBLE else View.GONE
            viewModel.loadMemberAndManagers(userTeam)
        }
        // The listener is registered here and removed in onDestroyView, so group updates stop
        // once the view is gone.
        MepCoreManager.getInstance().getGroupManager()
            .getGroupObject().addListener(this)
    }

    /**
     * Makes the layout's toolbar the activity's action bar, but only when the host is an
     * AppCompatActivity.
     */
    private fun setupToolbar(view: View) {

        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)

        val activity = requireActivity()
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            // The group's name titles the page (the collapsing layout does not hold the toolbar).
            activity.supportActionBar?.title = getUserTeamArgument()?.getName()
        }

        // The up arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(::navigateBack)
    }

    private fun navigateBack(view: View) {
        requireActivity().onBackPressed()
    }

    /**
     * Opens AddMembersFragment for clients or for managers, reusing any fragment already tagged
     * "EditClientFragment".
     */
    private fun showEditClientFragment(isManager: Boolean = false) {
        var edit =
            parentFragmentManager.findFragmentByTag("EditClientFragment")
        // When a fragment is found under the tag, it is used as it is and isManager has no effect.
        if (edit == null) {
            edit = if (isManager) {
                AddMembersFragment.newManagerInstance(arguments)
            } else {
                AddMembersFragment.newInstance(arguments)
            }
        }
        parentFragmentManager.beginTransaction()
            .add(R.id.layout_fragment, edit, "EditClientFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Asks for confirmation, naming the member and the group; onSuccess runs only on the positive
     * button, and Cancel just closes the dialog.
     */
    private fun showRemoveMemberDialog(groupMember: BizGroupMember, onSuccess: () -> Unit) {
        val memberLabels = MemberLabels.getPlainContactName(groupMember)
        val userTeam = viewModel.team
        AlertDialogBuilder(requireContext())
            .setTitleRes(R.string.Remove_user)
            .setMessageText(
                getString(
                    R.string.Remove_user_alert,
                    memberLabels, userTeam?.getName()
                )
            )
            .setPositiveButton(R.string.Remove) { _, _ ->
                onSuccess.invoke()
            }
            .setNegativeButton(R.string.Cancel, null)
            .showDialog()
    }

    private fun refreshClients() {
        clientsAdapter.reloadClients()
    }

    /**
     * Runs only when a team argument exists; the member count comes from the view model, the name
     * and avatar from the argument.
     */
    private fun updateHeader() {
        val userTeam = getUserTeamArgument()
        if (userTeam != null) {
            collapseToolbarLayout.title = userTeam.getName()
            CoverLoader.loadTeamAvatar(clientGroupAvatar, userTeam)
            clientGroupTitle.text = userTeam.getName()
            clientGroupSubtitle.text = ApplicationDelegate.getQuantityString(
                R.plurals.group_members_x,
                viewModel.members.size,
                viewModel.members.size
            )
            // The description section's row count depends on the team, so it is recounted here.
            descriptionAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Passes the full manager list; the adapter applies its own ten-row cap.
     */
    private fun refreshManagers() {
        managerAdapter.setManagers(viewModel.managers)
    }

    /**
     * Builds the long-press menu with item ids 0 Chat, 1 Call and 2 Remove, which
     * onMemberMenuItemClick dispatches on.
     */
    private fun showMemberMenu(
        view: View,
        groupMember: BizGroupMember,
        canChat: Boolean,
        isManager: Boolean
    ) {
        val pop = PopupMenu(view.context, view)
        pop.setGravity(Gravity.END)
        viewModel.let {
            // Chat and Call are both gated on canRemoveUser and are never offered for the viewer's
            // own row.
            if (it.canRemoveUser(groupMember) && !groupMember.isMyself()) {
                if (canChat) {
                    pop.menu.add(
                        0,
                        0,
                        0,
                        R.string.Chat
                    )
                }
                if (it.canVideoCall(groupMember)) {
                    pop.menu.add(
                        0,
                        1,
                        0,
                        R.string.Call
                    )
                }
            }
            // Remove needs manage rights and a removable member, and is also never offered on the
            // viewer's own row.
            if (it.canManageMembers() && groupMember.canBeRemoved() && !groupMember.isMyself()) {
                pop.menu.add(
                    0,
                    2,
                    0,
                    R.string.Remove
                )
            }
        }
        pop.setOnMenuItemClickListener {
            onMemberMenuItemClick(groupMember, it)
        }
        pop.show()
    }

    /**
     * Always returns true, so each menu click counts as handled.
     */
    private fun onMemberMenuItemClick(
        groupMember: BizGroupMember,
        item: MenuItem
    ): Boolean {
        when (item.itemId) {
            0 -> {
                viewModel.startChat(groupMember);
            }

            1 -> {
                // While a meet is already running, Call brings that meet to full screen instead of
                // starting another.
                if (LiveMeetManager.isInMeet()) {
                    MeetFloatingIndicator.getInstance().switchToFullScreen()
                } else {
                    val task = viewModel.isMeetEnabled(groupMember)
                    // When the view model's isMeetEnabled returns true for this member, nothing
                    // more happens here.
                    if (task) return true
                    else {
                        // When the org offers other meet services the member is invited on the meet screen; otherwise
                        // a direct call is started with the same default topic, "my name+member
                        // name".
                        if (MeetOptionsMapper.shouldOpenMeetScreen()) {
                            // The member is copied into a UserObjectVO and passed as a one-element
                            // invitees list.
                            val bundle = Bundle()
                            val inviteesList = ArrayList<UserObjectVO>()
                            val user = UserObjectVO()
                            user.copyFrom(groupMember)
                            inviteesList.add(user)
                            bundle.putParcelable(
                                "invitees",
                                ParcelUtils.wrap(inviteesList)
                            )
                            // The topic argument is the two display names joined by "+", for
                            // example "A" and "B" give "A+B", formatted into the _Meet string.
                            bundle.putString(
                                "arg_default_meet_topic",
                                ApplicationDelegate.getFormattedString(
                                    R.string._Meet,
                                    MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName() + "+" + groupMember.getDisplayName()
                                )
                            )
                            Navigator.startMeetWithInvitees(requireContext(), bundle)
                        } else {
                            val defaultMeetName =
                                ApplicationDelegate.getFormattedString(
                                    R.string._Meet,
                                    MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName() + "+" + groupMember.getDisplayName()
                                )
                            // The view model starts the call; its progress and result arrive
                            // through meetState.
                            viewModel.startMeet(groupMember, defaultMeetName)
                        }
                    }
                }
            }

            2 -> {
                showRemoveMemberDialog(groupMember) {
                    // The member leaves the local list before the server request, so the
                    // memberRemoveState observer can recount from that list once it completes.
                    viewModel.members.remove(groupMember)
                    viewModel.removeMember(groupMember)
                }
            }
        }
        return true
    }

    /**
     * Group changes can touch any section, so the whole ConcatAdapter is refreshed.
     */
    override fun onGroupUpdated() {
        concatAdapter.notifyDataSetChanged()
    }

    override fun onSubscribed() {}

    override fun onDestroyView() {
        // Removed before super so no group callback reaches adapters whose view is being torn
        // down.
        MepCoreManager.getInstance().getGroupManager()
            .getGroupObject().removeListener(this)
        super.onDestroyView()
    }

    /**
     * Third section, with the same row layout and ten-row cap as the clients section but fed by
     * setManagers and hidden when hasClientProfile is true.
     */
    inner class ManagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val managerMembers = ArrayList<BizGroupMember>()

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> {
                    0
                }
                1 -> {
                    if (managerMembers.isEmpty()) 2 else 1
                }
                else -> {
                    // With 12 managers the local list holds 10, so position 11 is the view-all
                    // row.
                    if (viewModel.managers.size > 10 && position == managerMembers.size + 1) 3 else 1
                }
            }
        }

        override fun getItemCount(): Int {
            // 如果有 clientProfile，则全部隐藏，即总count为0
            if (hasClientProfile()) {
                return 0
            } else {
                if (managerMembers.isEmpty())
                    // No managers gives a header plus the empty-state row.
                    return 2
                if (viewModel.managers.size > 10) {
                    return managerMembers.size + 2
                }

                return managerMembers.size + 1
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        fun setManagers(managers: List<BizGroupMember>) {
            managerMembers.clear()
            // Same cap as reloadClients: indices 0 to 9 are kept and the view-all row covers the
            // rest.
            if (managers.size > 10) {
                managerMembers.addAll(managers.subList(0, 10))
            } else {
                managerMembers.addAll(managers)
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {

            when (viewType) {
                0 -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.group_profile_header_item,
                        parent,
                        false
                    )
                    return ManagerHeaderViewHolder(view)
                }

                2 -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.mep_client_group_empty,
                        parent,
                        false
                    )
                    return EmptyViewHolder(view)
                }

                3 -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.mep_client_group_members_view_all,
                        parent,
                        false
                    )
                    return ViewAllViewHolder(view)
                }

                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.mep_people_list_item, parent, false)
                    return MemberViewHolder(view)
                }
            }

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            when (holder) {
                is ManagerHeaderViewHolder -> {
                    holder.titleView.text =
                        holder.titleView.resources.getString(R.string.Group_Managers)
                    // INVISIBLE keeps the button's space in the header, unlike the clients header,
                    // which uses GONE.
                    holder.editButton.visibility = if (viewModel.canManageClientGroup()) View.VISIBLE else View.INVISIBLE
                    holder.editButton.setOnClickListener {
                        onEditManagersClick(it)
                    }
                }

                is MemberViewHolder -> {
                    // Minus one because the header occupies position 0.
                    val groupMember = managerMembers[position - 1]
                    bindManagerMember(holder, groupMember)
                }

                is ViewAllViewHolder -> {
                    holder.viewAllButton.setOnClickListener {
                        onViewAllManagersClick(it)
                    }
                }

                is EmptyViewHolder -> {
                    holder.iconView.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            holder.iconView.resources,
                            R.drawable.ic_client_group_empty,
                            null
                        )
                    )
                    holder.titleView.text = holder.titleView.resources.getString(R.string.No_Group_Managers)
                }
            }
        }

        // 管理员
        private fun bindManagerMember(
            viewHolder: MemberViewHolder,
            groupMember: BizGroupMember
        ) {
            // Marks the row as a manager for the long-press menu; display is the same as for
            // clients.
            bindMember(viewHolder, groupMember, true)
        }

        private fun onEditManagersClick(view: View) {
            // Opens the editor in manager mode, unless a fragment tagged "EditClientFragment"
            // already exists.
            showEditClientFragment(true)
        }

        private fun onViewAllManagersClick(view: View) {
            // Shares the "ClientGroupMemberListFragment" tag with the clients' view-all, so an
            // existing fragment under that tag is reused.
            val viewAllFragment = parentFragmentManager.findFragmentByTag("ClientGroupMemberListFragment")
                ?: ClientGroupMemberFragment.newManagerInstance(arguments)
            parentFragmentManager.beginTransaction()
                .add(R.id.layout_fragment, viewAllFragment, "ClientGroupMemberListFragment")
                .addToBackStack(null)
                .commit()
        }
    }

    // 共享工作区
    inner class SharedConversationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Always two rows, a header and the button row, whatever the group holds.
         */
        override fun getItemCount(): Int {
            return 2
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return 0
            }
            return 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ManagerHeaderViewHolder -> {
                    // The header layout is reused only as a spacer: its title is hidden and its
                    // edit button is left as inflated.
                    holder.titleView.visibility = View.GONE
                }

                is SharedWorkspacesViewHolder -> {
                    holder.bind()
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {

            if (viewType == 0) {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.group_profile_header_item,
                    parent,
                    false
                )
                return ManagerHeaderViewHolder(view)
            }

            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.partial_shared_workspaces, parent, false)
            return SharedWorkspacesViewHolder(view)
        }

        inner class SharedWorkspacesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val viewWorkspacesButton: View =
                itemView.findViewById(R.id.btn_view_shared_workspaces)

            init {
                // The click listener is set once per holder, since the button's action does not
                // depend on position.
                viewWorkspacesButton.setOnClickListener(::onViewWorkspacesClick)
            }

            /**
             * Nothing to bind: the row has no per-item content.
             */
            fun bind() {

            }

            private fun onViewWorkspacesClick(it: View) {
                val args = Bundle()
                val userTeamVO = UserTeamVO()
                // The team argument is copied into a fresh UserTeamVO and wrapped again for the
                // next screen.
                userTeamVO.copyFrom(getUserTeamArgument())
                args.putParcelable("UserTeamVO", ParcelUtils.wrap(userTeamVO))
                // Opens SharedConversationsFragment in a new MXStackActivity under its TAG, with
                // the group passed as "UserTeamVO".
                UIDeviceHelper.startStackActivityWithTag(
                    requireContext(),
                    MXStackActivity::class.java,
                    SharedConversationsFragment::class.java.name,
                    args,
                    SharedConversationsFragment.TAG
                )
            }
        }
    }
}

/*
 * Shows a client's archived workspaces as one scrolling list made of three sections (team members,
 * flows, groups and topics), or a single empty-state row when all three are empty. The fragment
 * takes an activity-scoped ClientArchivedViewModel, observes its loadState and callState, and then
 * calls loadBinders. When loading completes, updateAdapters rebuilds a ConcatAdapter from the
 * section adapters. Each section adapter reads its binder list from the view model at bind time
 * and shows a title row, up to three items and, beyond three, a view-more row that opens the full
 * list with the archived flag set. Tapping an item opens its chat. The team call button starts a
 * call whose progress comes back through callState and picks either a direct audio call or the
 * meet edit screen.
 */
package archived

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.dashboard.DashboardFragment
import com.belrazo.mepsdk.dashboard.YourTeamFragment
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.cards.widget.ExUnreadBadgeTextView
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

import app.actionitem.YourFlowsFragment
import app.actionitem.ProjectListFragment

import app.chatdata.Resource

import app.common.AppConfig
import app.common.MeetUiUtil

import app.core.ParcelableUser

import app.core2.ApplicationDelegate

import app.collab.MepCoreManager

import app.image.ActivityTextFormatter
import app.image.BinderUtil
import app.image.DateFormatUtils
import app.image.DateTextFormatter
import app.image.ImePadding
import app.image.WorkflowUtil

import app.meet.client.FeatureConfig

import meetoptions.MeetOptionsMapper

import app.model.BoardUserGroup
import app.model.UserBinder

import app.mvp.MxFragment

import parcel.ParcelUtils

/**
 * The adapters and view holders are inner classes so they can reach viewModel, getString,
 * resources and requireContext. Because requireContext throws when the fragment is detached,
 * binding and click handling depend on the fragment still being attached.
 */
class ClientArchivedFragment : MxFragment() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var archivedRV: RecyclerView
    /**
     * Starts with no child adapters, so the list shows nothing until the first COMPLETED load
     * calls updateAdapters.
     */
    private lateinit var adapter: ConcatAdapter
    /**
     * The four section adapters are created once per view in onViewCreated and then reused across
     * reloads; only their membership in adapter changes.
     */
    private lateinit var emptyAdapter: EmptyAdapter
    private lateinit var teamAdapter: TeamAdapter
    private lateinit var flowsAdapter: FlowsAdapter
    private lateinit var groupsAdapter: GroupsAdapter

    /**
     * Scoped to the activity rather than the fragment, so it outlives view recreation and is
     * shared with anything else in the same activity that asks for it.
     */
    private lateinit var viewModel: ClientArchivedViewModel

    /**
     * Builds the arguments for the meet edit screen. The peer user and the binder are each
     * optional, and a null one simply leaves its key out of the bundle. Reached from the callState
     * observer whenever the configured meet service types are anything other than the default
     * alone.
     */
    private fun navigateToVendorCall(originalBinder: UserBinder?, member: BoardUserGroup?) {
        Log.d(DashboardFragment.TAG34, "navigateToVendorCall: ")
        val args = Bundle()
        if (member != null) {
            args.putParcelable("call_peer_user", ParcelableUser(member))
        }
        if (originalBinder != null) {
            // The binder goes into the bundle as a UserBinderVO filled by copyFrom and wrapped by
            // ParcelUtils, not as the UserBinder itself.
            val conversationBinder = UserBinderVO()
            conversationBinder.copyFrom(originalBinder)
            args.putParcelable(
                "UserBinderVO", ParcelUtils.wrap(conversationBinder)
            )
        }
        Navigator.navigateToMeetEditFragment(requireContext(), args)
    }

    /**
     * The toolbar becomes the activity's support action bar with an up arrow. Navigation finishes
     * the whole host activity rather than popping this fragment.
     */
    private fun setupToolbar(view: View) {
        toolbar = view.findViewById(R.id.toolbar)
        // The cast requires the host to be an AppCompatActivity, and the !! on supportActionBar
        // relies on setSupportActionBar having just assigned it.
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener {
            activity?.finish()
        }
    }

    /**
     * Detaching all four adapters first and re-adding them fixes the order as team, flows, groups,
     * whatever was attached before. Removing an adapter that is not currently attached leaves the
     * ConcatAdapter unchanged.
     */
    private fun updateAdapters() {
        adapter.removeAdapter(teamAdapter)
        adapter.removeAdapter(flowsAdapter)
        adapter.removeAdapter(groupsAdapter)
        adapter.removeAdapter(emptyAdapter)
        // The placeholder appears only when all three lists are empty. Otherwise all three
        // sections are added even if some are empty, because an empty section reports zero rows.
        // For example, team 2, flows 0 and groups 5 give 3 + 0 + 5 = 8 rows.
        if (viewModel.teamBinders.isEmpty() && viewModel.flowBinders.isEmpty() && viewModel.groupBinders.isEmpty()) {
            adapter.addAdapter(emptyAdapter)
        } else {
            adapter.addAdapter(teamAdapter)
            adapter.addAdapter(flowsAdapter)
            adapter.addAdapter(groupsAdapter)
        }
        // The section adapters read the view model lists live, so their counts can change even
        // when the same adapters stay attached. A full refresh rebinds every row.
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The inflated root is kept in mRootView, which onViewCreated then pads for the soft keyboard.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_client_archived_workspaces, container, false)
        .also { mRootView = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ImePadding.padBottomForIme(mRootView)
        setupToolbar(view)

        // Asking the activity's provider returns the same instance for every fragment view created
        // in this activity.
        viewModel = ViewModelProvider(requireActivity()).get(ClientArchivedViewModel::class.java)

        // REQUESTING shows MxFragment's floating view. COMPLETED hides it and rebuilds the
        // sections. FAILED hides it and shows a generic alert, leaving the current rows as they
        // were. Any other status is only logged.
        viewModel.loadState.observe(viewLifecycleOwner,
            Observer<Resource<Boolean>> {
                when (it.status) {
                    Resource.ResourceStatus.REQUESTING -> {
                        super.ensureFloatView()
                    }
                    Resource.ResourceStatus.COMPLETED -> {
                        super.hideFloatingView()
                        updateAdapters()
                    }
                    Resource.ResourceStatus.FAILED -> {
                        super.hideFloatingView()
                        AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
                    }
                    else -> Log.d("LOG_TAG", "onViewCreated: handle ${it.status}")
                }
            })

        // Carries the result of a call started from a team row's call button; the data of a
        // COMPLETED resource is the binder the call was started for.
        viewModel.callState.observe(viewLifecycleOwner,
            Observer<Resource<UserBinder>> { resource ->
                when (resource.status) {
                    Resource.ResourceStatus.REQUESTING -> {
                        // The progress message goes through ProgressHudManager, while COMPLETED
                        // and FAILED below call hideFloatingView.
                        ProgressHudManager.showMessage(activity, getString(R.string.Connecting))
                    }
                    Resource.ResourceStatus.COMPLETED -> {
                        super.hideFloatingView()

                        val meetServiceTypes = MeetOptionsMapper.serviceTypes
                        Log.d(
                            "ClientArchivedFragment", "doStartAudioCall: meetServiceTypes={}",
                            meetServiceTypes
                        )
                        // Only a list holding exactly the default service starts a direct audio
                        // call. An empty list, or one with several entries, goes to the meet edit
                        // screen. For example, ["SERVICE_DEFAULT"] leads to audio, while
                        // ["SERVICE_DEFAULT", anything else] leads to navigateToVendorCall.
                        if (meetServiceTypes.size == 1 && "SERVICE_DEFAULT" == meetServiceTypes[0]) {
                            val bundle = Bundle()
                            bundle.putParcelable(
                                "call_peer_user",
                                ParcelableUser(resource.data.session)
                            )
                            // The direct audio call gets only the peer user from the binder's
                            // session; no binder is passed.
                            Navigator.navigateToAudioCall(context, null, bundle)
                        } else {
                            navigateToVendorCall(resource.data, resource.data.session)
                        }
                    }
                    Resource.ResourceStatus.FAILED -> {
                        super.hideFloatingView()
                        UIDeviceHelper.showCallFailedDialog(context)
                    }
                    else -> Log.d("LOG_TAG", "onViewCreated: handle ${resource.status}")
                }
            })

        // The observers above are registered before these lateinit adapters are assigned. That is
        // fine because LiveData only dispatches to viewLifecycleOwner once it is at least STARTED,
        // which happens after onViewCreated returns.
        archivedRV = view.findViewById(R.id.client_archived_recycler)
        archivedRV.layoutManager = LinearLayoutManager(requireContext())

        emptyAdapter = EmptyAdapter()
        teamAdapter = TeamAdapter()
        flowsAdapter = FlowsAdapter()
        groupsAdapter = GroupsAdapter()

        // The no-argument ConcatAdapter uses the default config, which isolates view types per
        // child adapter. This is why the section adapters can reuse the same type numbers without
        // sharing view holders.
        adapter = ConcatAdapter()
        archivedRV.adapter = adapter

        // Runs on every view creation, and its results arrive only through loadState.
        viewModel.loadBinders()
    }

    /**
     * View types are interpreted separately inside each section adapter. TEAM_MEMBER, GROUP and
     * FLOW share the value 1, and TITLE (0) and VIEW_MORE (2) are common to all three sections.
     */
    companion object {
        private const val ITEM_TYPE_TITLE = 0
        private const val ITEM_TYPE_TEAM_MEMBER = 1
        private const val ITEM_TYPE_GROUP = 1
        private const val ITEM_TYPE_FLOW = 1
        private const val ITEM_TYPE_VIEW_MORE = 2
    }

    /**
     * Header row at position 0 of every section. The owning adapter decides the text.
     */
    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleView: AppCompatTextView =
            itemView.findViewById(R.id.archived_workspace_title)

        fun setTitle(title: String) {
            titleView.text = title
        }
    }

    /**
     * Fifth row of a section that has more than three items. It shows the section's unread total
     * from the view model.
     */
    inner class ViewMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val label: AppCompatTextView = itemView.findViewById(R.id.tv_view_more_label)
        private val unreadBadge: ExUnreadBadgeTextView =
            itemView.findViewById(R.id.tv_view_more_unread_badge)

        fun bindViewMore(title: String, unreadCount: Int) {
            label.text = title
            unreadBadge.setUnreadCount(unreadCount)
        }
    }

    /**
     * Maps viewModel.teamBinders onto at most five rows: a title, up to three members, and a
     * view-more row.
     */
    inner class TeamAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Worked counts: 0 members gives 0 rows, 2 give 3, 3 give 4, and 7 give 5 (the title,
         * members 1 to 3, and view more).
         */
        override fun getItemCount(): Int {
            val teamBinders = viewModel.teamBinders
            return when {
                teamBinders.isEmpty() -> 0
                teamBinders.size > 3 -> 5  //First title plus 3 items and view more
                else -> teamBinders.size + 1 //First title plus team member
            }
        }

        /**
         * Position 4 exists only when the count is 5, which requires more than three members, so
         * there it is always the view-more row. Positions 1 to 3 are members.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> ITEM_TYPE_TITLE
                4 -> {
                    when {
                        viewModel.teamBinders.size > 3 -> ITEM_TYPE_VIEW_MORE
                        else -> ITEM_TYPE_TEAM_MEMBER
                    }
                }
                else -> ITEM_TYPE_TEAM_MEMBER
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                ITEM_TYPE_TITLE -> return TitleViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.archived_workspace_title_for_client_layout, parent,
                            false
                        )
                )
                ITEM_TYPE_VIEW_MORE -> return ViewMoreViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.archived_workspace_view_more_for_client_layout,
                            parent, false
                        )
                )
                else -> return TeamMemberViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.mep_ex_item_team_members_card_style, parent,
                        false
                    )
                )
            }
        }

        /**
         * Title and view-more rows are recognised by holder type. Every other row is a member at
         * index position - 1.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TitleViewHolder) {
                // A non-empty configured "team" title takes precedence. Otherwise the current
                // user's teamTitleType chooses between the Your RM and Your Team strings.
                val customTitle = AppConfig.instance.getValue("team")
                if (customTitle.isNotEmpty()) {
                    holder.setTitle(customTitle)
                } else {
                    if ("your_rm" == MepCoreManager.getInstance().userManager.currentUser.teamTitleType) {
                        holder.setTitle(getString(R.string.Your_RM))
                    } else {
                        holder.setTitle(getString(R.string.Your_Team))
                    }
                }
            } else if (holder is ViewMoreViewHolder) {
                // Opens the full team list in a stack activity, tagged YourTeamFragment and with
                // the archived flag set to true.
                holder.bindViewMore(getString(R.string.View_More), viewModel.teamUnread)
                holder.itemView.setOnClickListener {
                    val args = Bundle()
                    args.putBoolean("arg_ket_is_archived_model", true)
                    UIDeviceHelper.startStackActivityWithTag(
                        activity, MXStackActivity::class.java,
                        YourTeamFragment::class.java.name, args, "YourTeamFragment"
                    )
                }
            } else {
                (holder as TeamMemberViewHolder).bind(viewModel.teamBinders[position - 1])
            }
        }

        /**
         * Member row with a cover, name, display id or deactivated notice, an unread badge, and an
         * optional call button.
         */
        inner class TeamMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val cover: MXCoverView
            private val chatIcon: ImageView
            private val title: TextView
            private val info: TextView
            private val unreadBadge: ExUnreadBadgeTextView
            private val callButton: ImageButton
            private val callLayout: View
            private val infoLayout: View

            init {
                cover = itemView.findViewById(R.id.iv_chat_cover)
                chatIcon = itemView.findViewById(R.id.iv_chat)
                title = itemView.findViewById(R.id.tv_title)
                info = itemView.findViewById(R.id.tv_info)
                unreadBadge = itemView.findViewById(R.id.tv_unread_count)
                callButton = itemView.findViewById(R.id.btn_item_team_member_call)
                callLayout = itemView.findViewById(R.id.layout_item_team_member_call)
                infoLayout = itemView.findViewById(R.id.layout_item_team_member_info)
            }

            /**
             * Rows whose sending is blocked by BinderUtil are dimmed, show Deactivated, and hide
             * the badge and chat icon. isNormal records that outcome for the presence decision
             * below.
             */
            fun bind(userBinder: UserBinder) {
                val user = userBinder.session
                title.text = BinderUtil.getMeetDisplayName(userBinder)
                var isNormal = true
                if (BinderUtil.isMeetSendBlocked(userBinder)) {
                    info.text = ApplicationDelegate.getString2(R.string.Deactivated)
                    // Alpha and visibilities are set in both branches because holders are
                    // recycled. Without this, a dimmed row could leave alpha 0.5 on a normal row
                    // that reuses it.
                    itemView.alpha = 0.5f
                    unreadBadge.visibility = View.GONE
                    chatIcon.visibility = View.GONE
                    isNormal = false
                } else {
                    // Rows that are not blocked require a non-null session, since the !! throws
                    // otherwise.
                    info.text = MeetUiUtil.getDisplayId(user!!)
                    itemView.alpha = 1.0f
                    unreadBadge.visibility = View.VISIBLE
                    chatIcon.visibility = View.VISIBLE
                    unreadBadge.setUnreadCount(userBinder.feedUnreadCount)
                }
                // Presence is passed to the cover only when the feature is on, the row is not
                // blocked, and out-of-office-only mode is off. Otherwise the owner argument is
                // null.
                val showPresence = FeatureConfig.isUserPresenceEnabled() && isNormal
                val showOOOOnly = FeatureConfig.isShowOOOOnly()
                CoverLoader.showFlowCoverWithOwner(
                    cover,
                    userBinder,
                    if (showPresence && !showOOOOnly) user else null
                )
                // The 16dp side margins are reapplied on every bind through the row's RecyclerView
                // layout params.
                val lp = itemView.layoutParams as RecyclerView.LayoutParams
                lp.marginStart = resources.getDimension(R.dimen.dimen_16).toInt()
                lp.marginEnd = resources.getDimension(R.dimen.dimen_16).toInt()
                itemView.layoutParams = lp
                itemView.setOnClickListener {
                    OpenChat(requireContext(), null)
                        .execute(userBinder)
                }
                // The button appears only when the current user has calling enabled and the board
                // manager has meet enabled.
                val showCallBtn =
                    MepCoreManager.getInstance().getUserManager().currentUser.isCallEnabled() &&
                            MepCoreManager.getInstance().getBoardManager().isMeetEnabled()
                // && binds tighter than ||, so this reads as not inactive, or a conversation that
                // is not send-blocked. For example, an inactive conversation that is not blocked
                // is interactive, while an inactive non-conversation is not.
                val interactive =
                    !userBinder.isInactive || userBinder.isConversation && !BinderUtil.isMeetSendBlocked(
                        userBinder
                    )
                callLayout.visibility = if (showCallBtn) View.VISIBLE else View.GONE
                val infoLp = infoLayout.layoutParams
                // Reserves 40dp at the end of the info block for the call button when it is shown,
                // and 0 when it is not. This only applies if the info layout sits in a
                // ConstraintLayout.
                if (infoLp is ConstraintLayout.LayoutParams) {
                    infoLp.marginEnd =
                        UIDeviceHelper.dpToPx(requireContext(), if (showCallBtn) 40f else 0f)
                    infoLayout.layoutParams = infoLp
                }
                // The enabled state matters only while the button is visible, so it is updated
                // only then.
                if (showCallBtn) {
                    callButton.isEnabled = interactive
                }
                // The call request goes to the view model, and its outcome returns through the
                // callState observer in onViewCreated.
                callButton.setOnClickListener {
                    viewModel.startAudioCall3(userBinder)
                }
            }
        }
    }

    /**
     * Same five-row layout as TeamAdapter, built over viewModel.groupBinders. The local variable
     * named teamBinders holds the group list.
     */
    inner class GroupsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            val teamBinders = viewModel.groupBinders
            return when {
                teamBinders.isEmpty() -> 0
                teamBinders.size > 3 -> 5  //First title plus 3 items and view more
                else -> teamBinders.size + 1 //First title plus groups
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> ITEM_TYPE_TITLE
                4 -> {
                    when {
                        viewModel.groupBinders.size > 3 -> ITEM_TYPE_VIEW_MORE
                        else -> ITEM_TYPE_GROUP
                    }
                }
                else -> ITEM_TYPE_GROUP
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                ITEM_TYPE_TITLE -> return TitleViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.archived_workspace_title_for_client_layout, parent,
                            false
                        )
                )
                ITEM_TYPE_VIEW_MORE -> return ViewMoreViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.archived_workspace_view_more_for_client_layout,
                            parent, false
                        )
                )
                else -> return GroupViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.mep_ex_item_projects, parent,
                        false
                    )
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TitleViewHolder) {
                // A non-empty configured "group" title replaces the default Groups and Topics
                // string.
                val customTitle = AppConfig.instance.getValue("group")
                if (customTitle.isNotEmpty()) {
                    holder.setTitle(customTitle)
                } else {
                    holder.setTitle(getString(R.string.Groups_and_Topics))
                }
            } else if (holder is ViewMoreViewHolder) {
                // Opens the full group list (ProjectListFragment) in a stack activity, with the
                // archived flag set to true.
                holder.bindViewMore(getString(R.string.View_More), viewModel.groupUnread)
                holder.itemView.setOnClickListener {
                    val args = Bundle()
                    args.putBoolean("arg_ket_is_archived_model", true)
                    UIDeviceHelper.startStackActivityWithTag(
                        activity, MXStackActivity::class.java,
                        ProjectListFragment::class.java.name, args, ProjectListFragment.TAG
                    )
                }
            } else {
                (holder as GroupViewHolder).bind(viewModel.groupBinders[position - 1])
            }
        }

        /**
         * Shows a "+N" label for members beyond three. For example, totalMembers 5 formats plus_x
         * with 2, while 3 or fewer hides the label. The cover view is always made visible and then
         * loaded differently depending on whether the binder has its own cover.
         */
        private fun bindMembers(holder: GroupViewHolder, userBinder: UserBinder) {
            val total = userBinder.totalMembers
            if (total > 3) {
                holder.membersCount.text =
                    ApplicationDelegate.getFormattedString(R.string.plus_x, total - 3)
                holder.membersCount.visibility = View.VISIBLE
            } else {
                holder.membersCount.visibility = View.GONE
            }
            holder.cover.visibility = View.VISIBLE
            if (!userBinder.hasCover()) {
                CoverLoader.showFlowCover(holder.cover, userBinder, false)
            } else {
                CoverLoader.showFlowCoverAuto(holder.cover, userBinder)
            }
        }

        /**
         * For a meet, this returns its start time once it has started and its creation time before
         * that. Otherwise it returns the last feed timestamp, falling back to the board's updated
         * time when that timestamp is 0 or negative.
         */
        private fun computeLastActivity(binder: UserBinder): Long {
            return if (binder.isMeet()) {
                if (binder.isMeetStarted()) {
                    binder.meetStartTime
                } else {
                    binder.createdTime
                }
            } else {
                binder.lastFeedTimestamp.let {
                    if (it <= 0) {
                        binder.boardBinder.updatedTime
                    } else {
                        it
                    }
                }
            }
        }

        /**
         * cover and membersCount are public so the adapter's bindMembers can set them.
         */
        inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView
            private val info: TextView
            private val unreadBadge: ExUnreadBadgeTextView
            val cover: MXCoverView

            val membersCount: TextView

            init {
                title = itemView.findViewById(R.id.tv_title)
                info = itemView.findViewById(R.id.tv_info)
                unreadBadge = itemView.findViewById(R.id.tv_unread_count)
                cover = itemView.findViewById(R.id.conversation_settings_cover)
                membersCount = itemView.findViewById(R.id.tv_members_count)
            }

            fun bind(userBinder: UserBinder) {
                title.text = BinderUtil.getMeetDisplayName(userBinder)
                // The subtitle is the Last activity on string, filled with the smart-formatted
                // time from computeLastActivity.
                info.text =
                    ApplicationDelegate.getFormattedString(
                        R.string.Last_activity_on,
                        DateTextFormatter.formatSmartDateOptional(
                            computeLastActivity(userBinder), false
                        )
                    )
                unreadBadge.setUnreadCount(userBinder.feedUnreadCount)
                bindMembers(this, userBinder)
                itemView.setOnClickListener {
                    OpenChat(requireContext(), null)
                        .execute(userBinder)
                }
            }
        }
    }

    /**
     * Always exactly one row, and attached only when all three binder lists are empty.
     */
    inner class EmptyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 1
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as EmptyViewHolder).bind()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return EmptyViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.archived_workspace_empty_layout, parent, false)
            )
        }

        inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val titleView: TextView = itemView.findViewById(R.id.archived_empty_title)
            private val subtitleView: TextView = itemView.findViewById(R.id.archived_empty_subtitle)

            fun bind() {
                // Visibility and the 105dp top margin on the title are set on every bind rather
                // than left to the layout.
                itemView.visibility = View.VISIBLE
                val layoutParams = titleView.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.topMargin = UIDeviceHelper.dpToPx(requireContext(), 105f)
                titleView.layoutParams = layoutParams
                titleView.setText(R.string.No_Archived_Conversations)
                subtitleView.setText(R.string.Go_to_workspace_settings_to_archive_a_workspace)
            }
        }
    }

    /**
     * Same five-row layout as TeamAdapter, built over viewModel.flowBinders.
     */
    inner class FlowsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            val flowBinders = viewModel.flowBinders
            return when {
                flowBinders.isEmpty() -> 0
                flowBinders.size > 3 -> 5  //First title plus 3 items and view more
                else -> flowBinders.size + 1 //First title plus flow member
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> ITEM_TYPE_TITLE
                4 -> {
                    when {
                        viewModel.flowBinders.size > 3 -> ITEM_TYPE_VIEW_MORE
                        else -> ITEM_TYPE_FLOW
                    }
                }
                else -> ITEM_TYPE_FLOW
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                ITEM_TYPE_TITLE -> return TitleViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.archived_workspace_title_for_client_layout, parent,
                            false
                        )
                )
                ITEM_TYPE_VIEW_MORE -> return ViewMoreViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.archived_workspace_view_more_for_client_layout,
                            parent, false
                        )
                )
                else -> return FlowViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.mep_ex_item_flows, parent,
                        false
                    )
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TitleViewHolder) {
                // A non-empty configured "flow" title replaces the default Your Flows string.
                val customTitle = AppConfig.instance.getValue("flow")
                if (customTitle.isNotEmpty()) {
                    holder.setTitle(customTitle)
                } else {
                    holder.setTitle(getString(R.string.Your_Flows))
                }
            } else if (holder is ViewMoreViewHolder) {
                // Unlike the other sections, this one opens YourFlowsFragment through
                // startFragmentActivity without a tag, still with the archived flag set to true.
                holder.bindViewMore(getString(R.string.View_More), viewModel.flowUnread)
                holder.itemView.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putBoolean("arg_ket_is_archived_model", true)
                    UIDeviceHelper.startFragmentActivity(
                        activity, MXStackActivity::class.java,
                        YourFlowsFragment::class.java, bundle
                    )
                }
            } else {
                (holder as FlowViewHolder).bind(viewModel.flowBinders[position - 1])
            }
        }

        inner class FlowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val cover: MXCoverView = itemView.findViewById(R.id.iv_flow_cover)
            private val title: TextView = itemView.findViewById(R.id.tv_flow_title)
            private val tag: FlowTagTextView = itemView.findViewById(R.id.tv_flow_tag)
            private val subtitle: TextView = itemView.findViewById(R.id.tv_flow_subtitle)
            private val unreadBadge: ExUnreadBadgeTextView =
                itemView.findViewById(R.id.tv_flow_unread_badge)

            /**
             * The tag shows at most one state, in this order: overdue, then due today, then your
             * turn, otherwise it is hidden. A binder without a workflow never shows a tag.
             */
            fun bind(userBinder: UserBinder) {
                CoverLoader.showFlowCoverWithStatus(cover, userBinder, null)
                title.text = BinderUtil.getMeetDisplayName(userBinder)
                unreadBadge.setUnreadCount(userBinder.feedUnreadCount)
                if (userBinder.workflow == null) {
                    tag.visibility = View.GONE
                } else {
                    val flow = userBinder.workflow!!
                    val dueTime = WorkflowUtil.getFlowDueDate(flow)
                    // A due time of 0 or less means there is no due date, so neither the overdue
                    // nor the due-today branch can apply and only the your-turn check remains.
                    val isSameDay = 0L < dueTime && DateFormatUtils.isToday(dueTime)
                    // Excluding same-day due times means a flow due earlier today shows as due
                    // today rather than overdue. For example, a flow due at 09:00 and viewed at
                    // 15:00 the same day is due today, while one due yesterday is overdue.
                    if (0L < dueTime && dueTime <= System.currentTimeMillis() && !isSameDay) {
                        tag.visibility = View.VISIBLE
                        tag.showOverdue()
                    } else if (isSameDay) {
                        tag.visibility = View.VISIBLE
                        tag.showDueToday()
                    } else {
                        val myAction = WorkflowUtil.isYourTurnInFlow(flow)
                        if (myAction) {
                            tag.visibility = View.VISIBLE
                            tag.showYourTurn()
                        } else {
                            tag.visibility = View.GONE
                        }
                    }
                }
                // ActivityTextFormatter builds the last-activity subtitle directly from the
                // binder.
                subtitle.text = ActivityTextFormatter.getLastActivityText(userBinder)
                // Tapping a flow opens its chat, the same way team and group rows do.
                itemView.setOnClickListener {
                    OpenChat(context, null)
                        .execute(userBinder)
                }
            }

        }
    }
}

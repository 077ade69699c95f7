/*
 * Lists the users of a board membership, with a Joined or Not Joined status on each row and an
 * optional checkbox selection mode. onCreate reads the board and the membership from the fragment
 * arguments and gets a view model scoped to the activity. onViewCreated clears the view model's
 * member list, then builds the toolbar, then the list, then the observers, and only after that
 * asks the view model to load. When loading completes, the title and the empty view are updated,
 * the inner adapter copies the members, and the selection is reset. Subclasses can override the
 * toolbar setup, the title, the observers, the member source and the selection hook.
 */
package app.conversation

import parcel.ParcelUtils
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import app.common.MeetUiUtil
import app.core2.ApplicationDelegate
import app.image.ImePadding
import app.image.UserNames
import app.meet.client.FeatureConfig
import app.model.Board
import app.model.User
import app.model.UserTeam
import app.mvp.MxFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.checkbox.MaterialCheckBox
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

open class MemberListFragment : MxFragment() {

    /**
     * These views are assigned in setupToolbar and setupMemberList, so reading them before
     * onViewCreated throws.
     */
    lateinit var toolbar: MaterialToolbar
    lateinit var recyclerView: RecyclerView
    lateinit var mEmptyView: View

    /**
     * The view model belongs to the activity, so other fragments of the same activity share its
     * member list.
     */
    protected lateinit var viewModel: TeamMemberListFromBinderViewModel
    lateinit var adapter: ConcatAdapter

    lateinit var memberAdapter: MemberAdapter
    var binderObject: Board? = null
        private set
    private var binderMember: UserTeam? = null

    /**
     * Read only when a row is bound, so changing this value affects a row only after that row is
     * rebound.
     */
    var selectionMode: Boolean = false
    /**
     * Rows add and remove members here through their checkboxes, and a completed load refills it
     * with every member.
     */
    val selectedMembers: MutableList<User> = ArrayList<User>()

    private fun readBinderMember(): UserTeam? {
        // Empty or missing arguments give null, but an unwrapped object of another type makes the
        // cast throw.
        val binderMember =
            ParcelUtils.unwrap(arguments?.getParcelable<Parcelable>("BinderMemberVO")) as BinderMemberVO?
        return binderMember?.toBinderMember()?.membership
    }

    /**
     * Passing the click to the back dispatcher makes the toolbar's up arrow act like the system
     * back action.
     */
    private fun onNavigationClick(view: View?) {
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Without a membership argument the screen uses the plain member wording and not the client
     * wording.
     */
    private val isClientGroup: Boolean get() = binderMember?.isClientGroup ?: false

    private fun readBinderObject(): Board? {
        val binderObjectVO = ParcelUtils.unwrap(arguments?.getParcelable<Parcelable>("BinderObjectVO")) as BinderObjectVO?
        return binderObjectVO?.toBinderObject()
    }

    /**
     * updateTitle runs here, before any load has completed, so the first title shows the count of
     * the member list that was just cleared, usually 0.
     */
    open fun setupToolbar(view: View) {
        toolbar = view.findViewById(R.id.toolbar)
        val act = requireActivity()
        if (act is AppCompatActivity) {
            act.setSupportActionBar(toolbar)
            act.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        }
        updateTitle()
        toolbar.setNavigationOnClickListener(View.OnClickListener { v: View -> this.onNavigationClick(v) })
    }

    fun setupMemberList(view: View) {
        mEmptyView = view.findViewById(R.id.layout_empty)
        val tvEmptyTitle = view.findViewById<TextView>(R.id.tv_empty_title)
        tvEmptyTitle.text = getString(if (this.isClientGroup) R.string.No_Clients else R.string.No_Members)

        recyclerView = view.findViewById(R.id.recycler_client_group_members)
        recyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        memberAdapter = MemberAdapter()
        // Presence updates notify this concat adapter and not memberAdapter directly.
        adapter = ConcatAdapter(memberAdapter)
        recyclerView.setAdapter(adapter)
    }

    open fun observeViewModels() {
        val mListObserve = viewModel.membersStatus
        // Tying the observer to the view lifecycle removes it when the view is destroyed, and it
        // is added again when the view is recreated.
        mListObserve.observe(
            getViewLifecycleOwner(),
            Observer { res: Resource<Boolean>? ->
                if (res!!.status == Resource.ResourceStatus.COMPLETED) {
                    updateTitle()
                    // This uses the overridable members property, so a subclass's filtered list
                    // decides between the list and the empty view.
                    if (this.members.isEmpty()) {
                        this.recyclerView!!.setVisibility(View.GONE)
                        this.mEmptyView!!.setVisibility(View.VISIBLE)
                    } else {
                        this.recyclerView!!.setVisibility(View.VISIBLE)
                        this.mEmptyView!!.setVisibility(View.GONE)
                        this.memberAdapter.reloadMembers()
                    }
                    // Every loaded member starts out selected.
                    selectedMembers.clear()
                    selectedMembers.addAll(this.members)
                    // The hook runs after the selection reset, so subclasses see the full
                    // selection.
                    onSelectionUpdated()
                    super.hideFloatingView()
                } else {
                    Log.d("LOG_TAG", "onViewCreated: handle " + res.status)
                }
            }
        )

        val pObserve = viewModel.presenceStatus
        pObserve.observe(
            getViewLifecycleOwner(),
            Observer { res: Resource<Boolean>? ->
                if (res!!.status == Resource.ResourceStatus.COMPLETED) {
                    // Every row is rebound, so each avatar is drawn again with the current
                    // presence data.
                    adapter.notifyDataSetChanged()
                } else {
                    Log.d("LOG_TAG", "queryPresenceStatusObserve: handle " + res.status)
                }
            }
        )
    }

    open fun updateTitle() {
        // The count comes from members.size, so a list of 3 users gives members_x or Clients_x
        // formatted with 3.
        if (this.isClientGroup) {
            toolbar.setTitle(getString(R.string.Clients_x, members.size))
        } else {
            toolbar.setTitle(getString(R.string.members_x, members.size))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is passed as the provider owner, not the fragment, which is why
        // onViewCreated clears the shared member list.
        viewModel = ViewModelProvider(requireActivity()).get(TeamMemberListFromBinderViewModel::class.java)
        binderObject = this.readBinderObject()
        binderMember = this.readBinderMember()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView is the field inherited from MxFragment, and onViewCreated pads it for the
        // keyboard.
        rootView = inflater.inflate(R.layout.mep_fragment_team_member_list_from_binder, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImePadding.padBottomForIme(rootView)
        // Clearing happens before the toolbar and the observers are set up, so the first title and
        // the first empty check see no leftover members from an earlier use of the shared view
        // model.
        viewModel.members.clear()
        this.setupToolbar(view)
        this.setupMemberList(view)
        this.observeViewModels()

        val binderMember = this.binderMember
        // Without a membership argument nothing is loaded, and the list stays as it was just
        // cleared.
        if (binderMember != null) {
            viewModel.loadMembers(binderMember)
        }
    }

    /**
     * Runs after each completed load and after each checkbox toggle; it does nothing by default.
     */
    open fun onSelectionUpdated(){
    }

    open val members: List<User>
        get() = viewModel.members

    inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {

        /**
         * This snapshot changes only in reloadMembers, so a change to the view model's list
         * reaches the screen only through a completed load.
         */
        private val members: MutableList<User> = ArrayList<User>()

        override fun getItemCount(): Int {
            return this.members.size
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            val member = this.members.get(position)
            holder.bind(member)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mep_team_member_list_item_from_binder, parent, false)
            return MemberViewHolder(v)
        }

        fun reloadMembers() {
            this.members.clear()
            this.members.addAll(this@MemberListFragment.members)
            this.notifyDataSetChanged()
        }
    }

    /**
     * An inner class, so bind reads the fragment's binderObject, selectionMode and selectedMembers
     * directly.
     */
    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val rootView: ConstraintLayout
        private val externalIndicator: ImageView
        private val titleView: TextView
        private val subtitleView: TextView
        private val avatarView: MXCoverView
        private val statusView: TextView
        private val checkBox: MaterialCheckBox

        init {
            this.rootView = itemView.findViewById(R.id.rootview)
            this.externalIndicator = itemView.findViewById(R.id.external_indicator)
            this.titleView = itemView.findViewById(R.id.tv_title)
            this.subtitleView = itemView.findViewById(R.id.tv_subtitle)
            this.avatarView = itemView.findViewById(R.id.user_avatar)
            this.statusView = itemView.findViewById(R.id.tv_status)
            this.checkBox = itemView.findViewById(R.id.checkbox)
        }

        fun bind(member: User) {
            this.titleView.setText(UserNames.getPlainContactName(member))
            this.externalIndicator.setVisibility(if (MeetUiUtil.isPresenting(member)) View.VISIBLE else View.GONE)
            // The third argument is true only when presence is enabled, out-of-office-only mode is
            // off, and the member is not a customer user.
            CoverLoader.showUserAvatarFor(
                this.avatarView,
                member,
                FeatureConfig.isUserPresenceEnabled() && !FeatureConfig.isShowOOOOnly() && !member.isCustomerUser()
            )
            this.subtitleView.setVisibility(View.VISIBLE)
            if (member.isMyself2) {
                this.subtitleView.setText(ApplicationDelegate.getString2(R.string.You))
            } else {
                this.subtitleView.setText(MeetUiUtil.getDisplayId(member))
            }
            // The deactivated text replaces the You or display-id text set above; alpha is set in
            // both branches because recycled rows keep the alpha from their last member.
            if (member.isDisabled()) {
                this.subtitleView.setText(ApplicationDelegate.getString2(R.string.User_Deactivated))
                this.rootView.setAlpha(0.5f)
            } else {
                this.rootView.setAlpha(1.0f)
            }

            // Joined requires a user in getUsers(true) with the same userId and status 0; a match
            // with status 1, no match, a null list or no board all give Not Joined.
            if(binderObject != null){
                val members = binderObject!!.getUsers(true)
                if(members != null){
                    val isMember = members.find { it.userId == member.userId}
                    if(isMember != null && isMember.status == 0){
                        statusView.text = ApplicationDelegate.getString2(R.string.Joined)
                    }else{
                        statusView.text = ApplicationDelegate.getString2(R.string.Not_Joined)
                    }
                } else{
                    statusView.text = ApplicationDelegate.getString2(R.string.Not_Joined)
                }
            } else{
                statusView.text = ApplicationDelegate.getString2(R.string.Not_Joined)
            }
            // The click listener is set only in selection mode and is cleared when a row is bound
            // outside it.
            if (selectionMode) {
                statusView.visibility = View.GONE
                checkBox.visibility = View.VISIBLE
                // The checkbox state comes from a contains check on selectedMembers, so it relies
                // on User equality.
                checkBox.isChecked = selectedMembers.contains(member)
                itemView.setOnClickListener { v: View ->
                    toggleSelection(
                        member,
                        v
                    )
                }
            } else {
                statusView.visibility = View.VISIBLE
                checkBox.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }

        /**
         * The checkbox is flipped first, and the list then follows the new state: checked adds the
         * member, unchecked removes it.
         */
        private fun toggleSelection(member: User, v: View) {
            checkBox.setChecked(!checkBox.isChecked)
            if (checkBox.isChecked) {
                selectedMembers.add(member)
            } else {
                selectedMembers.remove(member)
            }
            onSelectionUpdated()
        }
    }
}

/*
 * Shows a client group's members, or its managers when the is-manager argument is true, in a list
 * whose rows can be removed, opened, or long-pressed for chat, call and remove actions. The view
 * model is fetched in onCreate from the host activity, and onViewCreated then wires the toolbar,
 * the list, the optional edit menu and the state observers in that order. The adapter keeps its
 * own copy of the view model's managers or members list and refills it through refresh whenever a
 * load, edit or remove state reaches COMPLETED. Open hooks such as canRemoveMembers, isShowMenu
 * and setupMenu let subclasses change which controls appear.
 */
package app.cyneza

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

import app.binder.MyProfileInteractorImpl
import app.chatdata.Resource
import app.common.MeetUiUtil
import app.core2.ApplicationDelegate
import dialog.AlertDialogBuilder
import app.image.ImePadding
import app.image.SnackbarUtils
import app.image.UserNames
import app.meet.client.FeatureConfig
import meetings.MeetOptionsMapper
import app.model.User
import app.mvp.MxFragment
import app.collab.MepCoreManager
import parcel.ParcelHelper
import kotlinx.coroutines.launch
import meet.brief.MeetFloatingIndicator

open class ClientGroupMemberFragment : MxFragment() {
    /**
     * Scoped to the host activity, so every fragment that asks the same provider for this class
     * gets the same instance and the same member and manager lists.
     */
    lateinit var viewModel: ClientGroupProfileViewModel
    lateinit var toolbar: MaterialToolbar
    lateinit var recyclerView: RecyclerView
    lateinit var memberAdapter: MemberAdapter
    lateinit var adapter: ConcatAdapter

    /**
     * Assigned only in onCreateMenu, which runs only if setupMenu registered its provider, so
     * reading it in any other case throws.
     */
    lateinit var editMenuItem: MenuItem
    /**
     * Assigned in setupViews and toggled against the list by the load observer.
     */
    protected lateinit var mEmptyView: View

    /**
     * The toolbar must be assigned before updateTitle runs, because updateTitle writes its title;
     * a host that is not an AppCompatActivity skips the action bar setup but still gets the title
     * and back handling.
     */
    open fun setupToolbar(view: View) {
        toolbar = view.findViewById(R.id.toolbar)
        (requireActivity() as? AppCompatActivity)?.run {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        updateTitle()
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    /**
     * The adapter is created before setupMenu and observeClients because both register observers
     * that call memberAdapter.refresh.
     */
    open fun setupViews(view: View) {
        mEmptyView = view.findViewById(R.id.layout_empty)
        view.findViewById<TextView>(R.id.tv_empty_title).text = getString(R.string.No_Clients)

        recyclerView = view.findViewById(R.id.recycler_client_group_members)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        memberAdapter = MemberAdapter()
        adapter = ConcatAdapter(memberAdapter)
        recyclerView.adapter = adapter
        setupMenu()
        observeClients()
    }

    /**
     * Returns false by default, which hides the remove button in every row; the popup's Remove
     * item follows the view model's permission checks, not this hook.
     */
    open fun canRemoveMembers(): Boolean = false

    /**
     * Gates both the long-press popup in each row and the remove and manager-update observers
     * registered in onViewCreated.
     */
    open fun isShowMenu(): Boolean {
        return true
    }

    open fun canOpenClientProfile(): Boolean {
        // A missing arguments bundle or missing key both give false.
        return arguments?.getBoolean(KEY_OPEN_CLIENT_PROFILE, false)?:false
    }

    open fun isManager(): Boolean {
        return arguments?.getBoolean(KEY_IS_MANAGER, false)?: false
    }

    /**
     * Only COMPLETED changes the screen; every other status is logged. With an empty list, for
     * example zero managers in manager mode, the list is hidden and the empty view shown without
     * refreshing the adapter.
     */
    open fun observeClients() {
        viewModel.cyneZaState.observe(viewLifecycleOwner) { state ->
            when (state.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    updateTitle()
                    // The empty check reads the view model's list for the current mode.
                    if ((if (isManager()) viewModel.managers else viewModel.members).isEmpty()) {
                        recyclerView.visibility = View.GONE
                        mEmptyView.visibility = View.VISIBLE
                    } else {
                        recyclerView.visibility = View.VISIBLE
                        mEmptyView.visibility = View.GONE
                        memberAdapter.refresh()
                    }
                    // Pairs with the ensureFloatView calls made on REQUESTING states elsewhere in
                    // this fragment.
                    super.hideFloatingView()
                }
                else -> Log.d(TAG, "onViewCreated: handle ${state.status}")
            }
        }
    }

    /**
     * Counts come from the view model, not the adapter, so with three managers in manager mode the
     * title is the Managers_x string formatted with 3.
     */
    private fun updateTitle() {
        toolbar.title = if(isManager()){
            getString(R.string.Managers_x, viewModel.managers.size)
        }else{
            getString(R.string.Clients_x, viewModel.members.size)
        }
    }

    /**
     * Chat and Call are offered only when canRemoveUser passes for the member; Remove is offered
     * in manager mode when the group can be managed, and otherwise only for guest members when
     * members can be managed.
     */
    private fun showMemberMenu(view: View, groupMember: User, canChat: Boolean) {
        val popup = PopupMenu(view.context, view)
        popup.setGravity(Gravity.END)
        if (viewModel.canRemoveUser(groupMember)) {
            if (canChat) {
                popup.menu.add(Menu.NONE, POPUP_MENU_ID_CHAT, Menu.NONE, R.string.Chat)
            }
            if (viewModel.canVideoCall(groupMember)) {
                popup.menu.add(Menu.NONE, POPUP_MENU_ID_CALL, Menu.NONE, R.string.Call)
            }
        }
        if (isManager() && viewModel.canManageClientGroup()) {
            popup.menu.add(Menu.NONE, POPUP_MENU_ID_REMOVE_CLIENT, Menu.NONE, R.string.Remove)
        }else if (viewModel.canManageMembers()
            && groupMember.isGuest) {
            popup.menu.add(Menu.NONE, POPUP_MENU_ID_REMOVE_CLIENT, Menu.NONE, R.string.Remove)
        }
        popup.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                POPUP_MENU_ID_CHAT -> {
                    viewModel.startChat(groupMember)
                    true
                }
                POPUP_MENU_ID_CALL -> {
                    // While a meet is already running, the floating meet is brought to full screen
                    // instead of starting another.
                    if (LiveMeetManager.isMeetInProgress()) {
                        MeetFloatingIndicator.getInstance().switchToFullScreen()
                        return@setOnMenuItemClickListener true
                    } else if (!viewModel.isMeetEnabled(groupMember)) {
                        val mappings: List<String?> = MeetOptionsMapper.getEnabledServiceTypeNames()
                        // The meet starts at once only when exactly one service type is enabled
                        // and it is SERVICE_DEFAULT; a list like ["SERVICE_DEFAULT", "X"] or an
                        // empty list opens the meet edit screen instead.
                        val meetOptionsAvailable = mappings.size == 1 && "SERVICE_DEFAULT" == mappings[0]
                        if (meetOptionsAvailable) {
                            // The topic joins the current user's first name and the member's with
                            // "+", for example "Ann+Bob", and passes it into the _Meet format
                            // string.
                            val topic = ApplicationDelegate.getFormattedString(R.string._Meet,
                                    MyProfileInteractorImpl.getInstance().permissions.firstName + "+" + groupMember.firstName)
                            viewModel.startMeet(groupMember, topic)
                        } else {
                            // The edit screen receives the member as a one-element invitee list
                            // and the same default topic built for the direct start.
                            val bundle = Bundle()
                            val list = ArrayList<UserObjectVO>()
                            val userVO = UserObjectVO()
                            userVO.copyFrom(groupMember)
                            list.add(userVO)
                            bundle.putParcelable("invitees", ParcelHelper.wrap(list))
                            bundle.putString("arg_default_meet_topic", ApplicationDelegate.getFormattedString(R.string._Meet,
                                    MyProfileInteractorImpl.getInstance().permissions.firstName + "+" + groupMember.firstName))
                            Navigator.navigateToMeetEditFragment(requireContext(), bundle)
                        }
                    }
                    true
                }
                POPUP_MENU_ID_REMOVE_CLIENT -> {
                    // In client mode the member leaves the view model list before the removal
                    // request is sent; in manager mode the same happens only after removeMember's
                    // optional confirmation, and the adapter is refilled when the observed states
                    // in onViewCreated complete.
                    if(!isManager()) {
                        viewModel.members.remove(groupMember)
                        viewModel.removeMember(groupMember)
                    }else{
                        removeMember(groupMember) {
                            viewModel.managers.remove(groupMember)
                            viewModel.removeManager(groupMember)
                        }
                    }
                    true
                }
                else -> true
            }
        }
        popup.show()
    }

    /**
     * The edit menu appears in client mode when members can be managed and in manager mode when
     * the group can be managed. The provider is bound to the view lifecycle at RESUMED, so it is
     * added on resume and removed when the view drops below that state.
     */
    open fun setupMenu() {
        if ((!isManager() && viewModel.canManageMembers()) ||
            (isManager() && viewModel.canManageClientGroup())
        ) {
            requireActivity().addMenuProvider(object : MenuProvider {
                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    if (menuItem.itemId == R.id.menu_item_edit) {
                        // An existing fragment tagged EditClientFragment is reused; otherwise a
                        // manager or member AddMembersFragment is built from this fragment's
                        // arguments, then added over layout_fragment on the back stack.
                        val fragment = (parentFragmentManager.findFragmentByTag("EditClientFragment")
                            ?: if (isManager()) {
                                AddMembersFragment.newManagerInstance(arguments)
                            } else {
                                AddMembersFragment.newInstance(arguments)
                            })
                        parentFragmentManager.beginTransaction()
                            .add(R.id.layout_fragment, fragment, "EditClientFragment")
                            .addToBackStack(null)
                            .commit()
                    }
                    return true
                }

                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(R.menu.menu_client_group_edit, menu)
                    editMenuItem = menu.findItem(R.id.menu_item_edit)
                }
            }, viewLifecycleOwner, Lifecycle.State.RESUMED)
            // Resetting to IDLE before observing keeps a COMPLETED value left by an earlier edit
            // from being delivered to the new observer, since LiveData replays its latest value on
            // observe.
            viewModel.loadState.value = Resource(Resource.ResourceStatus.IDLE)
            viewModel.loadState.observe(viewLifecycleOwner) { updateResult ->
                when (updateResult.status) {
                    Resource.ResourceStatus.REQUESTING -> super.ensureFloatView()
                    Resource.ResourceStatus.COMPLETED -> {
                        // After an edit completes, the title and rows are rebuilt from the view
                        // model and a saved message is shown only while the view still exists.
                        updateTitle()
                        memberAdapter.refresh()
                        view?.let {
                            SnackbarUtils.makeWithText(it, getString(R.string.Edit_saved), 0).show()
                        }
                        super.hideFloatingView()
                    }
                    Resource.ResourceStatus.FAILED -> super.hideFloatingView()
                    else -> Log.d(TAG, "onViewCreated: handle ${updateResult.status}")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched in onCreate so the view model is ready before any view setup reads it.
        viewModel = ViewModelProvider(requireActivity())[ClientGroupProfileViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Stored in rootView so onViewCreated can pad it for the on-screen keyboard.
        rootView = inflater.inflate(R.layout.mep_fragment_client_group_member_list, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImePadding.padBottomForIme(rootView)
        setupToolbar(view)
        setupViews(view)
        // Fills the rows from the view model's current lists at once, before any state completes.
        memberAdapter.refresh()
        // When isShowMenu is false, remove and manager-update results are not observed, so these
        // screens do not refresh on them.
        if (isShowMenu()) {
            viewModel.memberRemoveState.observe(viewLifecycleOwner) { removeResult ->
                when (removeResult.status) {
                    Resource.ResourceStatus.REQUESTING -> super.ensureFloatView()
                    Resource.ResourceStatus.COMPLETED -> {
                        super.hideFloatingView()
                        updateTitle()
                        memberAdapter.refresh()
                    }
                    Resource.ResourceStatus.FAILED -> {
                        super.hideFloatingView()
                        AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
                    }
                    else -> Log.d(TAG, "removeMembersStatusObserve: handle ${removeResult.status}")
                }
            }
            viewModel.managerUpdateState.observe(viewLifecycleOwner) { removeResult ->
                when (removeResult.status) {
                    Resource.ResourceStatus.REQUESTING -> super.ensureFloatView()
                    Resource.ResourceStatus.COMPLETED -> {
                        super.hideFloatingView()
                        updateTitle()
                        memberAdapter.refresh()
                    }
                    Resource.ResourceStatus.FAILED -> {
                        super.hideFloatingView()
                        AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
                    }
                    else -> Log.d(TAG, "removeMembersStatusObserve: handle ${removeResult.status}")
                }
            }
        }
    }

    /**
     * Confirmation is asked only when in manager mode the current user removes themself and is not
     * an admin; otherwise onSuccess runs immediately. Cancel does nothing, and a null onSuccess
     * makes both paths no-ops.
     */
    private fun removeMember(member : User, onSuccess: (() -> Unit)?) {
        if (isManager() && member.isMyself2
            && !MyProfileInteractorImpl.getInstance().permissions.isAdmin) {
            AlertDialogBuilder(requireContext())
                .setTitle(R.string.Remove_yourself_as_manager)
                .setMessage(R.string.Remove_yourself_as_manager_msg)
                .setPositiveButton(R.string.Remove) { _, _ -> onSuccess?.invoke() }
                .setNegativeButton(R.string.Cancel, null)
                .show()
        }else{
            onSuccess?.invoke()
        }
    }

    /**
     * Used by the row's remove button; it drops the member only from the adapter's own list, not
     * from the view model.
     */
    open fun removeMemberAt(member: User, position : Int) {
        removeMember(member) {
            memberAdapter.removeMember(member, position)
        }
    }

    inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {

        /**
         * Rebinding every remaining row refreshes the positions captured by their click listeners;
         * removing position 1 of four rows leaves three rows rebound as 0 to 2.
         */
        fun removeMember(member: User, position : Int) {
            members.remove(member)
            notifyItemRemoved(position)
            notifyItemRangeChanged(0, itemCount)
        }

        /**
         * New members go to the front, so adding two makes them rows 0 and 1 and shifts earlier
         * rows down by two.
         */
        fun addMembers(addMembers: List<User>) {
            members.addAll(0, addMembers)
            notifyItemRangeInserted(0, addMembers.size)
        }

        /**
         * Clears and copies rather than sharing the view model's list, so adapter edits never
         * touch the view model, and every row is rebound afterwards.
         */
        fun refresh() {
            members.clear()
            if(isManager()){
                members.addAll(viewModel.managers)
            }else {
                members.addAll(viewModel.members)
            }
            notifyDataSetChanged()
        }

        /**
         * The adapter's own copy of the displayed users, rebuilt by refresh and edited by
         * removeMember and addMembers.
         */
        val members: MutableList<User> = mutableListOf()

        override fun getItemCount(): Int {
            return members.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.mep_client_group_member_list_item, parent, false)
            return MemberViewHolder(view)
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            // The bind-time position is captured by the row's remove listener, which removeMember
            // keeps current by rebinding all rows.
            holder.bindMember(members[position], isShowMenu(), position)
        }

    }

    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView: ConstraintLayout = itemView.findViewById(R.id.rootview)
        private val externalIndicator: ImageView = itemView.findViewById(R.id.external_indicator)
        private val nameView: TextView = itemView.findViewById(R.id.tv_title)
        private val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        private val avatarView: MXCoverView = itemView.findViewById(R.id.user_avatar)
        private val removeButton: AppCompatImageView = itemView.findViewById(R.id.iv_remove)

        fun bindMember(member: User, showMenu: Boolean, position: Int) {
            nameView.text = UserNames.getPlainContactName(member)
            externalIndicator.visibility = if (MeetUiUtil.isPresenting(member)) View.VISIBLE else View.GONE
            val presenceEnabled = FeatureConfig.isUserPresenceEnabled()
            val showOOOOnly = FeatureConfig.isShowOOOOnly()
            // Presence shows only when the feature is on, out-of-office-only mode is off, and the
            // member is not a customer user.
            val showPresence = presenceEnabled && !showOOOOnly
                    && !member.isCustomerUser
            CoverLoader.showUserAvatarFor(avatarView, member, showPresence)
            subtitleView.visibility = View.VISIBLE
            // The current user sees You and others see their display id, but a deactivated
            // member's subtitle is replaced and the row dimmed to half opacity, so a deactivated
            // current user shows the deactivated text.
            if (member.isMyself2) {
                subtitleView.text = ApplicationDelegate.getString2(R.string.You)
            } else {
                subtitleView.text = MeetUiUtil.getDisplayId(member)
            }
            if (member.isDisabled) {
                subtitleView.text = ApplicationDelegate.getString2(R.string.User_Deactivated)
                rootView.alpha = 0.5f
            } else {
                rootView.alpha = 1.0f
            }
            // The click listener is set only when the button is shown.
            if(canRemoveMembers()){
                removeButton.visibility = View.VISIBLE
                removeButton.setOnClickListener {
                    removeMemberAt(member, position)
                }
            }else{
                removeButton.visibility = View.GONE
            }
            if(canOpenClientProfile()) {
                itemView.setOnClickListener {
                    // Opens the profile with the member's relation from the chat manager when one
                    // exists, else with the member itself.
                    val contact = MepCoreManager.getInstance().chatManager.getRelation(member.userId)
                    startActivity(ProfileDetailsActivity.createIntent(fragmentContext, contact ?: member))
                }
            }
            itemView.setOnLongClickListener { v ->
                if (showMenu) {
                    // The availability check runs as a suspending call in the fragment's lifecycle
                    // scope, and the popup appears only after it returns.
                    lifecycleScope.launch {
                        val canChat = viewModel.checkUserAvailable(member)
                        showMemberMenu(v, member, canChat)
                    }
                }
                // The long press is consumed even when showMenu is false and no popup appears.
                true
            }
        }

    }

    companion object {
        private const val TAG = "LOG_TAG"
        private const val KEY_OPEN_CLIENT_PROFILE = "key_can_open_client_profile"
        private const val KEY_IS_MANAGER = "key_is_manager"

        /**
         * Item ids for the member popup, matched in its click listener.
         */
        private const val POPUP_MENU_ID_CHAT = 0x00
        private const val POPUP_MENU_ID_CALL = 0x01
        private const val POPUP_MENU_ID_REMOVE_CLIENT = 0x02

        /**
         * Copies the caller's bundle into a new one, so later changes to the caller's bundle do
         * not reach this fragment.
         */
        fun newInstance(bundle: Bundle?): ClientGroupMemberFragment {
            val argument = Bundle()
            argument.putAll(bundle)
            val instance = ClientGroupMemberFragment()
            instance.arguments = argument
            return instance
        }

        fun newManagerInstance(bundle: Bundle?): ClientGroupMemberFragment {
            val argument = Bundle()
            argument.putAll(bundle)
            val instance = ClientGroupMemberFragment()
            // Written after the copy, so it overrides any is-manager value in the caller's bundle.
            argument.putBoolean(KEY_IS_MANAGER, true)
            instance.arguments = argument
            return instance
        }
    }

}

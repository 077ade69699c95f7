/*
 * Shows the members, teams and workflow roles of a board, lets the user pick one, and returns the
 * pick as an activity result. onCreate copies intent flags into ReassignMemberViewModel, registers
 * its observers and then initializes it with the board taken from the "BinderObjectVO" extra.
 * Member lists that arrive from membersLiveData are filtered in observeMembers and given to
 * MemberAdapter, which keeps the full list and a displayed list driven by searchMode and
 * searchText. Tapping a row goes through updateSelectionState, which shows a restriction dialog,
 * enables the Reassign menu item, or in create/edit mode submits at once. submitSelection packs
 * the choice into an Intent and finishes, and reassignMenu is created and touched only outside
 * create/edit mode.
 */
package com.belrazo.mepsdk.chooser.selectmembers

import org.parceler.Parcels
import app.mvp.BaseActivity
import app.binder.ResultCallback2
import app.meet.client.FeatureConfig
import app.feed.model.ContactInfo
import app.image.BinderActionUtil as ActionLabels
import app.image.BinderUtil
import app.image.ImePadding
import app.image.SnackbarUtils
import app.image.UserNames
import app.model.Board
import app.model.BoardUserGroup
import app.model.User
import app.model.WorkflowRole
import app.reassign.ReassignMemberViewModel
import app.common.MeetUiUtil as UserInfoHelper
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.MXNoDataView
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale

/**
 * Open so subclasses can replace observeMembers and use the protected adapter, viewModel, search
 * item and id fields.
 */
open class ReassignMemberActivity : BaseActivity() {
    companion object {
        private const val MENU_GROUP = 2023
        /**
         * Item id that onOptionsItemSelected matches to run submitSelection; MENU_GROUP is the
         * group it is added under.
         */
        private const val MENU_ID_REASSIGN = 12
    }

    protected lateinit var toolbar: Toolbar
    protected lateinit var adapter: MemberAdapter
    /**
     * Set in onCreate from the unwrapped parcel and passed to the view model and to contact-name
     * lookups; onCreate asserts it is non-null.
     */
    private var binderObject: Board? = null
    /**
     * Null until a row is tapped; rows compare against it with == to draw the tick and highlight,
     * and submitSelection does nothing while it is null.
     */
    private var selectedMember: User? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: MXNoDataView
    private lateinit var addRoleButton: MaterialButton
    protected lateinit var viewModel: ReassignMemberViewModel
    /**
     * Set in onCreateOptionsMenu, so callers use ?. in case LiveData fires before the menu exists.
     */
    protected var searchMenuItem: MenuItem? = null
        private set
    /**
     * True while the search action view is expanded; it switches applySearchFilter between showing
     * everything and showing query matches.
     */
    private var searchMode = false
    private lateinit var reassignMenu: MenuItem
    /**
     * Ids from "arg_exist_user_ids"; observeMembers drops users whose id is listed, and null means
     * nothing is dropped.
     */
    protected var existUserIds: List<String>? = null
        private set
    /**
     * Ids from "arg_unavailable_user_ids"; a tapped group whose userId is listed gets the
     * unavailable dialog instead of enabling Reassign.
     */
    private var unavailableUserIds: List<String>? = null
    /**
     * The assignee from "current_assignee_user_id"; observeMembers leaves this id out of the list.
     */
    private var currentAssigneeUserId: String? = null
    /**
     * Current query; setSearchMode resets it to "" on every expand or collapse.
     */
    private var searchText: String = ""

    /**
     * Read-only view of the current assignee for subclasses that override observeMembers.
     */
    protected val currentAssigneeId: String? get() = currentAssigneeUserId

    /**
     * Holds the views of reassign_member_list_item, used for both group and role rows.
     */
    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val externalIndicator: ImageView = itemView.findViewById(R.id.external_indicator)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        val avatarView: MXCoverView = itemView.findViewById(R.id.user_avatar)
        val tickView: ImageView = itemView.findViewById(R.id.iv_tick)

    }

    /**
     * Row for adding a role; it has no views to look up and only gets a click listener and an
     * alpha when bound.
     */
    inner class AddRoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * allItems is the last full list from setDataList; filteredItems is what rows are bound from
     * and is rebuilt by applySearchFilter.
     */
    inner class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val memberViewType = 10
        /**
         * Type for the add-role row; memberViewType covers every other row.
         */
        private val roleViewType = 20
        private val filteredItems = ArrayList<User>()
        private var allItems: List<User> = ArrayList()

        /**
         * items and displayedItems both return the same displayed list.
         */
        val items: List<User>
            get() = filteredItems

        val displayedItems: List<User>
            get() = filteredItems

        override fun getItemCount(): Int {
            // One extra slot is added only when isAddRoleAllowed is true; that getter returns
            // false, so the count is the number of displayed members.
            return filteredItems.size + if (isAddRoleAllowed) 1 else 0
        }

        override fun getItemViewType(position: Int): Int {
            // The slot just past the last member is the role row only when binder members are
            // included and the screen is in create/edit mode.
            if (viewModel.includeBinderMembers && isCreateEdit && position == filteredItems.size) {
                return roleViewType
            }

            return memberViewType
        }

        /**
         * Three cases: searching with text rebuilds filteredItems from matches, searching with
         * empty text hides the list, empty view and add button, and not searching copies every
         * item; each case ends with notifyDataSetChanged.
         */
        fun applySearchFilter() {
            if (searchMode) {
                if (!TextUtils.isEmpty(searchText)) {
                    filteredItems.clear()
                    for (item in allItems) {
                        // Groups match on a case-insensitive substring of display name, then
                        // display email, email and phone, stopping at the first hit; for example
                        // the query "ann" matches the name "Joanna". Items that are neither groups
                        // nor roles never appear in search results.
                        if (item is BoardUserGroup) {
                            val m = item
                            //Name or Email or Phone
                            var matched = UserNames.getDisplayName(m)
                                .lowercase(Locale.getDefault())
                                .contains(searchText.lowercase(Locale.getDefault()))
                            // Empty fields are skipped so a missing email or phone cannot match.
                            if (!matched && !TextUtils.isEmpty(m.displayEmail)) {
                                matched =
                                    m.displayEmail.lowercase(Locale.getDefault()).contains(
                                        searchText.lowercase(
                                            Locale.getDefault()
                                        )
                                    )
                            }
                            if (!matched && !TextUtils.isEmpty(m.email)) {
                                matched = m.email.lowercase(Locale.getDefault())
                                    .contains(searchText.lowercase(Locale.getDefault()))
                            }
                            if (!matched &&
                                !TextUtils.isEmpty(m.phoneNumber)
                            ) {
                                matched =
                                    m.phoneNumber.lowercase(Locale.getDefault()).contains(
                                        searchText.lowercase(
                                            Locale.getDefault()
                                        )
                                    )
                            }
                            if (matched) {
                                filteredItems.add(item)
                            }
                        } else if (item is WorkflowRole) {
                            // The role label and the query are both lowercased with the default
                            // locale, so a label matches its own text.
                            if (item.roleLabel.lowercase(Locale.getDefault()).contains(
                                    searchText.lowercase(Locale.getDefault())
                                )
                            ) {
                                filteredItems.add(item)
                            }
                        }
                    }
                    // Shows the empty view with the search message when nothing matched.
                    updateEmptyState()
                } else {
                    // An empty query in search mode shows nothing until the user types;
                    // filteredItems keeps its previous contents.
                    recyclerView.visibility = View.GONE
                    emptyView.visibility = View.GONE
                    addRoleButton.visibility = View.GONE
                }
            } else {
                // Outside search mode every item from the last list is shown.
                filteredItems.clear()
                filteredItems.addAll(allItems)
                updateEmptyState()
            }
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is MemberViewHolder -> {
                    // Member rows only exist for positions below filteredItems.size, so this index
                    // is in range.
                    val data = filteredItems[position]
                    val vh = holder
                    vh.subtitleView.visibility = View.VISIBLE
                    if (data is BoardUserGroup) {
                        // Team rows show the team name and a pluralized member count taken from
                        // membershipStatus; client groups use a different plural resource.
                        if (data.isOrgType) {
                            vh.titleView.text = data.teamName
                            vh.subtitleView.text = resources.getQuantityString(
                                if (data.membership.isClientGroup) R.plurals.group_members_x else R.plurals.x_Members,
                                data.membershipStatus,
                                data.membershipStatus
                            )
                            vh.externalIndicator.visibility =
                                if (UserInfoHelper.isTypeEnabled(data.membership)) View.VISIBLE else View.GONE
                            CoverLoader.showClientCover(vh.avatarView, data.membership)
                        } else {
                            // Individual rows name the user within this board; presence is shown
                            // only when the feature is on, not in OOO-only mode, and the user is
                            // not a customer user.
                            vh.titleView.text = UserNames.getContactNameInBinder(data, binderObject)
                            vh.subtitleView.text = UserInfoHelper.getDisplayId(data)
                            val showPresence =
                                FeatureConfig.isUserPresenceEnabled() && !FeatureConfig.isShowOOOOnly() && !data.isCustomerUser
                            CoverLoader.showUserAvatarFor(vh.avatarView, data, showPresence)
                            vh.externalIndicator.visibility =
                                if (UserInfoHelper.isPresenting(data)) View.VISIBLE else View.GONE
                        }
                        // Rows are recycled, so alpha is reset here because a role row may have
                        // left it at 0.5.
                        holder.itemView.alpha = 1f
                    } else if (data is WorkflowRole) {
                        vh.titleView.text = data.roleLabel
                        vh.subtitleView.text = getString(R.string.Role_placeholder)
                        vh.externalIndicator.visibility = View.GONE
                        CoverLoader.showUserCover(vh.avatarView, data)
                        // Roles are dimmed when updates are disabled; they stay clickable but a
                        // tap shows the integrated-role error.
                        if (viewModel.updatesEnabled) {
                            holder.itemView.alpha = 1f
                        } else {
                            holder.itemView.alpha = 0.5f
                        }
                    }
                    // Both branches set tick and background because a recycled view may still
                    // carry the previous row's highlight.
                    holder.tickView.visibility =
                        if (selectedMember == data) View.VISIBLE else View.GONE
                    if (selectedMember == data) {
                        holder.itemView.setBackgroundColor(
                            MaterialColors.getColor(holder.itemView, R.attr.colorSurfaceVariant)
                        )
                    } else {
                        holder.itemView.setBackgroundColor(0)
                    }
                    // The tag holds the bound item, and the click listener reads it back to know
                    // which user was tapped.
                    holder.itemView.tag = data
                    holder.itemView.setOnClickListener {
                        // With updates disabled only groups can be selected; tapping a role shows
                        // the error instead.
                        if (viewModel.updatesEnabled || data is BoardUserGroup) {
                            updateSelectionState(
                                (it.tag as User)
                            )
                        } else {
                            showIntegratedRoleError()
                        }
                    }
                }

                is AddRoleViewHolder -> {
                    holder.itemView.setOnClickListener {
                        if (viewModel.updatesEnabled) {
                            // The dialog is prefilled with the current query, so a search for a
                            // missing role can become its name.
                            openAddRoleDialog(searchText)
                        } else {
                            showIntegratedRoleError()
                        }
                    }
                    if (viewModel.updatesEnabled) {
                        holder.itemView.alpha = 1f
                    } else {
                        holder.itemView.alpha = 0.5f
                    }
                }
            }
        }

        /**
         * Any view type other than the role type falls back to the member layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == memberViewType) {
                val view = LayoutInflater.from(this@ReassignMemberActivity)
                    .inflate(R.layout.reassign_member_list_item, parent, false)
                return MemberViewHolder(view)
            }

            if (viewType == roleViewType) {
                val view = LayoutInflater.from(this@ReassignMemberActivity)
                    .inflate(R.layout.reassign_add_role_list_item, parent, false)
                return AddRoleViewHolder(view)
            }

            val view = LayoutInflater.from(this@ReassignMemberActivity)
                .inflate(R.layout.reassign_member_list_item, parent, false)
            return MemberViewHolder(view)
        }

        /**
         * Replaces the full list and reapplies the current filter, so an active search survives
         * list updates from the view model.
         */
        fun setDataList(dataList: List<User>) {
            allItems = dataList
            applySearchFilter()
        }
    }

    /**
     * Calls onResult only with a non-blank trimmed name and hides the keyboard on either button;
     * for example typing "  Lead " gives "Lead", while "   " enables Add but sends nothing.
     */
    private fun showAddRoleDialog(initialText: String?, onResult: (String) -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.layout_dialog_with_branding_edit, null)
        val editText = dialogView.findViewById<EditText>(R.id.edit_dialog)
        if (initialText != null) {
            editText.setText(initialText)
            editText.selectAll()
        }
        dialogView.findViewById<TextInputLayout>(R.id.edit_layout_dialog)
            .setHint(R.string.Enter_a_role_name)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.Add_a_Role)
            .setMessage(R.string.Add_a_role_msg)
            .setView(dialogView)
            .setPositiveButton(R.string.Add) { _: DialogInterface?, _: Int ->
                val role =
                    editText.text.toString().trim()
                if (!TextUtils.isEmpty(role)) {
                    onResult(role)
                }
                UIDeviceHelper.hideKeyboardFromView(this@ReassignMemberActivity, editText)
            }
            .setNegativeButton(R.string.Cancel) { _: DialogInterface?, _: Int ->
                UIDeviceHelper.hideKeyboardFromView(this@ReassignMemberActivity, editText)
            }
            .show()

        // the positive button is only enabled for a non-empty role name
        editText.doAfterTextChanged {
            // Tracks later edits; the enabled check uses the untrimmed text.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = !it.isNullOrEmpty()
        }
        // Sets the first state, since the watcher fires only on later changes; a prefilled
        // initialText enables Add at once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = editText.text?.isNotEmpty() == true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_reassign_members)
        // Pads the app bar and root for the on-screen keyboard so the list and search field stay
        // visible while typing.
        ImePadding.padTopForIme(findViewById(R.id.app_bar_layout))
        ImePadding.padBottomForIme(findViewById(R.id.root))
        // The view model comes from ViewModelProvider, so it is kept across configuration changes
        // of this activity.
        viewModel = ViewModelProvider(this).get(
            ReassignMemberViewModel::class.java
        )
        // Flags are copied before initialize so the view model loads with the right mode.
        viewModel.includeBinderMembers = isRoleSupported
        viewModel.updatesEnabled = isRoleEnabled
        viewModel.reloadAllowed = isShowTeam
        viewModel.restrictedMode = isShowInternalOnly
        existUserIds = readExistUserIds()
        unavailableUserIds = readUnavailableUserIds()
        currentAssigneeUserId = intent.extras?.getString("current_assignee_user_id")

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }

        // "arg_doc_sign_receiver_of_cc" picks the recipient title; otherwise the select-assignee
        // string is shown capitalized.
        val title = if (intent.getBooleanExtra("arg_doc_sign_receiver_of_cc", false)) getString(
            R.string.Select_Recipient
        ) else
            capitalizeWords(
                getString(R.string.select_assignee)
            )
        toolbar.title = title
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // The extra is wrapped with Parceler; only a BinderObjectVO is accepted and converted to a
        // board.
        val parcelable: Any? = Parcels.unwrap(
            intent.extras?.getParcelable<Parcelable>("BinderObjectVO")
        )
        if (parcelable is BinderObjectVO) {
            binderObject = parcelable.toBinderObject()
        }

        emptyView = findViewById(R.id.no_data_view)
        addRoleButton = findViewById(R.id.btn_add_role)
        addRoleButton.setOnClickListener { openAddRoleDialog(searchText) }
        recyclerView = findViewById(R.id.recyclerView)

        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = MemberAdapter()
        recyclerView.setAdapter(adapter)
        // Observers are registered before initialize so every list the view model publishes
        // reaches the adapter.
        observeViewModel()
        // Throws if the extra was missing or was not a BinderObjectVO.
        viewModel.initialize(binderObject!!)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Presence is queried only once scrolling stops, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryVisiblePresence()
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        // The Reassign item exists only outside create/edit mode and starts disabled until a valid
        // selection enables it.
        if (!isCreateEdit) {
            reassignMenu = menu.add(MENU_GROUP, MENU_ID_REASSIGN, 0, R.string.Reassign)
            reassignMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setReassignEnabled(false)
        }

        searchMenuItem = menu.findItem(R.id.menu_item_search)

        //Expand search view
        val view = MenuItemCompat.getActionView(searchMenuItem)
        // The search layout's action view is cast to SearchView and opened at once without its
        // search icon.
        val searchView = view as SearchView
        searchView.setIconified(false)
        searchView.setIconifiedByDefault(false)

        //remove the search icon
        val searchIcon = searchView.findViewById<ImageView>(R.id.search_mag_icon)
        searchIcon.visibility = View.GONE
        searchIcon.setImageDrawable(null)

        //remove the underline
        val plate = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        // The plate may be absent, so its background is cleared only when found.
        plate?.setBackground(null)

        //Hint
        searchView.setQueryHint(getString(R.string.Name_or_email))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(newText: String): Boolean {
                return true
            }

            // Filtering runs as the query text changes; a submit changes nothing more.
            override fun onQueryTextChange(query: String): Boolean {
                searchText = query
                refreshAdapter()
                return true
            }
        })

        //Listeners for expanding and collapsing the search view
        searchMenuItem!!.setChecked(true)
        // Expanding or collapsing the search item calls setSearchMode, which also clears the
        // query.
        searchMenuItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                setSearchMode(true)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                setSearchMode(false)
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are unregistered after the superclass teardown.
        viewModel.unregisterListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == MENU_ID_REASSIGN) {
            submitSelection()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * updateDoneLiveData redraws rows; labelUpdateLiveData reports adding a role, and both
     * outcomes collapse search, which through the collapse listener leaves search mode.
     */
    private fun observeViewModel() {
        observeMembers()

        viewModel.updateDoneLiveData.observe(this) { done: Boolean? ->
            adapter.notifyDataSetChanged()
        }

        viewModel.labelUpdateLiveData.observe(this) { success: Boolean ->
            if (success) {
                SnackbarUtils.showFromResource(recyclerView, R.string.Role_added, -1)
                searchMenuItem?.collapseActionView()
            } else {
                searchMenuItem?.collapseActionView()
                AndroidUtils.showErrorDialog(this, null)
            }
        }
    }

    /**
     * Keeps a user unless its id is the current assignee, it is disabled, it is a deleted board
     * user, or its id is in existUserIds; team groups are checked by groupId and all others by
     * userId. For example with existUserIds ["u1"] the user "u1" is dropped.
     */
    open fun observeMembers() {
        viewModel.membersLiveData.observe(this) { users: List<User> ->
            adapter.setDataList(
                ArrayList(users.filter { user ->
                    val id = if (user is BoardUserGroup && user.isOrgType) user.groupId else user.userId
                    id != currentAssigneeId && !user.isDisabled &&
                            !(user is BoardUserGroup && user.isBoardUserDeleted) &&
                            (existUserIds == null || !existUserIds!!.contains(id))
                })
            )
        }
    }

    /**
     * Asks the view model about presence for the visible groups, but only when the first visible
     * position is beyond 200.
     */
    private fun queryVisiblePresence() {
        if (adapter != null) {
            val layoutManager = recyclerView.layoutManager
            var firstVisiblePos: Int
            var lastVisiblePos: Int
            if (layoutManager is LinearLayoutManager) {
                firstVisiblePos = layoutManager.findFirstVisibleItemPosition()
                lastVisiblePos = layoutManager.findLastVisibleItemPosition()
            } else {
                lastVisiblePos = -1
                firstVisiblePos = lastVisiblePos
            }

            if (firstVisiblePos > 200) {
                val data = adapter.displayedItems
                if (firstVisiblePos < 0) {
                    firstVisiblePos = 0
                }

                // Turns the last visible index into the exclusive end of subList; for example
                // first 210 and last 220 give subList(210, 221), 11 rows.
                lastVisiblePos += 1
                // Outside the range 1..displayed size the query is skipped and any progress HUD is
                // hidden.
                if (lastVisiblePos > 0 && lastVisiblePos <= data.size) {
                    Log.d("ReassignMemberActivity",
                        "queryPresence firstPos = {} lastPos = {}",
                        firstVisiblePos,
                        lastVisiblePos
                    )
                    val filterData = data.subList(firstVisiblePos, lastVisiblePos)
                    // Only groups are sent; role rows in the visible range are left out.
                    val filteredList = filterData.filterIsInstance<BoardUserGroup>()
                    viewModel.addMembers(ArrayList(filteredList.map { it }))
                } else {
                    ProgressHudManager.hideProgress()
                }
            }
        }
    }

    /**
     * Every mode change clears the query and refilters.
     */
    protected fun setSearchMode(isSearch: Boolean) {
        searchMode = isSearch
        searchText = ""
        refreshAdapter()
    }

    private fun openAddRoleDialog(initialText: String?) {
        showAddRoleDialog(initialText) { viewModel.updateWorkflowLabel(it) }
    }

    private fun refreshAdapter() {
        //apply search filter upon text change
        adapter.applySearchFilter()
    }

    private fun updateEmptyState() {
        // Search mode counts the matched members; otherwise it uses itemCount, which also includes
        // any add-role row.
        val count = if (searchMode) adapter.items.size else adapter.itemCount
        if (count == 0) {
            //Empty view
            emptyView.visibility = View.VISIBLE

            if (searchMode) {
                emptyView.setInfo(getString(R.string.There_are_no_users_with_the_name_email_or_phone_number_you_ve_entered))
            } else {
                emptyView.setInfo(emptyInfo)
            }
            // The add-role button needs both isAddRoleAllowed and the "is_role_enable" extra.
            addRoleButton.visibility =
                if (isAddRoleAllowed && isRoleEnabled) View.VISIBLE else View.GONE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            addRoleButton.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Null when the intent has no extras or no such list.
     */
    private fun readExistUserIds(): List<String>? {
        val args = intent.extras
        return args?.getStringArrayList("arg_exist_user_ids")
    }

    private fun readUnavailableUserIds(): List<String>? {
        val args = intent.extras
        return args?.getStringArrayList("arg_unavailable_user_ids")
    }

    private val isAddRoleAllowed: Boolean
        get() = false

    //Intent args
    private val isRoleSupported: Boolean
        get() {
            // Each of these getters rereads the extras on every access; a missing bundle or key
            // gives false unless a default is stated.
            val args = intent.extras
            return args?.getBoolean("is_role_support") ?: false
        }

    private val isRoleEnabled: Boolean
        get() {
            val args = intent.extras
            return args?.getBoolean("is_role_enable") ?: false
        }

    private val isShowTeam: Boolean
        get() {
            val args = intent.extras
            // Teams are shown when this key or the extras bundle is absent; "is_team_supported"
            // below defaults the same way.
            return args?.getBoolean("is_show_team", true)?: true
        }

    private val isTeamSupported: Boolean
        get() {
            val args = intent.extras
            return args?.getBoolean("is_team_supported", true)?: true
        }

    private val isInternalOnly: Boolean
        get() {
            val args = intent.extras
            return args?.getBoolean("arg_is_internal_only")?: false
        }

    private val isShowInternalOnly: Boolean
        get() {
            val args = intent.extras
            return args?.getBoolean("arg_is_show_internal_only")?: false
        }

    private val isTodo: Boolean
        get() {
            val args = intent.extras
            return args?.getBoolean("is_todo")?: false
        }

    private val isCreateEdit: Boolean
        get() {
            val args = intent.extras
            return args?.getBoolean("is_create_edit")?: false
        }

    private val isFromSignature: Boolean
        get() {
            val args = intent.extras
            return args?.getBoolean("arg_is_from_signature")?: false
        }

    private val emptyInfo: String
        get() {
            val args = intent.extras
            // An empty string is shown when no message was passed.
            return args?.getString("arg_empty_view_info")?: ""
        }


    //Show Error dialogs
    private fun showIntegratedRoleError() {
        // Shown when a role is tapped or the add-role row is used while updates are disabled.
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.Role_cannot_be_the_assignee_for_an_integrated_action)
            .setNegativeButton(R.string.Dismiss, null)
            .show()
    }

    private fun setReassignEnabled(enabled: Boolean) {
        // Besides toggling isEnabled, the title is recoloured with a span because the colour is
        // applied to the title text itself.
        reassignMenu.isEnabled = enabled
        val title = SpannableString(getString(R.string.Reassign))

        val textColor =
            if (enabled)
                // MaterialColors returns the given default 0 if the attribute cannot be resolved.
                MaterialColors.getColor(this, R.attr.colorPrimary, 0)
            else
                MaterialColors.getColor(this, R.attr.colorOnDisabled, 0)

        title.setSpan(ForegroundColorSpan(textColor), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        reassignMenu.title = title
    }

    private fun submitSelection() {
        // With nothing selected the menu action does nothing.
        val user = selectedMember ?: return
        val data = Intent()
        // Result extras: the contact, "signer_id" when the caller passed one, whether the pick is
        // a board member, and for board members whether it came from a team, null otherwise.
        data.putExtra("contact", ContactInfo.createFromUserObject(user))
        // Asserts the extras bundle exists; onCreate already needs it to read the board.
        if (intent.extras!!.containsKey("signer_id")) {
            data.putExtra("signer_id", intent.extras!!.getString("signer_id"))
        }
        data.putExtra("is_board_member", user is BoardUserGroup)
        data.putExtra(
            "is_team_board_member", if (user is BoardUserGroup) user.isFromTeam else null
        )
        // From a signature, an individual board member is first added as signature assignee; the
        // result is set and the activity finishes only in onResult, while an error shows a dialog
        // and leaves the screen open.
        if (isFromSignature && user is BoardUserGroup && !user.isOrgType) {
            // from a signature, an individual assignee is handled before the result is returned
            ActionLabels.addSignatureAssignee(this, user, object : ResultCallback2<Boolean> {
                override fun onResult(response: Boolean?) {
                    setResult(RESULT_OK, data)
                    finish()
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    AndroidUtils.showErrorDialog(this@ReassignMemberActivity, null)
                }
            })
        } else {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    /**
     * The tap is always recorded and redrawn first, then the first matching branch decides:
     * unavailable user, internal-only to-do, create/edit submit, restriction, or enable Reassign.
     */
    private fun updateSelectionState(data: User) {
        selectedMember = data
        adapter.notifyDataSetChanged()

        val g = data as? BoardUserGroup
        val isTeam = g?.isOrgType == true
        // Internal here means a guest, or a team whose membership is a client group.
        val isInternal = g?.let { it.isGuest || (isTeam && it.membership.isClientGroup) } ?: false
        when {
            // An unavailable pick shows its dialog and leaves the Reassign item as it was.
            unavailableUserIds?.contains(g?.userId) == true -> AndroidUtils.showUserUnavailableDialog(
                this
            )

            isTodo && isInternalOnly && isInternal -> {
                // In create/edit mode the Reassign item does not exist, so it is left untouched
                // here.
                if (!isCreateEdit) setReassignEnabled(false)
                AndroidUtils.showInternalOnlyDialog(this)
            }

            // Create/edit returns the pick at once, so the branches below, which call
            // setReassignEnabled, run only when the item exists.
            isCreateEdit -> submitSelection()
            ((!isTeamSupported && isTeam) || (isInternalOnly && isInternal)) -> {
                // For example a guest with "arg_is_internal_only" set and no to-do flag lands
                // here, disables Reassign and calls the dialog with (false, true, false).
                setReassignEnabled(false)
                AndroidUtils.showAssignRestrictionDialog(this, !isTeamSupported && isTeam, isInternalOnly && isInternal,  isTeam && isInternal)
            }

            else -> {
                // Team-sourced picks also see an invite dialog built from their guest flag and
                // invite state, but Reassign is still enabled.
                g?.takeIf { it.isFromTeam }?.let {
                    AndroidUtils.showTeamInviteDialog(
                        this,
                        it.isGuest,
                        BinderUtil.isAllInvitesResolved(it)
                    )
                }

                setReassignEnabled(true)
            }
        }
    }
}

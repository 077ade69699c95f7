/*
 * Lets the user pick one contact from an InviteContactsFragment and hands it back to the caller as
 * an activity result. onCreate reads intent extras (a bitmask of selectable kinds, the invite
 * type, a title and a contact type), reuses or adds the fragment, and attaches a
 * ContactSelectionListener. The listener filters taps by the bitmask. For invite types 25 and 31
 * it first adds the contact to the InviteViewModel and fetches users; a callback then either
 * returns the contact or removes it when the member limit is reached. The search menu forwards
 * query text and expand/collapse to the fragment. searchMenuItem is set only in
 * onCreateOptionsMenu, so notifyContactSelected needs the menu to have been created.
 */
package com.belrazo.mepsdk.profile.presence

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import app.common.InviteViewModel
import app.core2.ApplicationDelegate
import app.feed.model.ContactInfo
import app.image.BinderActionUtil
import app.image.ErrorHandler
import app.image.ImePadding
import app.image.ViewModelFactory
import app.binder.ResultCallback2
import app.invite.ContactListContract
import app.invite.InviteContactsFragment
import app.model.User as UserObject
import app.model.UserTeam
import app.mvp.BaseActivity
import contacts.PeopleItem

class SelectUserActivity : BaseActivity() {

    private lateinit var searchMenuItem: MenuItem

    private lateinit var selectContactFragment: Fragment

    private lateinit var membersCountViewModel: InviteViewModel

    /**
     * Bitmask checked in canSelect: 1 allows unknown users, 2 guests, 4 non-client teams, 8 client
     * teams. The default 15 allows all four, and onCreate overwrites it from
     * "contact_can_select_type".
     */
    private var canSelectType = 15
    /**
     * Read from the intent on every access, defaulting to true; canSelect and canInviteClient pass
     * it negated to showAssignRoleAlert.
     */
    private val isRoleCanAssignToTeam: Boolean
        get() = intent.getBooleanExtra("arg_role_can_assign_to_team", true)

    private val isSelectPrepareRole: Boolean
        get() = intent.getBooleanExtra("arg_is_select_prepare_role", false)

    /**
     * A nested, not inner, class, so it reaches the activity's private state through the explicit
     * activity reference.
     */
    private class ContactSelectionListener(private val inviteType: Int, private val activity: SelectUserActivity) : ContactListContract.OnContactClickListener {
        override fun onListEmptyChanged(isEmpty: Boolean) {}
        override fun onContactChanged(info: ContactInfo<*>?) {
            // For invite types 25 and 31 the selection passes a member-count check before it is
            // returned; every other type returns it at once.
            if (inviteType == 25 || inviteType == 31) {
                // check members count
                activity.membersCountViewModel.addMember(info)
                // The contact is already added, so MembersCountCallback decides whether it stays
                // counted.
                activity.membersCountViewModel.fetchAllUsers(
                    MembersCountCallback(activity, info)
                )
            } else {
                activity.notifyContactSelected(info)
            }
        }

        // For example, with canSelectType 13 (1+4+8), bit 2 is clear, so a guest user sets
        // canSelected to false. Only for invite types 25 and 31 does a false outcome show the
        // alert and block the tap; for other types the method returns true even when a bit rules
        // the contact out.
        override fun canSelect(mepContact: PeopleItem<*>): Boolean {
            // Don't allow to select unknown/guest user in workspace.
            val basic = mepContact.item
            var canSelected = true
            if (basic is UserObject) {
                if ((activity.canSelectType and 1) == 0 && basic.isUnknownType()) {
                    canSelected = false
                }
                if ((activity.canSelectType and 2) == 0 && basic.isGuest) {
                    canSelected = false
                }
            } else if (basic is UserTeam) {
                // A team is judged by one bit only: client teams need bit 8, all other teams need
                // bit 4.
                if ((activity.canSelectType and 8) == 0 && basic.isClientTeam()) {
                    canSelected = false
                }
                if ((activity.canSelectType and 4) == 0 && !basic.isClientTeam()) {
                    canSelected = false
                }
            }
            if (!canSelected && (inviteType == 25 || inviteType == 31)) {
                BinderActionUtil.showAssignRoleAlert(activity, mepContact.item, !activity.isRoleCanAssignToTeam, activity.isSelectPrepareRole)
                return false
            }
            return true
        }

        override fun canInviteClient(): Boolean {
            // Inviting a client depends only on bit 2, the same bit that admits guest users in
            // canSelect.
            val canSelectOneOneChat = (activity.canSelectType and 2) != 0
            val canSelected = canSelectOneOneChat
            if (!canSelected && (inviteType == 25 || inviteType == 31)) {
                BinderActionUtil.showAssignRoleAlert(activity, null, !activity.isRoleCanAssignToTeam, activity.isSelectPrepareRole)
                return false
            }
            return true
        }

        private class MembersCountCallback(private val activity: SelectUserActivity, private val info: ContactInfo<*>?) : ResultCallback2<Map<String, Any?>> {
            /**
             * When the fetch fails, the contact is returned without a limit check.
             */
            override fun onError(errorCode: Int, message: String) {
                activity.notifyContactSelected(info)
            }

            override fun onResult(response: Map<String, Any?>) {
                val viewModel: InviteViewModel = activity.membersCountViewModel
                // If the limit is not reached, the activity finishes with the contact. Otherwise
                // the member added in onContactChanged is removed again and the activity stays
                // open for another choice.
                if (!ErrorHandler.isMembersLimitReached(activity, viewModel.getTotalCount(), 0)) {
                    activity.notifyContactSelected(info)
                } else {
                    activity.membersCountViewModel.removeMember(info)
                }
            }
        }
    }

    /**
     * Collapses the search view first. A null info leaves the activity open. Otherwise the
     * launching intent is copied, so the caller gets its own extras back together with
     * "arg_contact_info".
     */
    private fun notifyContactSelected(info: ContactInfo<*>?) {
        if (searchMenuItem.isActionViewExpanded) {
            searchMenuItem.collapseActionView()
        }
        info?.let {
            val intent = Intent(this.intent)
            intent.putExtra("arg_contact_info", info)
            this.setResult(RESULT_OK, intent)
            this.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_user)
        val rootLayout = findViewById<View>(R.id.root)
        // padding view for keyboard
        ImePadding.padBottomForIme(rootLayout)
        // get ViewModel
        val app = ApplicationDelegate.getInstance().application
        val factory = ViewModelFactory.getOrCreateInstance(app)
        membersCountViewModel = ViewModelProvider(this, factory).get(InviteViewModel::class.java)
        // setup toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // When an extra is absent, the defaults are 15 (all kinds selectable) and invite type 24.
        canSelectType = intent?.getIntExtra("contact_can_select_type", 15) ?: 15
        val inviteType = intent?.getIntExtra("invite_type", 24) ?: 24
        Log.d("AddBackupUser", "onCreate: inviteType=$inviteType")
        val title = intent?.getStringExtra("title")
        // A non-empty "title" extra wins. Otherwise type 24 shows the backup-user title and 25 or
        // 31 the select-user title, while any other type keeps the toolbar's default title.
        if (!title.isNullOrEmpty()) {
            supportActionBar?.setTitle(title)
        } else {
            // set title with invite type
            when (inviteType) {
                24 -> supportActionBar?.setTitle(getString(R.string.Add_backup_user).capitalizeWords())
                25, 31 -> supportActionBar?.setTitle(getString(R.string.select_user).capitalizeWords())
            }
        }
        // contact type
        val contactType = intent?.getIntExtra("contact_type", 1) ?: 1
        // search for exists fragment
        val manager = supportFragmentManager
        // After recreation the fragment manager restores the fragment. Reusing it keeps a
        // duplicate from being added and lets the listener attach to the fragment that is shown.
        val lastAddedFragment = manager.findFragmentById(R.id.layout_fragment)
        if (lastAddedFragment is InviteContactsFragment) {
            selectContactFragment = lastAddedFragment
        } else {
            selectContactFragment = InviteContactsFragment.newInstanceWithArgs(
                intent?.extras, 0, contactType
            )
            if (manager.findFragmentById(R.id.layout_fragment) == null) {
                // Begin the transaction
                val ft = manager.beginTransaction()
                // Complete the changes added above
                ft.add(R.id.layout_fragment, selectContactFragment)
                    .commit()
            }
        }
        (selectContactFragment as InviteContactsFragment).setOnContactClickListener(ContactSelectionListener(inviteType, this))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        searchMenuItem = menu.findItem(R.id.menu_item_search)
        // The action view is the appcompat SearchView. Clearing the search plate's background
        // removes its underline.
        val searchView = MenuItemCompat.getActionView(searchMenuItem) as SearchView
        val plateId = androidx.appcompat.R.id.search_plate
        val plate = searchView.findViewById<View>(plateId)
        plate?.background = null
        searchView.setQueryHint(getString(R.string.Name_or_email))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submit is consumed with no action, because the fragment is filtered on every text
            // change below.
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                val fragment = selectContactFragment
                if (fragment is InviteContactsFragment) {
                    fragment.onSearchKeywordChanged(newText)
                }
                return true
            }
        })
        // Expand and collapse show or hide the fragment's own search view. notifyContactSelected
        // also triggers a collapse before finishing.
        searchMenuItem.setChecked(true)
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                val fragment = selectContactFragment
                if (fragment is InviteContactsFragment) {
                    fragment.showSearchView(true)
                }
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                val fragment = selectContactFragment
                if (fragment is InviteContactsFragment) {
                    fragment.showSearchView(false)
                }
                return true
            }
        })
        return true
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, inviteType: Int, contactType: Int): Intent {
            val intent = Intent(context, SelectUserActivity::class.java)
            intent.putExtra("invite_type", inviteType)
            intent.putExtra("contact_type", contactType)
            return intent
        }
    }
}

/*
 * Lets the user edit a client group's member list in either a client mode or a manager mode
 * (isManager) and then save it. A one-row adapter inserted at position 0 shows an add button.
 * Under a cap of 40 members, that button launches a contact picker seeded with the current
 * members, and the users picked come back through activityLauncher to memberAdapter.addMembers. A
 * Save action built in setupMenu compares memberAdapter with the view model's stored list to set
 * its enabled state, and sends the edited list to the view model. The view model's
 * clientUpdateState then drives the progress item, the Save item and leaving the screen.
 */
package app.cyneza

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import dialog.AlertDialogBuilder
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.util.Log
import app.chatdata.Resource
import app.feed.model.ContactInfo
import app.model.User

class AddMembersFragment : ClientGroupMemberFragment() {

    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires; every picker result is routed to onContactsPicked.
     */
    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onContactsPicked(it) }

    /**
     * Both menu items are assigned only in onCreateMenu, so setSaveButtonEnabled and the
     * clientUpdateState handlers that touch them rely on the menu already having been created.
     */
    private lateinit var saveMenu: MenuItem
    private lateinit var progressMenu: MenuItem

    /**
     * Ignores cancelled results and results with no data; otherwise it reads the contacts extra,
     * unwraps each ContactInfo to its user and hands the users to memberAdapter.addMembers. A
     * missing extra leaves the list unchanged.
     */
    private fun onContactsPicked(result: ActivityResult) {
        val data = result.data
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        data.getParcelableArrayListExtra<ContactInfo<User>>("contacts")
            ?.map { it.userObject }?.let {
                memberAdapter.addMembers(it)
            }
    }

    /**
     * Compares user IDs as sets in both directions against the saved list for the current mode.
     * Example: saved {a,b} and adapter {a,c} give new {c} and removed {b}, so true; a pure reorder
     * or duplicate IDs give false.
     */
    private fun hasMemberChanges(): Boolean {
        val hasNewMembers = memberAdapter.members.map { it.userId } subtract (if (isManager()) viewModel.managers else viewModel.members).map { it.userId }

        val hasRemovedMembers = (if (isManager()) viewModel.managers else viewModel.members).map { it.userId } subtract memberAdapter.members.map { it.userId }
        return hasNewMembers.isNotEmpty() || hasRemovedMembers.isNotEmpty()
    }

    /**
     * The 40 in this message is the same count the add button checks before it opens the picker.
     */
    private fun showClientLimitDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.Unable_to_select)
            .setMessage(getString(R.string.group_member_maximum_message, 40, 40))
            .setNegativeButton(R.string.Dismiss, null)
            .show()
    }

    private fun showManagerLimitDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.Unable_to_select)
            .setMessage(getString(R.string.group_managers_maximum_message, 40, 40))
            .setNegativeButton(R.string.Dismiss, null)
            .show()
    }

    /**
     * Only the custom action view is toggled, not the MenuItem itself, so Save stays visible but
     * stops taking clicks.
     */
    private fun setSaveButtonEnabled(enabled: Boolean) {
        saveMenu.actionView?.let {
            it.isEnabled = enabled
        }
    }

    override fun setupToolbar(view: View) {
        super.setupToolbar(view)

        (requireActivity() as? AppCompatActivity)?.let { activity ->
            activity.supportActionBar?.let { supportActionBar ->
                activity.title = if (isManager()) activity.resources.getString(R.string.Edit_Managers) else activity.resources.getString(R.string.Edit_Clients)
                with(supportActionBar) {
                    setDisplayHomeAsUpEnabled(true)
                    setHomeAsUpIndicator(R.drawable.ic_close)
                    setHomeActionContentDescription(R.string.Description_Close_page)
                }
            }
        }
    }

    override fun setupViews(view: View) {
        super.setupViews(view)

        adapter.addAdapter(0, AddButtonAdapter())

        // Resetting to IDLE before observing makes the first delivered value fall to the else
        // branch, so a leftover state held by the view model cannot pop this screen or touch the
        // menu items on entry.
        viewModel.clientUpdateState.value = Resource(Resource.ResourceStatus.IDLE)
        viewModel.clientUpdateState.observe(viewLifecycleOwner) {
            when (it.status) {
                // While a save is in flight, the progress item takes the Save item's place.
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                    progressMenu.isVisible = true
                    saveMenu.isVisible = false
                }
                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    progressMenu.isVisible = false
                    saveMenu.isVisible = true
                    // On success the screen closes itself by popping the back stack.
                    parentFragmentManager.popBackStack()
                }
                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                    progressMenu.isVisible = false
                    saveMenu.isVisible = true
                    AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
                }
                else -> {
                    Log.d("LOG_TAG", "addMembersStatusObserve: handle ${it.status}")
                }
            }
        }
    }

    override fun canOpenClientProfile(): Boolean {
        return false
    }

    override fun observeClients() {
        // no-op
    }

    override fun canRemoveMembers(): Boolean {
        return true
    }

    /**
     * After the base class removes the row, the diff is recomputed so Save is enabled only while
     * the list differs from the saved one.
     */
    override fun removeMemberAt(member: User, position: Int) {
        super.removeMemberAt(member, position)
        setSaveButtonEnabled(hasMemberChanges())
    }

    override fun isShowMenu(): Boolean {
        return false
    }

    /**
     * Bound to viewLifecycleOwner at RESUMED, so the menu is added on resume and removed when the
     * view's lifecycle drops below that state.
     */
    override fun setupMenu() {
        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.clear()
                menuInflater.inflate(R.menu.menu_save, menu)
                saveMenu = menu.findItem(R.id.menu_item_save)
                val menuButton = ActionButtonView(requireActivity())
                menuButton.setText(getString(R.string.Save))
                // Save sends the whole current list rather than a diff; the mode decides which
                // view model call receives it.
                menuButton.setOnClickListener {
                    if (isManager()) {
                        viewModel.updateClientGroupManagers(memberAdapter.members)
                    } else {
                        viewModel.updateCyneZa(memberAdapter.members)
                    }
                }
                // Save starts out disabled when the list still matches the saved one.
                menuButton.isEnabled = hasMemberChanges()
                saveMenu.actionView = menuButton

                progressMenu = menu.findItem(R.id.menu_item_progress)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                TODO("Not yet implemented")
            }
        },viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Single-row adapter placed ahead of the member rows in the parent adapter; it holds the add
     * button.
     */
    inner class AddButtonAdapter : RecyclerView.Adapter<AddButtonViewHolder>() {
        override fun getItemCount(): Int {
            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddButtonViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.mep_client_group_add_member_item, parent, false)
            return AddButtonViewHolder(v)
        }

        override fun onBindViewHolder(holder: AddButtonViewHolder, position: Int) {
            // When the list already holds 40 or more members, the click shows the mode's limit
            // dialog instead of opening the picker. Otherwise every current member is wrapped as a
            // ContactInfo and passed to the picker as the selected contacts, with a scope value
            // that differs by mode.
            holder.button.setOnClickListener {
                if (isManager()) {
                    if (memberAdapter.members.size >= 40) {
                        showManagerLimitDialog()
                        return@setOnClickListener
                    }
                } else {
                    if (memberAdapter.members.size >= 40) {
                        showClientLimitDialog()
                        return@setOnClickListener
                    }
                }

                val selectedContacts = arrayListOf<ContactInfo<User>>()
                memberAdapter.members.forEach {
                    selectedContacts.add(ContactInfo.createFromUserObject(it))
                }
                val scope = if (isManager()) {
                    32
                } else {
                    29
                }
                val intent = InviteActivity.createIntent(context, selectedContacts, scope)
                val extra = Bundle()
                // contact_type is 1 in manager mode and 2 in client mode; only manager mode also
                // sets arg_contains_myself.
                extra.putInt("contact_type", if (isManager()) 1 else 2)
                if (isManager()) {
                    extra.putBoolean("arg_contains_myself", true)
                }
                intent.putExtras(extra)
                activityLauncher.launch(intent)
            }
        }
    }

    inner class AddButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: MaterialButton = itemView.findViewById(R.id.button_add_member)

        init {
            // The label is fixed when the holder is created, using the mode at that moment.
            button.text = getString(if (isManager()) R.string.Add_Managers else R.string.Add_Clients)
        }
    }

    companion object Factory {
        /**
         * Copies the caller's bundle into a new Bundle that becomes the fragment's arguments.
         */
        fun newInstance(bundle: Bundle?): AddMembersFragment {
            val b = Bundle()
            b.putAll(bundle)
            val fragment = AddMembersFragment()
            fragment.arguments = b
            return fragment
        }

        /**
         * Same as newInstance, but sets key_is_manager on the copy, so the caller's bundle is left
         * unchanged.
         */
        fun newManagerInstance(bundle: Bundle?): AddMembersFragment {
            val b = Bundle()
            b.putAll(bundle)
            val fragment = AddMembersFragment()
            b.putBoolean("key_is_manager", true)
            fragment.arguments = b
            return fragment
        }
    }
}

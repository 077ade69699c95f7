/*
 * Lets the user pick timeline filters and hands the choice back to the launching activity.
 * onCreate reads a FilterData from the "filter_data" argument. onViewCreated sets up six check
 * items from it. Each change enables Apply and refreshes the Clear All toolbar button. Apply
 * copies the checks into the same FilterData and finishes the activity with RESULT_OK and that
 * object under the same key. The toolbar home item finishes with RESULT_CANCELED.
 */
package app.chat.list

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle

import com.google.android.material.card.MaterialCardView
import com.google.android.material.elevation.SurfaceColors
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.timeline.TimelineFilterItem

import app.collab.MepCoreManager
import app.meet.client.MEPClientInternal
import app.image.ImePadding
import app.mvp.MxFragment

class TimelineFilterFragment : MxFragment() {

    private lateinit var filterData: FilterData
    private lateinit var unreadItem: TimelineFilterItem
    private lateinit var clientItem: TimelineFilterItem
    private lateinit var internalItem: TimelineFilterItem
    private lateinit var directItem: TimelineFilterItem
    private lateinit var groupItem: TimelineFilterItem
    private lateinit var flowItem: TimelineFilterItem
    private lateinit var clearAllButton: Button
    private lateinit var applyButton: Button

    companion object {
    }

    /**
     * Returns true when nothing counts as selected. The direct, group and flow checks count only
     * when conversationTypeEnabled is set. For example, with only direct checked and conversation
     * types disabled, this returns true and Clear All stays disabled.
     */
    private fun hasNoActiveFilters(): Boolean {
        return !(unreadItem.isChecked ||
                clientItem.isChecked || internalItem.isChecked ||
                (filterData.conversationTypeEnabled &&
                        (directItem.isChecked || groupItem.isChecked ||
                                flowItem.isChecked)))
    }

    /**
     * Apply is enabled on any change, even one that restores the starting state. Clear All follows
     * whether any counted filter is still on.
     */
    private fun onFilterChanged(button: CompoundButton, isChecked: Boolean) {
        applyButton.isEnabled = true
        clearAllButton.isEnabled = !hasNoActiveFilters()
    }

    /**
     * All six checks are copied, including items hidden in onViewCreated, so a hidden item keeps
     * whatever state it was given.
     */
    private fun onApplyClicked(button: View) {
        filterData.unread = unreadItem.isChecked
        filterData.client = clientItem.isChecked
        filterData.internal = internalItem.isChecked
        filterData.direct = directItem.isChecked
        filterData.group = groupItem.isChecked
        filterData.flow = flowItem.isChecked
        val activity = requireActivity()
        val intent = Intent().putExtra("filter_data", filterData)
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    /**
     * Clicking anywhere on the item flips its checked state.
     */
    private fun onItemClicked(item: TimelineFilterItem, view: View) {
        item.isChecked = !item.isChecked
    }

    /**
     * The provider is tied to viewLifecycleOwner at RESUMED, so the Clear All button shows only
     * while the view is resumed and is removed with the view. This relies on the toolbar already
     * being the support action bar.
     */
    private fun setupClearAllMenu() {
        val menuHost = requireActivity() as MenuHost
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clearing first keeps only the single tonal button in the menu.
                menu.clear()
                menuInflater.inflate(R.menu.menu_tonal_button, menu)
                val menuItem = menu.findItem(R.id.menu_item_btn)!!
                val btnView = menuItem.actionView!!.findViewById<Button>(R.id.btn_menu)
                btnView.text = getString(R.string.Clear_All)
                btnView.setOnClickListener {
                    unreadItem.isChecked = false
                    clientItem.isChecked = false
                    internalItem.isChecked = false
                    directItem.isChecked = false
                    groupItem.isChecked = false
                    flowItem.isChecked = false
                    // Apply is enabled so that the cleared state can be submitted. Clear All
                    // disables itself because nothing is left checked.
                    applyButton.isEnabled = true
                    clearAllButton.isEnabled = false
                }
                btnView.isEnabled = !hasNoActiveFilters()
                // The button from the menu's action view is what clearAllButton refers to from
                // here on.
                clearAllButton = btnView
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    // Home leaves without result data, so the caller's filters stay as they were.
                    android.R.id.home -> {
                        val activity = requireActivity()
                        activity.setResult(Activity.RESULT_CANCELED)
                        activity.finish()
                        true
                    }
                    else -> {
                        // for menu item btn
                        true
                    }
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        // If there are no arguments, or no FilterData stored under "filter_data", a default
        // FilterData is used.
        filterData = if (arguments != null) {
            val data: FilterData?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data = arguments.getParcelable("filter_data", FilterData::class.java)
            } else {
                @Suppress("DEPRECATION")
                val tmp = arguments.getParcelable<Parcelable>("filter_data")
                data = tmp as? FilterData
            }
            if (data != null) {
                data
            } else {
                FilterData()
            }
        } else {
            FilterData()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // rootView is the same view that is padded for the IME in onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_timeline_filter, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appBarLayout = view.findViewById<View>(R.id.app_bar_layout)
        // The app bar is padded at the top and the root at the bottom, keeping both clear when the
        // keyboard shows.
        ImePadding.padTopForIme(appBarLayout)
        ImePadding.padBottomForIme(rootView)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar);
        val requireActivity = requireActivity() as AppCompatActivity
        // The toolbar must be the support action bar before the menu provider is registered in
        // setupClearAllMenu.
        requireActivity.setSupportActionBar(toolbar)

        // SURFACE_1 is the elevation-tinted surface color applied to all three cards.
        val surfaceColor = SurfaceColors.SURFACE_1.getColor(requireContext())
        val cardUnread = view.findViewById<MaterialCardView>(R.id.card_unread_conversation)
        cardUnread.setCardBackgroundColor(surfaceColor)
        val cardClientInternal = view.findViewById<MaterialCardView>(R.id.card_member_type)
        cardClientInternal.setCardBackgroundColor(surfaceColor)
        val cardDirectGroup = view.findViewById<MaterialCardView>(R.id.card_conversation_type)
        cardDirectGroup.setCardBackgroundColor(surfaceColor)
        // find view and set the conversation type visibility based on the condition
        val llConversationType = view.findViewById<View>(R.id.section_conversation_type)
        // The section is hidden when conversation types are disabled, matching hasNoActiveFilters,
        // which then ignores the direct, group and flow items.
        llConversationType.setVisibility(
            if (filterData.conversationTypeEnabled) VISIBLE else GONE
        )

        val listener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
            onFilterChanged(button, isChecked)
        }
        unreadItem = view.findViewById(R.id.item_unread_conversations)
        unreadItem.isChecked = filterData.unread
        clientItem = view.findViewById(R.id.item_member_type_client)
        clientItem.isChecked = filterData.client
        internalItem = view.findViewById(R.id.item_member_type_internal)
        internalItem.isChecked = filterData.internal
        directItem = view.findViewById(R.id.item_conversation_type_direct)
        directItem.isChecked = filterData.direct
        // Direct and group are shown only for an active account. Flow is shown only when the
        // current user has flow enabled.
        directItem.visibility = if (MEPClientInternal.isAccountActive()) VISIBLE else GONE
        groupItem = view.findViewById(R.id.item_conversation_type_group)
        groupItem.isChecked = filterData.group
        groupItem.visibility = if (MEPClientInternal.isAccountActive()) VISIBLE else GONE
        flowItem = view.findViewById(R.id.item_conversation_type_flow)
        flowItem.isChecked = filterData.flow
        flowItem.visibility =
            if (MepCoreManager.getInstance().userManager.currentUser.isFlowEnabled())
                VISIBLE else GONE
        // Listeners are attached only after the initial checked states are set. The setup
        // assignments therefore never call onFilterChanged, which reads applyButton and
        // clearAllButton before they exist.
        for (item in listOf(unreadItem, clientItem, internalItem, directItem, groupItem, flowItem)) {
            item.setOnClickListener { view -> onItemClicked(item, view) }
            item.setOnCheckedChangeListener(listener)
        }
        applyButton = view.findViewById(R.id.btn_apply)
        // Apply starts disabled and is enabled only by a later change or by Clear All.
        applyButton.isEnabled = false
        applyButton.setOnClickListener { view -> onApplyClicked(view) }

        // The menu is set up last, after every item and Apply exist, because its creation reads
        // them through hasNoActiveFilters.
        setupClearAllMenu()
    }
}

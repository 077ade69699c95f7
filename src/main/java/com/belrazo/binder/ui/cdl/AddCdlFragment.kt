/*
 * Lets the user pick CDL roles from the group's roles held in CDLViewModel. Available roles appear
 * in a filterable vertical list with checkboxes, and chosen roles in a horizontal strip. Taps
 * never edit the lists directly: a row tap or a remove tap posts the role to viewModel.cdlRole
 * (add) or viewModel.cdlRoleUpdate (remove), and observers set up in onViewCreated update
 * AddedCdlAdapter, rebind CdlAdapter so its checkboxes follow isSelected, and toggle the FAB.
 * Roles passed in under the "CDLRoleVO" argument either seed the selection (when
 * viewModel.fromInvite) or are dropped from the available list. onViewCreated must run before any
 * adapter, menu or FAB code, because it sets the lateinit fields they use.
 */
package com.belrazo.binder.ui.cdl

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import app.model.GroupRole as CDLRole
import app.mvp.MxFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.belrazo.binder.ui.vo.CDLRoleVO
import com.belrazo.mepsdk.R
import parcel.ParcelUtils
import theme.ThemeColors
import java.util.Locale

class AddCdlFragment : MxFragment() {

    companion object {
        /**
         * Packs the roles with ParcelUtils under the "CDLRoleVO" key that loadCdlRoles reads. A
         * null list leaves arguments unset, so loadCdlRoles later returns an empty list; an empty
         * non-null list is still stored.
         */
        fun newInstance(existCDLRoles: List<CDLRoleVO>?): AddCdlFragment {
            return AddCdlFragment().apply {
                existCDLRoles?.let {
                    val bundle = Bundle()
                    bundle.putParcelable(
                        "CDLRoleVO",
                        ParcelUtils.write(existCDLRoles)
                    )
                    arguments = bundle
                }
            }
        }

        /**
         * Uses a bundle built elsewhere as it is; a null bundle leaves arguments unset.
         */
        fun newInstanceFromArgs(args: Bundle?): AddCdlFragment {
            return AddCdlFragment().apply {
                if (args != null) {
                    arguments = args
                }
            }
        }
    }

    private lateinit var rvCDL: RecyclerView
    private lateinit var fab: ExtendedFloatingActionButton
    private lateinit var layoutAddedCDL: RecyclerView
    private lateinit var addedAdapter: AddedCdlAdapter
    private lateinit var mainAdapter: CdlAdapter
    /**
     * Fragment-level search flag, set by the search item's expand and collapse listeners and
     * passed to CdlAdapter.filter, which keeps its own copy.
     */
    private var searchMode = false
    private lateinit var viewModel: CDLViewModel
    private lateinit var menuHost: MenuHost
    private lateinit var searchMenu: MenuItem
    private lateinit var searchView: SearchView

    /**
     * Reads back the roles stored by newInstance and converts each CDLRoleVO to a CDLRole; a
     * missing key or a null read yields an empty list. It deserializes the arguments afresh on
     * every call, including calls from CdlAdapter.isAllAddedEmpty during layout.
     */
    private fun loadCdlRoles(): List<CDLRole> {
        return arguments?.takeIf { it.containsKey("CDLRoleVO") }?.let {
            val roles: List<CDLRoleVO> =
                (ParcelUtils.read(it.getParcelable("CDLRoleVO")) as List<CDLRoleVO>?)
                    ?: emptyList()
            roles.map { vo -> vo.toCDLRole() }.toMutableList()
        } ?: mutableListOf()
    }

    /**
     * Returns the selection through one of two channels, chosen by how the screen was opened, so
     * the caller must read it from the matching one.
     */
    private fun onFabClick(v: View) {
        if (viewModel.fromInvite) {
            // Return the selected CDL roles as the activity result
            val intent = Intent()
            // With nothing selected the intent carries no extras but RESULT_OK is still sent, so
            // the receiver sees no "CDLRoleVO" entry rather than an empty list.
            if (addedAdapter.items.isNotEmpty()) {
                val bundle = Bundle()
                val roles = addedAdapter.items.map {
                    CDLRoleVO.from(it)
                }
                bundle.putParcelable(
                    "CDLRoleVO",
                    ParcelUtils.write(roles)
                )
                intent.putExtras(bundle)
            }
            requireActivity().setResult(Activity.RESULT_OK, intent)
            requireActivity().finish()
        } else {
            // Hand the selected CDL roles back to the previous screen
            viewModel.cdlList.setValue(Resource(addedAdapter.items))
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * Called after every add or remove and once at setup, so the FAB shows only while at least one
     * role is selected.
     */
    private fun updateFabVisibility() {
        val visible = addedAdapter.items.isNotEmpty()
        fab.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Membership test on the selection strip that relies on CDLRole equality. CdlViewHolder.bind
     * uses it to set each checkbox, which is why the observers call notifyDataSetChanged on
     * mainAdapter after every change.
     */
    fun isSelected(item: CDLRole): Boolean {
        return addedAdapter.items.contains(item)
    }

    /**
     * Lists available roles narrowed by a case-insensitive name filter. It swaps in a single
     * empty-state row when a search finds nothing or when every passed-in role has left the list
     * empty.
     */
    inner class CdlAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // View type - CDL search empty view
        private val searchEmptyType = 1

        // View type - no more CDL roles to add
        private val allAddedType = 2

        // All CDL roles
        private val allItems = mutableListOf<CDLRole>()

        // Filtered CDL roles
        private val filteredItems = mutableListOf<CDLRole>()

        /**
         * Copy of the fragment's search flag, stored by filter before filtering starts and read by
         * the empty-state checks.
         */
        private var searchMode = false

        /**
         * Last text passed to filter. It is null when SearchView reports a null query, which
         * TextUtils.isEmpty treats as empty.
         */
        private var filterText: String? = ""

        inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val resetButton: MaterialButton = itemView.findViewById(R.id.btn_reset_filters)

            // CDL search empty view
            val searchEmptyLayout: ConstraintLayout =
                itemView.findViewById(R.id.layout_search_empty)

            // no more CDL roles to add
            val allAddedText: AppCompatTextView = itemView.findViewById(R.id.tv_cdl_all_added)

            init {
                resetButton.setOnClickListener {
                    onResetClick()
                }
            }

            private fun onResetClick() {
                // Setting an empty query with submit=true fires the query listeners, which call
                // filter with empty text. In search mode that leaves the list blank rather than
                // showing all roles.
                searchView.setQuery("", true)
            }
        }

        inner class CdlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val titleText: TextView = itemView.findViewById(R.id.tv_title)
            private val descriptionText: TextView = itemView.findViewById(R.id.tv_description)
            private val checkBox: CheckBox = itemView.findViewById(R.id.cb_add)

            init {
                checkBox.visibility = View.VISIBLE
                itemView.setOnClickListener {
                    onItemClick()
                }
            }

            /**
             * The checkbox state was set from isSelected at bind time, so it decides the
             * direction: checked means remove, unchecked means add. The change is only posted
             * here; the fragment's observers apply it.
             */
            private fun onItemClick() {
                val checked = checkBox.isChecked
                if (checked) {
                    // Already added: remove CDL
                    val cdlRole = itemView.tag as CDLRole
                    viewModel.cdlRoleUpdate.setValue(Resource(cdlRole))
                } else {
                    // Add CDL
                    val cdlRole = itemView.tag as CDLRole
                    viewModel.cdlRole.setValue(Resource(cdlRole))
                }
            }

            fun bind(item: CDLRole) {
                // The tag lets onItemClick read the role back from a recycled holder.
                itemView.tag = item
                titleText.text = item.name
                descriptionText.text =
                    if (TextUtils.isEmpty(item.description)) {
                        // Null or empty descriptions fall back to the localized placeholder.
                        resources.getString(R.string.No_description)
                    } else {
                        item.description
                    }
                checkBox.isChecked = isSelected(item)
            }
        }

        /**
         * Created lazily by filter and reused for later queries.
         */
        private var filter: Filter? = null

        /**
         * android.widget.Filter runs performFiltering on a worker thread and publishResults on the
         * UI thread, so only publishResults touches filteredItems.
         */
        inner class CdlFilter : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                val matches = mutableListOf<CDLRole>()
                if (TextUtils.isEmpty(constraint)) {
                    // Show all items except for search mode
                    if (!searchMode) {
                        // An empty query in search mode, as sent on expand, yields zero matches.
                        // isSearchEmpty is then false because filterText is empty, so getItemCount
                        // returns 0 and no empty view shows.
                        matches.addAll(allItems)
                    }
                } else {
                    // Substring match that ignores case: the query "lead" matches a role named
                    // "Team Leader". Matches keep allItems order, not the sorted order that
                    // setAllItems gives filteredItems.
                    matches.addAll(
                        allItems.filter { item ->
                            item.name.contains(
                                constraint!!,
                                true
                            )
                        }
                    )
                }
                // The matches are built in a new list here, and publishResults copies them into
                // filteredItems on the UI thread.
                results.values = matches
                results.count = matches.size
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                @Suppress("UNCHECKED_CAST")
                (results?.values as? List<CDLRole>)?.let {
                    filteredItems.clear()
                    filteredItems.addAll(it)
                }
                // refresh view
                notifyDataSetChanged()
            }
        }

        /**
         * Initialize all CDL roles and reset the filtered CDL roles
         */
        fun setAllItems(cdlRoles: List<CDLRole>) {
            allItems.clear()
            allItems.addAll(cdlRoles)
            filterText = ""
            filteredItems.clear()
            filteredItems.addAll(allItems)
            // Only the displayed list is sorted by lowercase name; allItems keeps the given order
            // for later filtering.
            if (filteredItems.size > 1) {
                filteredItems.sortWith(CdlNameComparator())
            }
            notifyDataSetChanged()
        }

        /**
         * True outside search mode when roles were passed in but none remain available. Example: a
         * group has two roles, both arrive through the arguments and onViewCreated removes them,
         * so allItems is empty.
         */
        private fun isAllAddedEmpty(): Boolean {
            if (!searchMode) {
                val results = loadCdlRoles()
                if (results.isNotEmpty() && allItems.isEmpty()) {
                    // No more CDL roles to add
                    return true
                }
            }
            return false
        }

        private fun isSearchEmpty(): Boolean {
            // No CDL roles in search mode
            return searchMode && !TextUtils.isEmpty(filterText) && filteredItems.isEmpty()
        }

        /**
         * Show all added text or search empty view if need
         */
        private fun handleEmptyView(holder: RecyclerView.ViewHolder) {
            val emptyView = holder as EmptyViewHolder
            // A search miss takes priority over the all-added message; both live in one layout and
            // one of them is hidden.
            if (isSearchEmpty()) {
                // Show search empty view
                emptyView.searchEmptyLayout.visibility = View.VISIBLE
                emptyView.allAddedText.visibility = View.GONE
            } else {
                // Show all added empty view
                emptyView.allAddedText.visibility = View.VISIBLE
                emptyView.searchEmptyLayout.visibility = View.GONE
            }
        }

        /**
         * Reports one row for either empty state, so the empty view sits alone at position 0.
         */
        override fun getItemCount(): Int {
            return if (isSearchEmpty() || isAllAddedEmpty()) {
                1
            } else {
                filteredItems.size
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (isSearchEmpty()) {
                searchEmptyType
            } else if (isAllAddedEmpty()) {
                allAddedType
            } else {
                // The default view type 0 matches neither constant, so onCreateViewHolder builds a
                // CdlViewHolder.
                super.getItemViewType(position)
            }
        }

        /**
         * searchMode and filterText are stored at once, but filtering is asynchronous. Until
         * publishResults runs, the empty-state checks see the new mode and text while
         * filteredItems still holds the old rows.
         */
        fun filter(text: String?, searchMode: Boolean) {
            this.searchMode = searchMode
            filterText = text
            // Filter CDL roles
            if (filter == null) {
                filter = CdlFilter()
            }
            filter!!.filter(text)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Must agree with getItemViewType and getItemCount, because the holder casts assume
            // the empty-state checks give the same answer.
            if (isSearchEmpty() || isAllAddedEmpty()) {
                handleEmptyView(holder)
            } else {
                (holder as CdlViewHolder).bind(filteredItems[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == searchEmptyType || viewType == allAddedType) {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_empty_cdl, parent, false)
                EmptyViewHolder(itemView)
            } else {
                val itemView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_cdl, parent, false)
                CdlViewHolder(itemView)
            }
        }

        inner class CdlNameComparator : Comparator<CDLRole> {
            override fun compare(o1: CDLRole?, o2: CDLRole?): Int {
                // compareValues puts a null name before any non-null one, and lowercasing with
                // Locale.ROOT keeps the order the same on every device locale.
                return compareValues(
                    o1?.name?.lowercase(Locale.ROOT),
                    o2?.name?.lowercase(Locale.ROOT)
                )
            }
        }
    }

    /**
     * Backs the horizontal strip of chosen roles. Its items list is the selection that isSelected
     * checks and onFabClick returns.
     */
    inner class AddedCdlAdapter : RecyclerView.Adapter<AddedCdlAdapter.AddedCdlViewHolder>() {
        val items = mutableListOf<CDLRole>()

        private fun sortItems() {
          if (items.size > 1) {
              items.sortWith(AddedNameComparator())
          }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun addRole(cdlRole: CDLRole) {
            // Appends with no duplicate check and re-sorts the whole list.
            items.add(cdlRole)
            sortItems()
            notifyDataSetChanged()
        }

        fun removeRole(cdlRole: CDLRole) {
            // Removes the first equal element. A role that is not present leaves the list
            // unchanged, though the redraw still happens.
            items.remove(cdlRole)
            sortItems()
            notifyDataSetChanged()
        }

        /**
         * Replaces the whole selection; onViewCreated uses it to seed the strip from the arguments
         * in invite mode.
         */
        fun setItems(selectedCDLs: List<CDLRole>) {
            items.clear()
            items.addAll(selectedCDLs)
            sortItems()
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: AddedCdlViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddedCdlViewHolder {
            val v: View =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_selected_cdl,
                    parent,
                    false
                )
            return AddedCdlViewHolder(v)
        }

        inner class AddedCdlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val roleName: TextView = itemView.findViewById(R.id.cp_cdl)
            private val removeButton: TextView = itemView.findViewById(R.id.btn_remove)

            init {
                removeButton.setOnClickListener {
                    onRemoveClick(itemView)
                }
            }

            /**
             * Posts the removal instead of editing items, so the same observer that handles an
             * unchecking tap updates both adapters and the FAB.
             */
            private fun onRemoveClick(itemView: View) {
                (itemView.tag as CDLRole).run {
                    // remove from added cdl list
                    viewModel.cdlRoleUpdate.setValue(Resource(this))
                }
            }

            fun bind(item: CDLRole) {
                itemView.tag = item
                roleName.text = item.name
            }
        }

        /**
         * Same lowercase, null-first order as CdlNameComparator, which keeps the strip sorted
         * after each change.
         */
        inner class AddedNameComparator : Comparator<CDLRole> {
            override fun compare(o1: CDLRole?, o2: CDLRole?): Int {
                return compareValues(
                    o1?.name?.lowercase(Locale.ROOT),
                    o2?.name?.lowercase(Locale.ROOT)
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_add_cdl, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Activity-scoped, so this state is shared with the screen that opened this one and
        // outlives this fragment.
        viewModel = ViewModelProvider(requireActivity())
            .get(CDLViewModel::class.java)
        // Clears values left by an earlier visit. LiveData delivers its current value to new
        // observers, so without this a stale add or remove would replay when the observers below
        // attach; those observers ignore null.
        viewModel.cdlRoleUpdate.setValue(null)
        viewModel.cdlRole.setValue(null)

        // RecyclerView for CDL roles
        rvCDL = view.findViewById(R.id.rv_cdl)
        val layoutManager = LinearLayoutManager(requireContext())
        rvCDL.layoutManager = layoutManager
        // Items divider
        val itemDecorator = CDLViewModel.InsetDividerDecoration(
            requireContext(),
            layoutManager.orientation, rvCDL.resources.getDimension(
                R.dimen.dimen_16
            ).toInt()
        )
        // The divider color is resolved from a theme attribute, so it follows the current theme.
        val divider = ThemeColors.resolveColor(view, R.attr.colorOnSurfaceVariant)
        itemDecorator.setDrawable(
            ColorDrawable(
                divider
            )
        )
        rvCDL.addItemDecoration(itemDecorator)
        mainAdapter = CdlAdapter()
        rvCDL.adapter = mainAdapter

        layoutAddedCDL = view.findViewById(R.id.container_added_cdl)
        layoutAddedCDL.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL, false
        )
        addedAdapter = AddedCdlAdapter()
        layoutAddedCDL.adapter = addedAdapter

        // All group CDL roles
        val cdlRoles = viewModel.groupCdls.toMutableList()
        // In invite mode the passed roles become the initial selection and stay in the main list
        // as checked rows. Otherwise they are removed from the main list by equality and the
        // selection starts empty.
        if (viewModel.fromInvite) {
            // Display CDL roles to be added
            addedAdapter.setItems(loadCdlRoles())
            // No change for all items
        } else {
            // Remove CDL roles already added
            cdlRoles.removeAll(loadCdlRoles())
        }

        // Show available CDL roles
        mainAdapter.setAllItems(cdlRoles)

        // The cast assumes the host activity implements MenuHost and throws otherwise.
        menuHost = requireActivity() as MenuHost
        val menuProvider: MenuProvider = object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean = true
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Drops every item already in the menu before inflating this screen's menu.
                menu.clear()
                menuInflater.inflate(R.menu.menu_add_cdl, menu)
                // Search CDL
                searchMenu = menu.findItem(R.id.menu_cdl_search)
                searchView = searchMenu.actionView as SearchView
                // Clears the background of the appcompat search plate view if it exists; the safe
                // call skips it when it is missing.
                searchView.findViewById<View>(
                    androidx.appcompat.R.id.search_plate
                )?.background = null
                // Handles expand/collapse of the search widget.
                searchMenu.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    // Leaving search restores the full list, since an empty query outside search
                    // mode matches every role.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        searchMode = false
                        mainAdapter.filter("", searchMode)
                        return true
                    }

                    // Entering search blanks the list until a query is typed.
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        searchMode = true
                        mainAdapter.filter("", searchMode)
                        return true
                    }
                })

                // Set listener for query actions.
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        // Search query
                        mainAdapter.filter(query, searchMode)
                        return true
                    }

                    // Filtering on each text change makes results follow typing without a submit.
                    override fun onQueryTextChange(query: String?): Boolean {
                        mainAdapter.filter(query, searchMode)
                        return true
                    }
                })
            }
        }
        // Bound to the view lifecycle at RESUMED, so the menu is present only while this fragment
        // is resumed and goes away when it pauses or its view is destroyed.
        menuHost.addMenuProvider(
            menuProvider,
            this.viewLifecycleOwner,
            Lifecycle.State.RESUMED
        )

        // FAB
        fab = view.findViewById(R.id.extended_fab)
        fab.setOnClickListener(View.OnClickListener { v: View -> onFabClick(v) })
        // Only show the FAB when some CDL roles are added
        updateFabVisibility()

        // Adds come from taps on unchecked rows. Rebinding mainAdapter makes the tapped row's
        // checkbox read checked through isSelected.
        val cdlRoleData = viewModel.cdlRole
        cdlRoleData.observe(
            viewLifecycleOwner,
            Observer { resource: Resource<CDLRole>? ->
                if (resource != null) {
                    // Add CDL
                    addedAdapter.addRole(resource.data)
                    mainAdapter.notifyDataSetChanged()
                    updateFabVisibility()
                }
            }
        )

        // Removals come from taps on checked rows and from the strip's remove buttons, and both
        // are applied the same way.
        val cdlRoleUpdateData = viewModel.cdlRoleUpdate
        cdlRoleUpdateData.observe(
            viewLifecycleOwner,
            Observer { resource: Resource<CDLRole>? ->
                if (resource != null) {
                    // Remove CDL
                    addedAdapter.removeRole(resource.data)
                    mainAdapter.notifyDataSetChanged()
                    updateFabVisibility()
                }
            }
        )
    }
}

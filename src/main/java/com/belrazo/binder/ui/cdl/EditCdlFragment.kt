/*
 * Shows a user's CDL roles as an editable list and saves the edited selection through
 * CDLViewModel. The RecyclerView uses a ConcatAdapter: one header row whose add button opens
 * AddCdlFragment with a copy of the current roles, then CdlAdapter rows that each have a remove
 * button. LiveData from the view model drives the screen: cdlList appends loaded roles,
 * clearStatus resets the list to userCdls once it is not requesting, and saveStatus shows a
 * floating view, finishes the activity or offers a retry. Each list change calls updateSaveButton,
 * which enables the Save action view in the menu.
 */
package com.belrazo.binder.ui.cdl

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import app.model.GroupRole
import app.mvp.MxFragment
import theme.ThemeColors
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.CDLRoleVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

class EditCdlFragment : MxFragment() {
    private lateinit var viewModel: CDLViewModel
    private lateinit var addedCdlRecycler: RecyclerView
    private lateinit var mainAdapter: CdlAdapter
    private lateinit var menuHost: MenuHost
    /**
     * Stays null until the menu is created, so updateSaveButton does nothing through its safe
     * calls before then.
     */
    private var saveMenuItem: MenuItem? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_edit_cdl, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so any fragment of the same activity that requests CDLViewModel
        // gets this instance and its state.
        viewModel = ViewModelProvider(requireActivity())[CDLViewModel::class.java]
        addedCdlRecycler = view.findViewById(R.id.rv_added_cdl)
        val layoutManager = LinearLayoutManager(requireContext())
        addedCdlRecycler.layoutManager = layoutManager
        // The divider is inset at the start by the dimen_16 dimension and is coloured from the
        // theme's colorOnSurfaceVariant attribute.
        addedCdlRecycler.addItemDecoration(
            CDLViewModel.InsetDividerDecoration(
                context = requireContext(),
                orientation = layoutManager.orientation,
                paddingStart = addedCdlRecycler.resources.getDimension(R.dimen.dimen_16).toInt(),
                1
            ).apply {
                setDrawable(ColorDrawable(ThemeColors.resolveColor(view, R.attr.colorOnSurfaceVariant)))
            })
        mainAdapter = CdlAdapter()
        // The header takes adapter position 0, so role rows start at position 1.
        addedCdlRecycler.adapter = ConcatAdapter(
            HeaderAdapter(),
            mainAdapter
        )
        menuHost = requireActivity()

        // Bound to viewLifecycleOwner with RESUMED, so the menu is added while the view is resumed
        // and removed when it drops below that state or the view is destroyed.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_new_action, menu)
                val actionView =
                    ActionButtonView(requireContext()).apply {
                        text = getString(R.string.Save)
                        setOnClickListener { performSave() }
                    }
                // Clicks reach the action view's listener, which calls performSave, not
                // onMenuItemSelected.
                saveMenuItem = menu.findItem(R.id.menu_item_next).apply {
                    this.actionView = actionView
                }
                // The menu can be created after data has loaded, so the enabled state is computed
                // here as well.
                updateSaveButton()
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return true
            }

        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
        // addItems already notifies the adapter and refreshes the Save state.
        viewModel.cdlList.observe(viewLifecycleOwner) { res ->
            mainAdapter.addItems(res.data)
            mainAdapter.notifyDataSetChanged()
        }
        // Every status other than REQUESTING, success or failure, resets the list to the user's
        // saved roles.
        viewModel.clearStatus.observe(viewLifecycleOwner) { clearStatus ->
            if (clearStatus.status == Resource.ResourceStatus.REQUESTING) {
                ensureFloatView()
            } else {
                hideFloatingView()
                mainAdapter.replaceItems(viewModel.userCdls)
            }
        }

        viewModel.saveStatus.observe(viewLifecycleOwner) { status ->
            when (status.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    activity?.finish()
                }

                else -> {
                    hideFloatingView()
                    // The retry lambda reads the adapter's items when the button is clicked, not
                    // when the save failed.
                    AndroidUtils.showRetryDialog(requireContext(),
                        status.code == 3000,
                        DialogInterface.OnClickListener { _, _ ->
                            viewModel.assignCdlRoles(viewModel.userId, mainAdapter.currentItems)
                        },
                        null)
                }
            }
        }
        // Loading starts only after all observers are attached, so no result arrives unobserved.
        viewModel.loadCdls()
    }

    private fun performSave() {
        Log.d("EditCDLFragment", "performSave: ")
        // Passes the adapter's backing list itself, because currentItems returns the same list
        // object, not a copy.
        viewModel.assignCdlRoles(viewModel.userId, mainAdapter.currentItems)
    }

    // Save is enabled only while the selection differs from the user's saved roles.
    private fun updateSaveButton() {
        // Set comparison ignores order and duplicates: current [A, B] against saved [B, A] gives
        // equal sets, so Save stays disabled.
        saveMenuItem?.actionView?.isEnabled =
            mainAdapter.currentItems.toSet() != viewModel.userCdls.toSet()
    }

    /**
     * Always exactly one row, and it binds no data.
     */
    inner class HeaderAdapter : RecyclerView.Adapter<HeaderAdapter.HeaderViewHolder>() {
        override fun getItemCount(): Int {
            return 1
        }

        override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
            return HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_edit_cdl_header,
                    parent,
                    false
                )
            )
        }

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private var addButton: Button
            private fun onAddClicked(view: View) {
                // Each current role is converted with CDLRoleVO.from into a new list that is
                // handed to AddCdlFragment.
                val existing = ArrayList<CDLRoleVO>()
                mainAdapter.currentItems.forEach { existing.add(CDLRoleVO.from(it)) }
                val fragment = AddCdlFragment.newInstance(existing)
                val transaction = parentFragmentManager.beginTransaction()
                // add, not replace, keeps this fragment underneath the new one, and the back-stack
                // entry returns to it on back.
                transaction.add(R.id.fragment_container, fragment, "AddCDLFragment")
                    .addToBackStack(null).commit()
            }

            init {
                addButton = itemView.findViewById(R.id.btn_add)
                addButton.setOnClickListener { view ->
                    onAddClicked(
                        view
                    )
                }
            }
        }
    }

    inner class CdlAdapter : RecyclerView.Adapter<CdlAdapter.CdlViewHolder>() {
        private val items: MutableList<GroupRole> = ArrayList()
        /**
         * A read-only view of the mutable backing list, so later additions and removals show
         * through it.
         */
        val currentItems: List<GroupRole>
            get() = items

        override fun getItemCount(): Int {
            return items.size
        }

        @SuppressLint("NotifyDataSetChanged")
        fun addItems(data: List<GroupRole>) {
            items.addAll(data)
            // Sorting is skipped for zero or one item.
            if (items.size > 1) {
                items.sortWith(NameOrderComparator())
            }
            notifyDataSetChanged()
            updateSaveButton()
        }

        inner class NameOrderComparator : Comparator<GroupRole> {
            override fun compare(group1: GroupRole, group2: GroupRole): Int {
                // Lowercasing makes the order case-insensitive: "alpha" sorts before "Beta",
                // whereas a plain compareTo puts "Beta" first because uppercase letters sort
                // before lowercase ones.
                val name1 = group1.name.lowercase()
                val name2 = group2.name.lowercase()
                return name1.compareTo(name2)
            }
        }

        override fun onBindViewHolder(holder: CdlViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CdlViewHolder {
            return CdlViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_cdl, parent, false)
            )
        }

        @SuppressLint("NotifyDataSetChanged")
        fun replaceItems(data: List<GroupRole>) {
            items.clear()
            items.addAll(data)
            if (items.size > 1) {
                items.sortWith(NameOrderComparator2())
            }
            notifyDataSetChanged()
            updateSaveButton()
        }

        inner class CdlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private var titleView: TextView
            private var descriptionView: TextView
            private var removeButton: Button
            fun bind(item: GroupRole) {
                titleView.text = item.name
                var text = item.description
                // TextUtils.isEmpty is true for both null and "", and either case shows the
                // No_description string.
                if (TextUtils.isEmpty(text)) {
                    text = this@EditCdlFragment.resources.getString(R.string.No_description)
                }
                descriptionView.text = text
                // The listener is set again on every bind, so a recycled holder removes the item
                // it currently shows.
                removeButton.setOnClickListener { onRemoveClicked(item) }
            }

            private fun onRemoveClicked(item: GroupRole) {
                // remove drops the first element equal to item, so it does not depend on adapter
                // positions or on the header offset.
                items.remove(item)
                notifyDataSetChanged()
                updateSaveButton()
            }

            init {
                titleView = itemView.findViewById(R.id.tv_title)
                descriptionView = itemView.findViewById(R.id.tv_description)
                removeButton = itemView.findViewById(R.id.btn_remove)
                // Each created row forces the remove button visible, whatever the layout's default
                // is.
                removeButton.visibility = View.VISIBLE
            }
        }

        inner class NameOrderComparator2 : Comparator<GroupRole> {
            override fun compare(group1: GroupRole, group2: GroupRole): Int {
                val name1 = group1.name.lowercase()
                val name2 = group2.name.lowercase()
                return name1.compareTo(name2)
            }
        }
    }

    companion object {
        /**
         * The arguments bundle is empty, and the fragment reads no arguments.
         */
        fun newInstance(): EditCdlFragment {
            val args = Bundle()
            val fragment = EditCdlFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

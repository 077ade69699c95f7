/*
 * Shows a user's client groups as a selectable list, lets the selection be changed, and saves it
 * through EditGroupAssignmentViewModel. onViewCreated wires the list, adapter, selection tracker,
 * toolbar and a Save action view, then reads the user from the arguments and starts loading
 * groups. Load results fill the adapter and preselect the user's current group ids. Update results
 * close the host activity on success or offer a retry. Save stays disabled until the tracked
 * selection differs from viewModel.userGroupIds.
 */
package app.cyneza

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource.ResourceStatus
import app.clientgroups.ClientGroupsAdapter
import app.clientgroups.ClientGroupsTouchListener
import app.clientgroups.createSelectionTracker
import app.image.ImePadding
import app.model.User
import app.model.UserTeam
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import org.parceler.Parcels
import androidx.recyclerview.selection.SelectionTracker
import app.mvp.MxFragment

class EditGroupAssignmentFragment : MxFragment() {

    private lateinit var clientGroupsRecyclerView: RecyclerView
    private lateinit var viewModel: EditGroupAssignmentViewModel
    private lateinit var clientGroupAdapter: ClientGroupsAdapter
    private lateinit var clientGroupTouchListener: ClientGroupsTouchListener
    private lateinit var saveMenu: MenuItem

    /**
     * Sends whatever the adapter currently has selected. The outcome arrives through the
     * updateStatus observer, and the retry dialog calls this again, so a retry rereads the live
     * selection.
     */
    private fun submitUserTeams() {
        val items = clientGroupAdapter.getSelectedItems()
        viewModel.updateClientGroupsToUser(items as MutableList<UserTeam>)
    }

    /**
     * Needs saveMenu to have been set in onCreateMenu. If the item's action view is not an
     * ActionButtonView, nothing changes.
     */
    private fun setSaveMenuEnabled(enabled: Boolean) {
        (saveMenu.actionView as? ActionButtonView)?.let {
            it.isEnabled = enabled
        }
    }

    /**
     * Returns null when there are no arguments or no "UserObjectVO" entry. API 33 and later use
     * the typed getParcelable, and older releases use the untyped overload. Both then unwrap the
     * parcel into a UserObjectVO and convert it to a User.
     */
    private fun readUserObjectArgument(): User? {
        val arguments = getArguments()
        return if (arguments != null && arguments.containsKey("UserObjectVO")) {
            val parcelable = if (Build.VERSION.SDK_INT >= 33) {
                arguments.getParcelable("UserObjectVO", Parcelable::class.java)
            } else {
                arguments.getParcelable<Parcelable>("UserObjectVO") as? Parcelable
            }
            Parcels.unwrap<UserObjectVO>(parcelable).toUserObject()
        } else null
    }

    /**
     * The unused View parameter matches the click-listener signature, so the toolbar's navigation
     * click can pass this method as a reference.
     */
    private fun finishHost(view: View) {
        requireActivity().finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept in rootView so onViewCreated can pad the same view for the soft keyboard.
        rootView = inflater.inflate(R.layout.mep_fragment_edit_group_assignment, container, false)
        return rootView
    }

    override fun onDestroy() {
        // Undoes the addOnItemTouchListener call made in onViewCreated.
        clientGroupsRecyclerView.removeOnItemTouchListener(clientGroupTouchListener)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImePadding.padBottomForIme(rootView)

        // Scoped to this fragment, so the loaded groups and statuses survive re-creation of the
        // view.
        viewModel = ViewModelProvider(this).get(EditGroupAssignmentViewModel::class.java)
        clientGroupsRecyclerView = view.findViewById(R.id.recycler_client_groups)
        clientGroupsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        clientGroupTouchListener = ClientGroupsTouchListener(requireContext(), clientGroupsRecyclerView)
        clientGroupsRecyclerView.addOnItemTouchListener(clientGroupTouchListener)
        clientGroupAdapter = ClientGroupsAdapter(requireContext())
        clientGroupsRecyclerView.adapter = clientGroupAdapter
        // The tracker must exist before the observer is attached and before a completed load
        // selects ids through it.
        clientGroupAdapter.tracker = createSelectionTracker(clientGroupsRecyclerView)
        clientGroupAdapter.tracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onItemStateChanged(key: String, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                // Save is enabled only when the selection differs from the user's current groups.
                val selectedIds = clientGroupAdapter.getSelectedItems().map { it.groupId }
                // Two set differences compare the selection with the current groups, ignoring
                // order and duplicates. With selected [a, b] and userGroupIds [b, a], both
                // differences are empty, so Save is disabled. Adding c leaves {c} in the first
                // difference, so Save is enabled.
                val isAllSelected = (selectedIds - viewModel.userGroupIds.toSet()).isEmpty()
                        && (viewModel.userGroupIds - selectedIds.toSet()).isEmpty()
                setSaveMenuEnabled(!isAllSelected)
            }
        })
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        (requireActivity() as? AppCompatActivity)?.let {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener(this::finishHost)
        // Save is handled by the action view's own click listener, not by onMenuItemSelected,
        // which returns true for every item.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_edit_group_assignment, menu)
                saveMenu = menu.findItem(R.id.menu_item_save)
                // If the fragment has no context, no action view is created and Save is never
                // disabled here.
                context?.let {
                    saveMenu.actionView = ActionButtonView(it).apply {
                        text = getString(R.string.Save)
                        setOnClickListener {
                            submitUserTeams()
                        }
                    }
                    setSaveMenuEnabled(false)
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return true
            }
        })
        // REQUESTING shows the floating view, COMPLETED fills the list, and FAILED hides the
        // floating view and shows a generic alert.
        viewModel.loadStatus.observe(viewLifecycleOwner) { state ->
            when (state.status) {
                ResourceStatus.REQUESTING -> {
                    super.ensureFloatView()
                }
                ResourceStatus.COMPLETED -> {
                    clientGroupAdapter.setItems(viewModel.groups)
                    clientGroupAdapter.setSelectableIds(viewModel.clientGroupIds)
                    clientGroupAdapter.setManagerIds(viewModel.userGroupIds)
                    // Refreshes every row, from index 0 through groups.size - 1, so the new
                    // selectable and manager ids take effect.
                    clientGroupAdapter.notifyItemRangeChanged(0, viewModel.groups.size)

                    // Each select call fires onItemStateChanged. Once every current group is
                    // selected, the sets match and Save ends disabled.
                    viewModel.userGroupIds.forEach {
                        clientGroupAdapter.tracker.select(it)
                    }
                    super.hideFloatingView()
                }
                ResourceStatus.FAILED -> {
                    super.hideFloatingView()
                    AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
                }
                else -> {
                    Log.d("LOG_TAG", "onViewCreated: handle ${state.status}")
                }
            }
        }
        // A completed update finishes the host activity. A failed one offers a retry that
        // resubmits the current selection.
        viewModel.updateStatus.observe(viewLifecycleOwner) { state ->
            when (state.status) {
                ResourceStatus.REQUESTING -> {
                    super.ensureFloatView()
                }
                ResourceStatus.COMPLETED -> {
                    super.hideFloatingView()
                    requireActivity().finish()
                }
                ResourceStatus.FAILED -> {
                    super.hideFloatingView()
                    AndroidUtils.showRetryDialog(requireContext(), true, { _, _ ->
                        submitUserTeams()
                    }, null)
                }
                else -> {
                    Log.d("LOG_TAG", "onViewCreated: handle ${state.status}")
                }
            }
        }
        // The user must be set before loadClientGroups runs, and it is null when the argument is
        // missing.
        viewModel.user = readUserObjectArgument()
        viewModel.loadClientGroups()
    }
}

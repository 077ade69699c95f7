/*
 * Lists the activity-scoped PropsViewModel's properties in a vertical RecyclerView with themed
 * dividers. An Edit toolbar action is offered unless BinderUtil reports the binder's channel as
 * send-blocked. Edit passes the adapter's current list to beforeEditing and then navigates to the
 * edit destination. When updateResult reaches COMPLETED, the adapter's list is replaced with
 * viewModel.properties, so the screen shows the saved edits on return.
 */
package com.belrazo.binder.ui.properties

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatdata.Resource
import app.image.BinderUtil
import app.mvp.MxFragment
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R

class PropertiesFragment : MxFragment() {
    private lateinit var propListView: RecyclerView
    private lateinit var propsAdapter: PropertyListAdapter
    private lateinit var viewModel: PropsViewModel
    /**
     * Assigned only when the Edit menu is created, so it stays uninitialized when the channel is
     * send-blocked.
     */
    private lateinit var editMenuItem: MenuItem
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel and adapter are created in onCreate rather than onViewCreated so that they
        // survive view recreation. The shared activity scope is what lets the editor read
        // beforeEditing's data.
        viewModel = ViewModelProvider(requireActivity())[PropsViewModel::class.java]
        propsAdapter = PropertyListAdapter(requireContext(), viewModel.properties)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_properties, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle; statuses other than COMPLETED are ignored, so a failed
        // update leaves the displayed list unchanged.
        viewModel.updateResult.observe(viewLifecycleOwner) {
            if (it.status == Resource.ResourceStatus.COMPLETED) {
                propsAdapter.properties = viewModel.properties
            }
        }

        // With no top-level destinations, the action bar shows an Up arrow on this screen too.
        val appBarConfiguration = AppBarConfiguration(emptySet())
        (requireActivity() as AppCompatActivity).setupActionBarWithNavController(
            findNavController(),
            appBarConfiguration
        )

        if (!BinderUtil.isChannelSendBlocked(viewModel.binder)) {
            val menuHost = requireActivity() as MenuHost
            menuHost.addMenuProvider(object : MenuProvider {
                // Returns true for any item, because the Edit click is handled by the action
                // view's own listener.
                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    return true
                }

                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(R.menu.menu_new_action, menu)
                    editMenuItem = menu.findItem(R.id.menu_item_next)
                    editMenuItem.actionView = ActionButtonView(requireContext()).apply {
                        text = getString(R.string.Edit)
                        setOnClickListener {
                            // beforeEditing gets the adapter's current list, which can be newer
                            // than viewModel.properties after an update. It must run before
                            // navigating so the editor finds editingProperties already filled.
                            viewModel.beforeEditing(propsAdapter.properties)
                            findNavController().navigate(R.id.action_edit_props)
                        }
                    }
                }
            }, viewLifecycleOwner, Lifecycle.State.RESUMED)
        }
        propListView = view.findViewById(R.id.rv_properties)
        val layoutManager = LinearLayoutManager(requireContext())
        propListView.layoutManager = layoutManager
        // The divider follows the layout manager's vertical orientation, and its colour is
        // resolved from the theme attribute against this view.
        val dividerItemDecoration =
            DividerItemDecoration(requireContext(), layoutManager.orientation)
        dividerItemDecoration.setDrawable(
            ColorDrawable(MaterialColors.getColor(view, R.attr.colorOnSurfaceVariant))
        )
        propListView.addItemDecoration(dividerItemDecoration)
        // The adapter from onCreate is reattached to each newly created RecyclerView, so its list
        // survives view recreation.
        propListView.adapter = propsAdapter
    }
}

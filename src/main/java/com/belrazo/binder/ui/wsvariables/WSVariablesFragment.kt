/*
 * Read-only list of workspace variables, with an Edit button in the app bar that opens the edit
 * screen. Setup runs in onViewCreated: link the app bar to navigation, add the menu, give the list
 * side margins, a vertical layout and themed dividers, then render the view items. Edit reuses the
 * same menu resource as the edit screen and swaps only the button text.
 */
package com.belrazo.binder.ui.wsvariables

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import theme.ThemeColors

/**
 * Shows the workspace variables in a list.
 */
class WSVariablesFragment : BuildWorkspaceTemplatePreviewFragment() {
    /**
     * Assigned only in onCreateMenu; nothing else here reads it.
     */
    private lateinit var editMenuItem: MenuItem

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Connect the app bar with the navigation of the AppCompatActivity.
        val appBarConfiguration = AppBarConfiguration(emptySet())
        (requireActivity() as AppCompatActivity).setupActionBarWithNavController(findNavController(), appBarConfiguration)

        // Add Menu provider and Host menu items into the Activity.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_new_action, menu)
                // It reuses the next item of the shared menu as a host for the Edit button.
                editMenuItem = menu.findItem(R.id.menu_item_next)
                val view: View = ActionButtonView(requireContext()).apply {
                    text = getString(R.string.Edit)
                    setOnClickListener { view ->
                        navigateToEdit(view)
                    }
                }
                editMenuItem.setActionView(view)
            }

            // Every item routed here is reported as handled; the Edit click goes through the
            // action view's own listener.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean = true
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        // Apply custom margins in recycler view.
        recyclerView.apply {
            // The cast assumes the list's parent is a ConstraintLayout; any other parent throws
            // ClassCastException.
            val params = layoutParams as ConstraintLayout.LayoutParams
            // getDimension returns pixels as a float, and toInt truncates, so 42.5 becomes 42.
            val dimenPixels: Int = resources.getDimension(R.dimen.dimen_16).toInt()
            // Only the left and right margins are set; top and bottom are zero.
            params.setMargins(dimenPixels, 0, dimenPixels, 0)
            // Assigning the params back applies the new margins.
            this.layoutParams = params
            // Set layout manager for recycler view.
            val manager = LinearLayoutManager(requireContext())
            layoutManager = manager

            // Set the divider dynamically to the list.
            val decoration = DividerItemDecoration(requireContext(),
                    manager.orientation)
            // Inside apply, view refers to onViewCreated's root view, not the RecyclerView, and is
            // used to look up the theme attribute.
            decoration.setDrawable(ColorDrawable(
                    ThemeColors.getColor(view, R.attr.colorOnSurfaceVariant)))
            addItemDecoration(decoration)
        }

        // Render view UI elements.
        adapter.setItems(viewItems)
    }

    /**
     * Starts the [EditWorkspaceVariablesFragment] screen.
     */
    private fun navigateToEdit(view: View) {
        // Navigating to an action the current destination lacks would throw
        // IllegalArgumentException. A second tap after the edit screen opened would do that, so
        // this check returns quietly.
        if (findNavController().currentDestination?.getAction(R.id.action_edit_variables) == null) return
        findNavController().navigate(R.id.action_edit_variables)
    }
}

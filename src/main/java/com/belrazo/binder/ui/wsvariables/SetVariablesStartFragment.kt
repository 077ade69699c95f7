/*
 * Collects workflow variable values before a workspace is started through the activity-scoped
 * CreateCIFViewModel. The shared variables view model is pointed at that model's binderSettings,
 * and the list shows only the variables. A Start action in the activity menu turns the entered
 * values into key/value extras and calls refreshWorkspace.
 */
package com.belrazo.binder.ui.wsvariables

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.dashboard.cif.CreateCIFViewModel

class SetVariablesStartFragment : SetVariablesBaseFragment() {
    private lateinit var createViewModel: CreateCIFViewModel

    private var startMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createViewModel = ViewModelProvider(requireActivity()).get(CreateCIFViewModel::class.java)
        variablesViewModel().request = createViewModel.binderSettings
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootAdapter().addAdapter(variablesAdapter())
        // Registered against viewLifecycleOwner at RESUMED, so the menu is present only while this
        // view is resumed. When componentActivity() returns null, no menu is added.
        componentActivity()?.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.clear()
                menuInflater.inflate(R.menu.menu_new_action, menu)

                startMenuItem = menu.findItem(R.id.menu_item_next)
                startMenuItem?.let {
                    val actionButton = ActionButtonView(requireContext())
                    actionButton.setText(getString(R.string.Start))
                    actionButton.setOnClickListener { performStart() }
                    it.actionView = actionButton
                }
            }

            // Returns true for every item, so no selection is passed on to other handlers.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }


    private fun performStart() {
        val resource = variablesViewModel().itemsLiveData.value
        val items = resource?.data
        // Each variable with an entered value becomes its customData key paired with that value.
        // Variables without a value are dropped, and a missing key becomes an empty string. When
        // two variables share a key, toMap keeps the later one.
        val fieldValueMap = items?.mapNotNull { workflowVariable ->
            val value = variablesViewModel().fieldValues[workflowVariable.name] ?: return@mapNotNull null
            val customData = workflowVariable.parseCustomData()
            val key = customData?.key ?: ""
            key to value
        }?.toMap() ?: emptyMap()

        createViewModel.extras.putAll(fieldValueMap)
        // Once disabled, the button no longer receives taps, and nothing in this fragment enables
        // it again.
        startMenuItem?.actionView?.isEnabled = false

        createViewModel.refreshWorkspace()
    }

    companion object
}

/*
 * Shows the variables of a template board under a one-row header and passes the entered values on
 * to the role-assignment step. onCreate points the shared variables view model at a Board built
 * from the activity-scoped CreateFlowViewModel. onViewCreated registers the header and variables
 * adapters. The Next action copies the entered field values into that same activity view model,
 * then pushes AssignRolesFragment on top.
 */
package com.belrazo.binder.ui.wsvariables

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.flow.CreateFlowViewModel
import app.image.ImePadding
import app.model.Board
import com.belrazo.binder.ui.flowlibrary.AssignRolesFragment
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R

class SetVariablesFragment : SetVariablesBaseFragment() {
    private lateinit var createViewModel: CreateFlowViewModel
    private lateinit var nextMenuItem: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so the flow's other fragments get the same instance and can read
        // the values written in onNextClicked.
        createViewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        variablesViewModel().request = Board(createViewModel.templateBoardId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()

        val title = R.string.Next
        // Clicks on this item reach the action view's own listener set below, not
        // onOptionsItemSelected, because the custom action view takes over how the item is shown.
        nextMenuItem = menu.add(4, 1000, 0, title)
        val actionButton = ActionButtonView(requireContext())
        actionButton.setText(getString(title))
        actionButton.setOnClickListener { onNextClicked(it) }
        nextMenuItem.actionView = actionButton
        nextMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)

        rootAdapter().addAdapter(HeaderAdapter())
        rootAdapter().addAdapter(variablesAdapter())

        ImePadding.padBottomForIme(mRootView)
    }

    private fun onNextClicked(view: View) {
        UIDeviceHelper.hideKeyboard(requireActivity())

        // putAll overwrites keys already present and keeps keys that fieldValues lacks, so values
        // stored on an earlier pass through this screen stay in binderRoleVariables.
        createViewModel.binderRoleVariables.putAll(this@SetVariablesFragment.variablesViewModel().fieldValues)
        val fragment = AssignRolesFragment.newInstance()
        // Using add rather than replace leaves this fragment underneath. The back-stack entry lets
        // Back remove AssignRolesFragment and show this screen again.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment, "fragment_assign_role")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Static header row: getItemCount is fixed at 1 and onBindViewHolder has nothing to bind.
     */
    inner class HeaderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_set_variables_header, parent, false)
            return HeaderViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

        override fun getItemCount(): Int = 1
    }

    companion object {
        fun newInstance(): Fragment {
            return SetVariablesFragment()
        }
    }
}

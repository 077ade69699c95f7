/*
 * Edit screen for workspace variables. It puts a Save button in the app bar, renders the edit
 * items and reacts to the verification state. Save calls submitForm. The observer shows progress
 * while the state is REQUESTING. On FAILED it hides progress and offers a retry dialog that
 * submits again. On COMPLETED it pops back and shows a saved snackbar. onDestroy puts the state
 * back to IDLE, so an observer attached later to the same LiveData receives IDLE instead of the
 * last result.
 */
package com.belrazo.binder.ui.wsvariables

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import app.chatdata.Resource
import app.image.SnackbarUtils

/**
 * Edits the workspace variables.
 */
class EditWorkspaceVariablesFragment : BuildWorkspaceTemplatePreviewFragment() {
    /**
     * Assigned only in onCreateMenu, so reading it before the menu is created throws.
     */
    private lateinit var nextMenuItem: MenuItem

    override fun onDestroy() {
        super.onDestroy()

        // IDLE has no branch in onStateChanged, so this reset triggers no UI change.
        viewModel.verificationLiveData.value = Resource(Resource.ResourceStatus.IDLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Connect the app bar with the navigation of the AppCompatActivity.
        val appBarConfiguration = AppBarConfiguration(emptySet())
        (requireActivity() as AppCompatActivity).setupActionBarWithNavController(findNavController(), appBarConfiguration)

        // Add Menu provider and Host menu items into the Activity.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // The menu's next item hosts a custom action view instead of a plain title.
                menuInflater.inflate(R.menu.menu_new_action, menu)
                nextMenuItem = menu.findItem(R.id.menu_item_next)
                // Clicks go to this view's own listener, so saving does not depend on
                // onMenuItemSelected.
                val view: View = ActionButtonView(requireContext()).apply {
                    text = getString(R.string.Save)
                    setOnClickListener {
                        viewModel.submitForm()
                    }
                }
                nextMenuItem.setActionView(view)
            }

            // Reports every item routed to this provider as handled.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean = true
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        // Render Edit view UI elements.
        adapter.setItems(editItems)

        // Bound to the view lifecycle, so the observer is removed when the view is destroyed, even
        // if the fragment lives on.
        viewModel.verificationLiveData.observe(viewLifecycleOwner,
                StateObserver())
    }

    /**
     * Handles the change in the submission result.
     */
    private inner class StateObserver : (Resource<Boolean>) -> Unit {
        override fun invoke(resource: Resource<Boolean>) {
            onStateChanged(resource)
        }

        /**
         * Only REQUESTING, FAILED and COMPLETED have branches; any other status, such as IDLE,
         * does nothing.
         */
        private fun onStateChanged(resource: Resource<Boolean>) {
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    this@EditWorkspaceVariablesFragment.showProgress()
                }
                Resource.ResourceStatus.FAILED -> {
                    this@EditWorkspaceVariablesFragment.hideProgress()

                    val fragmentActivity = requireActivity()
                    // 3000 marks a missing network connection.
                    val noNetwork = resource.code == 3000
                    // onRetryClick is passed as a function reference, so Retry submits the same
                    // form again.
                    AndroidUtils.showRetryDialog(fragmentActivity, noNetwork, ::onRetryClick, null)
                }
                Resource.ResourceStatus.COMPLETED -> {
                    this@EditWorkspaceVariablesFragment.hideProgress()

                    // The screen pops first. The snackbar is then attached to the activity's decor
                    // view, which is still there after this fragment's view has gone.
                    findNavController().popBackStack()
                    // If the fragment is already detached, activity is null and no snackbar
                    // appears.
                    this@EditWorkspaceVariablesFragment.activity?.window?.decorView?.let { decorView ->
                        SnackbarUtils.showFromResource(decorView,
                                R.string.Workspace_variables_saved,
                                Snackbar.LENGTH_SHORT)
                    }
                }
            }
        }

        /**
         * The dialog and the button index are not used; every retry simply resubmits.
         */
        private fun onRetryClick(dialog: DialogInterface, i: Int) {
            viewModel.submitForm()
        }
    }
}

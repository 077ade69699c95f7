/*
 * Builds an editor screen with one row view per entry in the activity-scoped PropsViewModel's
 * editingProperties, and adds a Save action button to the toolbar. Pressing Save commits every
 * PropertyView row. It then either pops back and posts an "editing_props" fragment result when
 * isEditable is set, or calls viewModel.save(). The save outcome arrives through saveResult, and
 * handleState turns it into a progress spinner, a retry or error dialog, or a pop back with a
 * snackbar.
 */
package com.belrazo.binder.ui.properties

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.core.view.children
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import app.chatdata.Resource
import app.image.ImePadding
import app.image.SnackbarUtils
import app.mvp.MxFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

class EditPropsFragment : MxFragment() {
    private lateinit var propListContainer: LinearLayout
    /**
     * Scoped to the activity, so this screen shares editingProperties and save state with the
     * screen that opened it.
     */
    private lateinit var viewModel: PropsViewModel
    private lateinit var menuHost: MenuHost
    /**
     * Assigned only in onCreateMenu, and handleState reads it, so the menu must be created before
     * any save state other than IDLE is handled.
     */
    private lateinit var saveMenuItem: MenuItem
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_edit_props, container, false)
        return rootView
    }

    /**
     * The ViewModel outlives this view, so without the IDLE reset a COMPLETED or FAILED value
     * would be delivered to the next observer and replay its pop or dialog.
     */
    override fun onDestroyView() {
        // Reset the saved result
        viewModel.saveResult.setValue(Resource(Resource.ResourceStatus.IDLE))
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImePadding.padBottomForIme(rootView)
        viewModel = ViewModelProvider(requireActivity())[PropsViewModel::class.java]
        // LiveData hands its current value to a new observer at once, which is why a stale result
        // must not stay in saveResult.
        viewModel.saveResult.observe(viewLifecycleOwner) { result ->
            handleState(result)
        }
        // Only the non-editable mode wires the action bar to the nav controller; the empty
        // top-level set makes every destination show Up.
        if (!viewModel.isEditable) {
            val appBarConfiguration = AppBarConfiguration(emptySet())
            (requireActivity() as AppCompatActivity).setupActionBarWithNavController(
                findNavController(),
                appBarConfiguration
            )
        }
        menuHost = requireActivity() as MenuHost
        // Tied to viewLifecycleOwner at RESUMED, so the provider is added only while this view is
        // resumed and removed when it drops below that state.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // In editable mode the host's existing items are cleared so only the Save action
                // remains.
                if (viewModel.isEditable) {
                    menu.clear()
                }
                menuInflater.inflate(R.menu.menu_new_action, menu)
                saveMenuItem = menu.findItem(R.id.menu_item_next)
                // The custom action view takes the clicks, so saving runs from its listener and
                // onMenuItemSelected only returns true.
                saveMenuItem.actionView = ActionButtonView(requireContext()).apply {
                    text = getString(R.string.Save)
                    setOnClickListener { performSave() }
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
        propListContainer = view.findViewById(R.id.prop_list_container)
        // Rows are added in list order: type 10 becomes a StringPropertyView and type 20 a
        // ListPropertyView. Any other type is logged and gets no row, so it is never committed on
        // save.
        viewModel.editingProperties.forEach {
            when (it.type) {
                10 -> {
                    propListContainer.addView(StringPropertyView(requireContext()).apply {
                        bind(it)
                    })
                }
                20 -> {
                    propListContainer.addView(ListPropertyView(requireContext()).apply {
                        bind(it)
                    })
                }
                else -> {
                    Log.d(TAG, "onViewCreated: invalid type!")
                }
            }
        }
    }

    private fun handleState(result: Resource<Boolean>) {
        when (result.status) {
            Resource.ResourceStatus.REQUESTING -> {
                // The Save button is swapped for a spinner; the FAILED branch calls
                // invalidateMenu, which re-runs onCreateMenu and restores the button.
                saveMenuItem.setActionView(R.layout.toolbar_item_progress)
            }
            Resource.ResourceStatus.FAILED -> {
                menuHost.invalidateMenu()
                val error: Int = result.errorCode
                // 3000: the save may be retried after confirmation
                if (error == 3000) {
                    AndroidUtils.showRetryDialog(
                        requireActivity(),
                        true,
                        DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                            onConfirmSave(
                                di,
                                i
                            )
                        },
                        null
                    )
                } else {
                    AndroidUtils.showGenericErrorDialog(requireContext())
                }
            }
            Resource.ResourceStatus.COMPLETED -> {
                // The snackbar is attached to the activity's content view, so it stays visible
                // after this fragment has been popped.
                findNavController().popBackStack()
                SnackbarUtils.showFromResource(
                    requireActivity().findViewById(android.R.id.content),
                    R.string.tags_saved, 0
                )
            }
            else -> Log.d(TAG, "onViewCreated: invalid state!")
        }
    }

    private fun performSave() {
        Log.d(TAG, "performSave: ")
        // Each row writes its edits back before either save path runs; children that are not
        // PropertyView are skipped.
        propListContainer.children.forEach { view ->
            if (view is PropertyView) {
                view.commit()
            }
        }
        // In editable mode nothing is sent from here; the result carries an empty bundle, so its
        // receiver must read the edits from the shared view model.
        if (viewModel.isEditable) {
            parentFragmentManager.popBackStack()
            setFragmentResult("editing_props", bundleOf())
        } else {
            viewModel.save()
        }
    }

    /**
     * Both dialog arguments are ignored; confirming re-runs the whole save, committing every row
     * again.
     */
    private fun onConfirmSave(dialogInterface: DialogInterface?, i: Int) {
        performSave()
    }

    internal companion object {
        private const val TAG = "EditPropsFragment"
    }
}

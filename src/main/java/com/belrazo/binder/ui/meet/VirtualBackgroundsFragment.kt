/*
 * Lets the user pick a virtual background from a list loaded by VirtualBackgroundsViewModel and
 * apply it with a Set button in the toolbar. onViewCreated wires the adapter, adds a menu provider
 * tied to the view lifecycle and observes the view model's progress value. Only then does it call
 * init to start loading. Progress 3 fills the adapter with the URIs and the current position, 4
 * shows an error dialog that closes the screen, and any other value shows the spinner. The Set
 * button starts disabled, and the adapter's move callback enables it when the chosen position
 * differs from the current one.
 */
package com.belrazo.binder.ui.meet

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.mvp.MxFragment
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import dialog.AlertDialogBuilder as AlertBuilder

/**
 * A [MxFragment] subclass for virtual backgrounds.
 */
class VirtualBackgroundsFragment : MxFragment() {
    private val viewModelLazy by viewModels<VirtualBackgroundsViewModel>()
    private val actionEnableListener = object : MoveCallback {
        override fun onMove(fromPosition: Int, toPosition: Int) {
            // This relies on onCreateMenu having set actionView first. With current position 2, a
            // move to 5 enables Set, and a move back to 2 disables it again.
            actionView.isEnabled = toPosition != viewModelLazy.getPosition()
        }
    }
    /**
     * The adapter is created with the fragment, not the view, so it outlives a view recreation.
     */
    private val adapter = VirtualBackgroundAdapter(actionEnableListener)
    private lateinit var actionView: View
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_virtual_backgrounds, container,
            false
        )
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.vvb_toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        val progressBar: ProgressBar = view.findViewById(R.id.vvb_loading)
        val recyclerView: RecyclerView = view.findViewById(R.id.vvb_list)
        recyclerView.adapter = adapter
        val menuProviderMenuHost = requireActivity()
        // Passing viewLifecycleOwner and RESUMED shows these items only while the view is resumed
        // and removes the provider when the view is destroyed.
        menuProviderMenuHost.addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    android.R.id.home -> requireActivity().finish()
                    else -> {}
                }
                // Every item counts as handled, so no selection falls through to other menu
                // handlers.
                return true
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Existing items are cleared so that only the Done item remains in the toolbar.
                menu.clear()
                menuInflater.inflate(R.menu.menu_done, menu)
                val item = menu.findItem(R.id.mi_done)
                val actionButtonView = ActionButtonView(requireContext())
                actionButtonView.text = getString(R.string.Set)
                // The button stays disabled until the move callback reports a position different
                // from the current one.
                actionButtonView.isEnabled = false
                actionButtonView.setOnClickListener {
                    // The adapter's current choice is applied and the screen closes right away,
                    // without waiting for a result.
                    viewModelLazy.selectBackground(
                        adapter.selectedPosition
                    )
                    requireActivity().finish()
                }
                actionView = actionButtonView
                item.actionView = actionView
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
        viewModelLazy.getProgress()
            .observe(viewLifecycleOwner, object : Observer<Int?> {
                override fun onChanged(state: Int?) {
                    when (state) {
                        // loading failed
                        4 -> {
                            progressBar.visibility = View.GONE
                            // The dialog cannot be cancelled, so OK is the only way out and it
                            // finishes the activity.
                            val builder =
                                AlertBuilder(requireContext())
                                    .setTitle(R.string.Something_went_wrong)
                                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                                    .setPositiveButton(
                                        R.string.OK,
                                    ) { dialog, which -> requireActivity().finish() }
                                    .setCancelable(false)
                            builder.show()
                        }

                        // backgrounds loaded
                        3 -> {
                            progressBar.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                            adapter.backgrounds =
                                viewModelLazy.getUris()
                            // The current position marks the initial choice and is also the
                            // baseline that the move callback compares against.
                            adapter.selectedPosition = viewModelLazy.getPosition()
                            adapter.notifyDataSetChanged()
                        }

                        else -> {
                            // Every other state, null included, counts as still loading.
                            progressBar.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        }
                    }
                }
            })
        // Loading starts only after the adapter, menu and observer are in place.
        viewModelLazy.init()
    }

}

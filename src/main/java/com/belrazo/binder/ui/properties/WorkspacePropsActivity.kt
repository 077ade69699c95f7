/*
 * Hosts the workspace properties screens in a navigation host under a toolbar. createIntent passes
 * the workspace id as an extra, and onCreate turns it into a Board for the activity's
 * PropsViewModel, starts loading, then wires the toolbar to the navigation controller. The toolbar
 * title follows the current destination, and up navigation finishes the activity once the
 * navigation stack cannot go back any further.
 */
package com.belrazo.binder.ui.properties

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupActionBarWithNavController
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.mepsdk.R
import app.image.applySystemWindowInsetsBottom as padBottomForIme
import app.image.applySystemWindowInsetsTop as padTopForIme
import app.model.Board
import app.mvp.MxActivity

class WorkspacePropsActivity : MxActivity() {

    private lateinit var viewModel: PropsViewModel

    companion object {

        /**
         * Create an intent to open the given workspace's properties page
         * @param context the context use to create the intent
         * @param workspaceId the workspace id
         */
        @JvmStatic
        fun createIntent(context: Context, workspaceId: String): Intent {
            val intent = Intent(context, WorkspacePropsActivity::class.java)
            // An empty id adds no extra, and createBinderObject then falls back to an empty id.
            if (!TextUtils.isEmpty(workspaceId)) {
                intent.putExtra("extra_binder_id", workspaceId)
            }
            return intent
        }

        private
        fun onNavigateUp(activity: WorkspacePropsActivity, view: View) {
            val navController = Navigation.findNavController(activity, R.id.nav_host_fragment)
            // navigateUp returns false at the start destination, so closing the activity is the
            // only way up from there.
            if (!navController.navigateUp()) {
                activity.finish()
            }
        }

        private fun onDestinationChanged(
            activity: WorkspacePropsActivity,
            controller: NavController,
            destination: NavDestination,
            bundle: Bundle?
        ) {
            // Only the two property destinations get a title, and any other destination clears it.
            when (destination.id) {
                R.id.properties -> {
                    activity.supportActionBar?.setTitle(
                        activity.getString(R.string.workspace_properties)
                    )
                }
                R.id.edit_properties -> {
                    activity.supportActionBar?.setTitle(
                        activity.getString(R.string.title_edit_properties)
                    )
                }
                else -> {
                    activity.supportActionBar?.setTitle("")
                }
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this activity and survives recreation, so binder is replaced
        // with a new Board on every onCreate while load only does its work the first time.
        viewModel = ViewModelProvider(this).get(PropsViewModel::class.java)
        viewModel.binder = createBinderObject()

        viewModel.load()

        super.setContentView(R.layout.activity_workspace_props)

        val toolbar = super.findViewById<Toolbar>(R.id.topAppBar)
        val fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        val navController = (fragment as NavHostFragment).navController

        // init toolbar and navigation
        super.setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        toolbar.setNavigationOnClickListener {
            onNavigateUp(this, it)
        }

        // hook the action bar title after the destination changed.
        setupActionBarWithNavController(navController)
        // Added after setupActionBarWithNavController, so this title is set after the one taken
        // from the destination label.
        navController.addOnDestinationChangedListener { controller, destination, bundle ->
            onDestinationChanged(this, controller, destination, bundle)
        }

        // pad root views for IME
        super.findViewById<AppBarLayout>(R.id.appBarLayout).padTopForIme()
        super.findViewById<ViewGroup>(R.id.rootView).padBottomForIme()
    }

    private fun createBinderObject(): Board {
        val intent = intent
        // A missing extra gives an empty id instead of null.
        val binderId = intent.getStringExtra("extra_binder_id") ?: ""
        return Board(binderId)
    }

}

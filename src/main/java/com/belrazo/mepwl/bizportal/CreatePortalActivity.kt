/*
 * Sets up the portal sign-up screen. It copies the PortalRegisterData from the launching intent
 * into the activity-scoped CreatePortalViewModel, then inflates the layout and pads the app bar
 * and root for the soft keyboard. It also ties the toolbar to the navigation graph, and a
 * destination listener rewrites the toolbar title and icon whenever the screen changes.
 */
package com.belrazo.mepwl.bizportal

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.navigation.ui.setupActionBarWithNavController
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.mepwl.R
import app.image.ImePadding
import app.mvp.MxActivity
import altatia.PortalRegisterData
import altatia.CreatePortalViewModel

/**
 * Hosts the portal sign-up navigation graph and owns the shared CreatePortalViewModel that its
 * fragments read from the activity scope.
 */
class CreatePortalActivity : MxActivity() {

    companion object {

        /**
         * Runs on each destination change. Both branches clear the navigation icon, so no screen
         * shows an up arrow. Only inputDetailFragment gets a title, and every other destination
         * shows an empty one.
         */
        private fun onDestinationChanged(act: CreatePortalActivity, controller: NavController,
                                         destination: NavDestination,
                                         arguments: Bundle?) {
            when (destination.id) {
                R.id.inputDetailFragment -> {
                    act.toolbar.title = act.getString(R.string.create_a_bizportal)
                    act.toolbar.navigationIcon = null
                }
                else -> {
                    act.toolbar.title = ""
                    act.toolbar.navigationIcon = null
                }
            }
        }
    }

    /**
     * Assigned in onCreate before the listener is added, so onDestinationChanged can read it
     * through act.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var navController: NavController

    fun initLayout() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null when the extra is absent. PortalInputDetailFragment then treats the portal as
        // missing and skips the password step.
        val user = intent.getParcelableExtra<PortalRegisterData>("login_data")
        // Stored before setContentView so the fragments hosted by the layout find it when they
        // read the same ViewModel from the activity scope.
        ViewModelProvider(this).get(CreatePortalViewModel::class.java).portal = user

        setContentView(R.layout.activity_create_portal)
        toolbar = findViewById(R.id.toolbar)
        val appBarLayout = findViewById<AppBarLayout>(R.id.appBarLayout)
        ImePadding.padTopForIme(appBarLayout)

        val cdLayout = findViewById<CoordinatorLayout>(R.id.root)
        ImePadding.padBottomForIme(cdLayout)

        //Always hide the toolbar navi icon
        toolbar.navigationIcon = null
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(true)

        navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // setupActionBarWithNavController attaches its own listener first. The listener added
        // below runs after it, so its title and icon choices win for each destination.
        setupActionBarWithNavController(navController)
        navController.addOnDestinationChangedListener { controller: NavController, destination: NavDestination, arguments: Bundle? ->
            onDestinationChanged(
                    this,
                    controller,
                    destination,
                    arguments)
        }
    }
}

/*
 * Hosts the template-picking flow for building a workspace: it reads an optional org ID from its
 * launching intent into an activity-scoped view model and then adds the templates fragment, which
 * reads that value from the same view model instance. The companion's intent factory and onCreate
 * share one extra key, so callers should launch it through createIntent.
 */
package com.belrazo.mepwl.bizportal.builder

import com.belrazo.mepwl.R
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import flowpage.BuildWorkspaceViewModel
import app.mvp.MxActivity
import androidx.navigation.NavController as NavigationController

/**
 * The activity that is used to build a workspace from templates.
 */
class BuildWorkspaceActivity : MxActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var navController: NavigationController
    private lateinit var viewModel: BuildWorkspaceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.moxo_build_workspace_templates_activity)
        // Scoped to the activity, so a fragment that asks its activity's ViewModelProvider gets
        // this same instance and sees the filter text set below.
        viewModel = ViewModelProvider(this).get(BuildWorkspaceViewModel::class.java)
        val workspaceFilter = intent?.getStringExtra(TOUR_CONFIG_ORG_ID)
        if (workspaceFilter != null) {
            viewModel.setFilterText(workspaceFilter)
        }
        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle(getString(R.string.moxo_lbl_build_workspace_templates_activity_title))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // here would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = BuildWorkspaceTemplatesFragment()
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
            // Runs the add at once, so the fragment exists before onCreate returns.
            supportFragmentManager.executePendingTransactions()
        }
    }

    fun initialize() {
        //Nothing to do
    }

    override fun onSupportNavigateUp(): Boolean {
        // The isInitialized check short-circuits before navController is read, so an unassigned
        // property falls through to the default up handling.
        return (::navController.isInitialized && navController.navigateUp()) || super.onSupportNavigateUp()
    }

    companion object {
        private const val TOUR_CONFIG_ORG_ID = "tour_config_org_id"

        /**
         * Creates an intent for the build workspace activity.
         */
        fun createIntent(context: Context, tourConfigOrgId: String? = ""): Intent {
            return Intent(context, BuildWorkspaceActivity::class.java).apply {
                // A null or empty ID adds no extra, so onCreate reads null and leaves the view
                // model's filter unset.
                if (!tourConfigOrgId.isNullOrEmpty()) putExtra(TOUR_CONFIG_ORG_ID, tourConfigOrgId)
            }
        }
    }
}

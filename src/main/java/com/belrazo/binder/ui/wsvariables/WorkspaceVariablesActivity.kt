package com.belrazo.binder.ui.wsvariables

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupActionBarWithNavController
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.mepsdk.R
import app.ui2.FormViewModel
import app.model.Board
import app.mvp.BaseActivity

/**
 * Shows and edits the variables of a workspace.
 */
class WorkspaceVariablesActivity : BaseActivity() {
    private lateinit var viewModel: FormViewModel

    private fun buildBinderRequest(): Board {
        // A missing extra becomes an empty id, because createIntent leaves the extra out for an
        // empty workspace id.
        val binderId: String = intent.getStringExtra(KEY_BINDER_ID) ?: ""
        return Board(binderId)
    }

    /**
     * Handles the toolbar's navigation click: goes back, or finishes when nothing is left to pop.
     */
    private fun onNavigateUpClick(view: View) {
        // popBackStack returns false on the start destination, and in that case the activity is
        // closed instead.
        if (!findNavController(R.id.nav_host_fragment).popBackStack()) {
            finish()
        }
    }

    /**
     * Handles the destination change in NavHostFragment.
     */
    private fun onDestinationChanged(destination: NavDestination, bundle: Bundle?) {
        when (destination.id) {
            R.id.variables -> {
                supportActionBar?.title = getString(R.string.Workspace_Variables)
            }
            R.id.edit_variables -> {
                supportActionBar?.title = getString(R.string.Edit_Variables)
            }
            else -> {
                // Destinations other than the two known ones show a blank title, not a leftover
                // one.
                supportActionBar?.title = ""
            }
        }
    }

    /**
     * Applies and consumes proper inset to child views.
     */
    private fun applyWindowInsets(
            appBarLayout: AppBarLayout,
            rootView: ViewGroup,
            view: View,
            insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Get the insets of the system bars and the IME.
        val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.ime())

        // Apply top padding to AppBarLayout.
        appBarLayout.setPadding(
                appBarLayout.paddingStart,
                systemInsets.top,
                appBarLayout.paddingEnd,
                appBarLayout.paddingBottom)

        // Apply horizontal and bottom padding to root view.
        rootView.setPadding(
                systemInsets.left,
                rootView.paddingTop,
                systemInsets.right,
                systemInsets.bottom)
        // The insets are consumed, so child views get none and do not pad a second time.
        return WindowInsetsCompat.CONSUMED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so both fragments share it and its request.
        viewModel = ViewModelProvider(this)[FormViewModel::class.java]
        // The request is set before the layout is inflated, so it is already in place when the
        // fragments are created.
        viewModel.request = buildBinderRequest()
        setContentView(R.layout.activity_workspace_variables)

        // Find the Toolbar.
        val toolbar = findViewById<Toolbar>(R.id.topAppBar)

        // Find the nav controller of the nav host fragment.
        val navHostFragment =
                supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController

        // Use the toolbar as the action bar.
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)

        }
        // Setting a navigation listener replaces the toolbar's default up handling, so finishing
        // at the start destination goes through onNavigateUpClick.
        toolbar.setNavigationOnClickListener { view -> onNavigateUpClick(view) }
        // This sets up the up arrow and labels; onDestinationChanged runs afterwards and replaces
        // the title.
        setupActionBarWithNavController(navController)

        // Update the title on destination changes.
        navController.addOnDestinationChangedListener { _, destination, bundle ->
            onDestinationChanged(destination, bundle)
        }

        // Find the root view and app bar to apply window insets.
        val rootView: ViewGroup = findViewById(R.id.rootView)
        val appBarLayout: AppBarLayout = findViewById(R.id.appBarLayout)
        // Insets come in on the root view, but the top inset goes to the app bar and the rest to
        // the root.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            applyWindowInsets(appBarLayout, rootView, view, insets)
        }
    }

    companion object {
        private const val KEY_BINDER_ID = "extra_binder_id"

        /**
         * Creates an [Intent] for the screen by the given params.
         *
         * @param workspaceId The ID of the workspace.
         * @return The [Intent].
         */
        fun createIntent(context: Context, workspaceId: String): Intent {
            val intent = Intent(context, WorkspaceVariablesActivity::class.java)
            // An empty id is not stored, and the activity then reads the absent extra as an empty
            // string.
            if (!TextUtils.isEmpty(workspaceId)) {
                intent.putExtra(KEY_BINDER_ID, workspaceId)
            }
            return intent
        }
    }
}

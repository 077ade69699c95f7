/*
 * Runs a flow that opens on the template list fragment and, when the view model reports a created
 * workspace, opens that workspace's chat and then closes itself. A back stack listener keeps the
 * toolbar title in step with whichever fragment fills the container. A collector bound to the
 * started lifecycle turns each workspace state into a spinner, an error dialog or a chat launch
 * with retries.
 */
package com.belrazo.mepsdk.dashboard.cif

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.viewModels
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.wsvariables.SetVariablesStartFragment as WorkspaceVariablesFragment
import com.belrazo.mepsdk.R
import app.events3.Callback
import app.image.ImePadding
import app.meet.client.MEPClientInternal
import app.mvp.MxActivity
import kotlinx.coroutines.launch

class CreateClientFlowWorkspaceActivity : MxActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var mToolbar: MaterialToolbar
    private val viewModel: CreateCIFViewModel by viewModels()

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, CreateClientFlowWorkspaceActivity::class.java)
    }

    override fun onBackStackChanged() {
        updateToolbarTitle()
    }

    /**
     * Called on creation and on every back stack change. It resets the close icon each time, and
     * leaves the title unchanged for any fragment other than the two matched below.
     */
    private fun updateToolbarTitle() {
        // Set up navigation icon - just X for closing
        mToolbar.setNavigationIcon(R.drawable.ic_close)

        // Title updates based on current fragment
        val currentFragment =
            supportFragmentManager.findFragmentById(
                R.id.fragment_container
            )
        when (currentFragment) {
            is ClientFlowsTemplateListFragment ->
                supportActionBar?.title = getString(R.string.Select_an_Option)

            is WorkspaceVariablesFragment ->
                supportActionBar?.title = getString(R.string.Provide_Details)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_client_flow_conversation)
        ImePadding.padTopForIme(findViewById(R.id.appBar))

        mToolbar = findViewById(R.id.toolbar)
        super.setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        mToolbar.setNavigationOnClickListener { onBackPressed() }

        val fragmentManager = supportFragmentManager
        // The first fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = ClientFlowsTemplateListFragment.newInstance()
            fragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
            // Runs the add at once so the title lookup a few lines below already finds the
            // template list fragment.
            fragmentManager.executePendingTransactions()
        }
        fragmentManager.addOnBackStackChangedListener(this)
        updateToolbarTitle()

        lifecycleScope.launch {
            // Collection pauses below STARTED and resubscribes when the activity starts again, so
            // dialogs and the spinner are never shown while it is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.workspaceStateFlow.collect { newState ->
                    when (newState) {
                        is WorkspaceState.Loading -> {
                            // Keeps repeated Loading states from stacking a second spinner.
                            if (!ProgressHudManager.isShowing()) {
                                ProgressHudManager.showSpinner(this@CreateClientFlowWorkspaceActivity)
                            }
                        }

                        is WorkspaceState.Success -> {
                            ProgressHudManager.dismiss()
                            MEPClientInternal.openChat(newState.workspaceId, 0, null,
                                object : Callback<Void> {
                                    // The first call plus up to two retries gives three attempts.
                                    // Errors seen at counts 0 and 1 schedule a retry, and an error
                                    // at count 2 finishes the activity.
                                    private var retryCount = 0

                                    // Posts each retry to the main thread after a 1000 ms delay.
                                    private val handler = Handler(Looper.getMainLooper())

                                    override fun onSuccess(data: Void?) {
                                        finish()
                                    }

                                    override fun onError(errorCode: Int, errorMessage: String?) {
                                        // Attempt max 3 times
                                        if (retryCount < 2) {
                                            retryCount++
                                            handler.postDelayed({
                                                // Passes this same callback again so the retry count
                                                // carries across attempts.
                                                MEPClientInternal.openChat(newState.workspaceId, 0, null, this)
                                            }, 1000)
                                        } else {
                                            finish()
                                        }
                                    }
                                }
                            )
                        }

                        is WorkspaceState.Error -> {
                            ProgressHudManager.dismiss()
                            // The dialog's button decides whether the activity closes.
                            showErrorDialog()
                        }

                        else -> {
                            // Any other state only hides the spinner.
                            ProgressHudManager.dismiss()
                        }
                    }
                }
            }
        }
    }

    private fun showErrorDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.Error)
            .setMessage(R.string.cif_error_message)
            .setPositiveButton(R.string.Dismiss) { _, _ ->
                if (supportFragmentManager.findFragmentById(R.id.fragment_container) is WorkspaceVariablesFragment) {
                    finish()
                }
            }
            .show()
    }
}

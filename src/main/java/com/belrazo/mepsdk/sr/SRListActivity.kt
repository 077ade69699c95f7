/*
 * Hosts a search screen in an activity: it installs a toolbar as the action bar, sends its
 * navigation tap to the back dispatcher, moves the toolbar and fragment container away from the
 * system bars as insets change, and adds a SearchFragment once on first creation. The companion
 * builds the launch Intent and adds a new-task flag when the caller is the application context.
 */
package com.belrazo.mepsdk.sr

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.common.ActionStepHelper
import app.common.InsetsHelper
import app.common.ViewMarginUtils
import app.mvp.MxActivity
import app.sr.create.SearchFragment
import com.belrazo.mepsdk.R

class SRListActivity : MxActivity() {
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.setContentView(R.layout.activity_list_sr)

        toolbar = findViewById(R.id.toolbar)
        super.setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        toolbar.setNavigationOnClickListener { view ->
            onBackPressedDispatcher.onBackPressed()
        }

        val rootView = findViewById<View>(R.id.fragment_container)
        // Keep the toolbar below the status bar and the content above the navigation bar
        InsetsHelper.applyInsets(this, object : ActionStepHelper {
            // Only the toolbar's top margin and the container's bottom margin are replaced. The
            // other sides keep their current values, or 0 when the layout params carry no margins.
            override fun onInsetsChanged(statusBarSize: Int, navigationBarSize: Int) {
                ViewMarginUtils.setMargins(
                    toolbar,
                    toolbar.layoutParams.let { (it as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0 },
                    statusBarSize,
                    toolbar.layoutParams.let { (it as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0 },
                    toolbar.layoutParams.let { (it as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0 }
                )

                ViewMarginUtils.setMargins(
                    rootView,
                    rootView.layoutParams.let { (it as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0 },
                    rootView.layoutParams.let { (it as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0 },
                    rootView.layoutParams.let { (it as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0 },
                    navigationBarSize
                )
            }
        })

        // After recreation the fragment manager restores the fragment it already holds, so adding
        // it only when there is no saved state avoids a second copy.
        if (savedInstanceState == null) {
            val fragment = SearchFragment.newInstance(false)
            if (fragment != null) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit()
                // Runs the commit at once, so the fragment is attached before onCreate returns.
                supportFragmentManager.executePendingTransactions()
            }
        }
    }

    companion object {

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, SRListActivity::class.java).apply {
                // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that
                // is not an activity, such as the Application.
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
        }

    }

}

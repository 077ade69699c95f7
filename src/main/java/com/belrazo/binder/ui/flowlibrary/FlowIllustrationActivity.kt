/*
 * Shows a fixed illustration layout under a toolbar whose up button just performs back.
 * getStartIntent adds NEW_TASK when given the Application context, since Android needs that flag
 * to start an activity from outside an activity.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.mvp.MxActivity
import com.belrazo.mepsdk.R

class FlowIllustrationActivity : MxActivity() {
    companion object {
        fun getStartIntent(context: Context): Intent {
            val intent = Intent(context, FlowIllustrationActivity::class.java)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }

    private lateinit var mToolbar: Toolbar
    private fun onNavigateUpClicked(view: View) {
        onBackPressed()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.setContentView(R.layout.activity_flow_illustration)

        mToolbar = findViewById<Toolbar>(R.id.toolbar)

        super.setSupportActionBar(mToolbar)

        val supportActionBar = getSupportActionBar()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title is hidden, so the toolbar shows only the up arrow.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        mToolbar.setNavigationOnClickListener { view -> onNavigateUpClicked(view) }
    }

    /**
     * Adds nothing beyond the superclass's teardown.
     */
    protected override fun onDestroy() {
        super.onDestroy()
    }
}

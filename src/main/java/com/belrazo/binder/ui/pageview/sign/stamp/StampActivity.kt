/*
 * Hosts the stamp screens in a single container. It starts with SelectStampFragment and sets the
 * toolbar title from whichever fragment sits in that container after each back-stack change. The
 * toolbar's up arrow acts as the back button.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import app.mvp.MxActivity
import com.belrazo.mepsdk.R

class StampActivity : MxActivity(), FragmentManager.OnBackStackChangedListener {

    private lateinit var mToolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stamp_layout)
        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        val actionBar = supportActionBar
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // Up navigation and the system back button share one path, so both pop fragments the same
        // way.
        mToolbar.setNavigationOnClickListener(::onNavigationClick)

        //Initial fragment
        val selectStampFragment = SelectStampFragment.newInstance()
        // The first fragment is added without a back-stack entry, so pressing back from it
        // finishes the activity.
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, selectStampFragment).commit()
        // Runs the add at once so the container already holds SelectStampFragment before the
        // listener is registered.
        supportFragmentManager.executePendingTransactions()
        supportFragmentManager.addOnBackStackChangedListener(this)
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    override fun onBackStackChanged() {
        // Fragments other than the two listed leave the current title unchanged.
        supportFragmentManager.findFragmentById(R.id.fragment_container)?.let {
            when (it) {
                is SelectStampFragment -> {
                    mToolbar.title = getString(R.string.Select_Stamp)
                }
                is AddStampFragment -> {
                    mToolbar.title = getString(R.string.Add_New_Stamp)
                }
            }
        }
    }
}

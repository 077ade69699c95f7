/*
 * Hosts the workspace member screens in one container: a fresh start adds a
 * WorkspaceMembersFragment for the binder id from the intent, and fragments it asks to show are
 * stacked on top through navigator. The navigator is handed over with setNavigator, so after
 * recreation it is set again on the restored fragment found by tag.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.mvp.MxActivity
import app.members.FragmentShower
import com.belrazo.mepsdk.R

class WorkspaceMembersActivity : MxActivity() {

    /**
     * Each shown fragment is added over the current one and pushed on the back stack, so Back
     * removes it.
     */
    private val navigator = object : FragmentShower {
        override fun showFragment(fragment: Fragment, tag: String) {
            supportFragmentManager.beginTransaction().add(R.id.layout_fragment, fragment, tag)
                .addToBackStack(null).commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workspace_members)
        // An empty container means a first start; otherwise the fragment manager has already
        // restored the fragments.
        if (supportFragmentManager.findFragmentById(R.id.layout_fragment) == null) {
            val binderId = intent.getStringExtra(EXTRA_BINDER_ID)
            if (!binderId.isNullOrEmpty()) {
                WorkspaceMembersFragment.newInstance(binderId).also {
                    it.setNavigator(navigator)
                    supportFragmentManager.beginTransaction()
                        .add(R.id.layout_fragment, it, TAG_MEMBERS).commit()
                }
            } else {
                // Without a binder id there is nothing to show, so the activity closes.
                finish()
            }
        } else {
            val fragment = supportFragmentManager.findFragmentByTag(TAG_MEMBERS)
            (fragment as? WorkspaceMembersFragment)?.setNavigator(navigator)
        }
    }

    companion object {
        private const val EXTRA_BINDER_ID = "binder_id"

        private const val TAG_MEMBERS = "members"

        fun createIntent(context: Context, binderId: String) =
            Intent(context, WorkspaceMembersActivity::class.java).apply {
                putExtra(EXTRA_BINDER_ID, binderId)
            }
    }
}

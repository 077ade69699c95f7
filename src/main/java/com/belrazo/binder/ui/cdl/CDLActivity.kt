/*
 * Hosts one CDL fragment screen, opened either to edit a user's lists or from a client invitation.
 * The factory methods write intent extras that onCreate reads: the invite flag selects
 * AddCdlFragment, which receives the whole extras bundle, and otherwise EditCdlFragment is shown,
 * with the user id stored in the activity-scoped CDLViewModel. A back-stack listener and
 * updateToolbar keep the navigation icon and title matched to the current fragment, and
 * handleBackPressed pops that stack before leaving.
 */
package com.belrazo.binder.ui.cdl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.ui.vo.CDLRoleVO
import com.belrazo.mepsdk.R
import app.model.GroupRole
import app.mvp.MxActivity
import parcel.ParcelUtils

class CDLActivity : MxActivity() {
    companion object {
        /**
         * Intents built here carry no entrance_type, so the screen opens in edit mode for userId.
         */
        @JvmStatic
        fun newIntent(context: Context, userId: String): Intent {
            val intent = Intent(context, CDLActivity::class.java)
            intent.putExtra("arg_user_id", userId)
            return intent
        }

        /**
         * Each selected role becomes a CDLRoleVO, and a null list yields an empty wrapped list;
         * entrance_type and the roles share one bundle, so AddCdlFragment gets both from the
         * extras.
         */
        @JvmStatic
        fun newInviteIntent(context: Context, selectedCDLs: List<GroupRole>?): Intent {
            val intent = Intent(context, CDLActivity::class.java)
            val args = Bundle()
            args.putString("entrance_type", "from_type_invite_client")
            val cdlRoleVOS: MutableList<CDLRoleVO> = ArrayList()
            selectedCDLs?.forEach { role ->
                val vo: CDLRoleVO = CDLRoleVO.from(role)
                cdlRoleVOS.add(vo)
            }
            args.putParcelable("CDLRoleVO", ParcelUtils.wrap(cdlRoleVOS))
            intent.putExtras(args)
            return intent
        }
    }

    private lateinit var viewModel: CDLViewModel
    private lateinit var toolbar: Toolbar
    private fun isInviteEntrance(): Boolean {
        return intent.getStringExtra("entrance_type") == "from_type_invite_client"
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CDLViewModel::class.java)
        val intent = intent
        // Invite intents carry no user id, which leaves an empty string here.
        viewModel.userId = intent?.getStringExtra("arg_user_id") ?: ""

        super.setContentView(R.layout.activity_cdl)
        toolbar = findViewById(R.id.topAppBar)
        super.setSupportActionBar(toolbar)
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setDisplayShowHomeEnabled(true)
        }
        // Sends toolbar taps through the back dispatcher so they take the same path as the system
        // back key.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        supportFragmentManager.addOnBackStackChangedListener {
            updateToolbar()
        }

        val fm = supportFragmentManager
        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            viewModel.fromInvite = isInviteEntrance()
            val fg = if (viewModel.fromInvite) AddCdlFragment.newInstanceFromArgs(intent.extras) else EditCdlFragment.newInstance()
            val transaction = fm.beginTransaction()
            transaction.add(R.id.fragment_container, fg)
            transaction.commit()
            // Runs the commit immediately so that findFragmentById in updateToolbar below already
            // sees the fragment and can set a title.
            fm.executePendingTransactions()
        }

        val rootView = findViewById<ViewGroup>(R.id.rootView)
        val appBar = findViewById<AppBarLayout>(R.id.appBarLayout)

        // Pad the app bar and the root view so content stays clear of the system bars and keyboard
        ViewCompat.setOnApplyWindowInsetsListener(rootView
        ) { _: View, insets: WindowInsetsCompat ->
            val systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            appBar.setPadding(appBar.paddingStart, systemBar.top, appBar.paddingEnd, appBar.paddingBottom)
            // The bottom inset includes the keyboard, so the content ends above it, while the app
            // bar takes only the top inset.
            rootView.setPadding(systemBar.left, rootView.paddingTop, systemBar.right, systemBar.bottom)
            // Consuming the insets stops them from being applied again to descendants.
            WindowInsetsCompat.CONSUMED
        }

        updateToolbar()
    }

    private fun updateToolbar() {
        val fm = supportFragmentManager
        // Shows a back arrow while fragments are stacked and a close icon on the root screen.
        if (fm.backStackEntryCount > 0) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close)
        }

        val fragment = fm.findFragmentById(R.id.fragment_container)
        // Any other fragment type leaves the title as it was.
        when {
            fragment is EditCdlFragment -> {
                title = getString(R.string.title_edit_cdl)
            }
            fragment is AddCdlFragment -> {
                title = getString(R.string.title_add_cdl)
            }
        }
    }

    // Pops the fragment back stack before leaving the activity
    override fun handleBackPressed() {
        val fm = supportFragmentManager
        val count = fm.backStackEntryCount
        if (count > 0) {
            fm.popBackStack()
        } else {
            super.handleBackPressed()
        }
    }
}

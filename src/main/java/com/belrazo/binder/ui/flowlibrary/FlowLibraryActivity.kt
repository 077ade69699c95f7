/*
 * Hosts the flow template library. createIntent may carry a blank workspace id and a folder,
 * wrapped as a parcel of UserBinderVO. onCreate unwraps that folder into viewModel.currentFolder
 * and, on a fresh start, adds the folder list when a folder is set and the top-level list
 * otherwise. refreshToolbar sets the title and navigation icon from whichever fragment is in the
 * container, and it runs after setup and on every back stack change. The activity registers with
 * EventBus in onCreate, unregisters in onDestroy, and finishes on a payload of type 235.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.events2.EventBus
import app.events2.Payload
import app.model.UserBinder
import app.mvp.MxActivity
import app.image.ImePadding

class FlowLibraryActivity : MxActivity(), FragmentManager.OnBackStackChangedListener {

    private lateinit var toolbar: MaterialToolbar

    lateinit var viewModel: FlowTemplateViewModel

    private fun refreshToolbar() {
        Log.d(TAG, "refreshToolbar: count=" + supportFragmentManager.backStackEntryCount)
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d(TAG, "refreshToolbar: current=$current")
        // The folder fragment is checked first because it extends FlowTemplateListFragment; in the
        // other order the else branch would catch it and this branch could never run.
        if (current is FlowFolderTemplateListFragment) {
            // With no current folder the title is left as it was, but the back icon is still set.
            if (viewModel.currentFolder != null) {
                title = viewModel.currentFolder?.displayName
            }
            toolbar.setNavigationIcon(R.drawable.mep_btn_back)
        } else if (current is FlowTemplateListFragment) {
            // For example, an intent built with a null or empty workspace id has no such extra, so
            // the title becomes Select_Template.
            val blankWorkspaceId = intent?.getStringExtra("blank_workspace_id")
            setTitle(
                if (TextUtils.isEmpty(blankWorkspaceId)) R.string.Select_Template
                else R.string.Workspace_Template
            )
            toolbar.setNavigationIcon(R.drawable.ic_close)
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow_template_lib)
        findViewById<View>(R.id.rootView)?.let { ImePadding.padBottomForIme(it) }
        // Provided with the activity as owner, so the fragments' view model and its currentFolder
        // are kept across configuration changes; currentFolder is still set again from the intent
        // on each creation.
        viewModel = ViewModelProvider(this)[FlowTemplateViewModel::class.java]
        if (intent.extras?.containsKey("UserBinderVO") == true) {
            // Reads the parcel that createIntent wraps under the same key.
            val userBinderVO = org.parceler.Parcels.unwrap<UserBinderVO>(intent.extras?.getParcelable<Parcelable>("UserBinderVO")) as UserBinderVO?
            userBinderVO?.let {
                viewModel.currentFolder = it.toUserBinder()
            }
        }

        toolbar = findViewById(R.id.toolbar)
        supportActionBar_setup()
        toolbar.setNavigationOnClickListener { view -> handleNavigationClick(this, view) }

        // Runs only on a fresh start; after recreation the fragment manager restores the fragment
        // itself, and adding another would stack a duplicate in the container.
        savedInstanceState ?: run {
            val current: Fragment
            if (viewModel.currentFolder != null) {
                current = FlowFolderTemplateListFragment.newInstance(intent?.extras)
            } else {
                current = FlowTemplateListFragment.newInstance(intent?.extras)
            }
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, current)
                .commit()
            // commit is asynchronous, so without this refreshToolbar below would find no fragment
            // and set neither title nor icon.
            supportFragmentManager.executePendingTransactions()
        }
        supportFragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()

        EventBus.register(this)
    }

    private fun supportActionBar_setup() {
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(true)
        }
    }

    override fun onDestroy() {
        EventBus.unregister(this)
        super.onDestroy()
    }

    /**
     * Any payload type other than 235 is ignored.
     */
    @org.greenrobot.eventbus.Subscribe
    fun onSubscribeEvent(payload: Payload) {
        if (payload.type == 235) {
            finish()
        }
    }

    companion object {
        private const val TAG = "FlowLibraryActivity"

        @JvmStatic
        fun createIntent(context: Context, blankWorkspaceId: String?, folder: UserBinder?): Intent {
            val intent = Intent(context, FlowLibraryActivity::class.java)
            if (context is Application) {
                // This is required if you start an activity from a non-activity Context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // A null or empty id is left out, which makes refreshToolbar choose Select_Template.
            if (!TextUtils.isEmpty(blankWorkspaceId)) {
                intent.putExtra("blank_workspace_id", blankWorkspaceId)
            }
            // putExtras merges the bundle into the intent's top-level extras, which is where
            // onCreate looks for the UserBinderVO key.
            if (folder != null) {
                val bundle = Bundle()
                val userBinderVO = UserBinderVO()
                userBinderVO.copyFrom(folder)
                bundle.putParcelable("UserBinderVO", org.parceler.Parcels.wrap(userBinderVO))
                intent.putExtras(bundle)
            }
            return intent
        }

        /**
         * onBackPressed pops the folder fragment if it is on the back stack, otherwise it closes
         * the activity.
         */
        private fun handleNavigationClick(activity: FlowLibraryActivity, view: View) {
            activity.onBackPressed()
        }

    }
}

/*
 * Previews one workflow template and offers a Use action in the toolbar. buildIntent stores the
 * template as a wrapped UserBinderVO only when it is a group board, and it also stores an optional
 * destination binder id. onCreate reads the template into a field, adds a FlowTemplateFragment for
 * it on a fresh start, and builds the Use button. Tapping Use reads the template and destination
 * from the intent again and starts CreateFlowConversationActivity. The toolbar title follows the
 * template's workflow name, and a payload of type 235 finishes the activity.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.events2.EventBus
import app.events2.Payload
import app.model.UserBinder
import app.mvp.MxActivity

class UseFlowTemplateActivity : MxActivity(), FragmentManager.OnBackStackChangedListener {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var useMenuItem: MenuItem

    private var template: UserBinder? = null

    /**
     * Absent when buildIntent was given a null or empty id.
     */
    private fun getDestBinderId(): String? {
        return intent?.getStringExtra("dest_binder_id")
    }

    /**
     * Reads the extra under the key buildIntent writes, using the typed overload on API 33 and
     * above and the deprecated one below it.
     */
    private fun getTemplate(): UserBinder? {
        val parcelable: Parcelable? = intent?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelableExtra("UserBinderVO", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelableExtra<Parcelable>("UserBinderVO")
            }
        }
        val userBinderVO = org.parceler.Parcels.unwrap<UserBinderVO>(parcelable) as UserBinderVO?
        return userBinderVO?.toUserBinder()
    }

    /**
     * Takes the template from the intent rather than from the template field; both come from the
     * same extra.
     */
    private fun performUse() {
        Log.d(TAG, "performUse: ")
        val intent = CreateFlowConversationActivity.getStartIntent(
            this, getTemplate(), getDestBinderId()
        )
        startActivity(intent)
    }

    private fun refreshToolbar() {
        Log.d(TAG, "refreshToolbar: count=" + supportFragmentManager.backStackEntryCount)
        // The back icon is set for every fragment; only the title depends on which fragment is
        // shown.
        toolbar.setNavigationIcon(R.drawable.mep_btn_back)
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d(TAG, "refreshToolbar: current=$current")
        if (current is FlowTemplateFragment) {
            // A missing template, workflow or name all give an empty title.
            toolbar.title = template?.workflow?.name ?: ""
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow_template_lib)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { view -> handleNavigationClick(this, view) }
        val menu = toolbar.menu
        // The item is added straight to the toolbar menu, not through an options menu callback.
        // Its action view replaces the default rendering, so taps reach the button's listener
        // rather than a menu item click handler.
        useMenuItem = menu.add(2, 1001, 0, R.string.Use)
        val useMenuAction = ActionButtonView(this)
        useMenuAction.text = getString(R.string.Use)
        useMenuAction.setOnClickListener { view -> handleUseClick(this, view) }
        useMenuItem.setActionView(useMenuAction)
        useMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Must be set before refreshToolbar below, which reads this field for the title.
        template = getTemplate()
        // Only on a fresh start; after recreation the restored fragment is reused instead of
        // adding a second one.
        savedInstanceState ?: run {
            val current = FlowTemplateFragment.newInstance(template)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, current)
                .commit()
            // Makes the add happen now so refreshToolbar can find the fragment in the container.
            supportFragmentManager.executePendingTransactions()
        }
        supportFragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
        EventBus.register(this)
    }

    override fun onDestroy() {
        EventBus.unregister(this)
        super.onDestroy()
    }

    @org.greenrobot.eventbus.Subscribe
    fun onSubscribeEvent(payload: Payload) {
        if (payload.type == 235) {
            finish()
        }
    }

    companion object {
        private const val TAG = "UseFlowTemplateActivity"

        fun buildIntent(
            context: Context,
            template: UserBinder?,
            destBinderId: String?
        ): Intent {
            val intent = Intent(context, UseFlowTemplateActivity::class.java)
            if (context is Application) {
                // This is required if you start an activity from a non-activity Context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // For a template that is not a group board only a warning is logged and no template
            // extra is written.
            if (template != null) {
                if (!template.isGroupBoard) {
                    Log.w(TAG, "getStartIntent: not a workflow template!")
                } else {
                    val userBinderVO = UserBinderVO()
                    userBinderVO.copyFrom(template)
                    intent.putExtra("UserBinderVO", org.parceler.Parcels.wrap(userBinderVO))
                }
            }
            // A null or empty id is not stored.
            if (!TextUtils.isEmpty(destBinderId)) {
                intent.putExtra("dest_binder_id", destBinderId)
            }
            return intent
        }

        private fun handleNavigationClick(activity: UseFlowTemplateActivity, view: View) {
            activity.onBackPressed()
        }

        /**
         * Called from the Use button's click listener set up in onCreate.
         */
        private fun handleUseClick(activity: UseFlowTemplateActivity, view: View) {
            activity.performUse()
        }
    }
}

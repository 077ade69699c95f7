/*
 * Lets the user edit notification preferences: a three-way radio choice and a workspace reminder
 * switch, both read from and written to NotificationSettingsViewModel. Each change goes into the
 * view model first, then Save is enabled or disabled from viewModel.saveEnabled. Tapping Save
 * calls viewModel.save(), and the saveResult observer drives the toolbar: a progress view while
 * requesting, an event post and finish on completion, and a rebuilt menu on failure.
 * onCreateOptionsMenu reads viewModel, so it relies on onCreate having assigned it first.
 */
package com.belrazo.mepsdk.profile.notification

import viewmodel.NotificationSettingsViewModel
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RadioGroup
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import app.collab.MepCoreManager
import app.events2.Payload
import app.mvp.MxActivity
import app.chatdata.Resource
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.events2.EventBus

class NotificationSettingsActivity : MxActivity() {

    lateinit var viewModel: NotificationSettingsViewModel
    private lateinit var mNotificationGroup: RadioGroup
    private lateinit var mWorkspaceReminderSwitch: MaterialSwitch
    private lateinit var mWorkspaceReminderGroup: Group
    /**
     * Stays null until the options menu is built, so setSaveEnabled does nothing before then.
     */
    private var saveMenuItem: MenuItem? = null

    private fun save() {
        viewModel.save()
    }

    /**
     * Acts on the item's action view rather than the item itself, so it affects whichever view is
     * installed there at the time, the Save button or the progress layout.
     */
    private fun setSaveEnabled(enabled: Boolean) {
        saveMenuItem?.actionView?.isEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        rootView = findViewById(R.id.notification_settings_root_view)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        // The provider is scoped to this activity, so the same view model and its pending edits
        // survive configuration changes.
        viewModel = ViewModelProvider(this).get(NotificationSettingsViewModel::class.java)
        viewModel.saveResult.observe(this) { resultResource ->
            when (resultResource.status) {
                // Installing the progress layout also removes the Save button, so it cannot be
                // tapped again until the menu is rebuilt.
                Resource.ResourceStatus.REQUESTING -> saveMenuItem?.setActionView(
                    R.layout.toolbar_item_progress
                )

                Resource.ResourceStatus.COMPLETED -> {
                    EventBus.getDefault().post(Payload(275))
                    finish()
                }

                // Rebuilding the menu re-runs onCreateOptionsMenu, which swaps the progress view
                // back for a fresh Save button, enabled while unsaved changes remain.
                Resource.ResourceStatus.FAILED -> invalidateOptionsMenu()
                else -> Log.d("ActionPreviewFragment", "onViewCreated: unknown status!")
            }
        }

        mNotificationGroup = findViewById(R.id.int_profile_notification_radios)

        // initialize check state of notification radio
        when (viewModel.notificationType) {
            0 -> mNotificationGroup.check(R.id.radio_all)
            10 -> mNotificationGroup.check(R.id.radio_mentions)
            20 -> mNotificationGroup.check(R.id.radio_nothing)
            else -> {}
        }

        // set notification type
        mNotificationGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.radio_all) {
                viewModel.notificationType = 0
            } else if (checkedId == R.id.radio_mentions) {
                viewModel.notificationType = 10
            } else if (checkedId == R.id.radio_nothing) {
                viewModel.notificationType = 20
            }
            // Runs after every selection, so the Save state always reflects the view model's
            // latest answer.
            setSaveEnabled(viewModel.saveEnabled)
        }

        // workspace task reminder switch
        mWorkspaceReminderSwitch = findViewById(R.id.ms_workspace_reminder)
        // As with the radios, the switch is set before its listener exists, so the initial value
        // is not treated as an edit.
        mWorkspaceReminderSwitch.isChecked = viewModel.workspaceReminder
        mWorkspaceReminderSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            viewModel.workspaceReminder = isChecked
            setSaveEnabled(viewModel.saveEnabled)
        }
        mWorkspaceReminderGroup = findViewById(R.id.group_workspace_reminder)
        val enabled =
            MepCoreManager.getInstance().groupManager.groupObject.isGroupReminderSettingsEnabled
        // Hiding the group only affects visibility. The switch and its view model value are still
        // bound as above.
        mWorkspaceReminderGroup.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_new_action, menu)
        saveMenuItem = menu.findItem(R.id.menu_item_next)
        // The action view is only installed if the menu resource contains menu_item_next.
        saveMenuItem?.also {
            val saveButton = ActionButtonView(this).apply {
                val saveString = getString(R.string.Save)
                setText(saveString)
                setOnClickListener { save() }
            }
            it.actionView = saveButton
        }
        // On every menu build, Save is enabled only when the view model reports pending changes.
        setSaveEnabled(viewModel.saveEnabled)
        return true
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, NotificationSettingsActivity::class.java)
        }
    }
}

/*
 * Lets the user turn note auto-save on or off, in one of two modes. If the intent carries a
 * parceled page, Save sends the choice through PageProfileInteractor and closes only on success;
 * on error it shows a dialog whose Retry runs the same save again. If there is no page, the choice
 * goes back to the caller as a boolean result extra. The two radio buttons update autoSaveEnabled,
 * and Save is enabled only while that value differs from initialAutoSave.
 */
package com.belrazo.binder.ui.pageview

import parcel.ParcelUtils
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.Toolbar
import app.binder.PageProfileInteractor
import app.binder.ResultCallback2
import app.model.BinderPage
import app.mvp.MxActivity
import com.belrazo.binder.ui.vo.BinderPageVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import dialog.AlertDialogBuilder

class NoteAutoSaveSettingsActivity : MxActivity() {

    private var binderPage: BinderPage? = null

    private lateinit var radioGroup: RadioGroup
    private lateinit var enableRadio: AppCompatRadioButton
    private lateinit var disableRadio: AppCompatRadioButton
    private lateinit var saveButton: Button

    /**
     * The value shown when the screen opens; it is the baseline that onRadioChanged compares
     * against.
     */
    private var initialAutoSave: Boolean = true
    private var autoSaveEnabled: Boolean = true

    /**
     * Retry runs updateSettings again with the current autoSaveEnabled, so the same choice is
     * resent.
     */
    private fun showErrorDialog() {
        AlertDialogBuilder(this)
            .setTitle(R.string.Something_went_wrong)
            .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
            .setPositiveButton(R.string.Retry) { _, _ ->
                onRetryClicked()
            }
            .setNegativeButton(R.string.Dismiss, null)
            .show()
    }

    /**
     * Returns null when the extra is missing, which puts the activity in result mode.
     */
    private fun readPageFromIntent(intent: Intent): BinderPage? {
        val page: BinderPageVO? = ParcelUtils.unwrap(intent.getParcelableExtra("BinderPageVO"))
        return page?.toBinderPage()
    }

    private fun onBackClicked(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Any other id leaves the value unchanged. Example: initial true, user picks disable, so the
     * value becomes false and Save is enabled; picking enable again disables Save.
     */
    private fun onRadioChanged(group: RadioGroup, checkedId: Int) {
        if (checkedId == R.id.rb_enable) {
            autoSaveEnabled = true
        } else if (checkedId == R.id.rb_disable) {
            autoSaveEnabled = false
        }

        saveButton.isEnabled = autoSaveEnabled != initialAutoSave
    }

    private fun onSaveClicked(view: View) {
        updateSettings()
    }

    /**
     * Called from the toolbar button, the mi_save menu item and Retry, so every save goes through
     * this one branch.
     */
    private fun updateSettings() {
        Log.d(TAG, "updateNoteAutoSaveSettings()")
        val page = binderPage
        if (page == null) {
            // No page: hand the chosen setting back to the caller
            val intent = Intent()
            intent.putExtra(EXTRA_INITIAL_AUTO_SAVE_SETTINGS, autoSaveEnabled)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            // The activity stays open until the callback succeeds, so a failed save leaves the
            // screen in place for a retry.
            PageProfileInteractor().setPageLocked(binderPage, autoSaveEnabled, object : ResultCallback2<Void?> {
                override fun onResult(response: Void?) {
                    finish()
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "updateNoteAutoSaveSettings() onError, errorCode={}, message={}", errorCode, message)
                    showErrorDialog()
                }
            })
        }
    }

    private fun onRetryClicked() {
        updateSettings()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_auto_save_settings)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.setNavigationOnClickListener(this::onBackClicked)

        // Both extras are read here, but a page, when present, overrides the boolean in the next
        // step.
        intent?.let {
            binderPage = readPageFromIntent(intent)
            initialAutoSave = intent.getBooleanExtra(EXTRA_INITIAL_AUTO_SAVE_SETTINGS, true)
        }

        // Example: the extra says true but the page reports false, so the screen starts with
        // false.
        initialAutoSave = binderPage?.isAutoSaveNote() ?: initialAutoSave
        autoSaveEnabled = initialAutoSave

        radioGroup = findViewById(R.id.group)
        enableRadio = findViewById(R.id.rb_enable)
        disableRadio = findViewById(R.id.rb_disable)

        // The buttons are checked before the listener is attached, so this setup does not run
        // onRadioChanged.
        enableRadio.isChecked = initialAutoSave
        disableRadio.isChecked = !initialAutoSave

        radioGroup.setOnCheckedChangeListener(this::onRadioChanged)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_filled_button, menu)

        val menuItem = menu.findItem(R.id.menu_item_btn)
        val view = menuItem.actionView
        saveButton = view!!.findViewById(R.id.btn_menu)
        saveButton.text = getText(R.string.Save)
        saveButton.setOnClickListener(this::onSaveClicked)
        // Starts disabled because nothing differs from the initial value yet; onRadioChanged turns
        // it on.
        saveButton.isEnabled = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.mi_save) {
            updateSettings()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TAG: String = "NoteAutoSaveSettingsActivity"

        /**
         * The same key is used for the boolean passed in and for the boolean returned in result
         * mode.
         */
        private const val EXTRA_INITIAL_AUTO_SAVE_SETTINGS: String = "initial_auto_save_settings"

        @JvmStatic
        fun newIntent(context: Context?, page: BinderPage?): Intent {
            return buildPageIntent(context, page)
        }

        @JvmStatic
        fun newSettingIntent(context: Context, isAutoSaveEnabled: Boolean): Intent {
            return buildSettingIntent(context, isAutoSaveEnabled)
        }

        /**
         * A null page produces an intent without the page extra, so the activity opens in result
         * mode.
         */
        fun buildPageIntent(context: Context?, page: BinderPage?): Intent {
            val intent = Intent(context, NoteAutoSaveSettingsActivity::class.java)
            page?.let {
                val vo = BinderPageVO()
                vo.copyFrom(it)
                intent.putExtra("BinderPageVO", ParcelUtils.wrap(vo))
            }
            return intent
        }

        /**
         * Only the starting value is passed; the activity returns the chosen value under the same
         * key.
         */
        fun buildSettingIntent(context: Context, isAutoSaveEnabled: Boolean): Intent {
            val intent = Intent(context, NoteAutoSaveSettingsActivity::class.java)
            intent.putExtra(EXTRA_INITIAL_AUTO_SAVE_SETTINGS, isAutoSaveEnabled)
            return intent
        }
    }
}

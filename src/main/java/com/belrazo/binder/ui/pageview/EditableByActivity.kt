/*
 * Lets the user pick one of two editor types with radio buttons, then saves the pick with a Save
 * button in the options menu. onCreate takes the starting type from a parcelled page if the intent
 * carries one, otherwise from the int extra, and otherwise 0. onRadioChanged tracks the pick and
 * turns Save on only while it differs from the starting type. updateSettings either returns the
 * pick as the activity result or sends it through PageProfileInteractor. saveButton is created in
 * onCreateOptionsMenu, which is why the radio listener is attached only after the starting checks.
 */
package com.belrazo.binder.ui.pageview

import parcel.ParcelUtils
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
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

/**
 * Who may edit a note: everyone (editor type 0) or internal users only (10). For a page the
 * choice is saved on the page (UPDATE_PAGE_EDITOR_TYPE); without one it is handed back to the
 * caller in the "initial_editor_type" extra (a note not created yet). The sibling of
 * NoteAutoSaveSettingsActivity.
 */
class EditableByActivity : MxActivity() {

    private var binderPage: BinderPage? = null

    private lateinit var allRadio: AppCompatRadioButton
    private lateinit var internalRadio: AppCompatRadioButton
    private lateinit var saveButton: Button

    /**
     * Both hold 0 until onCreate reads the intent.
     */
    private var initialEditorType: Int = EDITOR_TYPE_ALL
    private var editorType: Int = EDITOR_TYPE_ALL

    private fun onRadioChanged(group: RadioGroup, checkedId: Int) {
        // The type that is stored is 0 for rb_enable and 10 for rb_disable. Any other id leaves
        // editorType as it was. For example, a screen opened with 10 where rb_enable is checked
        // gives 0, which is not 10, so Save turns on. Checking rb_disable again turns it off.
        if (checkedId == R.id.rb_enable) {
            editorType = EDITOR_TYPE_ALL
        } else if (checkedId == R.id.rb_disable) {
            editorType = EDITOR_TYPE_INTERNAL
        }
        // Save is offered only for a choice other than the starting one.
        saveButton.isEnabled = editorType != initialEditorType
    }

    private fun updateSettings() {
        val page = binderPage
        // With no page, the pick goes back with RESULT_OK under the same key that newSettingIntent
        // uses for the starting type.
        if (page == null) {
            val intent = Intent()
            intent.putExtra(EXTRA_INITIAL_EDITOR_TYPE, editorType)
            setResult(RESULT_OK, intent)
            finish()
            return
        }
        // Each save, retries included, builds a new interactor and watches the page again.
        val pageService = PageProfileInteractor()
        pageService.watchPage(page, null)
        pageService.updateEditorType(editorType, object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                // On success the activity finishes without setting a result.
                finish()
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "updateEditorType() onError, errorCode={}, message={}", errorCode, message)
                // Retry runs updateSettings again with the current editorType. Dismiss keeps the
                // screen open.
                AlertDialogBuilder(this@EditableByActivity)
                    .setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(R.string.Retry) { _, _ -> updateSettings() }
                    .setNegativeButton(R.string.Dismiss, null)
                    .show()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_auto_save_settings)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.Editable_by)
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.ic_close)
        // The close icon acts as back, so this path sets no result.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val vo: BinderPageVO? = ParcelUtils.unwrap(intent.getParcelableExtra("BinderPageVO"))
        binderPage = vo?.toBinderPage()
        // The page's own type wins. The extra is read only when there is no page or getEditorType
        // gives null. For example, newSettingIntent(context, 10) with no page starts at 10, so the
        // internal radio is checked.
        initialEditorType = binderPage?.getEditorType()
            ?: intent.getIntExtra(EXTRA_INITIAL_EDITOR_TYPE, EDITOR_TYPE_ALL)
        editorType = initialEditorType

        allRadio = findViewById(R.id.rb_enable)
        internalRadio = findViewById(R.id.rb_disable)
        allRadio.setText(R.string.Editable_by_All)
        internalRadio.setText(R.string.Editable_by_Internal_Only)
        // A starting type other than 0 or 10 checks neither button.
        allRadio.isChecked = initialEditorType == EDITOR_TYPE_ALL
        internalRadio.isChecked = initialEditorType == EDITOR_TYPE_INTERNAL
        // Attached after the checks above, so those checks never call onRadioChanged before
        // saveButton exists.
        findViewById<RadioGroup>(R.id.group).setOnCheckedChangeListener(this::onRadioChanged)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_filled_button, menu)
        val view = menu.findItem(R.id.menu_item_btn).actionView
        // The menu item must have an action view, or the !! throws.
        saveButton = view!!.findViewById(R.id.btn_menu)
        saveButton.text = getText(R.string.Save)
        saveButton.setOnClickListener { updateSettings() }
        // Nothing has changed yet, so Save starts disabled.
        saveButton.isEnabled = false
        return true
    }

    companion object {
        private const val TAG: String = "EditableByActivity"

        private const val EXTRA_INITIAL_EDITOR_TYPE: String = "initial_editor_type"
        private const val EDITOR_TYPE_ALL = 0
        private const val EDITOR_TYPE_INTERNAL = 10

        @JvmStatic
        fun newIntent(context: Context?, page: BinderPage?): Intent {
            val intent = Intent(context, EditableByActivity::class.java)
            // A null page gives an intent with no extras. The screen then starts at 0 and hands
            // its pick back as the result.
            page?.let {
                val vo = BinderPageVO()
                vo.copyFrom(it)
                intent.putExtra("BinderPageVO", ParcelUtils.wrap(vo))
            }
            return intent
        }

        @JvmStatic
        fun createIntent(context: Context?, page: BinderPage?): Intent = newIntent(context, page)

        @JvmStatic
        fun newSettingIntent(context: Context, editorType: Int): Intent {
            val intent = Intent(context, EditableByActivity::class.java)
            intent.putExtra(EXTRA_INITIAL_EDITOR_TYPE, editorType)
            return intent
        }
    }
}

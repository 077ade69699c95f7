/*
 * Shows a form for a new blank workspace and enables a toolbar Next button only while the title
 * holds non-blank text. The fragment is the TextWatcher for its own fields, so every edit
 * re-checks the title and updates the button set as the menu item's action view. On Next, the
 * trimmed title and description are stored in a WorkspaceViewModel scoped to the activity, and an
 * AddRolesFragment is pushed onto the activity's stack. onViewCreated must run before any text
 * callback, because it assigns the lateinit fields.
 */
package app.workspace

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.mvp.MxFragment

/**
 * 新建空工作区
 */
class NewBlankWorkspaceFragment : MxFragment(), TextWatcher {

    /**
     * Taken from the activity's ViewModelProvider, so every fragment of the same activity gets
     * this same instance.
     */
    private lateinit var viewModel: WorkspaceViewModel

    private lateinit var etTitle: TextInputEditText
    private lateinit var etDescription: TextInputEditText

    private var nextMenuItem: MenuItem? = null
    private var menuButton: View? = null

    private fun updateNextEnabled() {
        val nextView = nextMenuItem?.actionView
        // The title is trimmed first, so a title of only spaces, such as "   ", counts as empty
        // and keeps Next disabled.
        nextView?.isEnabled = !TextUtils.isEmpty(etTitle.text?.trim())
    }

    private fun finishActivity(v: View) {
        requireActivity().finish()
    }

    private fun onNextClick(v: View) {
        performNewWorkspace()
    }

    @SuppressLint("LongLogTag")
    private fun performNewWorkspace() {
        Log.d(TAG, "performNewWorkspace: ")
        // Values are written to the shared view model before AddRolesFragment is shown, so that
        // fragment finds them there.
        viewModel.inputName = etTitle.text?.trim().toString()
        viewModel.description = etDescription.text?.trim().toString()
        val activity = requireActivity() as MXStackActivity
        val fm = activity.supportFragmentManager
        val addRolesLabel = AddRolesFragment.Companion.TAG
        // An AddRolesFragment already registered under this tag is reused, and a new one is
        // created only when none is found.
        var addRoles = fm.findFragmentByTag(addRolesLabel)
        if (addRoles == null) {
            addRoles = AddRolesFragment.createFragment()
        }
        activity.addFragment(addRoles!!, addRolesLabel)
        // Hides the keyboard and drops focus from the form once the next screen has been added.
        AndroidUtils.hideSoftKeyboard2(requireContext(), rootView);
        rootView.clearFocus();
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =
            inflater.inflate(R.layout.fragment_new_blank_workspace, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(
            WorkspaceViewModel::class.java
        )

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.new_blank_workspace)
        toolbar.setNavigationOnClickListener { v: View -> finishActivity(v) }
        toolbar.inflateMenu(R.menu.menu_new_action)

        nextMenuItem = toolbar.menu.findItem(R.id.menu_item_next)
        val actionButton = ActionButtonView(requireContext())
        menuButton = actionButton.findViewById(R.id.btn_menu)
        menuButton?.setVisibility(View.VISIBLE);
        // Starts disabled because the title is empty when the view is created; only onTextChanged
        // enables it later.
        actionButton.isEnabled = false
        actionButton.text = getString(R.string.Next)
        actionButton.setOnClickListener { v -> onNextClick(v) }
        // updateNextEnabled reads this button back through the menu item's actionView.
        nextMenuItem!!.actionView = actionButton

        etTitle = view.findViewById(R.id.et_title)
        etDescription = view.findViewById(R.id.et_description)
        // Edits to both fields run the same check, but only the title decides whether Next is
        // enabled.
        etTitle.addTextChangedListener(this)
        etDescription.addTextChangedListener(this)

        val dueDate = view.findViewById<TextInputLayout>(R.id.ti_workspace_due_date)
        dueDate.hint = getString(R.string.Workspace_Due_Date)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateNextEnabled()
    }

    override fun afterTextChanged(s: Editable?) {
    }

    companion object {
        private const val TAG = "NewBlankWorkspaceFragment"
    }
}

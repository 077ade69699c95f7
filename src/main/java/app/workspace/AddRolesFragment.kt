/*
 * Lets the user edit a list of role names, one row per role inside roleContainer, before creating
 * a workspace. Names are shared with the activity-scoped WorkspaceViewModel through roleNames,
 * keyed by each row's view id: onViewCreated rebuilds rows from it, and syncRoles writes them back
 * before create and when the view is destroyed. The toolbar's Create action view is enabled only
 * while some row holds non-blank text, rechecked on every edit and layout change. The createState
 * observer switches between button and progress, and on completion opens the resulting chat and
 * finishes the activity.
 */
package app.workspace

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.chatdata.Resource.ResourceStatus
import app.events2.Payload
import app.mvp.MxFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import org.greenrobot.eventbus.EventBus

class AddRolesFragment : MxFragment() {

    companion object {
        const val TAG = "AddRolesFragment"

        private val LAYOUT_NAME: String = "fragment_add_roles";

        fun getLayoutName(): String {
            return LAYOUT_NAME;
        }

        fun createFragment() : Fragment {
            return AddRolesFragment()
        }
    }

    /**
     * Scoped to the activity so roleNames outlives this view; it must be assigned in onViewCreated
     * before onDestroyView calls syncRoles.
     */
    private lateinit var viewModel: WorkspaceViewModel

    private lateinit var roleContainer: LinearLayout

    private var nextMenuItem: MenuItem? = null
    /**
     * menuButton and progressBar live inside the Create action view and are swapped while a
     * request runs.
     */
    private var menuButton: View? = null
    private var progressBar: View? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_add_roles, container, false)
        return rootView
    }

    override fun onDestroyView() {
        // Runs before super while the rows still exist, so the typed names are saved and the next
        // onViewCreated can restore them.
        syncRoles()

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(WorkspaceViewModel::class.java)
        // Bound to viewLifecycleOwner, so results arriving after the view is gone are not
        // delivered here.
        viewModel.createState.observe(viewLifecycleOwner) {
            when (it.status) {
                ResourceStatus.REQUESTING -> {
                    menuButton?.visibility = View.GONE
                    progressBar?.visibility = View.VISIBLE
                }
                ResourceStatus.COMPLETED -> {
                    EventBus.getDefault().post(Payload(this, 235))
                    // it.data is passed straight to OpenChat, and the activity is finished right
                    // after.
                    OpenChat(
                        requireContext(),
                        null
                    ).execute(it.data)
                    requireActivity().finish()
                }
                else -> {
                    menuButton?.visibility = View.VISIBLE
                    progressBar?.visibility = View.GONE
                    AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
                }
            }
        }

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.add_roles)
        toolbar.setNavigationOnClickListener(::onBackClick)
        toolbar.inflateMenu(R.menu.menu_new_action)
        nextMenuItem = toolbar.menu.findItem(R.id.menu_item_next)

        val createButtonView = ActionButtonView(requireContext())
        menuButton = createButtonView.findViewById<View>(R.id.btn_menu)
        progressBar = createButtonView.findViewById(R.id.progressBar_action)
        progressBar?.visibility = View.GONE
        menuButton?.visibility = View.VISIBLE
        createButtonView.setText(getString(R.string.Create))
        createButtonView.setOnClickListener(::onCreateClick)
        // Relies on menu_new_action containing menu_item_next; the !! throws otherwise.
        nextMenuItem!!.actionView = createButtonView

        roleContainer = view.findViewById<LinearLayout>(R.id.role_container)
        // Removing or adding a row changes layout without any text edit, so this keeps the Create
        // state in step with removals.
        roleContainer.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onRoleLayoutChanged()
        }

        view.findViewById<Button>(R.id.btn_add_role).setOnClickListener(::onAddRoleClick)

        val roleNames = viewModel.roleNames
        // Seeds one default role, so the screen never opens with zero rows; key 0 then becomes
        // that row's view id.
        if(roleNames.size() == 0) {
            roleNames.put(0, getString(R.string.default_role_name))
        }

        roleNames.let {
            // Rows are rebuilt in roleNames index order, reusing each saved key as the row id.
            for (i in 0 until roleNames.size()) {
                val name = it.valueAt(i)
                addRoleRow(it.keyAt(i), name)
            }
        }
    }

    private fun onBackClick(view: View) {
        (requireActivity() as MXStackActivity).popBackStackSafely()
    }

    private fun onCreateClick(view: View) {
        performCreate()
    }

    private fun onRoleLayoutChanged() {
        updateCreateEnabled()
    }

    private fun onAddRoleClick(view: View) {
        // A blank row is focused instead of adding another; a new focused row is added only when
        // every row has text.
        getEmptyRoleField()?.let {
            it.requestFocus()
        } ?: addRoleRow(requestFocus = true)
    }

    private fun performCreate() {
        Log.d(TAG, "performNewWorkspace: ")
        // Syncing first makes createBlankWorkspace see the names currently on screen.
        syncRoles()
        viewModel.createBlankWorkspace()
    }

    /**
     * Enabled when at least one row has non-whitespace text, e.g. rows "  " and "Admin" enable
     * Create, while all-blank rows disable it.
     */
    private fun updateCreateEnabled() {
        var enabled = false
        for(v in roleContainer.children) {
            val roleName = v.findViewById<TextInputEditText>(R.id.et_role_name)
            if(!TextUtils.isEmpty(roleName.text?.trim())) {
                enabled = true
            }
        }

        nextMenuItem?.actionView?.isEnabled = enabled
    }

    private fun getEmptyRoleField() : EditText? {
        for(v in roleContainer.children) {
            val roleName = v.findViewById<TextInputEditText>(R.id.et_role_name)
            if(TextUtils.isEmpty(roleName.text?.trim())) {
                return roleName;
            }
        }
        return null;
    }

    private fun showAtLeastOneAlert() {
        Log.d(TAG, "showAtLeastOneAlert: ")
        val builder = AlertDialogBuilder(requireContext())
        builder.setMessage(getString(R.string.at_least_one_role))
            .setPositiveButton(R.string.Dismiss, ::onAlertDismiss)
        builder.show()
    }

    private fun onAlertDismiss(d: DialogInterface, which: Int) {
        // nothing to do, the dialog closes itself
    }

    private fun onRemoveRoleClick(view: View) {
        // The view is the remove button and its parent is taken as the row; the last remaining row
        // is never removed, an alert is shown instead.
        if(roleContainer.childCount > 1) {
            val root = view.parent as ViewGroup;
            roleContainer.removeView(root)
        } else {
            showAtLeastOneAlert()
        }
    }

    /**
     * Clears then refills, dropping blank rows and trimming the rest, e.g. row 7 " Lead " and row
     * 9 "" give {7: "Lead"}.
     */
    private fun syncRoles() {
        Log.d(TAG, "syncRoles: ")
        viewModel.roleNames.clear()
        for(v in roleContainer.children) {
            val roleName = v.findViewById<TextInputEditText>(R.id.et_role_name)
            if(!TextUtils.isEmpty(roleName.text?.trim())) {
                viewModel.roleNames.put(v.id, roleName.text?.trim().toString())
            }
        }
    }

    /**
     * An id of -1 generates a fresh view id; restored rows keep their saved id so roleNames keys
     * stay stable.
     */
    private fun addRoleRow(id: Int = -1, roleName: String = "", requestFocus: Boolean = false) {
        val child = LayoutInflater.from(requireContext()).inflate(R.layout.item_new_role, roleContainer, false)
        child.id = if (id == -1) View.generateViewId() else id
        child.findViewById<TextInputLayout>(R.id.ti_role_name).setHintEnabled(false);
        child.findViewById<Button>(R.id.btn_remove).setOnClickListener(::onRemoveRoleClick)

        val field = child.findViewById<TextInputEditText>(R.id.et_role_name)
        field.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Every keystroke rechecks all rows, not just this field.
                updateCreateEnabled()
            }
        })

        if(requestFocus) {
            field.requestFocus()
        }

        // An empty name leaves the field blank, so a restored row shows only what was saved.
        if(!TextUtils.isEmpty(roleName)) {
            field.setText(roleName)
        }
        roleContainer.addView(child)
    }
}

/*
 * A form for a workflow step's title and description, whose toolbar Next button is enabled only
 * while the trimmed title is non-empty. Both inputs report edits back to this fragment, which
 * recomputes that state. On view creation it fills the inputs once from the activity-scoped
 * EditWorkflowStepViewModel and then clears those values. Submitting copies the text into
 * viewModel.actionData and adds the preview fragment on top, with a back stack entry so Back
 * returns here.
 */
package com.belrazo.binder.ui.workflow

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.mvp.MxFragment
import app.workflow.step.EditWorkflowStepViewModel

class EditWorkflowStepFragment : MxFragment(), TextWatcher {

    /**
     * Fetched from the activity's store, so the preview fragment gets the same instance and reads
     * what saveFormToViewModel wrote.
     */
    private lateinit var viewModel: EditWorkflowStepViewModel

    private lateinit var titleView: TextView
    protected lateinit var typeIcon: ImageView
    /**
     * Gets this fragment as a text listener in onViewCreated, which onDestroyView removes again.
     */
    private var nameInput: TextInputEditText? = null
    private var descriptionInput: TextInputEditText? = null

    /**
     * Stays null until onCreateOptionsMenu runs, so earlier enable or disable calls do nothing.
     */
    private var nextMenuItem: MenuItem? = null

    companion object Factory {
        fun newInstance(): Fragment {
            return EditWorkflowStepFragment()
        }
    }

    /**
     * This function will be called when text input is changed, and then update Next button state
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Fires for edits in either field, but only the name decides the result.
        updateNextButtonState()
    }

    private fun updateNextMenu(enabled: Boolean) {
        Log.d("EditWorkflowStepFragment", "updateNextMenu: enabled=$enabled")
        // Toggles the custom action view rather than the MenuItem, because that view holds the
        // click listener that calls submit.
        nextMenuItem?.actionView?.isEnabled = enabled
    }

    private fun updateNextButtonState() {
        // Whitespace-only input counts as empty: "  " trims to "" and disables Next; a missing
        // input gives null, which isEmpty also treats as empty.
        val n = !TextUtils.isEmpty(nameInput?.text?.trim())
        updateNextMenu(n)
    }

    private fun getTypeIconRes(): Int {
        return R.drawable.ic_new_cb
    }

    private fun getTitleText(): String {
        return getString(R.string.review_details)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Do nothing
    }

    override fun onDestroyView() {
        // Detached before the view goes away, so the old inputs stop calling back into this
        // fragment.
        nameInput?.removeTextChangedListener(this)
        descriptionInput?.removeTextChangedListener(this)
        super.onDestroyView()
    }

    override fun afterTextChanged(s: Editable?) {
        // Do nothing
    }

    /**
     * Uses add rather than replace, so this form stays underneath and is shown again when the back
     * stack entry pops.
     */
    private fun navigateToPreview() {
        // Jump to preview page
        parentFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container,
                WorkflowStepPreviewFragment.newInstance(),
                WorkflowStepPreviewFragment.getTag()
            )
            .addToBackStack(null)
            .commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_edit_workflow_step, container, false)
        return rootView
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(requireActivity())[EditWorkflowStepViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed, or onCreateOptionsMenu is never called and the Next button never appears.
        setHasOptionsMenu(true)
        initViewModel()


        titleView = view.findViewById(R.id.tv_action_title)
        titleView.text = getTitleText()

        typeIcon = view.findViewById(R.id.iv_action_type)
        typeIcon.setImageResource(getTypeIconRes())

        view.findViewById<TextInputLayout>(R.id.ti_action_name).hint =
            getString(R.string.Title) + "*"
        nameInput = view.findViewById<TextInputEditText>(R.id.et_action_name)?.apply {
            // Attached before the restore below, so setText fires onTextChanged; Next may not
            // exist yet, which is why onCreateOptionsMenu recomputes the state.
            addTextChangedListener(this@EditWorkflowStepFragment)
        }
        // restore name input if it exists
        if (!TextUtils.isEmpty(viewModel.title)) {
            nameInput?.setText(viewModel.title)
            // Cleared after use, so a saved title is applied only once and not on the next view
            // creation.
            viewModel.title = null
        }

        // restore description input if it exists
        descriptionInput = view.findViewById<TextInputEditText>(R.id.et_action_description)?.apply {
            // Stops ancestors from intercepting a gesture that starts in the description field
            // until the finger lifts; returning false lets the field still handle the event.
            setOnTouchListener { v, event ->
                v.parent.requestDisallowInterceptTouchEvent(true)
                if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
                false
            }
            addTextChangedListener(this@EditWorkflowStepFragment)
        }
        if (!TextUtils.isEmpty(viewModel.description)) {
            descriptionInput?.setText(viewModel.description)
            viewModel.description = null
        }
    }

    fun saveFormToViewModel() {
        viewModel.actionData.title = nameInput?.text.toString()
        viewModel.actionData.description = descriptionInput?.text.toString()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items already in the menu before adding this screen's own.
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)
        nextMenuItem = menu.findItem(R.id.menu_item_next)?.apply {
            // Taps on this view call submit directly; they do not pass through
            // onOptionsItemSelected.
            setActionView(ActionButtonView(requireContext()).apply {
                setText(getString(R.string.Next))
                setOnClickListener {
                    submit()
                }
            })
        }
        // Runs again here because the item only now exists to be toggled.
        updateNextButtonState()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_next -> {
                submit()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun submit() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), nameInput)
        // Saved before navigating, so the preview reads the current text when it binds its rows.
        saveFormToViewModel()
        navigateToPreview()
    }

}

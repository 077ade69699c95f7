/*
 * Lets the user edit a folder name that starts from the value passed to newInstance, and hands the
 * edited name back to the caller as a fragment result. A Save button, set as the menu item's
 * action view, is enabled only when the trimmed text with every slash and backslash removed is not
 * blank and the trimmed text differs from the starting name. That state is computed when the menu
 * is built and again after each edit. Saving posts the trimmed, slash-free name under REQUEST_KEY,
 * then leaves through the back dispatcher.
 */
package com.belrazo.binder.ui.action

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.mvp.MxFragment
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R

/**
 * Fragment for entering a custom folder name.
 */
class CustomFolderFragment : MxFragment() {
    private lateinit var nameView: EditText
    private lateinit var initialName: String
    /**
     * Null until onCreateOptionsMenu runs, so text edits made before the menu exists do not change
     * any button.
     */
    private var saveMenuItem: MenuItem? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Drops any items already in the menu, so Save is the only entry shown.
        menu.clear()

        // Create custom save btn.
        val saveMenuItem = menu.add(2024, 618, 0, R.string.Save).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                contentDescription = getString(R.string.Save)
            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            val btnView = ActionButtonView(requireContext())
            btnView.text = getString(R.string.Save)
            btnView.setOnClickListener(this@CustomFolderFragment::onSaveClicked)
            val name = nameView.text.toString().trim()
            // For example, with initial name Docs, the text " Docs " trims to Docs and stays
            // disabled. The text // strips to empty and stays disabled. The text Docs/ differs
            // from the initial name, so it is enabled even though it strips to Docs.
            btnView.isEnabled = name.replace(Regex("[/\\\\]"), "").isNotBlank() && name != initialName

            actionView = btnView
        }
        this.saveMenuItem = saveMenuItem
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_custom_folder, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        initialName = arguments?.getString(ARG_NAME) ?: ""
        nameView = view.findViewById(R.id.et_folder_name)
        nameView.setText(initialName)

        nameView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val name = s.toString().trim()
                saveMenuItem?.actionView?.apply {
                    isEnabled = name.replace(Regex("[/\\\\]"), "").isNotBlank() && name != initialName
                }
            }
        })
    }

    private fun onSaveClicked(view: View) {
        val formName = nameView.text.toString().trim()
        setFragmentResult(
            REQUEST_KEY,
            bundleOf(
                "name" to formName.replace(
                    Regex("[/\\\\]"),
                    ""
                )
            )
        )
        // The result is set first, so it is already posted when the fragment is popped.
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    companion object {
        internal const val REQUEST_KEY = "set_custom_folder_name"
        private const val ARG_NAME = "name"

        fun newInstance(name: String) = CustomFolderFragment().apply {
            arguments = bundleOf(
                ARG_NAME to name
            )
        }
    }
}

/*
 * Lets the user name a stamp bitmap held by an activity-scoped StampViewModel and upload it.
 * Typing enables or disables the Add button. A tap checks the bitmap size and then asks the view
 * model to save. The view model's uploadState drives what happens next: a spinner while loading,
 * popping back on success, or a retry dialog on error.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.mvp.MxFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import dialog.AlertDialogBuilder

class AddStampFragment : MxFragment() {

    private lateinit var viewModel: StampViewModel

    private lateinit var stampView: AppCompatImageView
    private lateinit var stampNameEt: TextInputEditText
    private lateinit var btnAdd: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // Scoping to the activity rather than the fragment shares one StampViewModel, and its
        // bitmap, with the other fragments in the same activity.
        viewModel = ViewModelProvider(activity).get(StampViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.add_new_stamp_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        stampView = view.findViewById(R.id.iv_stamp)
        stampView.setImageBitmap(viewModel.getBitmap())
        stampNameEt = view.findViewById(R.id.et_stamp_name)
        stampNameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Re-checks the Add button on every edit so it tracks the trimmed name.
                updateAddButtonState()
            }
        })
        btnAdd = view.findViewById(R.id.btn_add)
        btnAdd.setOnClickListener(::onAddClicked)
        // Sets the starting button state before any typing, since the watcher only fires on
        // changes.
        updateAddButtonState()
        // LiveData hands its latest value to a new observer, so resetting to Idle first keeps a
        // Success or Error left from an earlier upload from popping the screen or showing a dialog
        // straight away.
        viewModel.uploadState.setValue(Result.Idle)
        val uploadStateLiveData = viewModel.uploadState
        uploadStateLiveData.observe(viewLifecycleOwner, Observer {
            when (it) {
                is Result.Loading -> {
                    ensureFloatView()
                }
                is Result.Success<*> -> {
                    hideFloatingView()
                    // A successful upload removes this screen and returns to the previous
                    // fragment.
                    parentFragmentManager.popBackStack()
                }
                is Result.Error -> {
                    hideFloatingView()
                    val activity = requireActivity()
                    // Only error code 3000 adds the help button to the retry dialog.
                    val showHelpBtn = (it.errorCode == 3000)
                    AndroidUtils.showRetryDialog(
                        activity, showHelpBtn, { dialog, which ->
                            viewModel.saveStamp(stampNameEt.text?.trim().toString())
                        }, null
                    )
                }
                is Result.Idle -> {
                }
            }
        })
    }

    private fun onAddClicked(view: View) {
        // The size check runs before any save, so an oversized bitmap never reaches the view
        // model.
        if (isStampTooLarge()) {
            showFileTooLargeDialog()
        } else {
            viewModel.saveStamp(stampNameEt.text?.trim().toString())
        }
    }

    private fun isStampTooLarge(): Boolean {
        val bitmap = viewModel.getBitmap()
        // 5 MB
        return (bitmap?.byteCount ?: 0) >= 5242880
    }

    private fun showFileTooLargeDialog() {
        val builder = AlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.Unable_to_Upload)
            .setMessage(R.string.This_file_exceeds_the_maximum_size)
            .setNegativeButton(R.string.Dismiss, null)
            .show()
    }

    private fun updateAddButtonState() {
        val text = stampNameEt.text?.trim().toString()
        // A name made only of spaces trims to empty and keeps the button disabled.
        btnAdd.isEnabled = !TextUtils.isEmpty(text)
    }

    companion object {
        fun newInstance(): AddStampFragment {
            // The arguments Bundle is empty; the fragment reads all its data from the shared view
            // model.
            val builder = Bundle().apply { }
            return AddStampFragment().apply { arguments = builder }
        }
    }
}

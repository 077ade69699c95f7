/*
 * Screen for creating a PDF form action, built on the generic new-action fragment. Its
 * NewPdfFormViewModel is scoped to the hosting activity, so fragments in that activity share one
 * instance and its state. The title switches between the transaction type's new label and its edit
 * title. The next action saves the fields and stops with an alert while an upload is still
 * running.
 */
package pdfform

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.feed.filerequest.TransactionTypeProvider
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

class NewPdfFormFragment : NewActionFragment<NewPdfFormViewModel>() {

    override fun createViewModel(): NewPdfFormViewModel {
        val ownerBuilder = ViewModelProvider(requireActivity())
        return ownerBuilder.get(NewPdfFormViewModel::class.java)
    }

    override fun getIconResId(): Int {
        return R.drawable.ic_new_pdf_form
    }

    override fun getTitleText(): String {
        // The new label is shown only when there is no destination binder and no current template.
        // Either one turns this into an edit and selects the edit title.
        return if (viewModel.destBinderId == null && !viewModel.hasCurrentTemplate()) {
            val renderer = TransactionTypeProvider.forCode(viewModel.actionConfig.type)
            renderer.createTypeInfo(requireContext(), viewModel.lastQuery).newLabel
        } else {
            val renderer = TransactionTypeProvider.forCode(viewModel.actionConfig.type)
            renderer.createTypeInfo(requireContext(), viewModel.lastQuery).editTitle
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_PDF_FORM"
    }

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = NewPdfFormFragment()
            val args = Bundle()
            // A null binder id is stored as an empty string, so the argument key is always
            // present.
            args.putString("dest_binder_id", destBinderId ?: "")
            args.putString("REQUEST_FROM", "NEW_PDF_FORM")
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun canAddFile(): Boolean {
        return false
    }

    override fun onNextAction() {
        titleEditText?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)
        saveActionFields()
        if (viewModel.isUploading()) {
            showUploadingAlert()
            return
        }
        handleNext()
    }
}

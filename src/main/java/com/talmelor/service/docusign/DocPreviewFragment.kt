package com.talmelor.service.docusign

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.chatdata.Resource
import app.mvp.MxFragment
import app.signing.model.DocumentListResponse.Document2
import app.signing.model.UserCredentials
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.github.barteksc.pdfviewer.PDFView
import docusign.DocPreviewViewModel
import parcel.ParcelUtils
import java.io.File

/**
 * Shows one document of a DocuSign envelope or template as a PDF (DocPreviewViewModel loads it).
 * Opened from the envelope preview of the create/edit flow (EnvelopePreviewFragment) and from a
 * DocuSign action's document row (DocuSignViewHolder, in an MXStackActivity with the board).
 */
class DocPreviewFragment : MxFragment() {

    private lateinit var viewModel: DocPreviewViewModel
    private lateinit var pdfView: PDFView
    private lateinit var progress: ProgressBar
    private var document: Document2? = null

    companion object factory {
        private const val TAG = "DSDocPreviewFragment"
        const val ARG_CURRENT_DOC = "arg_current_doc"
        const val ARG_ENVELOPE_TEMPLATE_ID = "arg_envelop_template_id"
        const val ARG_IS_FROM_DS_TEMPLATE = "arg_is_from_ds_template"
        const val ARG_DOC_LIST = "arg_doc_list"
        const val ARG_USER_CREDENTIALS = "arg_user_credentials"
        const val ARG_MODE = "arg_mode"

        /**
         * mode: 1 the envelope the flow has just created (read with the user's access token),
         * 2 an existing envelope being edited (read as its recipient view, as from a feed).
         */
        fun createFragment(
            document: Document2, templateOrEnvelopeId: String, isFromDSTemplate: Boolean,
            mode: Int, documents: MutableList<Document2>, credentials: UserCredentials?
        ): Fragment {
            return DocPreviewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CURRENT_DOC, document)
                    putString(ARG_ENVELOPE_TEMPLATE_ID, templateOrEnvelopeId)
                    putBoolean(ARG_IS_FROM_DS_TEMPLATE, isFromDSTemplate)
                    putInt(ARG_MODE, mode)
                    putParcelableArrayList(ARG_DOC_LIST, ArrayList(documents))
                    putParcelable(ARG_USER_CREDENTIALS, credentials)
                }
            }
        }
    }

    /** The document's name, the host activity's title while this page shows. */
    fun getDocName(): String = document?.name ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ds_doc_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pdfView = view.findViewById(R.id.pdf_view)
        progress = view.findViewById(R.id.progress)
        val args = arguments ?: Bundle()
        document = args.getParcelable(ARG_CURRENT_DOC)
        val credentials: UserCredentials? = args.getParcelable(ARG_USER_CREDENTIALS)
        val binderVO: BinderObjectVO? = ParcelUtils.unwrap(args.getParcelable<Parcelable>(BinderObjectVO.NAME))
        viewModel = ViewModelProvider(this).get(DocPreviewViewModel::class.java)
        viewModel.documentResult.observe(viewLifecycleOwner) { resource ->
            when (resource.getStatus()) {
                Resource.ResourceStatus.REQUESTING -> progress.visibility = View.VISIBLE
                Resource.ResourceStatus.COMPLETED -> {
                    progress.visibility = View.GONE
                    val file: File? = resource.getData()
                    if (file != null) {
                        pdfView.fromFile(file).load()
                    }
                }
                Resource.ResourceStatus.FAILED -> {
                    progress.visibility = View.GONE
                    AndroidUtils.showDsErrorDialog(requireContext())
                }
                else -> Log.d(TAG, "document: ${resource.getStatus()}")
            }
        }
        val doc = document
        if (doc == null || credentials == null) {
            Log.w(TAG, "onViewCreated: no document or credentials")
            return
        }
        // Only the document of a new or loaded envelope is fetched once; a recreated view
        // observes the result the view model still holds.
        if (viewModel.documentResult.value == null) {
            viewModel.loadDocument(
                doc, args.getString(ARG_ENVELOPE_TEMPLATE_ID) ?: "",
                args.getBoolean(ARG_IS_FROM_DS_TEMPLATE), credentials,
                args.getInt(ARG_MODE) == 1, binderVO?.toBinderObject()
            )
        }
    }
}

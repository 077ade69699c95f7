/*
 * Shows a DocuSign envelope's documents as a thumbnail list, opens a tapped document in a preview
 * screen, and handles a missing DocuSign authorization. bindViews wires EnvelopeAdapter, whose
 * AttachmentViewHolder rows read the document list and thumbnails from the view model cast to
 * NewEnvelopeViewModel. The not-authorized text is shown in three ways: at bind time when
 * needToReconnect holds, after a createEnvelope failure, or when the send-errors LiveData reports
 * code 2083. A creator can tap a Reconnect link that runs the OAuth flow through authLauncher, and
 * a saved result restores the hidden views. notAuthorized must be bound in bindViews before any of
 * these paths run.
 */
package com.talmelor.service.docusign

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthViewModel
import com.talmelor.central.auth.registerForAuthResult
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.core2.ApplicationDelegate
import app.binder.MyProfileInteractorImpl
import app.image.UserNames
import app.model.Board
import app.model.BoardUserGroup
import app.model.Transaction
import app.signing.model.DocumentListResponse.Document2 as Document
import app.signing.model.UserCredentials
import theme.ThemeColors
import docusign.DocuSignClient
import flow.Attachment
import kotlinx.coroutines.launch
import java.io.File
import java.util.regex.Pattern

class EnvelopePreviewFragment : ActionPreviewFragment() {

    /**
     * A success callback with a null result does nothing. A result for a service other than
     * DocuSign, or any failure, shows the DocuSign error dialog.
     */
    private val authLauncher = registerForAuthResult(
        { result ->
            Log.d("EnvelopePreviewFragment", "auth success: $result")
            if (result != null) {
                if (result.service == OAuthViewModel.SERVICE_DOCUSIGN) {
                    doDocusignAuth(result)
                } else {
                    AndroidUtils.showDsErrorDialog(requireContext())
                }
            }
        }, { errorCode, message ->
            Log.e("EnvelopePreviewFragment", "auth failed: errorCode=$errorCode, message=$message")
            AndroidUtils.showDsErrorDialog(requireContext())
        }
    )

    companion object FACTORY {
        // The view model is set before the fragment is returned. Later code casts it to
        // NewEnvelopeViewModel, so any other ActionViewModel type fails with a ClassCastException
        // at the first cast.
        fun <T : ActionViewModel<*>> createFragment(viewModel: T): Fragment {
            val fragment = EnvelopePreviewFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }

    class AttachmentViewHolder(
        private val context: Context,
        private val viewModel: ActionViewModel<*>,
        itemView: View,
        private val listener: OnDocumentClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val titleTv: TextView = itemView.findViewById(R.id.tv_title)
        private val descTv: TextView = itemView.findViewById(R.id.tv_subtitle)
        private val thumbnailIv: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        /**
         * This view is nullable, so a row layout without a progressBar still binds. When present,
         * it is hidden once and never shown again here.
         */
        private var progressBar: ProgressBar? = itemView.findViewById(R.id.progressBar)

        init {
            progressBar?.visibility = View.GONE
            // The document comes from the tag that bind stores. A row clicked before it is bound,
            // or one whose tag is not a Document, is ignored.
            itemView.setOnClickListener { v ->
                val document = v.tag as? Document
                if (document != null) {
                    listener?.onDocumentClick(document)
                }
            }
        }

        /**
         * The subtitle is always the placeholder "-". The thumbnail source depends on the template
         * state, and both branches load it with Glide using a center crop and corners rounded to
         * dimen_6.
         */
        fun bind(item: Document) {
            itemView.tag = item
            titleTv.text = item.name
            descTv.visibility = View.VISIBLE
            descTv.text = "-"
            if (viewModel.hasCurrentTemplate() == true) {
                (viewModel as NewEnvelopeViewModel).loadDocumentThumbnail(
                    item
                ) { result: File ->
                    val options = RequestOptions()
                        .transform(CenterCrop(), RoundedCorners(ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_6)))
                    Glide.with(thumbnailIv.context)
                        .load(result)
                        .apply(options).into(thumbnailIv)
                }
            } else {
                // Without a current template, the thumbnail is looked up by document id, so a
                // document with a null id throws here.
                val id = item.id!!
                (viewModel as NewEnvelopeViewModel).loadPageThumbnail(
                    id
                ) { _: String, result: File ->
                    val options = RequestOptions()
                        .transform(CenterCrop(), RoundedCorners(ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_6)))
                    Glide.with(thumbnailIv.context)
                        .load(result)
                        .apply(options).into(thumbnailIv)
                }
            }
        }
    }

    /**
     * This is assigned in bindViews. showUnconnectedText, doDocusignAuth and the 2083 observer all
     * touch it, so any of them running earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var notAuthorized: TextView

    interface OnDocumentClickListener {
        fun onDocumentClick(document: Document)
    }

    class EnvelopeAdapter(
        private val context: Context,
        private val viewModel: ActionViewModel<*>,
        private val listener: OnDocumentClickListener?
    ) : RecyclerView.Adapter<AttachmentViewHolder>() {
        /**
         * The list is re-read from the view model on every access, so counts and binds follow its
         * latest state. A null document list yields an empty list, but a non-null list with null
         * documents throws on the `!!`.
         */
        private val documents: List<Document>
            get() = if ((viewModel as NewEnvelopeViewModel).getDocumentList() == null) {
                ArrayList()
            } else {
                viewModel.getDocumentList()?.documents!!
            }

        override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            holder.bind(documents[position])
        }

        override fun getItemCount(): Int {
            return documents.count()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_action_attachment, parent, false)
            return AttachmentViewHolder(context, viewModel, view, listener)
        }
    }

    /**
     * With a current template, mode 2 (edit) is passed, otherwise 1 (view). The sender is shown
     * only when there is no envelope id yet. Only the tapped document goes into the list, and the
     * back stack entry lets Back return to this list.
     */
    private fun showDocument(document: Document) {
        val credentials = (viewModel as NewEnvelopeViewModel).resolveEnvelopeSource()
        val showSender =
            (viewModel as NewEnvelopeViewModel).getEnvelopeId().isNullOrEmpty()
        // 2: edit envelope, 1: view envelope
        val mode = if (viewModel.hasCurrentTemplate()) {
            2
        } else {
            1
        }
        parentFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                DocPreviewFragment.factory.createFragment(
                    document,
                    credentials,
                    showSender,
                    mode,
                    mutableListOf(document),
                    (viewModel as NewEnvelopeViewModel).getUserCredentials()
                ),
                "TAG_DOC_PREVIEW"
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * This is true only when every check passes. The item must be a type-75 Transaction, DocuSign
     * must not be linked, docuSignData must be present, and its creator must be the current user.
     * For example, an unlinked type-75 transaction created by someone else returns false.
     */
    private fun needToReconnect(): Boolean {
        val item = viewModel.currentItem
        // 75: envelope transaction
        if (item is Transaction && item.type == 75 && !DocuSignClient.isLinked()) {
            val docuSignData = item.docuSignData
            if (docuSignData != null) {
                val author = UserCredentials(docuSignData)
                return (author.creatorUserId == MyProfileInteractorImpl.getInstance()
                    .permissions.userId)
            }
        }
        return false
    }

    private var documentsTitle: TextView? = null

    /**
     * In DocuSign mode the document list and its adapter are skipped, and attachments fall back to
     * the base class behavior.
     */
    private fun needDisablePreview(): Boolean {
        return (viewModel as NewEnvelopeViewModel).isDocuSignMode()
    }

    override fun bindViews(itemView: View) {
        super.bindViews(itemView)
        if (!needDisablePreview()) {
            documentsTitle = itemView.findViewById(R.id.action_preview_attachment_title)
            documentsTitle?.text = getString(R.string.Documents)
            val adapter = EnvelopeAdapter(requireContext(), viewModel, object :
                OnDocumentClickListener {
                override fun onDocumentClick(document: Document) {
                    // With a template, the envelope must be created before a document can be
                    // previewed. Error 2083 then switches to the not-authorized text, and any
                    // other error shows the dialog.
                    ensureFloatView()
                    if (viewModel.hasCurrentTemplate() == true) {
                        (viewModel as NewEnvelopeViewModel).createEnvelope({
                            showDocument(document)
                        }, { errorCode, message ->
                            hideFloatingView()
                            // 2083: DocuSign authorization missing
                            if (errorCode == 2083) {
                                showUnconnectedText()
                            } else {
                                AndroidUtils.showDsErrorDialog(requireContext())
                            }
                        })
                    } else {
                        showDocument(document)
                    }
                }
            })
            mRvAttachments.adapter = adapter
        }

        // notAuthorized is bound after the adapter is set up but before showUnconnectedText can
        // run from this method.
        notAuthorized = itemView.findViewById(R.id.tv_not_authorized)
        if (needToReconnect()) {
            showUnconnectedText()
        }
    }

    /**
     * This only acts on a Transaction that has docuSignData. It disables attachments, refreshes
     * the options menu, and hides the documents title and attachment layout. It then picks one of
     * three messages: a tappable Reconnect link for the creator, an external message for guests,
     * or an internal message naming the creator's board owner.
     */
    private fun showUnconnectedText() {
        val action = viewModel.currentItem
        if (action is Transaction) {
            setAttachmentsEnabled(false)
            getHostActivity()?.invalidateOptionsMenu()

            val docuSignData = action.docuSignData
            if (docuSignData != null) {
                val author = UserCredentials(docuSignData)
                notAuthorized.visibility = View.VISIBLE
                documentsTitle?.visibility = View.GONE
                attachmentLayout!!.visibility = View.GONE

                val isCreator =
                    (author.creatorUserId == MyProfileInteractorImpl.getInstance().permissions.userId)
                if (isCreator) {
                    val reconnect: String = getString(R.string.Reconnect)
                    val errorMsg =
                        getString(R.string.creator_error_msg_for_detail, author.creatorDSEmail)
                    // The localized Reconnect word is compiled as a regular expression and located
                    // inside the formatted message. Each match overwrites the bounds, so only the
                    // last occurrence gets the spans. With no match, both bounds stay 0 and the
                    // spans cover nothing.
                    val reconnectPattern = Pattern.compile(reconnect)
                    val matcher = reconnectPattern.matcher(errorMsg)
                    var reconnectStart = 0
                    var reconnectEnd = 0
                    while (matcher.find()) {
                        reconnectStart = matcher.start()
                        reconnectEnd = matcher.end()
                    }
                    val ssb = SpannableStringBuilder().append(errorMsg)
                    val reconnectClickSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // Handle click event
                            reconnectDocuSign()
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            // The link keeps only the color span below and is drawn without the
                            // default underline.
                            ds.isUnderlineText = false // No underline
                        }
                    }
                    ssb.setSpan(
                        reconnectClickSpan,
                        reconnectStart,
                        reconnectEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    val colorSpan = ForegroundColorSpan(
                        ThemeColors.getColor(
                            notAuthorized,
                            R.attr.colorPrimaryInverse
                        )
                    )
                    ssb.setSpan(
                        colorSpan,
                        reconnectStart,
                        reconnectEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    notAuthorized.visibility = View.VISIBLE
                    // A ClickableSpan receives taps only when the TextView has LinkMovementMethod
                    // set.
                    notAuthorized.movementMethod = LinkMovementMethod.getInstance()
                    notAuthorized.setText(ssb)
                } else {
                    val isExternal = MyProfileInteractorImpl.getInstance().permissions.isGuest
                    if (isExternal) {
                        notAuthorized.visibility = View.VISIBLE
                        notAuthorized.text =
                            getString(R.string.external_error_msg_for_detail)
                    } else {
                        // The creator is looked up among board.getUsers(true) by user id. owner is
                        // null when no entry matches, and that null is passed to
                        // UserNames.getContactName. A null entry in the list throws on the `!!`.
                        val board = Board()
                        board.objectId = action.objectId
                        val owners: MutableList<BoardUserGroup?> = board.getUsers(true)
                        val owner = owners.firstOrNull { owner ->
                            (author.creatorUserId == owner!!.userId)
                        }
                        notAuthorized.visibility = View.VISIBLE
                        notAuthorized.text = getString(
                            R.string.internal_error_msg_for_detail,
                            UserNames.getContactName(owner),
                            author.creatorDSEmail
                        )
                    }
                }
            }
        }
    }

    /**
     * In DocuSign mode the attachments go to the base implementation. Otherwise the passed list is
     * not used, and only the attachment layout's visibility is set from needToReconnect.
     */
    override fun updateAttachments(attachments: List<Attachment>) {
        if (needDisablePreview()) {
            super.updateAttachments(attachments)
        } else {
            if (needToReconnect()) {
                attachmentLayout!!.visibility = View.GONE
            } else {
                attachmentLayout!!.visibility = View.VISIBLE
            }
        }
    }

    private fun reconnectDocuSign() {
        // The access token is fetched inside a lifecycleScope coroutine. It is passed to the OAuth
        // screen together with the auth id, and the result returns through authLauncher.
        lifecycleScope.launch {
            val token = DocuSignClient.getAccessToken()
            Log.d("EnvelopePreviewFragment", "onViewCreated: connecting...")
            authLauncher.launch(
                OAuthActivity.buildIntent(
                    requireActivity(),
                    OAuthViewModel.SERVICE_DOCUSIGN,
                    token, DocuSignClient.getAuthId()
                )
            )
        }
    }

    /**
     * A spinner covers the save. On success this undoes what showUnconnectedText hid: it hides the
     * message, shows the title and attachments, re-enables them and refreshes the menu. On failure
     * the spinner is dismissed and the error dialog shown.
     */
    private fun doDocusignAuth(result: AuthResult) {
        Log.d("EnvelopePreviewFragment", "doDocusignAuth: ")
        ProgressHudManager.showSpinner(requireContext())
        DocuSignClient.saveAuthResult(lifecycleScope, result, {
            ProgressHudManager.dismiss()
            notAuthorized.visibility = View.GONE
            documentsTitle?.visibility = View.VISIBLE
            attachmentLayout!!.visibility = View.VISIBLE
            setAttachmentsEnabled(true)
            getHostActivity()?.invalidateOptionsMenu()
        }, { errorCode, message ->
            ProgressHudManager.dismiss()
            AndroidUtils.showDsErrorDialog(requireContext())
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (viewModel as NewEnvelopeViewModel).getSendErrors().postValue(ActionCommitError(0, "init"))
        val errorCodeWrap = (viewModel as NewEnvelopeViewModel).getSendErrors()
        // The observer is tied to viewLifecycleOwner, so it stops when this view is destroyed. Any
        // 2083 error from sending reapplies the not-authorized state.
        errorCodeWrap.observe(viewLifecycleOwner) { action ->
            // 2083: DocuSign authorization missing
            if (action.errorCode == 2083) {
                showUnconnectedText()
            }
        }
    }
}

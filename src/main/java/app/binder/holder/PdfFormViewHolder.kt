/*
 * Shows a PDF form step as a fill-out button plus two sections that are inflated from view stubs
 * on first need: a form response area and a submitted-files list. onBindViewHolder controls the
 * response area and the preview link, and showAttachments controls the files list. Both read the
 * transaction in mBaseObject, using step statuses 20 and 30 and the view type to decide what is
 * visible. The preview, response entry and fill-out action each launch FormActivity, in
 * FORM_PREVIEW, RESPONSE or FORM_FILLING mode respectively.
 */
package app.binder.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.image.BinderActionUtil
import app.image.UserNames
import app.model.BinderReference
import app.model.Board
import app.model.Transaction
import app.model.Transaction.Step
import app.model.Transaction.StepAction
import action.await.TransactionStepViews
import com.belrazo.binder.ui.action.ActionViewHolder
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.FormViewType
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

/**
 * A view holder class to show PDF form steps.
 */
class PdfFormViewHolder(
    context: Context?,
    itemView: View?
) : ActionViewHolder(context, itemView) {

    /**
     * These view fields stay null until their stub is inflated; null doubles as the inflated-yet
     * flag.
     */
    private var formResponseLayout: LinearLayout? = null
    private var formResponseTitle: TextView? = null
    private var formResponseContainer: LinearLayout? = null
    private var emptyResponseView: TextView? = null
    private var previewFormView: TextView? = null
    private var fileRequestLayout: View? = null
    private var filesListLayout: LinearLayout? = null
    private var submitEditView: TextView? = null
    private var submitInfoView: TextView? = null
    private var formResponseStub: ViewStub

    private var fileRequestStub: ViewStub

    init {
        // Layout resources are assigned to the stubs here so that later inflate calls know what to
        // inflate.
        formResponseStub = itemView!!.findViewById(R.id.form_response_stub)
        formResponseStub.layoutResource = R.layout.layout_form_response
        previewFormView = itemView.findViewById(R.id.tv_preview_form)

        previewFormView?.setOnClickListener {
            // Preview closes itself on submit only when the holder's view type is 100.
            val intent = FormActivity.createIntent(
                mContext, FormViewType.FORM_PREVIEW, form = mBaseObject as Transaction,
                inFlowTemplate = viewType == 100
            )
            mContext.startActivity(intent)
        }
        fileRequestStub = itemView.findViewById(R.id.file_request_stub)
        fileRequestStub.layoutResource = R.layout.layout_file_request_submitte_files
    }

    private fun openFormFilling(transaction: Transaction) {
        val intent = FormActivity.createIntent(
            mContext, FormViewType.FORM_FILLING, form = transaction
        )
        mContext.startActivity(intent)
    }

    /**
     * Collects assignees of steps with status 20; its only use in this file is as a non-empty
     * check.
     */
    private fun getSubmittedUsers() = (mBaseObject as Transaction).steps
        .filter {
            it.status == 20
        }
        .map {
            it.assignee
        }

    /**
     * shows the submitted response entry together with its submitter
     */
    private fun populateFormResponses() {
        // The container is cleared before adding, so repeated binds leave exactly one response
        // row.
        emptyResponseView?.visibility = View.GONE
        formResponseContainer?.visibility = View.VISIBLE
        formResponseContainer?.removeAllViews()
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.mx_item_action_attachments, null)
        val tvName = view.findViewById<TextView>(R.id.tv_name)
        val tvDesc = view.findViewById<TextView>(R.id.tv_des)
        tvName.text = mContext.getString(R.string.view_form)
        val steps = (mBaseObject as Transaction).steps
        if (steps.isNotEmpty()) {
            tvDesc.visibility = View.VISIBLE
            // The description names the assignee of the first step with status 20, with the
            // x_You_x string appended when that assignee is the current user.
            val step = (mBaseObject as Transaction).steps.find { it.status == 20 }
            val user = step?.assignee
            var name = UserNames.getContactName(user)
            if (user?.isMyself == true) {
                name += " " + mContext.getString(R.string.x_You_x)
            }
            val responseBy = mContext.getString(R.string.Submitted_by_x, name)
            tvDesc.text = responseBy
        }
        view.setOnClickListener {
            val intent = FormActivity.createIntent(
                mContext, FormViewType.RESPONSE,
                form = mBaseObject as Transaction
            )
            mContext.startActivity(intent)
        }
        formResponseContainer?.addView(view)
    }

    /**
     * Files considered submitted are the attachments of type 0, each labelled with its creator's
     * name.
     */
    private fun bindSubmittedFiles(displayAttachments: List<BinderReference>) {
        val users = getSubmittedUsers()
        val submittedFiles = displayAttachments.filter {
            it.type == 0
        }
        // Nothing is shown unless at least one step has status 20 and at least one type 0 file
        // exists; an already inflated layout is hidden otherwise.
        if (users.isNotEmpty() && submittedFiles.isNotEmpty()) {
            // A ViewStub can be inflated only once, so the views are looked up and cached on the
            // first pass and reused afterwards.
            if (fileRequestLayout == null) {
                fileRequestStub.inflate()
                fileRequestLayout = itemView.findViewById<View>(R.id.file_request_layout)
                filesListLayout = fileRequestLayout?.findViewById<LinearLayout>(R.id.layout_files_list)
                submitEditView = fileRequestLayout?.findViewById<TextView>(R.id.tv_submit_edit)
                submitInfoView = fileRequestLayout?.findViewById<TextView>(R.id.tv_submit_info)
            }
            fileRequestLayout?.visibility = View.VISIBLE
            submitInfoView?.visibility = View.GONE
            // Old rows are removed first so rebinding does not duplicate file entries.
            filesListLayout?.removeAllViews()
            submittedFiles.forEach { attachment ->
                val name = UserNames.getContactName(attachment.creator)
                val submittedBy = mContext.getString(R.string.Submitted_by_x, name)
                addAttachmentView(
                    attachment,
                    filesListLayout,
                    submittedBy
                )
            }
        } else {
            fileRequestLayout?.visibility = View.GONE
        }
    }

    override fun showAttachments(attachments: List<BinderReference>) {
        Log.d("PDFFormViewHolder", "setTransactionAttachment")
        // The attachments are passed through mergeAttachments before filtering, so the list shown
        // is whatever that merge returns.
        val submittedFiles = mergeAttachments(attachments)
        bindSubmittedFiles(submittedFiles)
    }

    override fun canPerform(button: Button, action: StepAction): Boolean {
        return false
    }

    override fun addButtons() {
        super.addButtons()
        val btn = createButton(isPrimary = true, isFullWidth = false)
        buttonsLayout.addView(btn)
        btn.setText(R.string.Fill_Out_PDF_Form)
    }

    override fun onBindViewHolder(position: Int) {
        super.onBindViewHolder(position)
        // A completed signature hides the response area and the preview and skips the rest of the
        // bind; the submitted-files section is left as it was.
        if (BinderActionUtil.isSignatureCompleted(mBaseObject)) {
            formResponseLayout?.visibility = View.GONE
            previewFormView?.visibility = View.GONE
            return
        }
        // Inflated at most once for the same reason as the file stub.
        if (formResponseLayout == null) {
            formResponseStub.inflate()
            formResponseLayout = itemView.findViewById<LinearLayout>(R.id.form_response_layout)
            formResponseTitle = formResponseLayout?.findViewById<TextView>(R.id.tv_form_response_title)
            emptyResponseView = formResponseLayout?.findViewById<TextView>(R.id.tv_empty_response)
            formResponseContainer = formResponseLayout?.findViewById<LinearLayout>(R.id.form_response_container)
        }
        formResponseLayout?.visibility = View.VISIBLE
        formResponseTitle?.setText(R.string.PDF_Form_Response)

        // Only a transaction with status 30 lists a response; any other status shows the
        // placeholder text and hides the container.
        if (mBaseObject.status == 30) {
            populateFormResponses()
        } else {
            emptyResponseView?.visibility = View.VISIBLE
            emptyResponseView?.setText(R.string.Submitted_responses_will_show_here)
            formResponseContainer?.visibility = View.GONE
        }

        val board = Board().apply { objectId = mBaseObject.objectId }
        val isMocked = mBaseObject.isMock && viewType == 102
        // Example: status 10, preparation not pending, one step with a valid assignee, viewType
        // 102 and objectType 30 gives showPreview true. The same with viewType 100 and a non-mock
        // object gives false.
        val isOpenedAsPreview = viewType == 102 && objectType == 30
        // once a step has a valid assignee, the preview is only kept for mocked or preview-opened items
        var showPreview = !isPreparationPending() && mBaseObject.status == 10 &&
                ((mBaseObject as Transaction).steps.isEmpty() ||
                        (mBaseObject as Transaction).steps.none {
                            TransactionStepViews.Validator.isValidAssignee(it.assignee)
                        } ||
                        isMocked || isOpenedAsPreview)
        Log.d("PDFFormViewHolder", "onBindViewHolder: showPreview=$showPreview")
        previewFormView?.setText(R.string.Preview_PDF_Form)
        if (showPreview) {
            previewFormView?.visibility = View.VISIBLE
        } else {
            previewFormView?.visibility = View.GONE
        }
    }

    override fun performAction(
        button: Button,
        transaction: Transaction,
        step: Step,
        action: StepAction
    ) {
        // Only the fill-form action is handled; other action types are ignored here.
        if (action.type == "ACTION_TYPE_FILL_FORM") {
            openFormFilling(transaction)
        }
    }
}

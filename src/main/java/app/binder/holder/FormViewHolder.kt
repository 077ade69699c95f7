/*
 * Shows a form-type transaction inside an action list row. Two view stubs are inflated only when
 * needed: one for the form-response area and one for the list of submitted files. On each bind,
 * the holder either hides the response area and the preview link, or fills the response area
 * according to the transaction status and then decides whether the preview link shows. The preview
 * link, the response row and the fill-form action each open FormActivity in a different
 * FormViewType. Most methods cast baseObject to Transaction, so every bound object must be a
 * Transaction.
 */
package app.binder.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import action.await.TransactionStepViews
import app.image.BinderActionUtil
import app.image.UserNames
import app.model.Board as BinderObject
import app.model.BinderReference
import app.model.BoardUserGroup
import app.model.Transaction
import com.belrazo.binder.ui.action.ActionViewHolder
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.FormViewType
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

class FormViewHolder(context: Context?, itemView: View?) : ActionViewHolder(context, itemView) {

    /**
     * The layout resource is set in init, and the stub is inflated later in onBindViewHolder. The
     * `!!` throws at construction if itemView is null.
     */
    private var layout: ViewStub =
            itemView!!.findViewById<View>(R.id.form_response_stub) as ViewStub
    private var formResponseLayout: LinearLayout? = null
    private var formResponseContainer: LinearLayout? = null
    private var formResponseTitle: TextView? = null
    private var emptyResponseText: TextView? = null

    private var tvPreview: TextView? = null

    /**
     * This has no initializer because init assigns it. Kotlin accepts that because the assignment
     * always runs during construction.
     */
    private var layout2: ViewStub

    init {
        // The layout resource has to be set before inflate() is called. Inflating without it
        // throws.
        layout.setLayoutResource(R.layout.layout_form_response)
        tvPreview = itemView!!.findViewById(R.id.tv_preview_form) as TextView?
        tvPreview?.setOnClickListener {
            // The click reads baseObject at click time rather than at bind time, so it opens
            // whatever transaction is currently bound. The last argument is true only when
            // viewType is 100.
            val intent = FormActivity.createIntent(this.context,
                    FormViewType.FORM_PREVIEW, "", baseObject as Transaction,
                    null, viewType == 100)
            this.context.startActivity(intent)
        }
        layout2 = itemView!!.findViewById(R.id.file_request_stub) as ViewStub
        layout2.setLayoutResource(R.layout.layout_file_request_submitte_files)
    }

    private fun startFormFilling(transaction: Transaction) {
        val intent = FormActivity.createIntent(context,
                FormViewType.FORM_FILLING, "", transaction,
                null)
        context.startActivity(intent)
    }

    private fun getFormStepAssignees(): List<BoardUserGroup?> {
        // Only steps with status 20 count. The result keeps their assignees in step order and can
        // contain nulls, because it maps straight from it.assignee.
        val steps = (baseObject as Transaction).visibleSteps.filter { it.status == 20 }
        return steps.map { it.assignee }
    }

    private fun showSubmittedResponse() {
        // The placeholder is swapped for the container, and the container is cleared first so that
        // rebinding never stacks duplicate rows.
        emptyResponseText?.visibility = View.GONE
        formResponseContainer?.visibility = View.VISIBLE
        formResponseContainer?.removeAllViews()

        val inflater = LayoutInflater.from(context)
        // Inflating with a null root means the row's XML layout params are not applied until
        // addView gives it default ones.
        val view = inflater.inflate(R.layout.mx_item_action_attachments, null)
        val tvName = view.findViewById<View>(R.id.tv_name) as TextView
        val tvDes = view.findViewById<View>(R.id.tv_des) as TextView
        tvName.text = context.getString(R.string.view_form)

        // When there are no visible steps, tvDes keeps whatever visibility its layout declares.
        if ((baseObject as Transaction).visibleSteps.isNotEmpty()) {
            tvDes.visibility = View.VISIBLE
            // Only the first visible step with status 20 supplies the "submitted by" name. The
            // "You" suffix is added only when that assignee is the current user.
            val step = (baseObject as Transaction).visibleSteps.firstOrNull { it.status == 20 }
            val user = step?.assignee
            val assigneeName = UserNames.getContactName(user)
            tvDes.text = context.getString(R.string.Submitted_by_x,
                    if (user?.isMyself == true)
                        assigneeName + " " + context.getString(R.string.x_You_x)
                    else
                        assigneeName)
        }
        view.setOnClickListener {
            val intent = FormActivity.createIntent(context,
                    FormViewType.RESPONSE, "", baseObject as Transaction,
                    null)
            context.startActivity(intent)
        }
        formResponseContainer?.addView(view)
    }

    // File request layout
    private var filesRequestLayout: View? = null
    private var filesListLayout: LinearLayout? = null
    private var tvUpdate: TextView? = null
    private var tvLoading: TextView? = null

    private fun showSubmittedFiles(displayAttachments: List<BinderReference>) {
        val assignees = getFormStepAssignees()
        // An attachment is kept only if it is type 0 and was created no later than the
        // transaction's last update. For example, with updatedTime 500, an attachment created at
        // 480 is shown and one created at 520 is not.
        val attachments = displayAttachments.filter { it.type == 0 && it.createdTime <= baseObject.updatedTime }
        if (assignees.isNotEmpty()) {
            if (attachments.isNotEmpty()) {
                // A ViewStub can be inflated only once, so the null check on filesRequestLayout
                // makes sure inflate() runs only on the first call that has something to show.
                if (filesRequestLayout == null) {
                    layout2.inflate()
                    filesRequestLayout = itemView.findViewById(R.id.file_request_layout)
                    filesListLayout = filesRequestLayout?.findViewById<View>(R.id.layout_files_list) as LinearLayout?
                    tvUpdate = filesRequestLayout?.findViewById<View>(R.id.tv_submit_edit) as TextView?
                    tvLoading = filesRequestLayout?.findViewById<View>(R.id.tv_submit_info) as TextView?
                }
                filesRequestLayout?.visibility = View.VISIBLE
                tvLoading?.visibility = View.GONE
                filesListLayout?.removeAllViews()
                attachments.forEach {
                    addAttachmentView(it, filesListLayout, context.getString(R.string.Submitted_by_x,
                            UserNames.getContactName(it.creator)))
                }

                //add show all items
                if (baseObject.hasCustomFolder())
                    addCustomFolderView(filesListLayout)
            } else {
                // Before the stub has been inflated, filesRequestLayout is null and this hide does
                // nothing, which leaves the stub invisible anyway.
                filesRequestLayout?.visibility = View.GONE
            }
        } else {
            filesRequestLayout?.visibility = View.GONE
        }
    }

    private fun updatePreviewVisibility() {
        // The preview shows only when no preparation is pending and the status is 10. On top of
        // that, one of three must hold: no visible step has a valid assignee, the object is a mock
        // in viewType 102, or viewType is 102 with objectType 30. For example, a status-10
        // transaction whose first step has a valid assignee, in viewType 101, hides the preview.
        val isMock = baseObject.isMock && viewType == 102
        val showSignedForm = viewType == 102 && objectType == 30
        val showPreview = !isPreparationPending()
                && baseObject.status == 10
                && ((baseObject as Transaction).visibleSteps.firstOrNull {
            TransactionStepViews.Validator.isValidAssignee(it.assignee)
        } == null || isMock || showSignedForm)
        Log.d("FormViewHolder", "onBindViewHolder: showPreview=$showPreview")

        tvPreview?.setText(R.string.Preview_Form)
        if (showPreview) {
            tvPreview?.visibility = View.VISIBLE
        } else {
            tvPreview?.visibility = View.GONE
        }
    }

    override fun handleCustomAction(button: Button, action: Transaction.StepAction): Boolean {
        // Not handled
        return false
    }

    override fun showAttachments(attachments: List<BinderReference>) {
        Log.d("FormViewHolder", "setTransactionAttachment")
        // The attachments are merged by the inherited mergeAttachments before filtering, so
        // showSubmittedFiles only ever sees the merged list.
        val displayAttachments = mergeAttachments(attachments)
        showSubmittedFiles(displayAttachments)
    }

    override fun showDisabledActionButtons() {
        super.showDisabledActionButtons()

        // This one extra button is added after whatever the parent class added, and it is labelled
        // Fill Out Form.
        var button = createActionButton(true, false)
        buttonsLayout.addView(button)
        button.setText(R.string.Fill_Out_Form)
    }

    override fun onBindViewHolder(position: Int) {
        super.onBindViewHolder(position)

        // On this branch updatePreviewVisibility is not called, so the preview link stays hidden
        // until a later bind takes the other branch.
        if (BinderActionUtil.isSignatureCompleted(baseObject)) {
            formResponseLayout?.visibility = View.GONE
            tvPreview?.visibility = View.GONE
        } else {
            // The stub is inflated on first use, and the inner views are cached so later binds
            // only update their visibility and text.
            if (formResponseLayout == null) {
                layout.inflate()
                formResponseLayout = itemView.findViewById(R.id.form_response_layout)
                formResponseTitle = formResponseLayout?.findViewById<View>(R.id.tv_form_response_title) as TextView?
                emptyResponseText = formResponseLayout?.findViewById<View>(R.id.tv_empty_response) as TextView?
                formResponseContainer = formResponseLayout?.findViewById<View>(R.id.form_response_container) as LinearLayout?
            }
            formResponseLayout?.visibility = View.VISIBLE
            formResponseTitle?.setText(R.string.Form_Responses)

            // Only status 30 shows the submitted-response row. Every other status shows the
            // placeholder text and hides the container.
            if (baseObject.status == 30) {
                showSubmittedResponse()
            } else {
                emptyResponseText?.visibility = View.VISIBLE
                emptyResponseText?.setText(R.string.Submitted_responses_will_show_here)
                formResponseContainer?.visibility = View.GONE
            }

            BinderObject().setObjectId(baseObject.objectId)

            updatePreviewVisibility()
        }
    }

    override fun performAction(button: Button, transaction: Transaction, step: Transaction.Step, action: Transaction.StepAction) {
        // Only the fill-form action type does anything. Any other action type is silently ignored.
        if (action.type == "ACTION_TYPE_FILL_FORM") {
            startFormFilling(transaction)
        }
    }
}

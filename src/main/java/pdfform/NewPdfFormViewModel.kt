/*
 * View model for the PDF form action. It fixes the action type and assignee mode at construction
 * and supplies a single fill-form button as the step template. loadInitialData generates steps
 * with that same button and fills the instructions from the pending invitee's card.
 */
package pdfform

import app.model.Transaction
import app.update.ApprovalMode
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.util.Log
import flow.StepList

class NewPdfFormViewModel : TransactionViewModel() {
    init {
        // PDF form action type
        actionConfig.type = 70
        actionConfig.assigneeOpts = ApprovalMode.ANYONE
    }

    override fun getStepTemplate(): StepList {
        return StepList().apply {
            steps.add(ButtonFactory.createFillFormButton())
        }
    }

    override fun loadInitialData() {
        Log.d("NewPDFFormViewModel", "generateSteps: ")
        generateMultiSteps(this){
            it.add(ButtonFactory.createFillFormButton())
        }
        // With no pending invitee or a null card, the instructions become an empty string rather
        // than null.
        actionConfig.instructions = pendingInvitee?.card ?: ""
    }

    companion object ButtonFactory {
        fun createFillFormButton(): Transaction.StepAction {
            val actionType = "ACTION_TYPE_FILL_FORM"
            val actionStyle = "branding"
            val label = "Fill Out Form"
            val payload = "this is payload field"
            val title = "Fill Out Form"
            val showOnMobile = false
            val showOnWeb = false
            val disabled = false
            return Transaction.StepAction("Button1", actionStyle, label, payload, title, showOnMobile, showOnWeb, disabled, actionType)
        }
    }
}

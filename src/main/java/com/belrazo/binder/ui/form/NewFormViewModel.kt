/*
 * Specializes TransactionViewModel for forms. It sets the session type and ANYONE approval mode at
 * construction and supplies a single fill-form step action for templates and generated steps.
 */
package com.belrazo.binder.ui.form

import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.util.Log
import flow.StepList
import app.model.Transaction
import app.update.ApprovalMode

class NewFormViewModel : TransactionViewModel() {

    init {
        sessionState.type = 50
        sessionState.approvalMode = ApprovalMode.ANYONE
    }

    override fun retrieveDataFromTemplate(template: Transaction) {
        super.retrieveDataFromTemplate(template)

        // Runs after the base class has read the template data, then applies the template.
        super.applyTemplate(template)
    }

    override fun getStepTemplate(): StepList {
        val form = StepList()
        form.actions.add(createFillFormAction())
        return form
    }

    companion object Factory {
        /**
         * Builds a new StepAction on each call, so steps never share one instance.
         */
        fun createFillFormAction() = Transaction.StepAction(
                "Button1",
                "branding",
                "Fill Out Form",
                "this is payload field",
                "Fill Out Form",
                false,
                false,
                false,
                "ACTION_TYPE_FILL_FORM")
    }

    override fun loadInitialData() {
        Log.d("NewFormViewModel", "generateSteps: ")

        // The lambda adds a fresh fill-form action to each list it is given.
        generateMultiSteps { it.add(createFillFormAction()) }

        // Uses an empty card when there is no pending invitee.
        sessionState.card = pendingInvitee?.card ?: ""
    }
}

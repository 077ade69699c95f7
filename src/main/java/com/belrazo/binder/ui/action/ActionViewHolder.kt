package com.belrazo.binder.ui.action

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.model.Transaction
import app.update.AssigneeType
import com.belrazo.mepsdk.R

/**
 * The action details holder (ApprovalDates) as the per-type holders use it: the views they fill
 * (the buttons bar and its row, steps, attachments, banners), buttons made in the holder's style,
 * and hooks under the names they override. The placeholder buttons that addButtons adds are shown
 * when the user can't act on the action (showDisabledActionButtons).
 */
abstract class ActionViewHolder(context: Context?, itemView: View?) : ApprovalDates(context!!, itemView) {
    /** The buttons bar. */
    protected val buttonsContainer: LinearLayout = itemView!!.findViewById(R.id.layout_buttons)
    /** The row the buttons sit in. */
    @get:JvmName("buttonsRow")
    protected val buttonsLayout: LinearLayout = itemView!!.findViewById(R.id.layout_buttons_2)
    protected val stepsContainer: LinearLayout? = itemView!!.findViewById(R.id.layout_steps_container)
    @get:JvmName("attachmentsSection")
    protected val attachmentsContainer: ViewGroup = itemView!!.findViewById(R.id.layout_transaction_attachment)
    @get:JvmName("approvedText")
    protected val approvedView: TextView = itemView!!.findViewById(R.id.tv_approved)
    protected val expiryDateView: TextView = itemView!!.findViewById(R.id.tv_expiry_date)
    /** The decision result: its section and the row of choices. */
    protected val decisionContainer: View get() = buttonsContainer
    protected val actionsContainer: LinearLayout get() = buttonsLayout
    /** A banner over the action (new actions added, meeting deleted...). */
    protected val newActionsBanner: TextView = itemView!!.findViewById(R.id.tv_not_started_alert)
    protected val bannerView: TextView get() = newActionsBanner
    /** Where a holder shows its own details (meeting, form responses). */
    protected val detailsLayout: LinearLayout = itemView!!.findViewById(R.id.custom_layout)
    protected val containerLayout: LinearLayout get() = detailsLayout

    /** The step and action the user acted on last. */
    protected var mDoActionStep: Transaction.Step? = null
    protected var doAction: Transaction.StepAction? = null
    protected var actionButton: Button? = null

    protected val isEditable: Boolean get() = editable

    /** Adds the placeholder buttons of this action type (disabled, for who can't act). */
    open fun addButtons() {
        buttonsLayout.removeAllViews()
        buttonsLayout.orientation = LinearLayout.HORIZONTAL
        buttonsLayout.visibility = View.VISIBLE
    }

    override fun showDisabledActionButtons() {
        super.showDisabledActionButtons()
        addButtons()
    }

    /** A button in the holder's style: filled for the primary action, as wide as the row if asked. */
    fun createButton(isPrimary: Boolean, isFullWidth: Boolean): Button {
        val button = createActionButton(isPrimary, false)
        if (isFullWidth) {
            button.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return button
    }

    final override fun canPerformAction(button: Button, action: Transaction.StepAction): Boolean =
        canPerform(button, action)

    /** Whether a team step is first reassigned to the current user before the action. */
    open fun canPerform(button: Button, action: Transaction.StepAction): Boolean = true

    final override fun addActionButtons(transaction: Transaction, step: Transaction.Step, isEnable: Boolean) =
        addStepButtons(transaction, step, isEnable)

    open fun addStepButtons(transaction: Transaction, step: Transaction.Step, isEnable: Boolean) =
        super.addActionButtons(transaction, step, isEnable)

    final override fun updateActionButtons(transaction: Transaction, step: Transaction.Step, isEnable: Boolean) =
        updateStepActions(transaction, step, isEnable)

    open fun updateStepActions(transaction: Transaction, step: Transaction.Step, isEnable: Boolean) =
        super.updateActionButtons(transaction, step, isEnable)

    final override fun updateButtonsForStatus(transactionStatus: Int, mySteps: Transaction.Step?) =
        updateStepsVisibility(transactionStatus, mySteps)

    open fun updateStepsVisibility(transactionStatus: Int, mySteps: Transaction.Step?) =
        super.updateButtonsForStatus(transactionStatus, mySteps)

    /** A holder that handles an action itself (a custom integration action) returns true. */
    open fun handleCustomAction(button: Button, action: Transaction.StepAction): Boolean = false

    /** Whether the holder's actions can launch an app (web app actions). */
    open fun supportsLaunchAction(): Boolean = false

    fun showStepsOfType(steps: List<Transaction.Step>, type: AssigneeType, isPreviousPartFinished: Boolean = true) =
        addStepsContainerView(steps, type, isPreviousPartFinished)

    fun setProcessing(processing: Boolean) = setActionInProgress(processing)

    /** Widens the tapped button before the processing view takes the row's place. */
    fun setButtonLoading(button: Button, onlyOne: Boolean) = expandActionButton(button, onlyOne)
}

/** The names the other holders and the details screen give the same holder. */
typealias BaseActionViewHolder = ActionViewHolder
typealias ActionDetailsViewHolder = ApprovalDates

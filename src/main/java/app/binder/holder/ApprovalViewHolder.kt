/*
 * Shows approval step actions: a Decline button when declining is enabled, followed by an Approve
 * button. It also shows a separate Edit and Complete pair for steps of type 200. showSteps decides
 * whether reviewer steps appear as their own group, and performAction routes each action either to
 * the StepStatusListener or to actionButtonCallback. Decline maps to status 30, while completion
 * and any other non-reopen action map to status 20.
 */
package app.binder.holder

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import app.model.Transaction
import app.model.Transaction.Step
import app.model.Transaction.StepAction
import app.update.AssigneeType
import com.belrazo.binder.ui.action.ActionViewHolder
import com.belrazo.binder.ui.action.getApprovalReviewerSteps
import com.belrazo.mepsdk.R

/**
 * A view holder class to show actions of Approval steps.
 */
class ApprovalViewHolder(
    context: Context?,
    itemView: View?,
    private val approvalCallback: StepStatusListener?
) : ActionViewHolder(context, itemView) {

    override fun showSteps(stepList: List<Step>) {
        // Any step with status 30 makes the reviewer group eligible; the group is shown only if
        // declining is enabled and reviewer steps exist.
        val isReviewer = stepList.any { it.status == 30 }
        var showReviewers = true
        val ts = mBaseObject as Transaction
        val reviewers = getApprovalReviewerSteps(ts)
        if (ts.isDeclineEnabled && reviewers.isNotEmpty() && isReviewer) {
            showStepsOfType(reviewers, AssigneeType.APPROVAL_REVIEWER)
            // When reviewers are already shown as their own group, the normal list is told not to
            // show them again.
            showReviewers = false
        }
        // Steps of type 200 are left out of the normal list; for example, steps of types 200 and
        // 10 give a normal list holding only the type-10 step.
        val pureSteps = stepList.filter {
            it.type != 200
        }
        showStepsOfType(pureSteps, AssigneeType.NORMAL, showReviewers)
    }

    override fun addButtons() {
        super.addButtons()
        // Decline is added before Approve, so it sits first in the layout; without decline enabled
        // only Approve appears.
        if (mBaseObject.isDeclineEnabled) {
            val low = createButton(isPrimary = false, isFullWidth = false)
            low.setText(R.string.Decline)
            buttonsLayout.addView(low)
        }
        val high = createButton(isPrimary = true, isFullWidth = false)
        high.setText(R.string.Approve)
        buttonsLayout.addView(high)
    }

    override fun addStepButtons(transaction: Transaction, step: Step, isEnable: Boolean) {
        // Type-200 steps get a horizontal Edit and Complete pair instead of the base buttons, both
        // enabled only when isEnable and isEditable are true.
        if (step.type == 200) {
            buttonsContainer.visibility = View.VISIBLE
            buttonsLayout.orientation = LinearLayout.HORIZONTAL
            val editBtn = createButton(false, true)
            editBtn.text = mContext.resources.getString(R.string.Edit)
            editBtn.isEnabled = isEnable && isEditable
            editBtn.setOnClickListener {
                approvalCallback?.onReopened(true)
            }
            buttonsLayout.addView(editBtn)
            val completeBtn = createButton(false, true)
            completeBtn.text = mContext.resources.getString(R.string.Complete)
            completeBtn.isEnabled = isEnable && isEditable
            completeBtn.setOnClickListener {
                // Complete looks up the step's ACTION_TYPE_COMPLETE action; if the step has none,
                // the click does nothing.
                val action = step.actions.firstOrNull {
                    it.type == "ACTION_TYPE_COMPLETE"
                }
                if (action != null) {
                    approvalCallback?.onStepStatusChanged(step, action, 20)
                }
            }
            buttonsLayout.addView(completeBtn)
            buttonsLayout.visibility = View.VISIBLE
        } else {
            super.addStepButtons(transaction, step, isEnable)
        }
    }

    /**
     * Only the reopen action gets a label, the Edit string; every other type yields an empty
     * string.
     */
    override fun getReopenText(actionType: String): String = if (actionType == "ACTION_TYPE_REOPEN") {
        mContext.resources.getString(R.string.Edit)
    } else {
        ""
    }

    override fun performAction(
        button: Button,
        transaction: Transaction,
        step: Step,
        action: StepAction
    ) {
        val type = action.type
        // Reopen and complete go straight to the listener without entering the processing state;
        // only the remaining actions show progress.
        if (type == "ACTION_TYPE_REOPEN") {
            approvalCallback?.onReopened(true)
        } else if (type == "ACTION_TYPE_COMPLETE") {
            approvalCallback?.onStepStatusChanged(step, action, 20)
        } else {
            setProcessing(true)
            mDoActionStep = step
            setButtonLoading(button, false)
            // Decline reports status 30; every other action reaching this branch reports 20.
            val st = if (action.type == "ACTION_TYPE_DECLINE") {
                30
            } else {
                20
            }
            actionButtonCallback.updateStepStatus(step, action, st, null, null, null)
        }
    }
}

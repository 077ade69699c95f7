/*
 * View model for an approval action: it marks the action data with type 10, seeds steps whose
 * actions are Decline and Approve, and in template mode adds a step holding Edit and Complete
 * actions. When building the step request it extends the parent's output with an entry for the
 * first approval reviewer step and reports that an update is needed. The four button definitions
 * live in the companion object, and every step reuses the same instances.
 */
package approval

import app.model.Transaction
import app.model.Transaction.StepAction
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.binder.ui.action.getApprovalReviewerSteps
import com.belrazo.util.Log
import flow.StepList
import org.json.JSONArray
import org.json.JSONObject

class ApprovalViewModel : TransactionViewModel() {

    init {
        actionData.type = 10
    }

    override fun fillObjStepsRequest(
        transaction: Transaction,
        steps: JSONArray,
        stepGroups: JSONArray,
        attachmentsChanged: Boolean,
        forceUpdateSteps: Boolean
    ): Boolean {
        var shouldUpdate =
            super.fillObjStepsRequest(
                transaction,
                steps,
                stepGroups,
                attachmentsChanged,
                forceUpdateSteps
            )

        // Runs when the template flag differs from the transaction's decline setting (for example,
        // template true with decline disabled), when an update is forced, or when the action was
        // reopened locally.
        if (actionData.template != transaction.isDeclineEnabled || actionData.forceUpdate || isReopenByLocal()) {
            val existingAssigneeStep = getApprovalReviewerSteps(transaction).getOrNull(0)

            // A template without a reviewer step gets a new step with Edit and Complete; org.json
            // put with index 0 sets the first slot, replacing any entry already there.
            if (actionData.template && existingAssigneeStep == null) {
                val assigneeUpdateJson = JSONObject()
                Log.d("ApprovalViewModel", "fillObjStepsRequest: add new assignee")


                val actionsJson = JSONArray()
                actionsJson.put(editAction.toJson())
                actionsJson.put(completeAction.toJson())
                assigneeUpdateJson.put("step_id", "new-step")
                assigneeUpdateJson.put("order_number", 1)
                assigneeUpdateJson.put("actions", actionsJson.toString())
                assigneeUpdateJson.put("status", 40)
                assigneeUpdateJson.put("type", 200)

                steps.put(0, assigneeUpdateJson)
            } else if (null != existingAssigneeStep) {
                val assigneeUpdateJson = JSONObject()

                assigneeUpdateJson.put("step_id", existingAssigneeStep.id)
                assigneeUpdateJson.put("assignee_team_id", "")
                assigneeUpdateJson.put("assignee_user_id", "")
                assigneeUpdateJson.put("status", 40)

                steps.put(assigneeUpdateJson)
            }

            // Set in this branch even when neither case matched, such as no template and no
            // reviewer step.
            shouldUpdate = true
        }

        return shouldUpdate
    }

    override fun loadInitialData() {
        Log.d("ApprovalViewModel", "generateSteps: ")
        generateMultiSteps(this) {
            it.add(declineAction)
            it.add(approveAction)
        }

        // The template step is appended and the list re-sorted by order number; sortedBy is
        // stable, so a step already at order 1 stays ahead of the new one.
        if (actionData.template) {
            val newStep = StepList().apply {
                actions.add(editAction)
                actions.add(completeAction)
                orderNumber = 1
                type = 200
                status = 0
            }
            actionData.steps.add(newStep)
            actionData.steps = actionData.steps.sortedBy { step ->
                step.orderNumber
            }.toMutableList()
        }
    }

    override fun buildStepForAssignee(): StepList {
        Log.d("ApprovalViewModel", "buildStepForAssignee: ")
        val step = StepList()
        step.actions.run {
            add(declineAction)
            add(approveAction)
        }
        return step
    }

    companion object {
        val declineAction = StepAction(
            "Button1",
            "normal",
            "Decline",
            "this is payload field",
            "Declined",
            false,
            false,
            false,
            "ACTION_TYPE_DECLINE",
        )
        val approveAction = StepAction(
            "Button2",
            "branding",
            "Approve",
            "this is payload field",
            "Approved",
            false,
            false,
            false,
            "ACTION_TYPE_APPROVE",
        )

        private val editAction = StepAction(
            "Button1",
            "normal",
            "Edit",
            "this is payload field",
            "Edit to reopen",
            false,
            false,
            false,
            "ACTION_TYPE_REOPEN"
        )

        private val completeAction = StepAction(
            "Button2",
            "normal",
            "Complete",
            "this is payload field",
            "Mark as complete",
            false,
            false,
            false,
            "ACTION_TYPE_COMPLETE"
        )
    }
}

/*
 * Holds the acknowledge-specific state of a transaction editor: one force-read flag. The flag is
 * read from a template, compared with a transaction's first action, written into a step update
 * request, and built into each acknowledge action this class generates. The base
 * TransactionViewModel calls these overrides. The init block sets the settings type to 20 at
 * construction.
 */
package acknowledgement

import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.util.Log
import app.model.Transaction
import flow.StepList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AcknowledgeViewModel : TransactionViewModel() {
    var forceReading = false
    /**
     * Without this rename the isForceReading setter would compile to setForceReading and clash
     * with forceReading's own setter on the JVM.
     */
    @set:JvmName("setIsForceReading")
    var isForceReading: Boolean
        get() = forceReading
        set(value) {
            forceReading = value
        }

    init {
        getSettings().type = 20
    }

    override fun retrieveDataFromTemplate(template: Transaction) {
        super.retrieveDataFromTemplate(template)
        // The break keeps only each step's first action, and later steps overwrite earlier ones.
        // Steps [A(true)], [], [B(false)] leave false.
        for (workflowStep in template.steps) {
            for (stepAction in workflowStep.actions) {
                forceReading = stepAction.forceRead
                Log.d(TAG, "retrieveDataFromTemplate: forceReading=$forceReading")
                break
            }
        }
    }

    override fun hasStepsChanged(transaction: Transaction): Boolean {
        // Only the first action of the first step is compared. No steps or no actions count as
        // unchanged.
        if (transaction.steps.isEmpty()) return false
        val firstStep = transaction.steps[0]
        val firstAction = if (firstStep.actions.isNotEmpty()) firstStep.actions[0] else {
            Log.w(TAG, "stepsChanged: <actions> field is empty!!")
            return false
        }
        return firstAction.forceRead != forceReading
    }

    @Throws(JSONException::class)
    override fun fillObjStepActionsRequest(
        transaction: Transaction, jsonStep: JSONObject
    ): Boolean {
        Log.d(TAG, "fillObjStepActionsRequest: ")
        // sanity check
        if (transaction.steps.isEmpty()) return false
        // The step is found by "step_id"; a missing or empty id matches nothing and returns false.
        val stepId = jsonStep.optString("step_id", "")
        val workflowStep = transaction.steps.firstOrNull { currentStep ->
            stepId.isNotEmpty() && stepId == currentStep.id
        } ?: return false
        val firstAction = if (workflowStep.actions.isNotEmpty()) workflowStep.actions[0] else {
            Log.w(TAG, "fillObjStepActionsRequest: <actions> field is empty!!")
            return false
        }
        // On a change this updates the transaction's own action and writes "actions" as a string
        // holding a one-element JSON array. Only then does it return true.
        if (firstAction.forceRead != forceReading) {
            Log.d(TAG, "fillObjStepActionsRequest: force reading flag changed")
            firstAction.forceRead = forceReading
            val actions = JSONArray().apply {
                put(firstAction.toJson())
            }
            Log.d(TAG, "fillObjStepActionsRequest: actions=$actions")
            jsonStep.put("actions", actions.toString())
            return true
        }
        return false
    }

    override fun loadInitialData() {
        Log.d(TAG, "generateSteps: ")
        // Uses the current forceReading, so the flag must be set before steps are generated;
        // getStepTemplate builds the same action.
        generateMultiSteps(this) { steps ->
            steps.add(
                Transaction.StepAction(
                    "Button1",
                    "branding",
                    "Acknowledge",
                    "this is payload field",
                    "Acknowledged",
                    false,
                    false,
                    forceReading,
                    "ACTION_TYPE_ACKNOWLEDGE"
                )
            )
        }
    }

    override fun getStepTemplate(): StepList {
        Log.d(TAG, "buildStepForAssignee: ")
        return StepList().apply {
            actions.add(
                Transaction.StepAction(
                    "Button1",
                    "branding",
                    "Acknowledge",
                    "this is payload field",
                    "Acknowledged",
                    false,
                    false,
                    forceReading,
                    "ACTION_TYPE_ACKNOWLEDGE"
                )
            )
        }
    }

    companion object {
        private const val TAG = "AcknowledgementViewModel"
    }
}

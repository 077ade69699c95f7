/*
 * Session state for decision actions. init fixes the action type at 80, and loadInitialData builds
 * the session's step lists from the current template. Button texts live in
 * mSessionState.actionMap, keyed by action id. That map supplies the texts that loadInitialData
 * copies, the texts that fillObjStepActionsRequest writes into a request, and the comparison in
 * isActionButtonTextChanged.
 */
package decision

import android.text.TextUtils
import com.belrazo.binder.ui.action.TransactionViewModel
import flow.StepList
import app.model.Transaction as BinderTransaction
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.util.NativeLogger

class DecisionViewModel : TransactionViewModel() {
    init {
        // Decision action type
        mSessionState.type = 80
    }

    // Copies the step's actions, taking each button text from the session state
    private fun collectStepActions(step: BinderTransaction.Step): List<BinderTransaction.StepAction> = ArrayList<BinderTransaction.StepAction>().also {
        for (action in step.actions) {
            it.add(BinderTransaction.StepAction(action.id, action.style, mSessionState.actionMap[action.id], action.payload, action.feedMsg, action.hasPrimary, action.primary,
                action.forceRead, action.type))
        }
    }

    override fun isActionButtonTextChanged(transaction: BinderTransaction): Boolean {
        // map is inline, so the return inside the lambda leaves the whole function. The first
        // action whose text differs from actionMap gives true; false means every text matched.
        transaction.steps.map {
            it.actions.map { action ->
                if (action.text != mSessionState.actionMap[action.id]) return true
            }
        }

        return false
    }

    @Throws(JSONException::class)
    override fun fillObjStepActionsRequest(transaction: BinderTransaction, jsonStep: JSONObject): Boolean {
        NativeLogger.logInfo("DecisionViewModel", "fillObjStepActionsRequest: ")
        // Returns false without touching jsonStep when there are no steps, when step_id is empty
        // or matches no step, or when the matched step has no actions.
        if (transaction.steps.isEmpty()) return false
        val stepId = jsonStep.optString("step_id", "")
        var tStep: BinderTransaction.Step? = null
        transaction.steps.firstOrNull { !TextUtils.isEmpty(stepId) && stepId == it.id }?.let {
            tStep = it
        } ?: return false
        val actions = tStep!!.actions
        if (actions.isEmpty()) {
            NativeLogger.logWarn("DecisionViewModel", "fillObjStepActionsRequest: <actions> field is empty!!")
            return false
        }
        val actionArr = JSONArray()
        for (action in actions) {
            actionArr.put(BinderTransaction.StepAction(action.id, action.style, mSessionState.actionMap[action.id], action.payload, action.feedMsg, action.hasPrimary,
                action.primary, action.forceRead, action.type).toJson())
        }

        NativeLogger.logInfo("DecisionViewModel", "fillObjStepActionsRequest: actions=$actionArr")
        // The actions go in as a JSON string made from the array, not as a nested array.
        jsonStep.put("actions", actionArr.toString())
        return true
    }

    override fun loadInitialData() {
        NativeLogger.logInfo("DecisionViewModel", "generateSteps: ")
        // Cleared first, so repeated loads do not duplicate steps; with no template the list stays
        // empty.
        mSessionState.stepList.clear()
        if (hasCurrentTemplate()) {
            for (wf in (currentItem!! as BinderTransaction).steps) {
                val list = StepList()
                // When any step wrappers exist, every step takes the first wrapper's assignee.
                // Example: with one wrapper and three template steps, all three lists get that
                // wrapper's assignee.
                list.assignee = if (stepWrappers.size > 0) stepWrappers[0].assignee else wf.assignee
                list.order = wf.orderNumber
                // Only the "button" style sets type 0; any other style leaves the StepList
                // default.
                when (wf.actionStyle) {
                    "button" -> list.type = 0
                    else -> {}
                }
                list.actions.addAll(collectStepActions(wf))
                mSessionState.stepList.add(list)
            }
        }
    }
}

package app.binder.holder

import app.model.Transaction
import org.json.JSONObject

/**
 * Notified about custom actions, their dismissal, and asked to load them.
 */
interface CustomActionListener {
    /**
     * Delivers a custom action
     *
     * @param customData    JSONObject that contains the data object associated with the action
     * @param actionSubtype subtype of the action data
     * @param step          step associated with the executed action
     * @param action        action executed
     */
    fun onCustomAction(
        customData: JSONObject,
        actionSubtype: String,
        step: Transaction.Step,
        action: Transaction.StepAction,
    )

    /**
     * Signals dismissal only; it carries no step or action.
     */
    fun onCustomActionDismissed()

    /**
     * Failure carries an Int code and message; success has no payload, so loaded actions arrive
     * elsewhere.
     */
    fun loadCustomActions(onSuccess: () -> Unit, onFailure: (Int, String) -> Unit)
}

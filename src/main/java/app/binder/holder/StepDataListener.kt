package app.binder.holder

import app.model.Transaction

/**
 * Notified about user interaction on a step.
 */
interface StepDataListener {
    /**
     * stepCustomData is a non-null string carrying extra data for the action.
     */
    fun onStepActionData(step: Transaction.Step, action: Transaction.StepAction, stepCustomData: String)

    fun onStepCompleted()
}

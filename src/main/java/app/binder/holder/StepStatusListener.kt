/*
 * Receives integer status changes for a step's action, and reopen flags.
 */
package app.binder.holder

import app.model.Transaction

interface StepStatusListener {
    fun onStepStatusChanged(step: Transaction.Step, action: Transaction.StepAction, stepStatus: Int)

    fun onReopened(isReopen: Boolean)
}

package app.binder.holder

import app.model.Transaction

/**
 * Notified when the steps are updated or reset.
 */
interface StepsListener {
    /**
     * Delivers the full updated step list, not only changed steps.
     */
    fun onStepsUpdated(steps: List<Transaction.Step>)

    fun onStepsReset()
}

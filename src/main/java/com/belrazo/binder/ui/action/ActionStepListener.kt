/*
 * Declares what an action screen asks of its host for transaction steps: submitting upload steps
 * with an optional action step, committing a step, setting a step's status with custom log, data
 * and result strings, sending reminders, starting reassignment and updating the view time. Commit
 * and view-time updates report back through ResultCallback.
 */
package com.belrazo.binder.ui.action

import app.binder.ResultCallback2 as ResultCallback
import app.model.Transaction.Step
import app.model.Transaction.StepAction

interface ActionStepListener {
    fun submitUploadSteps(
        uploadSteps: List<Step>,
        actionStep: Step?,
        action: StepAction?
    )

    fun commitStep(
        step: Step, callback: ResultCallback<Void?>
    )

    fun updateStepStatus(
        step: Step,
        action: StepAction?,
        stepStatus: Int,
        customActionLog: String?,
        customData: String?,
        customResult: String?
    )

    fun sendReminder(step: Step, isPrepare: Boolean)

    fun startReassign(step: Step)

    fun updateViewTime(callback: ResultCallback<Void?>)
}

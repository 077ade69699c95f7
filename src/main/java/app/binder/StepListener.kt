/*
 * Callback that receives lists of workflow steps that were added, updated or deleted.
 */
package app.binder

import app.model.WorkflowStep

interface StepListener {

    fun onStepsAdded(steps: List<WorkflowStep>)

    fun onStepsUpdated(steps: List<WorkflowStep>)

    fun onStepsDeleted(steps: List<WorkflowStep>)
}

/*
 * Declares a workflow step library contract in which listeners are added or removed, init takes a
 * nullable workflow with optional step and milestone listeners, and steps, roles and step data are
 * fetched or changed with results reported through nullable callbacks.
 */
package app.binder

import app.model.Workflow
import app.model.WorkflowStep

interface WorkflowLibraryInteractor {
    fun addListener(listener: Releasable)
    fun removeListener(listener: Releasable)
    fun retrieveSteps(callback: ResultCallback2<List<WorkflowStep>>?)
    fun reset()
    fun deleteStep(step: WorkflowStep, callback: ResultCallback2<Void>?)
    /**
     * Both role maps default to empty and the callback to null, so a caller can pass only the
     * mapping it changes.
     */
    fun assignRoles(roleName2UserIds: Map<String, String> = emptyMap(), roleName2TeamIds: Map<String, String> = emptyMap(), callback: ResultCallback2<Void>? = null)
    fun init(workflow: Workflow?, stepCallback: StepListener? = null, milestoneCallback: MilestoneListener? = null)
    fun updateStepData(step: WorkflowStep, data: StepData, callback: ResultCallback2<Void>?)
    fun createRoles(roleLabels: List<String>, callback: ResultCallback2<Void>?)
}

/*
 * Callback for workflow milestones that were added, updated or deleted, each delivered as a list.
 */
package app.binder

import app.model.WorkflowMilestone

interface MilestoneListener {

    fun onMilestonesAdded(milestones: List<WorkflowMilestone>)

    fun onMilestonesUpdated(milestones: List<WorkflowMilestone>)

    fun onMilestonesDeleted(milestones: List<WorkflowMilestone>)
}

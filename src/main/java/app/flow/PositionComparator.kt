/*
 * Orders workflow roles by ascending position.
 */
package app.flow

import app.model.WorkflowRole

class PositionComparator : Comparator<WorkflowRole> {
    override fun compare(lLeft: WorkflowRole, lRight: WorkflowRole): Int {
        return compareValues(lLeft.position, lRight.position)
    }
}

/*
 * Orders workflow steps by ascending orderNumber; equal numbers compare as zero.
 */
package app.milestone

import app.model.WorkflowStep

class StepOrderAscComparator: Comparator<WorkflowStep> {
    override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
        return o1.orderNumber.compareTo(o2.orderNumber)
    }
}

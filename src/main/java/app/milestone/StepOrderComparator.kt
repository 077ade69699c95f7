/*
 * Sorts workflow steps by ascending orderNumber, leaving tied steps in their existing order under
 * a stable sort.
 */
package app.milestone

import app.model.WorkflowStep

class StepOrderComparator: Comparator<WorkflowStep> {
    override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
        return o1.orderNumber.compareTo(o2.orderNumber)
    }
}

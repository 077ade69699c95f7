/*
 * Wraps another step comparator. When that comparator reports a tie, it puts the more recently
 * created step first by comparing createdTime in reverse.
 */
package app.milestone

import app.model.WorkflowStep

class TieBreakComparator(private val comparator: Comparator<WorkflowStep>) : Comparator<WorkflowStep> {
    override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
        val result = comparator.compare(o1, o2)
        return if (result == 0) {
            o2.createdTime.compareTo(o1.createdTime)
        } else {
            result
        }
    }
}

/*
 * Orders workflow variables by custom-data orderNumber; compareValues puts null order numbers
 * first.
 */
package app.ui2

import app.model.WorkflowVariable

class SortOrderComparator : Comparator<WorkflowVariable> {
    override fun compare(o1: WorkflowVariable, o2: WorkflowVariable): Int {
        return compareValues(o1.parseCustomData()?.orderNumber, o2.parseCustomData()?.orderNumber)
    }
}

/*
 * Same ordering as MemberComparator: casts both arguments to StepWrapper and compares their stepId
 * values.
 */
package com.belrazo.binder.ui.action

import app.update.StepWrapper

/** Compares step wrappers by stepId. */
class MemberComparatorAlt<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((a as StepWrapper).stepId, (b as StepWrapper).stepId)
    }
}

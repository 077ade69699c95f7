/*
 * Predicate object usable as a function, for example in filter; it keeps steps whose assigneeType
 * is UPLOADER.
 */
package com.belrazo.binder.ui.action

import app.update.AssigneeType
import app.update.StepWrapper

internal object UploaderRoleFilter : (StepWrapper) -> Boolean {
    override fun invoke(i: StepWrapper): Boolean = i.assigneeType == AssigneeType.UPLOADER
}

/*
 * Receives a chosen workflow step and actions on a file or page entity.
 */
package app.binder.holder

import app.model.EntityBase
import app.model.WorkflowStep

interface FileSelectionListener {
    fun onStepChosen(step: WorkflowStep)

    fun onItemAction(finalFileOrPage: EntityBase, isFromDDR: Boolean, isSupportFileType: Boolean)
}

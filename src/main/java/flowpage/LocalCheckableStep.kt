package flowpage

import app.model.WorkflowStep

/**
 * A local step that carries a checked state.
 *
 */
data class LocalCheckableStep(
    override val step: WorkflowStep
) :  FlowStep(step) {
    /**
     * Kept outside the constructor, so it plays no part in equals, hashCode or copy.
     */
    var checked: Boolean = false

    fun getIsChecked(): Boolean = checked
}

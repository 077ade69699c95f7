package flowpage

import app.model.WorkflowStep

/**
 * A wrapper around WorkflowStep which can be locally modified
 *
 */
data class LocalFileRequest(
    override val step: WorkflowStep? = null
) : FlowStep(step) {
    /**
     * Name and required sit outside the constructor, so equality compares the step alone.
     */
    var name: String? = null
    var required: Boolean = false

    // True when the trimmed local name differs from the step's name
    fun getIsRequired(): Boolean = required

    fun getIsNameChanged(): Boolean = isNameChanged()

    fun isNameChanged(): Boolean {
        // With no step, a null name counts as unchanged and any other name counts as changed.
        return name?.trim() != step?.name
    }
}

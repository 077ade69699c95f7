package flowpage

import app.model.WorkflowMilestone
import app.model.WorkflowStep

/**
 * A milestone together with its steps.
 *
 */
/** The builder's pages are these pages (BuildWorkspaceViewModel's name). */
typealias BuilderPage = Page

data class Page(
    val milestone: WorkflowMilestone
) {
    /**
     * Null when the page was built from the milestone alone.
     */
    private var steps: List<FlowStep>? = null

    constructor(milestone: WorkflowMilestone, steps: List<FlowStep>?) : this(milestone) {
        this.steps = steps
    }

    fun getSteps() = steps

    /** The kind under the name the workspace builder (BuildWorkspaceViewModel) calls. */
    fun getPageKind(): PageKind = getKind()

    /**
     * The kind comes from the milestone's own steps, not from the local step list.
     */
    fun getKind(): PageKind {
        val isFormPredicate: (WorkflowStep) -> Boolean = { it.type == 20 }
        // An empty step list satisfies `all`, so a milestone with no steps counts as FORMS; a null
        // list falls through to MORE_ACTIONS.
        if (milestone.getSteps()?.all(isFormPredicate) == true) {
            return PageKind.FORMS
        }
        val isFileRequestPredicate: (WorkflowStep) -> Boolean = { it.type == 30 }
        return milestone.getSteps()?.let {
            if (it.all(isFileRequestPredicate)) PageKind.FILE_REQUESTS else PageKind.MORE_ACTIONS
        } ?: PageKind.MORE_ACTIONS
    }
}

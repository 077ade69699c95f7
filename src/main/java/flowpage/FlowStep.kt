/*
 * Abstract base for page steps, each optionally wrapping one WorkflowStep.
 */
package flowpage

import app.model.WorkflowStep

abstract class FlowStep(open val step: WorkflowStep? = null)

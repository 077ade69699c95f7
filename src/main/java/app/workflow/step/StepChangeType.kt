/*
 * Names the three kinds of change that can be reported for a workflow step.
 */
package app.workflow.step

enum class StepChangeType {
    CREATED, UPDATED, DELETED
}

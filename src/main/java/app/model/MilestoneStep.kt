/*
 * Wraps a milestone as a read-only WorkflowStep with the same IDs, whose order number and created
 * time are read live from the milestone on each access.
 */
package app.model

fun WorkflowMilestone.toStep(): WorkflowStep {
    return object : WorkflowStep(this@toStep.objectId, id) {
        override val orderNumber: Float
            get() = this@toStep.getOrderNumber()

        override val createdTime: Long
            get() = this@toStep.getCreatedTime()

        override val isReadOnly: Boolean
            get() = true
    }
}

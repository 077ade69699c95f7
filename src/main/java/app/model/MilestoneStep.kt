package app.model

/**
 * Wraps a milestone as a read-only step so it can be listed and ordered next to real steps by
 * order number and created time.
 */
fun WorkflowMilestone.toStep(): WorkflowStep {
    return object : WorkflowStep(this@toStep.objectId, id) {
        override fun getOrderNumber(): Float {
            return this@toStep.getOrderNumber()
        }

        override fun getCreatedTime(): Long {
            return this@toStep.getCreatedTime()
        }

        override fun isReadOnly(): Boolean {
            return true
        }
    }
}

/*
 * Pairs a workflow step with its template data and extra participants; both of these can be
 * replaced after construction.
 */
package action.await

import app.feed.model.ContactInfo
import app.model.WorkflowStep

data class ShadowFlowStepData (
    val step: WorkflowStep,
    var data: ShadowFlowTemplateData,
    var extraParticipants: MutableList<ContactInfo<*>>
) {
    override fun toString(): String =
        "SFStepData(step=$step, data=$data, extraParticipants=$extraParticipants)"
}

/*
 * Fills workflow variables of four built-in types with values for a new flow conversation.
 * resolveConversationValues keeps only those types, and resolveFieldValue computes each value from
 * the current date, the topic or an active step.
 */
package app.flow

import app.model.Workflow
import app.binder.Variables
import app.image.DateTextFormatter
import java.util.Calendar

private fun resolveFieldValue(type: String, label: String, workflow: Workflow, conversationTopic: String): String {
    var value = ""
    when (type) {
        "FlowStartDate" -> {
            value = DateTextFormatter.formatDateWithPattern(Calendar.getInstance().timeInMillis, "yyyy-MM-dd")
        }
        "FlowConversationName" -> {
            value = conversationTopic
        }
        "StepTitle" -> {
            // This picks the first active step whose clientUuid occurs inside the label, and no
            // match gives an empty string.
            val step = workflow.activeSteps.firstOrNull { label.contains(it.clientUuid) }
            value = step?.title ?: ""
        }
        "StepDescription" -> {
            val step = workflow.activeSteps.firstOrNull { label.contains(it.clientUuid) }
            value = step?.subtitle ?: ""
        }
    }
    return value
}

fun resolveConversationValues(workflow: Workflow?, conversationTopic: String): List<Variables> {
    val values = arrayListOf<Variables>()

    workflow?.let {
        val filtered = workflow.variables.filter { (it.type == "FlowConversationName" ||
                it.type == "FlowStartDate" || it.type == "StepTitle" ||
                it.type == "StepDescription") }
        // The filtered Variables are the same objects held in workflow.variables, so their
        // stringValue is set in place.
        values.addAll(filtered)

        // Resolve field value
        values.forEach { v ->
            v.stringValue = resolveFieldValue(v.type, v.label, workflow, conversationTopic)
        }
    }

    return values
}

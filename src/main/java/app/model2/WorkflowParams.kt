/*
 * Gathers conversation, step, assignee and workspace values into a flat string map keyed by
 * placeholder names. It then adds one entry per board property as workspace_tag.<name> and one per
 * variable as workspace_variable.<key>. buildPlaceholderPattern turns all current keys into a
 * regex that matches ${key}, so text can be searched for those placeholders after construction.
 */
package app.model2

import app.model.BoardProperty
import app.model.WorkflowVariable

class WorkflowParams(
    conversationId: String,
    conversationReferenceId: String,
    conversationEmail: String,
    stepId: String,
    assigneeUniqueId: String,
    assigneeFirstName: String,
    assigneeLastName: String,
    assigneeEmail: String,
    assigneePhoneNumber: String,
    assigneeJobTitle: String,
    transobjectId: String,
    workspaceDueDate: String,
    properties: List<BoardProperty>,
    variables: List<WorkflowVariable>?
) {
    private val conversationId: String
    private val stepId: String
    private val assigneeEmail: String
    val params: MutableMap<String, String>

    /**
     * Example: keys step_id and workspace_tag.a give \$\{(?:step_id|workspace_tag\.a)\}, which
     * matches "${step_id}". Escaping keeps the dot literal.
     */
    fun buildPlaceholderPattern(): Regex {
        val patternSequence = params.keys.joinToString(separator = "|") { key -> Regex.escape(key) }
        return Regex("\\$\\{(?:$patternSequence)\\}")
    }

    init {
        params = mutableMapOf()
        this.conversationId = conversationId
        this.params["conversation_id"] = this.conversationId
        this.params["conversation_reference_id"] = conversationReferenceId
        this.params["conversation_email"] = conversationEmail
        this.stepId = stepId
        this.params["step_id"] = this.stepId
        this.params["assignee_unique_id"] = assigneeUniqueId
        this.params["assignee_first_name"] = assigneeFirstName
        this.params["assignee_last_name"] = assigneeLastName
        this.assigneeEmail = assigneeEmail
        this.params["assignee_email"] = assigneeEmail
        this.params["assignee_phone_number"] = assigneePhoneNumber
        this.params["assignee_job_title"] = assigneeJobTitle
        this.params["transobject_id"] = transobjectId
        this.params["workspace_due_date"] = workspaceDueDate

        // Map assignment overwrites existing keys, so if two properties share a name, the later
        // value wins.
        for (property in properties) {
            params["workspace_tag.${property.name}"] = property.value
        }

        if (variables != null) {
            for (v in variables) {
                // If parseCustomData() returns null, the key becomes "workspace_variable.null",
                // and every such variable overwrites the previous one.
                params["workspace_variable.${v.parseCustomData()?.key}"] = v.stringValue
            }
        }


    }
}

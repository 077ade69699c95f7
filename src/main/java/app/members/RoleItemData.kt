package app.members

import app.model.WorkflowRole

/**
 * A row of a workspace's role list: one role that no member fills yet.
 */
data class RoleItemData(val role: WorkflowRole)

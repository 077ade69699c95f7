/*
 * Commit states for an action; UpdateWorkflowOutgoingCallback sets commitState to FAILED when the
 * update errors.
 */
package com.belrazo.binder.ui.action

enum class ActionStatus {
    COMMITTING,
    COMMITTED,
    FAILED,
    FLOW_STEP_INVALID_STATUS
}

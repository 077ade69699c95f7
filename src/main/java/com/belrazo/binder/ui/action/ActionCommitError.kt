/*
 * Pairs a numeric error code with an optional message; UpdateWorkflowOutgoingCallback posts one to
 * fileErrorEvent.
 */
package com.belrazo.binder.ui.action

data class ActionCommitError(val errorCode: Int, val message: String?)

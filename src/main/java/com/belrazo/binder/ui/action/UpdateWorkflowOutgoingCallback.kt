/*
 * Handles the result of updating a workflow's outgoing state. On success it runs the optional
 * callback and then resets the workflow. On error it resets first, logs the failure and sets
 * commitState to FAILED. It then posts an ActionCommitError with the code and message to
 * fileErrorEvent.
 */
package com.belrazo.binder.ui.action

import app.binder.BinderWorkflowInteractor
import app.binder.ResultCallback2 as ResultCallback
import com.belrazo.util.Log

class UpdateWorkflowOutgoingCallback(
    private val callback: (() -> Unit)?,
    private val workflow: BinderWorkflowInteractor,
    private val viewModel: ActionViewModel<*>
) : ResultCallback<Void> {

    override fun onResult(response: Void?) {
        callback?.invoke()
        workflow.reset()
    }

    override fun onError(errorCode: Int, message: String?) {
        workflow.reset()
        Log.e("ActionViewModel", "updateWorkflowOutgoing: errorCode=$errorCode, message=$message")
        viewModel.commitState.setValue(ActionStatus.FAILED)
        viewModel.fileErrorEvent.setValue(ActionCommitError(errorCode, message))
    }
}

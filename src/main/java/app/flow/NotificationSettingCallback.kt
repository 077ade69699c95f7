/*
 * Completes the flow conversation once the notification setting call returns, whether it succeeded
 * or failed, so a failure there never stops creation.
 */
package app.flow

import app.binder.CreateFlowData

class NotificationSettingCallback constructor(
    val binderId: String,
    val viewModel: CreateFlowViewModel,
    val flowData: CreateFlowData
) : app.binder.ResultCallback2<Void> {
    override fun onResult(response: Void?) {
        completeFlowConversation(viewModel, flowData, binderId)
    }

    override fun onError(errorCode: Int, message: String?) {
        completeFlowConversation(viewModel, flowData, binderId)
    }
}

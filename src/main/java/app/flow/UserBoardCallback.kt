/*
 * Continues flow conversation creation with the fetched user binder. When default notification
 * settings can be applied, it calls completeTransaction and lets NotificationSettingCallback
 * finish; otherwise it completes the conversation directly. A null binder fails with 404, and an
 * error passes its code and message on.
 */
package app.flow

import app.binder.UserBindersInteractorImpl
import app.binder.CreateFlowData
import app.model.UserBinder as Meet
import app.util2.SdkBoardUtils
import com.belrazo.util.Log

class UserBoardCallback constructor(
    val interactor: UserBindersInteractorImpl,
    val binderId: String,
    val viewModel: CreateFlowViewModel,
    val flowData: CreateFlowData
) : app.binder.ResultCallback2<Meet> {
    override fun onResult(userBoard: Meet?) {
        userBoard?.let {
            if (SdkBoardUtils.canApplyDefaultNotificationSettings(userBoard)) {
                Log.d("CreateFlowViewModel", "createFlowConversation: apply default notifications setting")

                interactor.completeTransaction(userBoard, NotificationSettingCallback(binderId, viewModel, flowData))
            } else {
                completeFlowConversation(viewModel, flowData, binderId)
            }
        }

        userBoard ?: failFlowConversation(viewModel, 404, "failed to create flow conversation")
    }

    override fun onError(errorCode: Int, message: String?) {
        failFlowConversation(viewModel, errorCode, message)
    }
}

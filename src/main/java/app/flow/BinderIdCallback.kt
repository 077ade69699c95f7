/*
 * Handles the binder id returned when a flow conversation is created and decides what happens
 * next. A null or empty id fails with 404, and a non-empty blankWorkspaceId switches to a
 * template. A temporary flow completes at once; otherwise the transaction is fetched and
 * UserBoardCallback continues the chain. An error passes its code and message straight to
 * failFlowConversation.
 */
package app.flow

import android.text.TextUtils
import app.binder.UserBindersInteractorImpl
import app.binder.CreateFlowData
import com.belrazo.util.Log

class BinderIdCallback constructor(
    val viewModel: CreateFlowViewModel,
    val flowData: CreateFlowData
) : app.binder.ResultCallback2<String> {
    override fun onResult(binderId: String?) {
        if (!TextUtils.isEmpty(binderId)) {
            val templateValues = viewModel.blankWorkspaceId
            // The template switch takes precedence over isTemp and ends the chain here.
            if (templateValues != null && templateValues.isNotEmpty()) {
                // switch to template
                Log.d("CreateFlowViewModel", "createFlowConversation: switch to template")
                viewModel.launchStatusLiveData.value = CreateFlowState.SWITCHING_TEMPLATE
                return
            } else if (flowData.isTemp) {
                completeFlowConversation(viewModel, flowData, binderId!!)
            } else {
                val interactor = UserBindersInteractorImpl()
                interactor.fetchTransaction(
                    binderId!!,
                    UserBoardCallback(interactor, binderId, viewModel, flowData)
                )
            }
        } else {
            failFlowConversation(viewModel, 404, "failed to create flow conversation")
        }
    }

    override fun onError(errorCode: Int, message: String?) {
        failFlowConversation(viewModel, errorCode, message)
    }
}

package com.belrazo.binder.ui.action

import android.text.TextUtils
import flow.FlowStepTemplate
import app.model.Transaction
import com.belrazo.util.Log

/**
 * Suspend-корутина «открыть редактирование».
 * Генерирует временный view token, создаёт FlowStepTemplate и отправляет invite;
 * без токена устанавливает FAILED.
 */
internal suspend fun editActionCoroutine(
    viewModel: TransactionViewModel,
    transaction: Transaction
) {
    // An empty or null token takes the failure branch below, and no invite is sent.
    val viewToken = viewModel.generateTempBinderViewToken()
    if (!TextUtils.isEmpty(viewToken)) {
        // If custom data changed, the edited custom data (getTempBinderViewToken builds it) takes
        // the custom data slot; otherwise the transaction's own custom data is used.
        val flowTemplate = FlowStepTemplate(
            viewModel.tempBinder.objectId,
            viewToken,
            transaction,
            null,
            null,
            if (viewModel.isCustomDataChanged(transaction)) viewModel.tempBinderViewToken else transaction.customData,
            viewModel.lastQuery,
            viewModel.hasAltaTia,
            viewModel.workflowAssignee,
            false,
            transaction.actionAgentConfigs
        )
        // The temp base object is updated only after the invite succeeds, through
        // InviteCompletionLambda.
        viewModel.sendInviteRequest(InviteCompletionLambda(viewModel, transaction, flowTemplate))
    } else {
        Log.w("TransactionViewModel", "failed to generate temp binder view token.")
        // Commit state is set to FAILED before the error event is posted, so observers see the
        // failure first.
        viewModel.getCommitState().setValue(ActionStatus.FAILED)
        viewModel.getFileErrorEvent().setValue(ActionCommitError(404, "no view token"))
    }
}

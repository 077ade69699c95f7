/*
 * Completes the invite request that editActionCoroutine sends. It logs success and updates only
 * the temp base object, passing the transaction's title, subtitle, a DueConfig built from its
 * expiration date and due timeframe, its weekend flag and the flow step template, with false as
 * the last argument.
 */
package com.belrazo.binder.ui.action

import flow.FlowStepTemplate
import app.model.Transaction
import app.update.DueConfig
import com.belrazo.util.Log

/**
 * Lambda-замыкание completion invite flow: логирует invite success и вызывает
 * callUpdateTempBaseObjectOnly().
 */
internal class InviteCompletionLambda(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction,
    private val flowStep: FlowStepTemplate
) : () -> Unit {
    override fun invoke() {
        Log.d("TransactionViewModel", "updateTempBaseObject: invite successfully!")
        callUpdateTempBaseObjectOnly(
            viewModel,
            transaction.title,
            transaction.subTitle,
            DueConfig(
                transaction.expirationDate,
                transaction.dueInTimeframe
            ),
            transaction.excludeWeekends,
            flowStep,
            false
        )
    }
}

/*
 * Defers the final base-object update: invoking passes the captured transaction, view model,
 * binder and result callback to callUpdateBaseObjectWithChanges. ResourceActionLambda hands an
 * instance to callSaveToServer.
 */
package com.belrazo.binder.ui.action

import app.binder.BinderInteractor2
import app.model.Transaction

/**
 * Lambda-с: invoke() → callUpdateBaseObjectWithChanges(transaction, viewModel, binder, callback).
 * Передаётся в callSaveToServer().
 */
internal class ConfirmActionLambda(
    private val transaction: Transaction,
    private val viewModel: TransactionViewModel,
    private val binder: BinderInteractor2,
    private val callback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        callUpdateBaseObjectWithChanges(transaction, viewModel, binder, callback)
    }
}

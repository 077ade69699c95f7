/*
 * Invoking saves through callSaveToServer and hands it a new ConfirmActionLambda holding the
 * transaction and callback, so the base-object update with changes is tied to that save.
 */
package com.belrazo.binder.ui.action

import app.binder.BinderInteractor2
import app.model.Transaction

/**
 * Lambda-с: invoke() → callSaveToServer(viewModel, binder, ConfirmActionLambda(...)).
 */
internal class ResourceActionLambda(
    private val viewModel: TransactionViewModel,
    private val binder: BinderInteractor2,
    private val transaction: Transaction,
    private val callback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        callSaveToServer(viewModel, binder, ConfirmActionLambda(transaction, viewModel, binder, callback))
    }
}

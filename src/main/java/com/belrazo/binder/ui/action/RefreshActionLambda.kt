/*
 * Invoking copies the view model's selectedItem through callCopyTransaction with the captured
 * binder, reading it at call time rather than at construction.
 */
package com.belrazo.binder.ui.action

import app.binder.TransactionListInteractor

/**
 * Lambda-обёртка: invoke() → callCopyTransaction(viewModel, binder, viewModel.selectedItem).
 */
internal class RefreshActionLambda(
    private val viewModel: TransactionViewModel,
    private val binder: TransactionListInteractor
) : () -> Unit {
    override fun invoke() {
        callCopyTransaction(viewModel, binder, viewModel.selectedItem)
    }
}

/*
 * Defers a template copy: invoking calls callCopyTransactionTo with the captured file API,
 * transaction and view model.
 */
package com.belrazo.binder.ui.action

import app.binder.BinderFileApi
import app.model.Transaction

/**
 * Lambda-обёртка: invoke() → callCopyTransactionTo(api, transaction, viewModel).
 */
internal class ProcessTemplateLambda(
    private val api: BinderFileApi,
    private val transaction: Transaction,
    private val viewModel: TransactionViewModel
) : () -> Unit {
    override fun invoke() {
        callCopyTransactionTo(api, transaction, viewModel)
    }
}

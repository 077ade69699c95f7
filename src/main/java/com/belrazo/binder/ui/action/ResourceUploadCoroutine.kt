package com.belrazo.binder.ui.action

import app.binder.TransactionListInteractor
import app.model.Transaction

/**
 * Suspend-корутина «загрузка ресурса»: если selectedItem == null → callCopyTransaction.
 * Иначе последовательно вызывает callUpdateResource для каждого ресурса, затем callCopyTransaction.
 */
internal suspend fun resourceUploadCoroutine(
    viewModel: TransactionViewModel,
    binder: TransactionListInteractor,
    transaction: Transaction?
) {
    // Without a selected item, no resources are uploaded and only the copy runs.
    val template = viewModel.selectedItem ?: run {
        callCopyTransaction(viewModel, binder, transaction)
        return
    }

    template.resources.forEach {
        // A null transaction skips every resource upload, but callCopyTransaction below still
        // runs.
        if (transaction != null) {
            callUpdateResource(viewModel, transaction, it)
        }
    }

    // Runs after all resource uploads, in list order.
    callCopyTransaction(viewModel, binder, transaction)
}

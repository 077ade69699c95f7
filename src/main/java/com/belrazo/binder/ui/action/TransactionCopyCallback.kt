/*
 * Handles the result of copying a transaction. It stores the copy as the selected item, then reads
 * data for the source transaction, and through TransactionCopyCompletion it loads the copy's
 * attachments. Errors log and mark the template step FAILURE.
 */
package com.belrazo.binder.ui.action

import app.binder.ResultCallback2
import app.model.Transaction
import com.belrazo.util.Log

class TransactionCopyCallback(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction
) : ResultCallback2<Transaction> {
    override fun onResult(newTransaction: Transaction?) {
        Log.d("TransactionViewModel", "copyTransactionTo: copy of template data")
        viewModel.selectedItem = newTransaction
        callReadData(
            viewModel,
            transaction,
            TransactionCopyCompletion(viewModel, newTransaction)
        )
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e("TransactionViewModel", "copyTransactionTo: errorCode=${errorCode}, message=${message}")
        viewModel.stepTemplate.setValue(LoadState.FAILURE)
    }
}

/*
 * Passes a loaded Board, together with the view token interactor, transaction and view model, to
 * callFindTransactionObject. Any load error marks the template step FAILURE and ignores the code
 * and message.
 */
package com.belrazo.binder.ui.action

import app.binder.ResultCallback2
import app.binder.ViewTokenInteractorImpl
import app.model.Board
import app.model.Transaction

class TransactionLoadCallback(
    private val viewTokenInteractor: ViewTokenInteractorImpl,
    private val transaction: Transaction,
    private val viewModel: TransactionViewModel
) : ResultCallback2<Board> {
    override fun onResult(response: Board) {
        callFindTransactionObject(viewTokenInteractor, transaction, viewModel, response)
    }

    override fun onError(errorCode: Int, message: String) {
        viewModel.stepTemplate.setValue(LoadState.FAILURE)
    }
}

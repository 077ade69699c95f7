/*
 * Each invoke launches resourceUploadCoroutine with the captured binder and nullable transaction
 * in the view model's viewModelScope. Invoke returns at once, and the work is cancelled when that
 * scope is.
 */
package com.belrazo.binder.ui.action

import androidx.lifecycle.viewModelScope
import app.binder.TransactionListInteractor
import app.model.Transaction
import kotlinx.coroutines.launch

/**
 * Lambda-обёртка: invoke() запускает корутину viewModelScope → resourceUploadCoroutine.
 */
internal class CreateActionLambda(
    private val viewModel: TransactionViewModel,
    private val binder: TransactionListInteractor,
    private val transaction: Transaction?
) : () -> Unit {
    override fun invoke() {
        viewModel.viewModelScope.launch {
            resourceUploadCoroutine(
                viewModel,
                binder,
                transaction
            )
        }
    }
}

/*
 * Defers a processing step: invoking forwards the captured view model, transaction, binder, index,
 * result callback, status and direction flag to callProcessStep. Each call replays the same
 * arguments.
 */
package com.belrazo.binder.ui.action

import app.binder.BinderInteractor2
import app.binder.ResultCallback2
import app.model.Transaction
import sc.u_2

/**
 * Lambda-с: invoke() → callProcessStep(viewModel, transaction, binder, index, callback, status, direction).
 */
internal class ProcessStepLambda(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction,
    private val binder: BinderInteractor2,
    private val index: Int,
    private val callback: ResultCallback2<Boolean>,
    private val status: u_2,
    private val direction: Boolean
) : () -> Unit {
    override fun invoke() {
        callProcessStep(viewModel, transaction, binder, index, callback, status, direction)
    }
}

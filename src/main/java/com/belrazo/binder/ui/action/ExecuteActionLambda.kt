/*
 * Defers the edit-completion step: invoking passes the captured timer, view model and wasStarted
 * flag to callOnEditActionCompleted.
 */
package com.belrazo.binder.ui.action

import sc.u_2

/**
 * Lambda-замыкание: захватывает wasStarted и таймер, вызывает callOnEditActionCompleted().
 */
internal class ExecuteActionLambda(
    private val wasStarted: Boolean,
    private val timer: u_2,
    private val viewModel: TransactionViewModel
) : () -> Unit {
    override fun invoke() {
        callOnEditActionCompleted(timer, viewModel, wasStarted)
    }
}

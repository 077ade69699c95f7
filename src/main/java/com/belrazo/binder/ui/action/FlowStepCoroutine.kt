/*
 * Runs a workflow step in order: it saves annotations, creates references in the temp binder for
 * any uploaded files, then adds the flow step.
 */
package com.belrazo.binder.ui.action

import app.binder.TransactionListInteractor
import app.model.Transaction

/**
 * Функция-корутина «шаг workflow»: вызывает saveAnnotations,
 * затем при наличии загруженных файлов — createReferences,
 * потом callAddFlowStep.
 */
internal fun flowStepCoroutine(
    viewModel: TransactionViewModel,
    binder: TransactionListInteractor,
    transaction: Transaction?
) {
    viewModel.saveAnnotations()
    viewModel.uploadedFiles.takeIf { it.isNotEmpty() }?.let {
        createReferences(
            binder,
            viewModel.tempBinder,
            transaction!!,
            it.values.iterator(),
            null
        )
    }
    // A null transaction throws NullPointerException here, even when no files were uploaded.
    callAddFlowStep(viewModel, transaction!!)
}

/*
 * After the data is read, loads attachments for the copy captured at construction and ignores the
 * transaction passed in; a null copy throws.
 */
package com.belrazo.binder.ui.action

import app.model.Transaction

internal class TransactionCopyCompletion(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction?
) : (Transaction) -> Unit {
    override fun invoke(new: Transaction) {
        callLoadAttachments(
            viewModel,
            transaction!!
        )
    }
}

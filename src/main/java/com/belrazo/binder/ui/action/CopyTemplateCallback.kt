/*
 * Handles a template copy result. It stores the copy as the selected item, then adds each File2
 * from the copy's attachment references until the view model reports its file limit, and finally
 * marks the template step SUCCESS. An error only logs and marks the step FAILURE.
 */
package com.belrazo.binder.ui.action

import app.binder.ResultCallback2
import app.model.File2
import app.model.Transaction
import com.belrazo.util.Log

class CopyTemplateCallback(
    private val viewModel: TransactionViewModel
) : ResultCallback2<Transaction> {
    override fun onResult(newTransaction: Transaction?) {
        Log.d("TransactionViewModel", "copyTransactionTo: success")
        viewModel.selectedItem = newTransaction
        newTransaction?.let { result ->
            val entityList = ArrayList<File2>()
            for (ref in getAttachmentReferences(result)) {
                for (file in ref.files) {
                    if (file is File2) {
                        entityList.add(file)
                    }
                }
            }
            var index = 0
            for (entity in entityList) {
                if (viewModel.isAtFileLimit) {
                    // index counts the files already added, so the error carries the number left
                    // out: with 5 files and the limit hit after 3, it carries 2.
                    viewModel.overLimitEvents.setValue(FileLimitReachedError(entityList.size - index))
                } else {
                    viewModel.addAttachmentFrom(entity)
                    index++
                }
            }
        }
        // This is reached even for a null copy, which adds no files.
        viewModel.stepTemplate.setValue(LoadState.SUCCESS)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e("TransactionViewModel", "copyTransactionTo: errorCode=${errorCode}, message=${message}")
        viewModel.stepTemplate.setValue(LoadState.FAILURE)
    }
}

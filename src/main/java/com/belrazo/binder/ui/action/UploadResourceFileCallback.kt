/*
 * Passes a resource-file upload result for one attachment on to the view model in the same way as
 * UploadMxFileCallback. Success calls forwardUploadSuccess with the returned file. A failure
 * becomes an UploadFailure carrying its code and message and goes to forwardUploadFailure. Both
 * paths also pass the caller's callback.
 */
package com.belrazo.binder.ui.action

import app.binder.ResultCallback2 as ResultCallback
import flow.Attachment
import app.model.File2 as BinderFile
import com.belrazo.util.Log

class UploadResourceFileCallback(
    private val viewModel: ActionViewModel<*>,
    private val attachment: Attachment?,
    private val callback: ResultCallback<BinderFile>
) : ResultCallback<BinderFile> {

    override fun onResult(response: BinderFile) {
        Log.d("ActionViewModel", "uploadResourceFile onCompleted")
        viewModel.forwardUploadSuccess(attachment, response, callback)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "uploadResourceFile() onError, errorCode={}, message={}", errorCode, message)
        val error = UploadFailure(errorCode, message)
        viewModel.forwardUploadFailure(attachment, error, callback)
    }
}

/*
 * Passes one attachment's upload result on to the view model. Success goes to forwardUploadSuccess
 * with the returned file. A failure is first wrapped in an UploadFailure with its code and message
 * and sent to forwardUploadFailure. Both paths also pass the attachment and the caller's callback.
 */
package com.belrazo.binder.ui.action

import app.binder.ResultCallback2 as ResultCallback
import flow.Attachment
import app.model.File2 as BinderFile
import com.belrazo.util.Log

class UploadMxFileCallback(
    private val viewModel: ActionViewModel<*>,
    private val attachment: Attachment?,
    private val callback: ResultCallback<BinderFile>
) : ResultCallback<BinderFile> {

    override fun onResult(response: BinderFile) {
        Log.d("ActionViewModel", "uploadResourceFile onCompleted")
        viewModel.forwardUploadSuccess(attachment, response, callback)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "uploadMXFile() onError, errorCode=$errorCode, message=$message")
        val error = UploadFailure(errorCode, message)
        viewModel.forwardUploadFailure(attachment, error, callback)
    }
}

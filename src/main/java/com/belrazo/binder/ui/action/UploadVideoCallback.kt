/*
 * Finishes a video upload for one attachment, and both outcomes first dismiss the large-file
 * alert. On success the returned file is stored in uploadedFiles under the attachment's uuid. The
 * attachment is then posted to updatedFileEvents, and onFileAttached is called last. On failure an
 * ActionError is recorded against the attachment. The attachment is read through the Ref each
 * time, so whatever element holds when the result arrives is the one updated.
 */
package com.belrazo.binder.ui.action

import app.binder.ResultCallback2 as ResultCallback
import flow.Attachment
import app.model.File2 as BinderFile
import com.belrazo.util.Log
import kotlin.jvm.internal.Ref

class UploadVideoCallback(
    private val viewModel: ActionViewModel<*>,
    private val fileInfo: Ref.ObjectRef<Attachment>
) : ResultCallback<BinderFile> {

    override fun onResult(response: BinderFile?) {
        viewModel.alertEvents.setValue(FileAlertType.DISMISS_LARGE_FILE_ALERT)
        // A null response on success throws here, before any event is posted or the file is
        // attached.
        viewModel.uploadedFiles[fileInfo.element.uuid] = response!!
        viewModel.updatedFileEvents.setValue(fileInfo.element)
        viewModel.onFileAttached(response)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "uploadVideo(), errorCode=$errorCode, message=$message")
        viewModel.alertEvents.setValue(FileAlertType.DISMISS_LARGE_FILE_ALERT)
        viewModel.recordFileErrorFrom(fileInfo.element, ActionError(errorCode, message))
    }
}

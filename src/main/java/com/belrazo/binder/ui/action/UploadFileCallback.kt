/*
 * Only logs the outcome of a file upload: success at debug level, and failure with its code and
 * message at error level.
 */
package com.belrazo.binder.ui.action

import app.binder.ResultCallback2 as ResultCallback
import app.model.File2 as BinderFile
import com.belrazo.util.Log

class UploadFileCallback : ResultCallback<BinderFile> {

    override fun onResult(response: BinderFile?) {
        Log.d("ActionViewModel", "uploadFile: success")
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "uploadFile: errorCode=$errorCode, message=$message")
    }
}

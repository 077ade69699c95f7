/*
 * Bridges a callback upload result into a suspended coroutine. Success resumes the continuation
 * with true, while an error is logged and resumes it with false, so the waiting code sees no
 * exception.
 */
package com.belrazo.binder.ui.action

import app.binder.ResultCallback2
import com.belrazo.util.Log
import kotlin.coroutines.Continuation

class UploadResourceCallback(private val continuation: Continuation<Boolean>) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        Log.d("TransactionViewModel", "uploadResource: success")
        continuation.resumeWith(Result.success(true))
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.d("TransactionViewModel", "uploadResource: errorCode=${errorCode}, message=${message}")
        continuation.resumeWith(Result.success(false))
    }
}

/*
 * Resumes the awaiting coroutine with null on both result and error, without logging, so it
 * signals only completion.
 */
package app.meet3

import app.binder.ResultCallback2
import kotlinx.coroutines.CancellableContinuation

class VoidResultCallback internal constructor(private val cont: CancellableContinuation<Void?>) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        cont.resume(null, null)
    }

    /**
     * The error code and message are dropped.
     */
    override fun onError(errorCode: Int, message: String) {
        cont.resume(null, null)
    }
}

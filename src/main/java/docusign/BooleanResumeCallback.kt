/*
 * Resumes a Boolean continuation when a ResultCallback2 finishes: true for a result and false for
 * an error, with the code and message dropped.
 */
package docusign

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.binder.ResultCallback2

class BooleanResumeCallback(
    private val continuation: Continuation<Boolean>
) : ResultCallback2<Void?> {
    override fun onResult(result: Void?) {
        continuation.resume(true)
    }

    override fun onError(errorCode: Int, message: String?) {
        continuation.resume(false)
    }
}

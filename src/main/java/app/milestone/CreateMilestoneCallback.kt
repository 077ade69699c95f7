/*
 * Bridges a ResultCallback2 into a suspended coroutine: success resumes it with true, and any
 * error resumes it with false, dropping the code and message.
 */
package app.milestone

import app.binder.ResultCallback2
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class CreateMilestoneCallback(private val cont: Continuation<Boolean>) : ResultCallback2<Void> {
    override fun onResult(response: Void?) {
        cont.resume(true)
    }

    override fun onError(errorCode: Int, message: String) {
        cont.resume(false)
    }
}

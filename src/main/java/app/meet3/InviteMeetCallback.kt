/*
 * Resumes an invite's coroutine with no value on success and on failure alike. Only failures are
 * logged, with their code and message.
 */
package app.meet3

import app.binder.ResultCallback2
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class InviteMeetCallback internal constructor(private val cont: CancellableContinuation<Void?>) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        cont.resume(null, null)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("MeetFlowEditPresenterImpl", "inviteToMeet errorCode{} message{}", errorCode, message)
        cont.resume(null, null)
    }
}

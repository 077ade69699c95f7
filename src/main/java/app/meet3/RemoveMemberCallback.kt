package app.meet3

import app.binder.ResultCallback2
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class RemoveMemberCallback internal constructor(private val cont: CancellableContinuation<Void?>) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        cont.resume(null, null)
    }

    /**
     * Errors are logged and the continuation is resumed with null, so the awaiting caller does
     * not stay suspended.
     */
    override fun onError(errorCode: Int, message: String) {
        Log.e("MeetFlowEditPresenterImpl", "removeMember errorCode{} message{}", errorCode, message)
        cont.resume(null, null)
    }
}

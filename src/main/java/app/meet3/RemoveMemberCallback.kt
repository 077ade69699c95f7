package app.meet3

import app.binder.ResultCallback2
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class RemoveMemberCallback internal constructor(private val cont: CancellableContinuation<Void?>) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        cont.resume(null, null)
    }

    /**
     * Errors are only logged; the continuation stays unresumed, leaving the awaiting caller
     * suspended.
     */
    override fun onError(errorCode: Int, message: String) {
        Log.e("MeetFlowEditPresenterImpl", "removeMember errorCode{} message{}", errorCode, message)
    }
}

package app.meet3

import app.binder.ResultCallback2
import app.model.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class DeleteNormalMeetCallback internal constructor(private val cont: CancellableContinuation<Void?>) : ResultCallback2<UserBinder> {
    override fun onResult(response: UserBinder) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onCompleted")
        cont.resume(null, null)
    }

    /**
     * Errors are only logged; the continuation is not resumed, so the awaiting delete does not
     * continue.
     */
    override fun onError(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onError {}", message)
    }
}

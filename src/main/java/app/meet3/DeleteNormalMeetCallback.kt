/*
 * Resumes the coroutine awaiting a meet delete with no value, whether the delete succeeds or
 * fails.
 */
package app.meet3

import app.binder.ResultCallback2
import app.model.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class DeleteNormalMeetCallback internal constructor(private val cont: CancellableContinuation<Void?>) : ResultCallback2<UserBinder> {
    override fun onResult(response: UserBinder) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onCompleted")
        // The returned binder is ignored, because the waiting caller only needs to know the delete
        // finished.
        cont.resume(null, null)
    }

    /**
     * Errors are logged and the continuation is resumed, so the awaiting delete continues.
     */
    override fun onError(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onError {}", message)
        cont.resume(null, null)
    }
}

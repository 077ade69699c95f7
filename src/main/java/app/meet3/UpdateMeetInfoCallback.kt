/*
 * Resumes the coroutine awaiting a meet-info update with no value once the update completes.
 */
package app.meet3

import app.binder.ResultCallback2
import app.model.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class UpdateMeetInfoCallback internal constructor(private val cont: CancellableContinuation<Void?>) : ResultCallback2<UserBinder?> {
    override fun onResult(response: UserBinder?) {
        Log.d("MeetFlowEditPresenterImpl", "updateMeetInfoNew onCompleted")
        cont.resume(null, null)
    }

    /**
     * Failure is only logged at debug level and resumes exactly as success does, so the caller
     * cannot tell the two apart.
     */
    override fun onError(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "updateMeetInfoNew onError {}", message)
        cont.resume(null, null)
    }
}

/*
 * Resumes the coroutine that awaits the fetch of same-tag meets. On success it passes on the
 * fetched collection, and on failure it passes null, so callers must handle a null result.
 */
package app.meet3

import app.binder.ResultCallback2
import app.model.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class FetchSameTagMeetsCallback internal constructor(private val cont: CancellableContinuation<Collection<UserBinder>?>) : ResultCallback2<Collection<UserBinder>> {
    override fun onResult(response: Collection<UserBinder>) {
        Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onCompleted")
        // The collection is handed on unchanged, with no sorting or filtering here.
        cont.resume(response, null)
    }

    /**
     * Failure is logged and the continuation is resumed with null, so the awaiting caller
     * continues.
     */
    override fun onError(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onError{}", message)
        cont.resume(null, null)
    }
}

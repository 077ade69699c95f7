package app.meet3

import app.binder.ResultCallback2
import app.model.BoardUserGroup
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class RetrieveTeamsCallback internal constructor(private val cont: CancellableContinuation<List<BoardUserGroup>>) : ResultCallback2<List<BoardUserGroup>> {
    override fun onResult(response: List<BoardUserGroup>) {
        cont.resume(response, null)
    }

    /**
     * On error nothing resumes the continuation, so the caller waiting for the team list stays
     * suspended.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.e("MeetFlowEditPresenterImpl", "retrieveTeams errorCode={},message={]", errorCode, message)
    }
}

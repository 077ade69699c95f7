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
     * On error the continuation is resumed with an empty list, so the caller waiting for the team
     * list does not stay suspended.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.e("MeetFlowEditPresenterImpl", "retrieveTeams errorCode={},message={}", errorCode, message)
        cont.resume(emptyList(), null)
    }
}

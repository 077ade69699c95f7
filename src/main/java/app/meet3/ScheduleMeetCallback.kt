package app.meet3

import app.binder.ResultCallback2
import app.model.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class ScheduleMeetCallback internal constructor(private val cont: CancellableContinuation<UserBinder?>, private val presenter: MeetFlowEditPresenter) : ResultCallback2<UserBinder> {
    override fun onResult(meet: UserBinder) {
        Log.i("MeetFlowEditPresenterImpl", "schedule onCompleted()")
        cont.resume(meet, null)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("MeetFlowEditPresenterImpl", "schedule onError(), errorCode={}, message={}", errorCode, message)
        // Error 413 shows the error dialog. Every error resumes the continuation with null, so the
        // scheduling caller does not stay suspended.
        if (errorCode == 413) {
            presenter.view.showErrorDialog()
        }
        cont.resume(null, null)
    }
}

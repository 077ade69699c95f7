/*
 * Tracks the status of a token-resend request for ExpiredLinkFragment and, as a ViewModel, keeps
 * it across view recreation. checkLink can mark the request as loading, then maps its callback to
 * success or back to initial.
 */
package invalidlink

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.LoginInteractorImpl
import app.binder.ResultCallback2

class ExpiredLinkViewModel : ViewModel() {
    val status = MutableLiveData(ViewModelCompanion.STATUS_INITIAL)

    /**
     * With updateStatus false there is no guard either, so such calls can overlap with each other
     * and with a tracked request.
     */
    fun checkLink(domain: String, accessToken: String, updateStatus: Boolean = true) {
        if (updateStatus) {
            // A request that reports its status is already running
            if (status.value == ViewModelCompanion.STATUS_LOADING) return
            status.value = ViewModelCompanion.STATUS_LOADING
        }
        LoginInteractorImpl().resendAccessToken2(domain, accessToken,
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    if (updateStatus) status.value = ViewModelCompanion.STATUS_SUCCESS
                }

                override fun onError(errorCode: Int, message: String?) {
                    if (updateStatus) status.value = ViewModelCompanion.STATUS_INITIAL
                }
            })
    }

    companion object ViewModelCompanion {
        const val STATUS_INITIAL = 0
        const val STATUS_LOADING = 10
        const val STATUS_SUCCESS = 20
    }
}

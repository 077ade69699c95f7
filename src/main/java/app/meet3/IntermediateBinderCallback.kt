package app.meet3

import app.binder.BinderService
import kotlinx.coroutines.CancellableContinuation

/**
 * Waits for the binder that a BinderService was asked to load: resumes the coroutine with that
 * service once the binder is up to date, or when loading it failed, so the caller's member and
 * property requests run against the opened binder. The caller releases the service (disconnect).
 */
class IntermediateBinderCallback(
    private val continuation: CancellableContinuation<BinderService>,
    private val binder: BinderService
) : BinderService.BinderEventListener {

    override fun onUpToDate(updated: Boolean) {
        resume()
    }

    override fun onUpToDateFailed(errorCode: Int, errorMessage: String?) {
        resume()
    }

    override fun onLoadFailed(errorCode: Int, errorMessage: String?) {
        resume()
    }

    private fun resume() {
        if (continuation.isActive) {
            continuation.resume(binder, null)
        }
    }
}

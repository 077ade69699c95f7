/*
 * Resumes a coroutine with a group member list, or with null on error. In both cases it disposes
 * the interactor before resuming.
 */
package app.flow

import kotlinx.coroutines.CancellableContinuation
import app.model.BizGroupMember
import app.binder.BizGroupInteractorImpl

class ListResponseCallback constructor(
    val interactor: BizGroupInteractorImpl,
    val continuation: CancellableContinuation<List<BizGroupMember>?>
) : app.binder.ResultCallback2<List<BizGroupMember>> {
    override fun onResult(response: List<BizGroupMember>) {
        interactor.dispose()
        continuation.resume(response, null)
    }

    override fun onError(errorCode: Int, message: String) {
        interactor.dispose()
        continuation.resume(null, null)
    }
}

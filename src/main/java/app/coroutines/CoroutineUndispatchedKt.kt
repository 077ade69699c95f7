@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Runs this block with [receiver] right away in the thread context of [completion].
 * If the block throws while starting, [completion] is resumed with that failure.
 */
@Suppress("UNCHECKED_CAST")
@InternalCoroutinesApi
public fun <R, T> (suspend R.() -> T).startUndispatchedCoroutine(receiver: R, completion: Continuation<T>) {
    // Every resume below goes through the probed completion, not the raw one, so debugging probes
    // see the coroutine end.
    val probeCompletion = probeCoroutineCreated(completion)
    val result: Any? = try {
        val context = completion.context
        // The thread-context elements of completion's context apply only while the block runs
        // synchronously. Finally restores them even if the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, probeCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        probeCompletion.resumeWith(Result.failure(e))
        // Return so a failed start is not resumed a second time below.
        return
    }
    // COROUTINE_SUSPENDED means the block resumes completion itself later. Only an immediate
    // result is delivered here.
    if (result !== COROUTINE_SUSPENDED)
        probeCompletion.resume(result as T)
}

/**
 * Runs [block] with [receiver] right away on this scope coroutine and completes it with the result.
 * Returns [COROUTINE_SUSPENDED] if the block suspends or the coroutine still waits for its children,
 * throws the cause if it completed exceptionally, and otherwise returns the unboxed final state.
 */
internal fun <T, R> ScopeCoroutine<T>.withUndispatchedResult(receiver: R, block: suspend R.() -> T): Any? {
    val resultState = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // A throw during the synchronous start becomes an exceptional state, so it takes the same
        // completion path as a normal result.
        CompletedExceptionally(e)
    }
    if (resultState === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(resultState)
    // The scope still waits for its children, so it reports suspension. The result is delivered
    // once they finish.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // The cause is rethrown directly in the caller's frame.
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}

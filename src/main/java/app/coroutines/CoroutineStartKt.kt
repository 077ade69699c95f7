package app.coroutines

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes this continuation cancellably through its interceptor.
 * A failure while doing so is passed to [fatalCompletion] and rethrown.
 */
@InternalCoroutinesApi
fun Continuation<Unit>.startCoroutineCancellable(fatalCompletion: Continuation<*>) =
    runSafely(fatalCompletion) {
        // Intercepting first makes the resume go through the context's dispatcher instead of
        // running on the calling thread.
        intercepted().resumeCancellableWith(Result.success(Unit))
    }

/**
 * Creates a coroutine from this block with [receiver] and [completion] and starts it cancellably.
 * A failure while doing so is passed to [completion] and rethrown.
 */
@InternalCoroutinesApi
fun <R, T> (suspend (R) -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) =
    runSafely(completion) {
        // The coroutine is created without interception and then wrapped. onCancellation is handed
        // to the dispatched resume, which calls it if the start is dropped because of
        // cancellation.
        createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    }

/**
 * Runs [block]; if it throws, [completion] is resumed with the failure and the exception is rethrown.
 */
private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        // Completion is resumed with the failure before the rethrow, so it still ends and the
        // caller still sees the exception.
        completion.resumeWith(Result.failure(e))
        throw e
    }
}

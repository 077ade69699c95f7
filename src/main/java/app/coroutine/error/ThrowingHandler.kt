/*
 * An error handler that rethrows the ErrorException instead of returning a value.
 */
package app.coroutine.error

import app.coroutine.ErrorException
import app.coroutine.ErrorHandler

class ThrowingHandler<T> : ErrorHandler<T> {
    override suspend fun handle(ex: ErrorException): T {
        throw ex
    }
}

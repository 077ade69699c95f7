package app.coroutine.error

import app.coroutine.ErrorHandler

/**
 * Error handler that relies on the interface's default handling.
 */
class EmptyHandler<T> : ErrorHandler<T>

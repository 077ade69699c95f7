package app.update

/**
 * Told when a data listener (DataListener.onDataReceived) has finished with the data it was
 * handed; the sender then carries on with its own work. The arguments describe the outcome and
 * may be null.
 */
interface Callback<T> {
    fun onComplete(session: Any?, data: T?, error: Any?)
}

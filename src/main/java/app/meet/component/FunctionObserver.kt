/*
 * Wraps a Kotlin function as a LiveData Observer, forwarding each value.
 */
package app.meet.component

import androidx.lifecycle.Observer

internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }
}

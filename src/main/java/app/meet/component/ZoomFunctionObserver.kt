/*
 * Lets a lambda serve as a LiveData Observer by calling it with each value.
 */
package app.meet.component

import androidx.lifecycle.Observer

internal class ZoomFunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }
}

/*
 * Adapts a lambda to LiveData's Observer, delegating equality and hashing to the wrapped function.
 */
package app.integration

import androidx.lifecycle.Observer

internal class LiveDataObserverWrapper<T>(private val function: (T) -> Unit) : Observer<T> {

    override fun onChanged(value: T) {
        function(value)
    }

    /**
     * Two wrappers match only when their functions are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is LiveDataObserverWrapper<*> && function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}

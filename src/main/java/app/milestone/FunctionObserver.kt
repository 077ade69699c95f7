/*
 * Equality and hashing defer to the wrapped function, so two wrappers around the same function
 * instance compare equal, for example when an observer is removed.
 */
package app.milestone

import androidx.lifecycle.Observer

// Adapts a Kotlin function to a LiveData Observer
internal class FunctionObserver<T>(private val function: (value: T) -> Unit) :
    Observer<T> {

    override fun onChanged(value: T) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        return other is FunctionObserver<*> && function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}

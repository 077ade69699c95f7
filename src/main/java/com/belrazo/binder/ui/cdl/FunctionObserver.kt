package com.belrazo.binder.ui.cdl

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Observer that forwards each change to a function; equal when wrapping the same function
internal class FunctionObserver<T>(
    private val function: (T?) -> Unit
) : Observer<T?>, FunctionAdapter {
    /**
     * Exposes the wrapped function so two observers built from the same function compare equal.
     */
    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun equals(other: Any?): Boolean {
        // Equality rests only on the delegate, so any Observer that is also a FunctionAdapter with
        // the same function matches.
        return (other is Observer<*>) && other is FunctionAdapter && getFunctionDelegate() == other.functionDelegate
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(t: T?) {
        function.invoke(t)
    }
}

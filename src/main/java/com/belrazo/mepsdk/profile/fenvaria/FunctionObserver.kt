/*
 * Wraps a Kotlin function as a LiveData Observer. Because it is also a FunctionAdapter, wrappers
 * of the same function compare equal and share a hash code, so removal by equality can find them.
 */
package com.belrazo.mepsdk.profile.fenvaria

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    // Observers that wrap the same function are equal
    override fun equals(other: Any?) =
        other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: T) {
        function(value)
    }
}

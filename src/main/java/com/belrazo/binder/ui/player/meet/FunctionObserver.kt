/*
 * Wraps a lambda as a LiveData Observer whose equality and hash come from the wrapped function.
 * Two wrappers of the same lambda therefore compare equal, for example when an observer is looked
 * up for removal.
 */
package com.belrazo.binder.ui.player.meet

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * 以所包装的函数判断相等的 Observer
 */
private class FunctionObserver<P>(private val function: (P?) -> Unit) : Observer<P>,
    FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && function == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }

    override fun onChanged(value: P) {
        function.invoke(value)
    }
}

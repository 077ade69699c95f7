/*
 * Adapts a one-argument function into a LiveData Observer that invokes it with each changed value.
 * Equality and hash follow only the wrapped function, so it also equals a FunctionObserver
 * wrapping the same function.
 */
package fenronor

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ValueObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): kotlin.Function<*> {
        return function
    }

    override fun equals(o: Any?): Boolean {
        return if ((o !is Observer<*>) || (o !is FunctionAdapter)) {
            false
        } else getFunctionDelegate() == (o as FunctionAdapter).getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(t: Any?) {
        function.invoke(t)
    }
}

/*
 * Wraps a Kotlin function as a LiveData Observer whose equality and hash code follow the wrapped
 * function, so two wrappers of one function compare equal.
 */
package app.workspace

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverFunction(function: (Any?) -> Unit) :
    Observer<Any?>,
    FunctionAdapter {

    private val function: (Any?) -> Unit = function

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Matches any observer adapter whose delegate equals this one's.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()

    override fun onChanged(value: Any?) = function.invoke(value)

}

/*
 * Invoking passes the captured result to the callback; a null callback makes it a no-op.
 */
package com.belrazo.binder.ui.action

/**
 * Lambda-с: invoke() → callback?.invoke(result).
 */
internal class NullableCallbackInvoker(
    private val callback: ((Boolean) -> Unit)?,
    private val result: Boolean
) : () -> Unit {
    override fun invoke() {
        callback?.invoke(result)
    }
}

/*
 * Accepts only references whose type is 0, whatever the transaction is.
 */
package com.belrazo.binder.ui.action

import app.model.BinderReference

internal object ZeroStatusPredicate : (BinderReference) -> Boolean {
    override fun invoke(statusRef: BinderReference): Boolean = statusRef.type == 0
}

/*
 * Accepts a reference only if its type fits the transaction's type. For example, a type-30
 * transaction needs reference type 5, and an unlisted transaction type needs 0.
 */
package com.belrazo.binder.ui.action

import app.model.BinderReference
import app.model.Transaction

/** Ожидаемый тип ссылки зависит от типа транзакции: 30 → 5, 70 → 20, иначе 0. */
internal class TemplateStatusFilter(private val transaction: Transaction) : (BinderReference) -> Boolean {
    override fun invoke(statusRef: BinderReference): Boolean = when (transaction.type) {
        30 -> statusRef.type == 5
        70 -> statusRef.type == 20
        else -> statusRef.type == 0
    }
}

/*
 * Returns true for any File2 equal by == to the captured file.
 */
package com.belrazo.binder.ui.action

import app.model.File2

internal class MatchTransactionPredicate(private val transaction: File2): (File2) -> Boolean {
    override fun invoke(file: File2): Boolean = file == transaction
}

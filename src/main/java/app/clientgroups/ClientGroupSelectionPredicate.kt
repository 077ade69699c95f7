/*
 * Allows many groups to be selected, but a group may become selected only if the adapter allows
 * it, by position or by key; deselecting is always allowed.
 */
package app.clientgroups

import androidx.recyclerview.selection.SelectionTracker

internal class ClientGroupSelectionPredicate(private val adapter: ClientGroupsAdapter) :
    SelectionTracker.SelectionPredicate<String>() {
    override fun canSelectMultiple(): kotlin.Boolean {
        return true
    }

    override fun canSetStateAtPosition(position: kotlin.Int, nextState: kotlin.Boolean): kotlin.Boolean {
        return !nextState || adapter.canSelectPosition(position)
    }

    override fun canSetStateForKey(key: kotlin.String, nextState: kotlin.Boolean): kotlin.Boolean {
        return !nextState || adapter.canSelectKey(key)
    }
}

/*
 * Maps list positions to group team ids and back for the selection library by passing both lookups
 * to the adapter.
 */
package app.clientgroups

import androidx.recyclerview.selection.ItemKeyProvider

internal class AdapterKeyProvider(private val adapter: ClientGroupsAdapter) : ItemKeyProvider<String>(1) {
    override fun getKey(position: kotlin.Int): kotlin.String {
        return adapter.getKeyAt(position)
    }

    override fun getPosition(key: kotlin.String): kotlin.Int {
        return adapter.indexOfKey(key)
    }
}

/*
 * Builds a string-keyed tracker from the adapter-backed key provider, the touch lookup and the
 * selection predicate. The RecyclerView's adapter must already be a ClientGroupsAdapter, or the
 * casts fail.
 */
package app.clientgroups

import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.RecyclerView

fun createSelectionTracker(recyclerView: RecyclerView): SelectionTracker<String> {
    val keyProvider = AdapterKeyProvider(recyclerView.adapter as ClientGroupsAdapter)
    val detailsLookup = RecyclerDetailsLookup(recyclerView)
    return SelectionTracker.Builder(
        "client_groups",
        recyclerView,
        keyProvider,
        detailsLookup,
        StorageStrategy.createStringStorage()
    )
        .withSelectionPredicate(ClientGroupSelectionPredicate(recyclerView.adapter as ClientGroupsAdapter))
        .build()
}

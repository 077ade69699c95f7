/*
 * Tells the selection library which row a touch hits by finding the child view under the event
 * coordinates. A touch on empty space returns null, so no item is involved.
 */
package app.clientgroups

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

internal class RecyclerDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y)
        if (view != null) {
            val holder = recyclerView.getChildViewHolder(view) as ClientGroupsAdapter.ClientGroupViewHolder
            return holder.createItemDetails()
        }
        return null
    }
}

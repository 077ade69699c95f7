/*
 * Tells the selection library which item is under a touch by finding the child view at the event's
 * coordinates. It returns null when the touch hits no child.
 */
package app.fenvaria

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.selection.ItemDetailsLookup

class SlotItemDetailsLookup(private val recyclerView: RecyclerView) :
    ItemDetailsLookup<String>() {
    override fun getItemDetails(event: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(event.x, event.y)
        if (view != null) {
            // Every child must be a TimeSlotAdapter.TimeSlotViewHolder, or this cast throws.
            return (recyclerView.getChildViewHolder(view) as TimeSlotAdapter.TimeSlotViewHolder).createSlotRef()
        }
        return null
    }
}

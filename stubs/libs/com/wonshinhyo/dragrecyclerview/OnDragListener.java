// Stand-in for DragRecyclerView (com.wonshinhyo:dragrecyclerview; no registry serves it): hears
// that a dragged item was dropped, or that a swiped item was removed.
package com.wonshinhyo.dragrecyclerview;

public interface OnDragListener {
    /** The item that was at fromPosition now stands at toPosition. */
    void onDrop(int fromPosition, int toPosition);

    /** The item at this position was swiped away and removed. */
    void onSwiped(int position);
}

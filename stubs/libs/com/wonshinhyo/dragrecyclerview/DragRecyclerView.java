// Stand-in for DragRecyclerView (com.wonshinhyo:dragrecyclerview; no registry serves it): a
// RecyclerView whose DragAdapter rows can be dragged to new places (and swiped away), through an
// ItemTouchHelper that it attaches with the adapter.
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Attaches an ItemTouchHelper whenever a DragAdapter is set, after detaching any previous one, and
 * routes moves, swipes and drops back to that adapter. Drag directions follow the layout manager:
 * all four in a grid, otherwise along the list's axis, with swipes across it when the adapter
 * enables them. DragCallback keeps the first source and last target of one drag and reports a drop
 * from clearView only when they differ, then resets both for the next drag.
 */
public class DragRecyclerView extends RecyclerView {

    private ItemTouchHelper mTouchHelper;

    public DragRecyclerView(Context context) {
        super(context);
    }

    public DragRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (mTouchHelper != null) {
            mTouchHelper.attachToRecyclerView(null);
            mTouchHelper = null;
        }
        if (adapter instanceof DragAdapter) {
            mTouchHelper = new ItemTouchHelper(new DragCallback((DragAdapter<?>) adapter));
            mTouchHelper.attachToRecyclerView(this);
        }
    }

    /** Starts dragging this row (for rows that drag from a handle). */
    public void startDrag(ViewHolder holder) {
        if (mTouchHelper != null) {
            mTouchHelper.startDrag(holder);
        }
    }

    private final class DragCallback extends ItemTouchHelper.Callback {
        private final DragAdapter<?> mAdapter;
        private int mFrom = NO_POSITION;
        private int mTo = NO_POSITION;

        DragCallback(DragAdapter<?> adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            LayoutManager lm = recyclerView.getLayoutManager();
            boolean vertical = !(lm instanceof LinearLayoutManager)
                    || ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.VERTICAL;
            int dragFlags;
            if (lm instanceof GridLayoutManager) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else {
                dragFlags = vertical ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            int swipeFlags = !mAdapter.isSwipeEnabled() ? 0
                    : vertical ? ItemTouchHelper.START | ItemTouchHelper.END : ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return mAdapter.isLongPressDragEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return mAdapter.isSwipeEnabled();
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder source, ViewHolder target) {
            int from = source.getBindingAdapterPosition();
            int to = target.getBindingAdapterPosition();
            if (from == NO_POSITION || to == NO_POSITION) {
                return false;
            }
            if (mFrom == NO_POSITION) {
                mFrom = from;
            }
            mTo = to;
            mAdapter.onItemMove(from, to);
            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
            int position = viewHolder.getBindingAdapterPosition();
            if (position != NO_POSITION) {
                mAdapter.onItemSwiped(position);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (mFrom != NO_POSITION && mTo != NO_POSITION && mFrom != mTo) {
                mAdapter.onItemDrop(mFrom, mTo);
            }
            mFrom = NO_POSITION;
            mTo = NO_POSITION;
        }
    }
}

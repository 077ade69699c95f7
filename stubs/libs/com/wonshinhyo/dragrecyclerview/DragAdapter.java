// Stand-in for DragRecyclerView (com.wonshinhyo:dragrecyclerview; no registry serves it): an
// adapter over a list that its DragRecyclerView reorders by dragging (and shortens by swiping).
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public abstract class DragAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The items, in the order shown; drags move them here. */
    protected List<T> mData;
    private OnDragListener mListener;
    private boolean mHandleDragEnabled = false;
    private boolean mLongPressDragEnabled = true;
    private boolean mSwipeEnabled = false;

    public DragAdapter(Context context, List<T> data) {
        mData = data;
    }

    public List<T> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public void setOnItemDragListener(OnDragListener listener) {
        mListener = listener;
    }

    /** Whether a drag starts from a handle in the row (the row then calls startDrag itself). */
    public void setHandleDragEnabled(boolean enabled) {
        mHandleDragEnabled = enabled;
    }

    /** Whether a long press on a row starts dragging it. */
    public void setLongPressDragEnabled(boolean enabled) {
        mLongPressDragEnabled = enabled;
    }

    boolean isLongPressDragEnabled() {
        return mLongPressDragEnabled;
    }

    /** Whether a sideways swipe removes a row. */
    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    boolean isSwipeEnabled() {
        return mSwipeEnabled;
    }

    void onItemMove(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(mData, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(mData, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }

    void onItemDrop(int from, int to) {
        if (mListener != null) {
            mListener.onDrop(from, to);
        }
    }

    void onItemSwiped(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        if (mListener != null) {
            mListener.onSwiped(position);
        }
    }
}

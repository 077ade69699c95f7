/*
 * Watches every touch passed to a RecyclerView through a GestureDetector and acts only on a long
 * press. onInterceptTouchEvent remembers the RecyclerView, feeds the event to the detector and
 * always returns false. Scrolling and the rows' own clicks therefore still work. When the detector
 * reports a long press, the row under the touch point is looked up and passed to the listener.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener of a RecyclerView (addOnItemTouchListener) that reports a long press on a row to
 * its {@link OnItemClickListener} with the row's position and id.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        /**
         * @return true when the long press was handled
         */
        boolean onItemLongClick(RecyclerView parent, int position, long id);
    }

    private final GestureDetector gestureDetector;
    private OnItemClickListener listener;
    /**
     * Set from each intercepted event because the detector's onLongPress gets only the
     * MotionEvent. This is the list that event came from.
     */
    private RecyclerView recyclerView;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // onLongPress fires from the detector after the long-press timeout, so it reads
                // the field and the current listener at that moment. If no event has been seen
                // yet, or the listener was cleared with setOnItemClickListener(null), it does
                // nothing.
                RecyclerView parent = recyclerView;
                if (parent == null || RecyclerItemClickListener.this.listener == null) {
                    return;
                }
                View child = parent.findChildViewUnder(e.getX(), e.getY());
                if (child == null) {
                    return;
                }
                int position = parent.getChildAdapterPosition(child);
                // NO_POSITION is returned for a row that has no adapter position yet or is being
                // removed. Such a press is ignored. Haptic feedback happens only when the listener
                // returns true.
                if (position != RecyclerView.NO_POSITION
                        && RecyclerItemClickListener.this.listener.onItemLongClick(parent, position, parent.getChildItemId(child))) {
                    child.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        recyclerView = rv;
        gestureDetector.onTouchEvent(e);
        // Never intercepts, so onTouchEvent below is never called for this listener.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

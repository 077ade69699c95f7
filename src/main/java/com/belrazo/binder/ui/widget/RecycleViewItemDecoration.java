package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener of a RecyclerView (addOnItemTouchListener) that lets its {@link OnItemListener}
 * take a tap on a row before the row itself sees it: when the listener intercepts the click, the
 * row's own click does not happen.
 */
public class RecycleViewItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemListener {
        /**
         * @return true to consume the tap on the row at position
         */
        boolean shouldInterceptClick(RecyclerView parent, int position, long id);
    }

    private final GestureDetector gestureDetector;
    private OnItemListener listener;

    public RecycleViewItemDecoration(Context context, OnItemListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    public void setOnItemListener(OnItemListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (listener == null || !gestureDetector.onTouchEvent(e)) {
            return false;
        }
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child == null) {
            return false;
        }
        int position = rv.getChildAdapterPosition(child);
        return position != RecyclerView.NO_POSITION && listener.shouldInterceptClick(rv, position, rv.getChildItemId(child));
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

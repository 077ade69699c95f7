/*
 * RecyclerView that shows a separate placeholder view in place of itself whenever its adapter has
 * no items. An observer follows the current adapter's change, insert and remove notifications and
 * recomputes visibility each time.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;

    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyViewVisibility();
        }
    };


    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the old adapter stops a replaced adapter from driving this view's
        // visibility.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        updateEmptyViewVisibility();
    }

    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyViewVisibility();
    }

    private void updateEmptyViewVisibility() {
        // Nothing happens until both the empty view and an adapter are set; since each setter
        // recomputes, they may be called in either order. Exactly one of the two views is left
        // visible.
        if (emptyView != null && getAdapter() != null) {
            boolean empty = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }


}

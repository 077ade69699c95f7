package com.belrazo.binder.ui.widget;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the section header of the rows on screen pinned at the top of a vertical list: the header
 * is the nearest row above the first visible one for which the callback says "no sticky header"
 * (a header, section title or folder row); it is drawn over the list, pushed up by the next such
 * row as that one scrolls in. Rows the callback marks have that header; without a callback
 * nothing is pinned.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /** Whether the row at that position sits under a sticky header (false for the headers themselves). */
    public interface Callback {
        boolean hasStickyHeader(RecyclerView recyclerView, int position, long id);
    }

    private Callback callback;
    private RecyclerView.ViewHolder headerHolder;

    public StickyHeaderDecoration(Callback callback) {
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
        headerHolder = null;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (callback == null || adapter == null || parent.getChildCount() == 0) {
            return;
        }
        View first = parent.getChildAt(0);
        int position = parent.getChildAdapterPosition(first);
        if (position == RecyclerView.NO_POSITION || !callback.hasStickyHeader(parent, position, adapter.getItemId(position))) {
            return;
        }
        int header = position;
        while (header >= 0 && callback.hasStickyHeader(parent, header, adapter.getItemId(header))) {
            header--;
        }
        if (header < 0) {
            return;
        }
        View headerView = getHeaderView(parent, adapter, header);

        // The next header row pushes the pinned one up as it reaches it.
        int offset = 0;
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childPosition = parent.getChildAdapterPosition(child);
            if (childPosition != RecyclerView.NO_POSITION
                    && !callback.hasStickyHeader(parent, childPosition, adapter.getItemId(childPosition))) {
                if (child.getTop() < headerView.getHeight()) {
                    offset = child.getTop() - headerView.getHeight();
                }
                break;
            }
        }
        int save = c.save();
        c.translate(parent.getPaddingLeft(), offset);
        headerView.draw(c);
        c.restoreToCount(save);
    }

    @SuppressWarnings("unchecked")
    private View getHeaderView(RecyclerView parent, RecyclerView.Adapter adapter, int position) {
        int viewType = adapter.getItemViewType(position);
        if (headerHolder == null || headerHolder.getItemViewType() != viewType) {
            headerHolder = adapter.createViewHolder(parent, viewType);
        }
        // Bound on every draw, so the pinned copy follows changes of the header row's data.
        adapter.bindViewHolder(headerHolder, position);
        View view = headerHolder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }
}

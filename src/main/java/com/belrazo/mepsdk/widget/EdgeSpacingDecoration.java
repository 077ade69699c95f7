package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link RecyclerView.ItemDecoration} that adds a margin before the first item, spacing after
 * each item and a margin after the last item of a horizontally scrolling {@link RecyclerView}.
 */
public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * This is the left offset, applied only to the item at adapter position 0.
     */
    private final int edgeMargin;
    private final int itemSpacing;
    /**
     * This starts as the resource value. When that is 0, it is filled in once by
     * computeLastItemMargin and then reused.
     */
    private int      lastItemMargin;

    /**
     * @param context
     *            Any context
     * @param edgeMarginDimenId
     *            The dimen resource ID for the margin before the 1st item
     * @param lastItemMarginDimenId
     *            The dimen resource ID for the margin after the last item. When it resolves to 0,
     *            the margin is computed from the widths of the list and the last item.
     * @param itemSpacingDimenId
     *            The dimen resource ID for spacing between items
     */
    public EdgeSpacingDecoration(final Context context, @DimenRes final int edgeMarginDimenId,
            @DimenRes final int lastItemMarginDimenId, @DimenRes final int itemSpacingDimenId) {
        edgeMargin = context.getResources().getDimensionPixelOffset(edgeMarginDimenId);
        itemSpacing = context.getResources().getDimensionPixelOffset(itemSpacingDimenId);
        lastItemMargin = context.getResources().getDimensionPixelOffset(lastItemMarginDimenId);
    }

    /**
     * The margin is derived from the first measured last item, which centres that item when
     * scrolled to the end. For example, a parent of 1000px, a child of 600px and spacing of 20px
     * give (1000 - 600 + 20) / 2 = 210. While the child is unmeasured (width 0), 0 is returned and
     * the next call tries again.
     */
    private int computeLastItemMargin(final View child, final RecyclerView parent) {
        if (lastItemMargin == 0) {
            final int parentWidth = parent.getMeasuredWidth();
            final int childWidth = child.getMeasuredWidth();
            if (childWidth != 0) {
                lastItemMargin = (parentWidth - childWidth + itemSpacing) / 2;
            }
        }
        return lastItemMargin;
    }

    private boolean isFirstItem(final View view, final RecyclerView parent) {
        return parent.getChildAdapterPosition(view) == 0;
    }

    private boolean isLastItem(final View view, final RecyclerView parent) {
        // The RecyclerView must have an adapter set when offsets are requested.
        final int itemCount = parent.getAdapter().getItemCount();
        return parent.getChildAdapterPosition(view) == (itemCount - 1);
    }

    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view,
            @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
        // The default implementation zeroes the rect, so items other than the first keep a left
        // offset of 0.
        super.getItemOffsets(outRect, view, parent, state);
        if (isFirstItem(view, parent)) {
            outRect.left = edgeMargin;
        }
        // A single-item list gets both the edge margin and the last-item margin.
        if (isLastItem(view, parent)) {
            outRect.right = computeLastItemMargin(view, parent);
        } else {
            outRect.right = itemSpacing;
        }
    }
}

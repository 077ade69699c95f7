/*
 * Reserves room above the first row of each group and draws group headers over the list. Adjacent
 * rows belong to one group while StickyHeaderCallback.getHeaderText returns the same text for
 * them. getItemOffsets reserves headerHeight above each group's first row. onDrawOver then pins
 * the header of the top visible row at the top, pushes it up as the next group's first row comes
 * near, and draws the other visible groups' headers in their reserved space. Header views are
 * built once per text and cached until invalidate().
 */
package stickyheader;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import stickylistener.StickyHeaderCallback;

/**
 * Draws each group's header above the first row of the group, and keeps the header of the group at
 * the top of the list pinned there until the next group's header pushes it out. Rows of one group
 * share the same header text (StickyHeaderCallback).
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeaderCallback callback;
    private final int headerHeight;
    private final int headerBackground;
    /**
     * Measured and laid-out header views keyed by header text, so groups with equal text share one
     * view, even far apart; each keeps the list width it had when made until invalidate() clears
     * the map.
     */
    private final Map<String, View> headerViews = new HashMap<>();
    /**
     * Set by getItemOffsets so that invalidate() can ask the list to redo its decorations; it
     * stays null until the first layout pass.
     */
    private RecyclerView attachedTo;

    private StickyHeaderDecoration(StickyHeaderCallback callback, int headerHeight, int headerBackground) {
        this.callback = callback;
        this.headerHeight = headerHeight;
        this.headerBackground = headerBackground;
    }

    public static final class Builder {
        private final StickyHeaderCallback callback;
        /**
         * Height and background stay 0 unless set; a 0 height reserves no room, and colour 0 is
         * transparent.
         */
        private int headerHeight;
        private int headerBackground;

        private Builder(StickyHeaderCallback callback) {
            this.callback = callback;
        }

        public static Builder create(StickyHeaderCallback callback) {
            return new Builder(callback);
        }

        public Builder setHeaderHeight(int height) {
            this.headerHeight = height;
            return this;
        }

        public Builder setHeaderBackground(int color) {
            this.headerBackground = color;
            return this;
        }

        public StickyHeaderDecoration build() {
            return new StickyHeaderDecoration(callback, headerHeight, headerBackground);
        }
    }

    /** The headers are made again (their rows changed). */
    public void invalidate() {
        // With the cache empty, headerView creates, measures and lays out each header again on the
        // next draw.
        headerViews.clear();
        if (attachedTo != null) {
            attachedTo.invalidateItemDecorations();
        }
    }

    private boolean isFirstInGroup(int position) {
        // Position 0 opens the first group whatever its text; getItemOffsets checks the text
        // itself, so a row 0 with null text still gets no room.
        if (position == 0) {
            return true;
        }
        String text = callback.getHeaderText(position);
        // A null text never starts a group; otherwise a change from the row above does. For texts
        // A, A, B this is true only at positions 0 and 2.
        return text != null && !TextUtils.equals(text, callback.getHeaderText(position - 1));
    }

    private View headerView(RecyclerView parent, int position) {
        String text = callback.getHeaderText(position);
        if (text == null) {
            return null;
        }
        View view = headerViews.get(text);
        if (view == null) {
            view = callback.createHeaderView(position);
            if (view == null) {
                return null;
            }
            view.setBackgroundColor(headerBackground);
            // The view is never attached to a window, so it is measured and laid out by hand, to
            // the list width and headerHeight, before it can be drawn.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, parent.getWidth(), headerHeight);
            headerViews.put(text, view);
        }
        return view;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        attachedTo = parent;
        int position = parent.getChildAdapterPosition(view);
        // Only the first row of a group with a non-null text gets headerHeight of top offset,
        // which is the space onDrawOver later draws into.
        if (position != RecyclerView.NO_POSITION && callback.getHeaderText(position) != null && isFirstInGroup(position)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int count = parent.getChildCount();
        // Bottom edge of the pinned header; a header that would start above it is not drawn, so
        // the two never overlap.
        int pinnedBottom = headerHeight;
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // Only the first child counts as the top row; if it has no adapter position, nothing
            // is pinned on this pass.
            if (i == 0) {
                // The header of the group at the top stays pinned, pushed up by the next group.
                View pinned = headerView(parent, position);
                if (pinned != null) {
                    int top = 0;
                    if (i + 1 < count) {
                        View next = parent.getChildAt(i + 1);
                        int nextPosition = parent.getChildAdapterPosition(next);
                        if (nextPosition != RecyclerView.NO_POSITION && isFirstInGroup(nextPosition)) {
                            // The next header sits at next.getTop() - headerHeight, so the pinned
                            // one ends there. With headerHeight 40 and next.getTop() 60, top =
                            // min(0, -20) = -20: the pinned header spans -20..20 and the next one
                            // 20..60. The min keeps it at 0 while the next group is further down.
                            top = Math.min(0, next.getTop() - headerHeight - headerHeight);
                        }
                    }
                    draw(canvas, pinned, top);
                    pinnedBottom = top + headerHeight;
                }
            } else if (isFirstInGroup(position)) {
                View header = headerView(parent, position);
                if (header != null && child.getTop() - headerHeight >= pinnedBottom) {
                    draw(canvas, header, child.getTop() - headerHeight);
                }
            }
        }
    }

    /**
     * The header is drawn at the canvas origin, so the canvas is moved to top and restored after,
     * keeping the shift out of later drawing.
     */
    private static void draw(Canvas canvas, View header, int top) {
        canvas.save();
        canvas.translate(0, top);
        header.draw(canvas);
        canvas.restore();
    }
}

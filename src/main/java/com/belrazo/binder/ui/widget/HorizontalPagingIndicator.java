/*
 * setItemCount sets the number of dots and clamps the selection, while attachToRecyclerView moves
 * the selection as the list scrolls. Both write itemCount and selected, which onMeasure and onDraw
 * read to size the view and paint the dots centred in it. The scroll tracking only acts once
 * setItemCount has given more than one dot, so the count should be set before scrolling matters.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * A row of dots under a horizontally scrolling list (quick links): one dot per page, the current
 * one highlighted; once attached to the list it follows its scroll position.
 */
public class HorizontalPagingIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int activeColor;
    private final int inactiveColor;
    private final float radius;
    private final float gap;
    private int itemCount;
    private int selected;

    public HorizontalPagingIndicator(Context context) {
        this(context, null);
    }

    public HorizontalPagingIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The radius is 3 dp and the gap between dots 8 dp; at density 2.0 these are 6 px and 16
        // px.
        radius = 3 * density;
        gap = 8 * density;
        activeColor = ThemeColors.getColor(context, R.attr.colorPrimary, 0xFF3F51B5);
        inactiveColor = ThemeColors.getColor(context, R.attr.colorOutlineVariant, 0xFFBDBDBD);
    }

    /** The number of dots and the highlighted one. */
    public void setItemCount(int count, int selectedIndex) {
        itemCount = Math.max(0, count);
        // Clamps to 0..count-1; with zero items the upper bound is -1 and the outer max makes it
        // 0. For example, (5, 9) selects 4 and (5, -2) selects 0.
        selected = Math.max(0, Math.min(selectedIndex, itemCount - 1));
        requestLayout();
        invalidate();
    }

    /** Highlights the dot matching how far the list is scrolled (first dot at the start, last at the end). */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // This is how far the list can scroll; zero or less means all of it fits and there
                // is nothing to follow.
                int range = rv.computeHorizontalScrollRange() - rv.computeHorizontalScrollExtent();
                if (itemCount <= 1 || range <= 0) {
                    return;
                }
                // Maps scroll progress to the nearest dot: an offset of 300 within a range of 600
                // with 5 dots gives 0.5 × 4 = 2, the middle dot.
                float fraction = rv.computeHorizontalScrollOffset() / (float) range;
                int index = Math.round(fraction * (itemCount - 1));
                if (index != selected) {
                    selected = index;
                    invalidate();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Dots plus the gaps between them: at density 2.0, 4 dots are 4 × 12 + 3 × 16 = 96 px
        // wide, and the height is one 12 px diameter plus 8 dp (16 px) of room, i.e. 28 px plus
        // padding.
        int width = (int) Math.ceil(itemCount * 2 * radius + Math.max(0, itemCount - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()))
                + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or smaller size from the parent take precedence over this one.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemCount <= 0) {
            return;
        }
        float total = itemCount * 2 * radius + (itemCount - 1) * gap;
        // Starts at the first dot's centre, with the row centred: width 200 and total 96 give (200
        // − 96) / 2 + 6 = 58.
        float x = (getWidth() - total) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < itemCount; i++) {
            paint.setColor(i == selected ? activeColor : inactiveColor);
            canvas.drawCircle(x, y, radius, paint);
            // Each step is one diameter plus one gap, 28 px at density 2.0.
            x += 2 * radius + gap;
        }
    }
}

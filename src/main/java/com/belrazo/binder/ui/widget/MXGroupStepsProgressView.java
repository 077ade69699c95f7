/*
 * Draws a thin horizontal bar split into equal rounded segments, one per required approval,
 * filling the first done ones. setProgress and setState only store values and invalidate; onDraw
 * reads done, total and state each time it runs, so the calls can come in any order. A state of
 * 100 fills with the tertiary colour, and any other value fills with the primary colour. Unfilled
 * segments use the outline-variant colour.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * The progress of a step group (several assignees, some required): one segment per required
 * approval, the done ones filled; state 200 = in progress (primary colour), 100 = completed.
 */
public class MXGroupStepsProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF segment = new RectF();
    /**
     * Space between neighbouring segments: 3dp, converted to pixels once in the constructor.
     */
    private final float gap;
    private int done;
    private int total;
    /**
     * Starts at 200, so a view that never gets setState fills with the primary colour.
     */
    private int state = 200;

    public MXGroupStepsProgressView(Context context) {
        this(context, null);
    }

    public MXGroupStepsProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        gap = 3 * getResources().getDisplayMetrics().density;
    }

    /** {@code done} of {@code total} segments are filled. */
    public void setProgress(int done, int total) {
        // Clamps both values, so done always stays in 0..total. For example, setProgress(5, 3)
        // stores 3 of 3, setProgress(-1, 3) stores 0 of 3, and a negative total becomes 0, which
        // draws nothing.
        this.total = Math.max(0, total);
        this.done = Math.max(0, Math.min(done, this.total));
        invalidate();
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    /** The state setState stored: 200 in progress, 100 completed. */
    public int getState() {
        return state;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 4dp-high bar plus vertical padding. resolveSize lets an exact or at-most
        // height from the parent override it.
        int height = (int) Math.ceil(4 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (total <= 0) {
            return;
        }
        Context context = getContext();
        int filled = state == 100
                ? ThemeColors.getColor(context, R.attr.colorTertiary, 0xFF2E7D32)
                : ThemeColors.getColor(context, R.attr.colorPrimary, 0xFF3F51B5);
        int empty = ThemeColors.getColor(context, R.attr.colorOutlineVariant, 0xFFE0E0E0);
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Total gaps (total - 1) are taken out first, then the rest is shared. With 100px of
        // width, a 3px gap and total 3, each = (100 - 6) / 3 ≈ 31.3px.
        float each = (width - gap * (total - 1)) / total;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // Half the bar's height as the corner radius gives each segment fully round ends.
        float radius = (bottom - top) / 2f;
        for (int i = 0; i < total; i++) {
            paint.setColor(i < done ? filled : empty);
            segment.set(left, top, left + each, bottom);
            canvas.drawRoundRect(segment, radius, radius, paint);
            left += each + gap;
        }
    }
}

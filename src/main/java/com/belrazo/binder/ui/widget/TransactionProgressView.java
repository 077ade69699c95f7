/*
 * Draws a circular progress ring: a full track oval, then an arc whose sweep is the share
 * progressNum / maxNum of 360 degrees, starting at startAngle. Each setter stores its value and
 * invalidates, and onDraw computes the sweep from the current pair each time. setStatus also
 * recolours the arc at once by choosing a theme colour for the status.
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
 * The ring of an action's progress: the share of completed steps drawn as an arc from the start
 * angle, coloured by the action's state (in progress, done, cancelled).
 */
public class TransactionProgressView extends View {

    public enum Status {
        PROGRESS,
        DONE,
        CANCEL
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Zero by default, so nothing but the track is drawn until setMaxNum gets a positive value.
     */
    private int maxNum;
    private int progressNum;
    /**
     * Defaults to 0, which in Canvas angles is the rightmost point of the oval. Positive sweeps go
     * clockwise from there.
     */
    private float startAngle;
    private Status status = Status.PROGRESS;

    public TransactionProgressView(Context context) {
        this(context, null);
    }

    public TransactionProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Track and arc share one 3dp stroke width, so the arc lies exactly over the track.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(ThemeColors.getColor(context, R.attr.colorOutlineVariant, 0xFFE0E0E0));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        // Only the arc gets round caps, so its ends are rounded while the track stays a plain
        // closed ring.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        applyStatusColor();
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = Math.max(0, maxNum);
        invalidate();
    }

    public void setProgressNum(int progressNum) {
        this.progressNum = Math.max(0, progressNum);
        invalidate();
    }

    /** Where the arc starts, in degrees (-90 = top). */
    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setStatus(Status status) {
        // Null falls back to PROGRESS, so applyStatusColor's switch always has a value.
        this.status = status == null ? Status.PROGRESS : status;
        applyStatusColor();
        invalidate();
    }

    private void applyStatusColor() {
        Context context = getContext();
        switch (status) {
            case DONE:
                arcPaint.setColor(ThemeColors.getColor(context, R.attr.colorTertiary, 0xFF2E7D32));
                break;
            case CANCEL:
                arcPaint.setColor(ThemeColors.getColor(context, R.attr.colorOutline, 0xFF9E9E9E));
                break;
            // PROGRESS, and so also the fallback for a null status, uses the primary colour.
            default:
                arcPaint.setColor(ThemeColors.getColor(context, R.attr.colorPrimary, 0xFF3F51B5));
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting the oval by half the stroke keeps the whole stroke inside the padded area
        // instead of cutting it off at the edges.
        float inset = trackPaint.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, trackPaint);
        // For example, max 4 and progress 3 gives 270 degrees. Progress 6 is capped at max, giving
        // a full 360. A max of 0 gives 0, which avoids dividing by zero and draws no arc.
        float sweep = maxNum <= 0 ? 0f : 360f * Math.min(progressNum, maxNum) / maxNum;
        if (sweep > 0f) {
            canvas.drawArc(bounds, startAngle, sweep, false, arcPaint);
        }
    }
}

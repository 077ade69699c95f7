// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): the base
// of the charts with an x axis and y axes. It works out the value ranges, maps values to pixels
// and draws the grid, the axis lines and the axis labels; the subclass draws the series.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

public abstract class BarLineChartBase extends Chart {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDrawGridBackground = false;
    private boolean mHighlightPerDrag = true;
    private int mMaxVisibleValueCount = 100;
    protected float mXMin, mXMax, mYMin, mYMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Dragging, scaling and pinch zoom are settings only: these charts show the whole range. */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        // Stored only; the library moves the highlight along with a drag when this is on.
        mHighlightPerDrag = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Values are written beside the entries only while there are fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleValueCount = count;
    }

    protected boolean shouldDrawValues() {
        return mData.getEntryCount() < mMaxVisibleValueCount;
    }

    /** Half the room an entry takes on the x axis (bars are wider than points). */
    protected float xSpace() {
        return 0f;
    }

    private void computeRanges() {
        mXMin = mData.getXMin() - xSpace();
        mXMax = mData.getXMax() + xSpace();
        if (mXMax == mXMin) {
            mXMin -= 1f;
            mXMax += 1f;
        }
        float dataMin = mData.getYMin();
        float dataMax = mData.getYMax();
        // Both y axes use the left axis's range, minimum and spaces, whereas the library works out
        // each axis from the data sets that depend on it.
        YAxis axis = mAxisLeft;
        float range = Math.abs(dataMax - dataMin);
        // With all values equal, the space above and below is scaled by the value (50 with
        // spaceTop 10 gives a top of 55), unlike the library, which first widens the range to
        // min−1..max+1 (top 51.2).
        if (range == 0f) {
            range = Math.max(1f, Math.abs(dataMax));
        }
        mYMin = axis.isAxisMinCustom() ? axis.getAxisMinimum() : dataMin - range * axis.getSpaceBottom() / 100f;
        mYMax = dataMax + range * axis.getSpaceTop() / 100f;
        if (mYMax <= mYMin) {
            mYMax = mYMin + 1f;
        }
    }

    protected float xToPixel(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    protected float yToPixel(float y) {
        return mContent.bottom - (y - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    @Override
    protected void computeContentOffsets(RectF content) {
        computeRanges();
        mTextPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        if (mAxisLeft.isEnabled() && mAxisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            content.left += widestLabel(mAxisLeft) + dp(mAxisLeft.getXOffset() + 5f);
        }
        mTextPaint.setTextSize(dp(mAxisRight.getTextSize()));
        if (mAxisRight.isEnabled() && mAxisRight.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            content.right -= widestLabel(mAxisRight) + dp(mAxisRight.getXOffset() + 5f);
        }
        if (mXAxis.isEnabled()) {
            mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
            float labelHeight = mTextPaint.getFontSpacing() + dp(mXAxis.getYOffset());
            XAxis.XAxisPosition position = mXAxis.getPosition();
            if (position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTH_SIDED) {
                content.bottom -= labelHeight;
            }
            if (position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED) {
                content.top += labelHeight;
            }
        }
        // half a label of room, so the first and last labels are not cut off
        content.top += mTextPaint.getFontSpacing() / 2f;
    }

    private float widestLabel(YAxis axis) {
        float[] values = axis.computeLabelValues(mYMin, mYMax);
        float step = values.length > 1 ? values[1] - values[0] : 0f;
        float widest = 0f;
        for (float v : values) {
            widest = Math.max(widest, mTextPaint.measureText(axis.getFormattedLabel(v, step)));
        }
        return widest;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawXAxis(canvas);
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
        canvas.save();
        canvas.clipRect(mContent.left, mContent.top - dp(30f), mContent.right, mContent.bottom);
        drawData(canvas);
        canvas.restore();
    }

    /** Draws the series, their value texts and the highlight. */
    protected abstract void drawData(Canvas canvas);

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        float[] values = mXAxis.computeLabelValues(mXMin + xSpace(), mXMax - xSpace());
        float step = values.length > 1 ? values[1] - values[0] : 0f;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1f));
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        boolean bottom = mXAxis.getPosition() != XAxis.XAxisPosition.TOP
                && mXAxis.getPosition() != XAxis.XAxisPosition.TOP_INSIDE;
        for (float v : values) {
            float x = xToPixel(v);
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(mXAxis.getGridColor());
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                String label = mXAxis.getFormattedLabel(v, step);
                float y = bottom ? mContent.bottom + dp(mXAxis.getYOffset()) - mTextPaint.ascent()
                        : mContent.top - dp(mXAxis.getYOffset()) - mTextPaint.descent();
                canvas.drawText(label == null ? "" : label, x, y, mTextPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(mXAxis.getAxisLineColor());
            float y = bottom ? mContent.bottom : mContent.top;
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        float[] values = axis.computeLabelValues(mYMin, mYMax);
        float step = values.length > 1 ? values[1] - values[0] : 0f;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1f));
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        mTextPaint.setColor(axis.getTextColor());
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        boolean alignRight = left == outside;
        mTextPaint.setTextAlign(alignRight ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float edge = left ? mContent.left : mContent.right;
        float gap = dp(axis.getXOffset() + 5f);
        float labelX = alignRight ? edge - gap : edge + gap;
        for (float v : values) {
            float y = yToPixel(v);
            // Only the left axis draws grid lines; in the library the right axis draws its own
            // when its grid lines are on.
            if (left && axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
            // Labels are drawn even when the axis's labels are turned off, unlike the library,
            // which then skips them.
            canvas.drawText(axis.getFormattedLabel(v, step), labelX,
                    y - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setColor(axis.getAxisLineColor());
            canvas.drawLine(edge, mContent.top, edge, mContent.bottom, mPaint);
        }
    }
}

// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): draws
// the entries of its data set as slices of a circle (a ring where it has a hole), each with its
// label and value, the centre text in the hole; a drag turns the pie, a tap picks a slice.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the pie, its hole, labels and centre text directly on the canvas with the library's
 * defaults (rotation 270, hole 50 percent, transparent circle 55 percent, white 13 dp entry
 * labels), where the library uses a renderer and a touch listener.
 */
public class PieChart extends Chart {

    private boolean mUsePercentValues = false;
    private CharSequence mCenterText = "";
    private boolean mDrawCenterText = true;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;
    private final RectF mCircleBox = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    /** Whether the values are shown as percentages of the whole. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    /** Radius of the hole, in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        // A negative angle stays negative here (-90 gives -90), whereas the library normalises
        // every angle into 0 to 360 (-90 gives 270); onDrag adds 360 before calling this.
        mRotationAngle = angle % 360f;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    /** Size of the slice labels in dp. */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
    }

    private IPieDataSet dataSet() {
        return ((PieData) mData).getDataSet();
    }

    private float shift(IPieDataSet set) {
        return dp(set instanceof PieDataSet ? ((PieDataSet) set).getSelectionShift() : 0f);
    }

    @Override
    protected List<LegendEntry> legendEntries() {
        List<LegendEntry> entries = new ArrayList<>();
        IPieDataSet set = dataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            entries.add(new LegendEntry(set.getEntryForIndex(i).getLabel(), set.getColor(i)));
        }
        return entries;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        IPieDataSet set = dataSet();
        float sum = ((PieData) mData).getYValueSum();
        float radius = Math.min(mContent.width(), mContent.height()) / 2f - shift(set);
        if (radius <= 0f || sum <= 0f) {
            return;
        }
        float cx = mContent.centerX();
        float cy = mContent.centerY();
        mCircleBox.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float holeRadius = mDrawHole ? radius * mHoleRadiusPercent / 100f : 0f;
        float sliceSpace = dp(set instanceof PieDataSet ? ((PieDataSet) set).getSliceSpace() : 0f);

        float angle = mRotationAngle;
        float[] starts = new float[set.getEntryCount()];
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getValue() / sum * 360f * mPhaseY;
            starts[i] = angle;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(sliceBox(i, angle, sweep, set), angle, sweep, true, mPaint);
            angle += sweep;
        }
        // the gaps between the slices, drawn over their edges in the hole's colour
        if (sliceSpace > 0f && set.getEntryCount() > 1) {
            // The library leaves real gaps by shortening each slice's sweep; this stub paints
            // strokes of the hole colour along the slice edges, so the gaps show the hole colour,
            // not what lies behind the chart.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(sliceSpace);
            mPaint.setColor(mHoleColor);
            for (float start : starts) {
                double a = Math.toRadians(start);
                canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * (radius + shift(set)),
                        cy + (float) Math.sin(a) * (radius + shift(set)), mPaint);
            }
        }

        if (mDrawHole) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mTransparentCircleColor);
            mPaint.setAlpha(mTransparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * mTransparentCircleRadiusPercent / 100f, mPaint);
            mPaint.setAlpha(255);
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, holeRadius, mPaint);
        }

        // labels and values in the middle of each slice
        angle = mRotationAngle;
        float labelRadius = mDrawHole ? (radius + holeRadius) / 2f : radius * 0.7f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = e.getValue() / sum * 360f * mPhaseY;
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) Math.cos(mid) * labelRadius;
            float y = cy + (float) Math.sin(mid) * labelRadius;
            float value = mUsePercentValues ? e.getValue() / sum * 100f : e.getValue();
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(dp(set.getValueTextSize()));
            mTextPaint.setColor(set.getValueTextColor());
            canvas.drawText(formatValue(set, value), x, y - mTextPaint.ascent() / 2f, mTextPaint);
            if (e.getLabel() != null) {
                mTextPaint.setTextSize(dp(mEntryLabelTextSize));
                mTextPaint.setColor(mEntryLabelColor);
                canvas.drawText(e.getLabel(), x, y + mTextPaint.ascent(), mTextPaint);
            }
            angle += sweep;
        }

        if (mDrawHole && mDrawCenterText && mCenterText.length() > 0) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(dp(12f));
            mTextPaint.setColor(Color.BLACK);
            // The centre text is drawn as one line of 12 dp black text; the library lays it out
            // with a StaticLayout, so it wraps and breaks lines inside the hole.
            canvas.drawText(mCenterText, 0, mCenterText.length(), cx,
                    cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
        }
    }

    // The pie's box, moved out along the slice's middle where the slice is highlighted.
    private RectF sliceBox(int index, float start, float sweep, IPieDataSet set) {
        RectF box = new RectF(mCircleBox);
        if (mHighlight != null && mHighlight.getEntryIndex() == index) {
            double mid = Math.toRadians(start + sweep / 2f);
            box.offset((float) Math.cos(mid) * shift(set), (float) Math.sin(mid) * shift(set));
        }
        return box;
    }

    private float angleOf(float x, float y) {
        double degrees = Math.toDegrees(Math.atan2(y - mCircleBox.centerY(), x - mCircleBox.centerX()));
        return (float) ((degrees + 360.0) % 360.0);
    }

    /** The slice under the touch, outside the hole. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        float radius = mCircleBox.width() / 2f;
        double distance = Math.hypot(x - mCircleBox.centerX(), y - mCircleBox.centerY());
        if (radius <= 0f || distance > radius || (mDrawHole && distance < radius * mHoleRadiusPercent / 100f)) {
            return null;
        }
        IPieDataSet set = dataSet();
        float sum = ((PieData) mData).getYValueSum();
        float touched = (angleOf(x, y) - mRotationAngle + 720f) % 360f;
        float start = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getValue() / sum * 360f;
            if (touched >= start && touched < start + sweep) {
                return new Highlight(i, set.getEntryForIndex(i).getValue(), 0, i);
            }
            start += sweep;
        }
        return null;
    }

    /** A drag turns the pie by the angle that the finger moved around its centre. */
    @Override
    protected boolean onDrag(float x, float y, float dx, float dy) {
        if (!mRotationEnabled || mCircleBox.isEmpty()) {
            return false;
        }
        float before = angleOf(x + dx, y + dy);
        float after = angleOf(x, y);
        setRotationAngle(mRotationAngle + after - before + 360f);
        invalidate();
        return true;
    }
}

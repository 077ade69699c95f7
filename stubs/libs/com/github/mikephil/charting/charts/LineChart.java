// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): draws
// each data set as a line through its points, with a circle on each point and its value above it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Unlike the library's LineChart, which hands drawing to a renderer and honours many more data set
 * options, this stub draws straight lines, circles and values itself and picks the touched point
 * by pixel distance, giving nothing beyond 40 dp.
 */
public class LineChart extends BarLineChartBase {

    public LineChart(Context context) {
        super(context);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IDataSet<?> set = mData.getDataSetByIndex(s);
            LineDataSet line = set instanceof LineDataSet ? (LineDataSet) set : null;
            int count = (int) Math.ceil(set.getEntryCount() * mPhaseX);
            Path path = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xToPixel(e.getX());
                float y = yToPixel(e.getY() * mPhaseY);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(line != null ? line.getLineWidth() : 1f));
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(path, mPaint);

            float radius = dp(line != null ? line.getCircleRadius() : 4f);
            mTextPaint.setTextSize(dp(set.getValueTextSize()));
            mTextPaint.setColor(set.getValueTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xToPixel(e.getX());
                float y = yToPixel(e.getY() * mPhaseY);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(line != null ? line.getCircleColor() : set.getColor(i));
                // A circle is drawn on every point here, whereas the library lets a data set turn
                // circles off with setDrawCircles.
                canvas.drawCircle(x, y, radius, mPaint);
                if (line == null || line.isDrawCircleHoleEnabled()) {
                    // The hole is always white here; the library fills it with the data set's
                    // circle hole colour, which is only white by default.
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, radius / 2f, mPaint);
                }
                if (shouldDrawValues()) {
                    canvas.drawText(formatValue(set, e.getY()), x, y - radius - dp(3f), mTextPaint);
                }
            }
        }
        Entry e = mHighlight == null ? null : entryOf(mHighlight);
        if (e != null) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1f));
            mPaint.setColor(mData.getDataSetByIndex(mHighlight.getDataSetIndex()).getHighLightColor());
            float x = xToPixel(e.getX());
            float y = yToPixel(e.getY());
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        }
    }

    /** The point nearest to the touch on the x axis, and of those the nearest on the y axis. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IDataSet<?> set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = Math.abs(xToPixel(e.getX()) - x);
                float dy = Math.abs(yToPixel(e.getY()) - y);
                if (dx < bestDx - 0.5f || (Math.abs(dx - bestDx) <= 0.5f && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    best = new Highlight(e.getX(), e.getY(), s, i);
                }
            }
        }
        return best != null && bestDx <= dp(40f) ? best : null;
    }
}

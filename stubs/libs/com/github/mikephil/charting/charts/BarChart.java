// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): draws
// each entry as a bar from the base line to its value, with the value above (or inside) the bar.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class BarChart extends BarLineChartBase {

    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    private float barWidth() {
        return mData instanceof BarData ? ((BarData) mData).getBarWidth() : 0.85f;
    }

    @Override
    protected float xSpace() {
        return barWidth() / 2f;
    }

    private RectF barRect(Entry e, float phaseY) {
        float half = barWidth() / 2f;
        float base = Math.max(0f, mYMin);
        float top = yToPixel(base + (e.getY() - base) * phaseY);
        float bottom = yToPixel(base);
        return new RectF(xToPixel(e.getX() - half), Math.min(top, bottom), xToPixel(e.getX() + half),
                Math.max(top, bottom));
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IDataSet<?> set = mData.getDataSetByIndex(s);
            mTextPaint.setTextSize(dp(set.getValueTextSize()));
            mTextPaint.setColor(set.getValueTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                RectF bar = barRect(e, mPhaseY);
                mPaint.setStyle(Paint.Style.FILL);
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(bar.left, mContent.top, bar.right, mContent.bottom, mPaint);
                }
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(bar, mPaint);
                if (mHighlight != null && mHighlight.getDataSetIndex() == s && mHighlight.getEntryIndex() == i) {
                    mPaint.setColor(set.getHighLightColor());
                    mPaint.setAlpha(120);
                    canvas.drawRect(bar, mPaint);
                    mPaint.setAlpha(255);
                }
                if (shouldDrawValues()) {
                    float y;
                    if (e.getY() >= 0) {
                        y = mDrawValueAboveBar ? bar.top - dp(4f) - mTextPaint.descent()
                                : bar.top + dp(4f) - mTextPaint.ascent();
                    } else {
                        y = mDrawValueAboveBar ? bar.bottom + dp(4f) - mTextPaint.ascent()
                                : bar.bottom - dp(4f) - mTextPaint.descent();
                    }
                    canvas.drawText(formatValue(set, e.getY()), bar.centerX(), y, mTextPaint);
                }
            }
        }
    }

    /** The bar under the touch. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IDataSet<?> set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                RectF bar = barRect(e, 1f);
                // Only a touch inside a bar's x span hits it, so a tap between bars selects
                // nothing; the library picks the nearest entry within its maximum highlight
                // distance.
                if (x >= bar.left && x <= bar.right && y >= mContent.top && y <= mContent.bottom) {
                    return new Highlight(e.getX(), e.getY(), s, i);
                }
            }
        }
        return null;
    }
}

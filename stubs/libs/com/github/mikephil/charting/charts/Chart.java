// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): the base
// of the chart views. It holds the data, lays out the legend and the description around the
// content area that the subclass draws its data into, animates, and turns taps into highlights
// that it reports to the listener.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart extends View {

    protected ChartData<?> mData;
    private Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private OnChartValueSelectedListener mSelectionListener;
    private boolean mTouchEnabled = true;
    private boolean mHighlightPerTap = true;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;
    protected Highlight mHighlight;
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    protected final RectF mContent = new RectF();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;

    public Chart(Context context) {
        super(context);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                return onDrag(e2.getX(), e2.getY(), dx, dy);
            }
        });
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Sets the data and shows it. */
    public void setData(ChartData<?> data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
    }

    public ChartData<?> getData() {
        return mData;
    }

    /** Shows the data again after it changed (after ChartData.notifyDataChanged). */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description description) {
        mDescription = description;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    /** How fast a fling slows down (0: at once, 1: never); kept for the gestures that fling. */
    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    /** Extra room (dp) around the content. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
        invalidate();
    }

    /** Highlights these entries (null or empty: none), without telling the listener. */
    public void highlightValues(Highlight[] highlights) {
        // Keeps only the first highlight, while the library keeps and draws all that are passed.
        mHighlight = highlights == null || highlights.length == 0 ? null : highlights[0];
        invalidate();
    }

    public void animateX(int durationMillis) {
        animate(durationMillis, Easing.EasingOption.Linear, true);
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        animate(durationMillis, easing, false);
    }

    private void animate(int durationMillis, final Easing.EasingOption easing, final boolean xAxis) {
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing::getInterpolation);
        animator.addUpdateListener(a -> {
            float phase = (float) a.getAnimatedValue();
            if (xAxis) {
                mPhaseX = phase;
            } else {
                mPhaseY = phase;
            }
            invalidate();
        });
        if (xAxis) {
            mPhaseX = 0f;
        } else {
            mPhaseY = 0f;
        }
        animator.start();
    }

    protected boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextSize(dp(12f));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        mContent.set(getPaddingLeft() + dp(mExtraLeft), getPaddingTop() + dp(mExtraTop),
                getWidth() - getPaddingRight() - dp(mExtraRight),
                getHeight() - getPaddingBottom() - dp(mExtraBottom));
        List<LegendEntry> entries = legendEntries();
        RectF legendBox = placeLegend(entries);
        computeContentOffsets(mContent);
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }
        drawContent(canvas);
        drawLegend(canvas, entries, legendBox);
        drawDescription(canvas);
    }

    /** Takes the room that axis labels need off the content rectangle. */
    protected void computeContentOffsets(RectF content) {
    }

    /** Draws the data into mContent. */
    protected abstract void drawContent(Canvas canvas);

    /** The highlight of the entry at this touch point, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    protected boolean onDrag(float x, float y, float dx, float dy) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasData()) {
            return super.onTouchEvent(event);
        }
        mGestures.onTouchEvent(event);
        return true;
    }

    private void onTap(float x, float y) {
        if (!mHighlightPerTap) {
            return;
        }
        Highlight h = getHighlightByTouchPoint(x, y);
        boolean same = h != null && mHighlight != null && h.getDataSetIndex() == mHighlight.getDataSetIndex()
                && h.getEntryIndex() == mHighlight.getEntryIndex();
        if (h == null || same) {
            mHighlight = null;
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            mHighlight = h;
            if (mSelectionListener != null) {
                IDataSet<?> set = mData.getDataSetByIndex(h.getDataSetIndex());
                mSelectionListener.onValueSelected(set.getEntryForIndex(h.getEntryIndex()), h);
            }
        }
        invalidate();
    }

    /** One legend line: a form in the colour and the label. */
    protected static final class LegendEntry {
        final String label;
        final int color;

        LegendEntry(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    /** One entry per data set; a pie lists its slices instead. */
    protected List<LegendEntry> legendEntries() {
        List<LegendEntry> entries = new ArrayList<>();
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<?> set = mData.getDataSetByIndex(i);
            // Uses only the set's first colour, while the library gives a set with several colours
            // one form per colour, with the label after the last.
            entries.add(new LegendEntry(set.getLabel(), set.getColor(0)));
        }
        return entries;
    }

    private float entryWidth(LegendEntry entry) {
        return dp(mLegend.getFormSize() + mLegend.getFormToTextSpace())
                + (entry.label == null ? 0f : mTextPaint.measureText(entry.label));
    }

    // Works out where the legend goes and, where it is drawn beside the chart, takes its room off
    // the content rectangle.
    private RectF placeLegend(List<LegendEntry> entries) {
        if (!mLegend.isEnabled() || entries.isEmpty()) {
            return null;
        }
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        float lineHeight = Math.max(mTextPaint.getFontSpacing(), dp(mLegend.getFormSize()));
        boolean horizontal = mLegend.getOrientation() == Legend.LegendOrientation.HORIZONTAL;
        float width = 0f;
        float height;
        if (horizontal) {
            float maxWidth = mContent.width() - 2 * dp(mLegend.getXOffset());
            float lineWidth = 0f;
            int lines = 1;
            for (LegendEntry entry : entries) {
                float w = entryWidth(entry);
                if (lineWidth > 0 && lineWidth + dp(mLegend.getXEntrySpace()) + w > maxWidth) {
                    lines++;
                    width = Math.max(width, lineWidth);
                    lineWidth = w;
                } else {
                    lineWidth += (lineWidth > 0 ? dp(mLegend.getXEntrySpace()) : 0f) + w;
                }
            }
            width = Math.max(width, lineWidth);
            height = lines * lineHeight;
        } else {
            for (LegendEntry entry : entries) {
                width = Math.max(width, entryWidth(entry));
            }
            height = entries.size() * lineHeight + (entries.size() - 1) * dp(mLegend.getYEntrySpace());
        }
        float xOff = dp(mLegend.getXOffset());
        float yOff = dp(mLegend.getYOffset());
        float left;
        switch (mLegend.getHorizontalAlignment()) {
            case RIGHT:
                left = mContent.right - xOff - width;
                break;
            case CENTER:
                left = mContent.centerX() - width / 2f;
                break;
            default:
                left = mContent.left + xOff;
        }
        float top;
        switch (mLegend.getVerticalAlignment()) {
            case TOP:
                top = mContent.top + yOff;
                break;
            case CENTER:
                top = mContent.centerY() - height / 2f;
                break;
            default:
                top = mContent.bottom - yOff - height;
        }
        RectF box = new RectF(left, top, left + width, top + height);
        if (!mLegend.isDrawInsideEnabled()) {
            if (horizontal && mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
                mContent.bottom -= height + 2 * yOff;
            } else if (horizontal && mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                mContent.top += height + 2 * yOff;
            } else if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
                mContent.right -= width + 2 * xOff;
            } else if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                mContent.left += width + 2 * xOff;
            }
        }
        return box;
    }

    private void drawLegend(Canvas canvas, List<LegendEntry> entries, RectF box) {
        if (box == null) {
            return;
        }
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        mTextPaint.setColor(mLegend.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float lineHeight = Math.max(mTextPaint.getFontSpacing(), dp(mLegend.getFormSize()));
        boolean horizontal = mLegend.getOrientation() == Legend.LegendOrientation.HORIZONTAL;
        float x = box.left;
        float y = box.top;
        for (LegendEntry entry : entries) {
            float w = entryWidth(entry);
            if (horizontal && x > box.left && x + w > box.right + 1f) {
                x = box.left;
                y += lineHeight;
            }
            drawForm(canvas, x, y + lineHeight / 2f, entry.color);
            if (entry.label != null) {
                canvas.drawText(entry.label, x + dp(mLegend.getFormSize() + mLegend.getFormToTextSpace()),
                        y + lineHeight / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
            }
            if (horizontal) {
                x += w + dp(mLegend.getXEntrySpace());
            } else {
                y += lineHeight + dp(mLegend.getYEntrySpace());
            }
        }
    }

    private void drawForm(Canvas canvas, float x, float centerY, int color) {
        float size = dp(mLegend.getFormSize());
        mPaint.setColor(color);
        switch (mLegend.getForm()) {
            case NONE:
            case EMPTY:
                break;
            case LINE:
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dp(3f));
                canvas.drawLine(x, centerY, x + size, centerY, mPaint);
                break;
            case CIRCLE:
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x + size / 2f, centerY, size / 2f, mPaint);
                break;
            default:
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, centerY - size / 2f, x + size, centerY + size / 2f, mPaint);
        }
    }

    private void drawDescription(Canvas canvas) {
        if (!mDescription.isEnabled() || mDescription.getText() == null) {
            return;
        }
        mTextPaint.setTextSize(dp(mDescription.getTextSize()));
        mTextPaint.setColor(mDescription.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription.getText(),
                getWidth() - getPaddingRight() - dp(mDescription.getXOffset()),
                getHeight() - getPaddingBottom() - dp(mDescription.getYOffset()), mTextPaint);
    }

    /** The value text of an entry, through the data set's formatter where it has one. */
    protected String formatValue(IDataSet<?> set, float value) {
        return set.getValueFormatter() != null ? set.getValueFormatter().getFormattedValue(value)
                : DEFAULT_FORMATTER.getFormattedValue(value);
    }

    private static final com.github.mikephil.charting.formatter.ValueFormatter DEFAULT_FORMATTER =
            new com.github.mikephil.charting.formatter.ValueFormatter();

    protected Entry entryOf(Highlight h) {
        IDataSet<?> set = mData.getDataSetByIndex(h.getDataSetIndex());
        return set == null || h.getEntryIndex() >= set.getEntryCount() ? null : set.getEntryForIndex(h.getEntryIndex());
    }
}

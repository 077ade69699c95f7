/*
 * Keeps a rolling window of non-negative amplitudes and draws them as round-capped vertical bars,
 * starting at the right edge with the newest and moving left. addAmplitude trims the window to as
 * many bars as the current width holds. onDraw scales each value against the 16-bit peak to fit
 * the padded height. Changing the enabled state only triggers a redraw at a lower alpha.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.belrazo.mepsdk.R;

import java.util.ArrayDeque;
import java.util.Iterator;

import theme.ThemeColors;

/**
 * The live waveform of a recording: one vertical bar per amplitude reported by the recorder
 * (16-bit peaks, 0..32768), newest at the right, centred on the middle line. Disabled, the bars
 * are drawn dimmed.
 */
public class WaveformView extends View {

    private static final float MAX_AMPLITUDE = 32768f;

    /**
     * Oldest first, newest last; onDraw reads it back to front.
     */
    private final ArrayDeque<Integer> amplitudes = new ArrayDeque<>();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;
    private final float barGap;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        barWidth = 3 * density;
        barGap = 2 * density;
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setColor(ThemeColors.getColor(context, R.attr.colorPrimary, 0xFF1E88E5));
    }

    /** Adds the newest amplitude and redraws. */
    public void addAmplitude(int amplitude) {
        // Negative input is stored as 0, so it draws as the smallest dot.
        amplitudes.addLast(Math.max(0, amplitude));
        int capacity = capacity();
        while (amplitudes.size() > capacity) {
            amplitudes.removeFirst();
        }
        invalidate();
    }

    /** Forgets every amplitude. */
    public void clear() {
        amplitudes.clear();
        invalidate();
    }

    private int capacity() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Each bar takes barWidth + barGap pixels, so at density 1 a 300px inner width holds 300 /
        // 5 = 60 bars; before layout the width is 0, so up to 200 are kept.
        return width > 0 ? Math.max(1, (int) (width / (barWidth + barGap))) : 200;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float centre = getPaddingTop() + height / 2f;
        barPaint.setAlpha(isEnabled() ? 255 : 97);
        float x = getWidth() - getPaddingRight() - barWidth / 2f;
        Iterator<Integer> newestFirst = amplitudes.descendingIterator();
        while (newestFirst.hasNext() && x >= getPaddingLeft()) {
            // Half-height is the amplitude's share of the peak, capped at 1, times half the
            // height, but never less than half a bar width; with a 100px height, 16384 gives 25px
            // each way.
            float half = Math.max(barWidth / 2f, Math.min(1f, newestFirst.next() / MAX_AMPLITUDE) * height / 2f);
            canvas.drawLine(x, centre - half, x, centre + half, barPaint);
            x -= barWidth + barGap;
        }
    }
}

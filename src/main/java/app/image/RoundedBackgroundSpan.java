/*
 * Draws a text range as a filled rounded box, with the text inset by a horizontal padding on each
 * side, using the colour, radius and padding held in its fields.
 */
package app.image;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * A special Span which can be used in TextView. The Span set the round color background
 * to the special word in the specified TextView.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private int backgroundColor;
    private float cornerRadius;
    private int textColor;
    private int horizontalPadding;

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Draw the background
        RectF rect = new RectF(x, top, x + paint.measureText(text, start, end) + 2 * horizontalPadding, bottom);
        // The box spans the line's full top-to-bottom height; for text 50 pixels wide and a
        // padding of 8 it is 66 wide, the same width getSize reports.
        Paint bgPaint = new Paint();
        bgPaint.setColor(backgroundColor);
        bgPaint.setAntiAlias(true);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint);

        // Draw the text
        Paint textPaint = new Paint(paint);
        textPaint.setColor(textColor);
        // The copied paint keeps the caller's font settings without changing the caller's colour;
        // the text starts one padding in, on baseline y.
        canvas.drawText(text, start, end, x + horizontalPadding, y, textPaint);
    }


    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Widens the passed line metrics to at least this paint's, so the line is tall enough for
        // the text.
        if (fm != null) {
            final Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            fm.ascent = Math.min(fm.ascent, pfm.ascent);
            fm.descent = Math.max(fm.descent, pfm.descent);
            fm.top = Math.min(fm.top, pfm.top);
            fm.bottom = Math.max(fm.bottom, pfm.bottom);
        }
        return (int) (paint.measureText(text, start, end) + 2 * horizontalPadding);
    }
}

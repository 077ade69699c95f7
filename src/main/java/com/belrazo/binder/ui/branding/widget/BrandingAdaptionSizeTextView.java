/*
 * Shrinks its text after each draw until the text fits the width inside its padding, working on a
 * copy of the view's paint and then applying the found size in pixels.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

public class BrandingAdaptionSizeTextView extends BrandingTextView {
    private Paint paint;
    private float textSize;

    public BrandingAdaptionSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starting from the current size, drops one pixel per step while the measured text is wider
     * than the inner width minus 10, and never goes below 15. Example: inner width 200, text
     * measuring 230 at size 40 shrinks until it measures 190 or less. A null text or a width of
     * zero or less changes nothing.
     */
    private void fitTextToWidth(String text, int requiredWidth) {
        if(text == null || requiredWidth <= 0)
            return;

        // Measuring with a copy keeps the trial sizes off the view's own paint until setTextSize
        // applies the final one.
        paint = new Paint();
        paint.set(getPaint());

        int width = getWidth() - getPaddingLeft() - getPaddingRight();

        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        float textWidth = r.width();

        textSize = getTextSize();
        while (textWidth > (width - 10) && textSize > 15){
            textSize--;
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), r);
            textWidth = r.width();
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This runs after the view has drawn, so a new size shows on the next draw; before layout
        // the width is 0 and nothing is fitted.
        fitTextToWidth(getText().toString(), getWidth());
    }
}

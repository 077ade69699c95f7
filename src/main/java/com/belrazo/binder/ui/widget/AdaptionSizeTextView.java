/*
 * A text view that shrinks its text until the text's measured width fits its content width. The
 * size it has at construction is kept as the original. On every draw, a changed text first
 * restores that size, and then the size drops one pixel at a time until the text fits or the size
 * is no longer above 15 pixels.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AdaptionSizeTextView extends AppCompatTextView {

    /**
     * Size in pixels chosen by the most recent fit.
     */
    private float currentTextSize;

    /**
     * Size read in the constructor; restored whenever the text changes so a shorter text can grow
     * back.
     */
    private float originalTextSize;

    /**
     * Text seen at the previous draw, compared to detect a change.
     */
    private CharSequence lastText;

    private Paint measurePaint;

    public AdaptionSizeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        this.originalTextSize = super.getTextSize();
    }

    // Shrinks the text size one pixel at a time until the text fits the content width
    private void fitTextSize(String text, int viewWidth) {
        if (text != null && viewWidth > 0) {
            this.measurePaint = new Paint();
            this.measurePaint.set(super.getPaint());
            // Content width; the loop aims for 10 pixels less. For example, width 200 with
            // paddings of 8 gives 184, so shrinking continues while the text is wider than 174.
            int width = (super.getWidth() - super.getPaddingLeft()) - super.getPaddingRight();
            Rect rect = new Rect();
            this.measurePaint.getTextBounds(text, 0, text.length(), rect);
            int textWidth = rect.width();
            this.currentTextSize = super.getTextSize();
            while (textWidth > width - 10) {
                float f2 = this.currentTextSize;
                // The loop stops once the size is 15 or less, so it never shrinks below 15; a size
                // that starts at 14 is left as it is.
                if (!(f2 > 15.0f)) {
                    break;
                }
                this.currentTextSize = f2 - 1.0f;
                this.measurePaint.setTextSize(this.currentTextSize);
                this.measurePaint.getTextBounds(text, 0, text.length(), rect);
                textWidth = rect.width();
            }
            // Pixels, matching getTextSize.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.currentTextSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.equals(this.lastText, getText())) {
            this.lastText = getText();
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.originalTextSize);
        }
        // Fitting runs after super.onDraw, so a new size only shows on a later draw; a null text
        // would fail at toString.
        fitTextSize(this.lastText.toString(), super.getWidth());
    }
}

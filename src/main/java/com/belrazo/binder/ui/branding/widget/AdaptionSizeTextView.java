/*
 * Fits the text to the view's width each time it is drawn. A copy of the view's paint measures the
 * text, and the size drops one pixel at a time until the text is more than 10 px narrower than the
 * padded width or the size reaches 15 px. The result is then applied as the view's text size. The
 * paint and currentTextSize fields are overwritten on every call.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 *
 *  A TextView that shrinks its text size until the text fits the width of the view.
 *
 */
public class AdaptionSizeTextView extends AppCompatTextView {
    /**
     * Scratch paint, replaced by a fresh copy on every fit, so measuring at trial sizes never
     * changes the view's own paint.
     */
    private Paint paint;
    /**
     * Last size tried, in pixels. Each fit starts again from getTextSize(), so its value does not
     * carry over between draws.
     */
    private float currentTextSize;

    public AdaptionSizeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }


    //recalculate the textsize
    private void shrinkTextToFit(final String text, int widthOfView) {
        // Text is skipped when missing, and width when zero or negative, as it is before the first
        // layout.
        if (text == null || widthOfView<=0 ) {
            return;
        }
        paint = new Paint();
        paint.set(this.getPaint());
        // Available width is read from getWidth() again, not from the widthOfView parameter, minus
        // both horizontal paddings.
        int baseWidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.width();
        currentTextSize = this.getTextSize();
        // For example, with 200 px available and text 195 px wide at size 16, 195 > 190, so the
        // size becomes 15. The loop then stops because 15 is not above 15, even if the text is
        // still too wide. The size only ever goes down here.
        while (textWidth > baseWidth - 10) {
            if (!(currentTextSize > 15)) {
                break;
            }
            currentTextSize -= 1;
            paint.setTextSize(currentTextSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
            textWidth = bounds.width();
        }
        // Pixels match the unit returned by getTextSize(), so a fit that shrinks nothing reapplies
        // the same size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
        return;
    }

    /**
     * Adjusts the font size to fit the current width on every draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The text is drawn at the size in effect before this fit, so a reduced size shows on a
        // following draw.
        super.onDraw(canvas);
        CharSequence text = getText();
        this.shrinkTextToFit(text.toString(), getWidth());
    }


}

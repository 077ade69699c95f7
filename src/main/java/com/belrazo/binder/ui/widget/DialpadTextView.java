package com.belrazo.binder.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * This TextView measures its size from the tight bounds of its text, removing the dead space
 * around the glyphs.
 */
public class DialpadTextView extends AppCompatTextView {

    private Rect bounds = new Rect();

    private String text;

    public DialpadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Skips TextView drawing entirely, so no background, compound drawables or padding are drawn;
     * only the text is painted.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(final Canvas canvas) {
        // Offsetting by the bounds' left and top moves the tight glyph box to the view's origin.
        // Top is negative above the baseline, so -top places the baseline that far down.
        final Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // Draw the text
        canvas.drawText(text, -bounds.left, -bounds.top, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // draw uses the text and bounds captured here, so it shows the text as of the last measure
        // pass.
        text = getText().toString();
        final Paint paint = getPaint();
        // Get the bounds of the text, so we can remove the dead space
        paint.getTextBounds(text, 0, text.length(), bounds);

        // resolveSize keeps the parent's constraint: an EXACTLY spec wins, and an AT_MOST spec
        // caps the tight text size.
        int w = View.resolveSize(bounds.width(), widthMeasureSpec);
        int h = View.resolveSize(bounds.height(), heightMeasureSpec);

        setMeasuredDimension(w, h);
    }
}

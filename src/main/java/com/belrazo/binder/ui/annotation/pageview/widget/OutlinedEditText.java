/*
 * An EditText that draws its text twice on every frame: first as a stroke in the outline colour,
 * then filled in the font colour on top, which gives outlined text. The colours and stroke width
 * come from the setters, the stroke width starts at 5, and a missing font colour becomes black on
 * the first draw.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class OutlinedEditText extends EditText
{
    private Integer outlineColor;
    private Integer fontColor;
    private float strokeWidth=5;

    public OutlinedEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Paint paint = getPaint();

        // The outline pass is skipped when there is no outline colour, when it is
        // Integer.MIN_VALUE, or when the stroke width is zero or less.
        if(outlineColor != null && outlineColor != Integer.MIN_VALUE && this.strokeWidth > 0){
            // Draw outline
            this.setTextColor(outlineColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
        }

        if(fontColor == null){
            // The default is stored in the field, so later draws reuse black without checking
            // again.
            fontColor = Color.BLACK;
        }

        // Draw text
        setTextColor(fontColor);
        // getPaint returns the view's own paint, so the stroke style and width from the outline
        // pass would carry into the text pass unless reset here.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

    public void setFontColor(Integer fontColor) {
        this.fontColor = fontColor;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

}

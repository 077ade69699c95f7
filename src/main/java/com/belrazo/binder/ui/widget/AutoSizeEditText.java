package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A one-line field whose text shrinks to fit its width (down to half the size the layout gives it)
 * and grows back as it gets shorter, e.g. a long dialled number.
 */
public class AutoSizeEditText extends AppCompatEditText {

    private float maxTextSize;
    private final Paint measurePaint = new Paint();

    public AutoSizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void fitText() {
        if (maxTextSize <= 0) {
            // Called from the super constructor, before maxTextSize is known.
            return;
        }
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        CharSequence text = getText();
        if (available <= 0 || text == null) {
            return;
        }
        float minTextSize = maxTextSize / 2;
        float size = maxTextSize;
        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);
        while (size > minTextSize && measurePaint.measureText(text, 0, text.length()) > available) {
            size -= 1;
            measurePaint.setTextSize(size);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}

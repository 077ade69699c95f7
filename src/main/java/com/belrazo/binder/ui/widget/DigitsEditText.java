/*
 * Text field for digit entry that keeps the soft keyboard from showing. Suggestions are turned
 * off, focus does not open the keyboard, and after each focus change or touch the keyboard is
 * hidden if the input method is active for this view.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

public class DigitsEditText extends AutoSizeEditText {

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setShowSoftInputOnFocus(false);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // The default focus handling runs first, then any keyboard it brought up is hidden.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            // Hide keyboard if needed
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default touch handling runs first, and its result is returned unchanged after the
        // keyboard is hidden.
        boolean result = super.onTouchEvent(event);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            // Hide keyboard if needed
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
        return result;
    }
}

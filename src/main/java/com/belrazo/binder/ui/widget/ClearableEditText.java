/*
 * Single-line text field that shows a clear icon at its right end while focused with non-blank
 * text, and empties itself when that icon is tapped. The icon is the layout's right compound
 * drawable or a default resource, and it is swapped in and out of the right drawable slot. The
 * view is its own touch and focus listener, so listeners set by callers are only stored and are
 * called after its own handling.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.belrazo.mepsdk.R;

public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener {

    private Drawable clearIcon;
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        super.setSingleLine(true);
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.icon_clear);
        }
        // setCompoundDrawables draws the icon with the bounds it already has, so without this the
        // icon would have no size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // Registered through super because the overridden setters below only store the caller's
        // listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i,
                                          int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2,
                                      int i3) {
                // Text changes made while unfocused, such as a setText call from code, leave the
                // icon hidden.
                if (ClearableEditText.this.isFocused()) {
                    boolean visible = !isBlank(charSequence.toString());
                    setClearIconVisible(visible);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    /**
     * Whitespace-only text counts as blank, so "   " keeps the icon hidden.
     */
    private static boolean isBlank(String text) {
        return null == text || text.trim().length() == 0;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            boolean visible = !isBlank(getText().toString());
            setClearIconVisible(visible);
        } else {
            setClearIconVisible(false);
        }
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (getCompoundDrawables()[2] != null) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // A press counts when its x falls within one icon width of the right padding edge;
                // with width 400, right padding 16 and a 48-pixel icon, that is any x above 336.
                boolean tappedX = motionEvent.getX() > (getWidth() - getPaddingRight() - clearIcon
                        .getIntrinsicWidth());
                if (tappedX) {
                    // Clearing fires onTextChanged, which hides the icon while focused; returning
                    // true consumes the press, so the caller's listener never sees it.
                    setText("");
                    return true;
                }
            }
        }
        if (touchListener != null) {
            return touchListener.onTouch(view, motionEvent);
        } else {
            return false;
        }
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable x = (visible ? clearIcon : null);
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.focusChangeListener = onFocusChangeListener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener t) {
        this.touchListener = t;
    }

    public void setOnEventListener(OnEventListener l) {

    }

    public interface OnEventListener {}
}

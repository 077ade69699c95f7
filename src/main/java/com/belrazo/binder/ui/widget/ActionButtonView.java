package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

/**
 * The text button a screen puts in its toolbar as a menu item's action view (Save, Next, Done...).
 * It is borderless, and greyed out while disabled.
 */
public class ActionButtonView extends MaterialButton {

    public ActionButtonView(Context context) {
        this(context, null);
    }

    public ActionButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.borderlessButtonStyle);
    }

    public ActionButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAllCaps(false);
    }
}

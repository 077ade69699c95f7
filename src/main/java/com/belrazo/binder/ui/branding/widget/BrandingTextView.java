/*
 * Text view whose text colour is the branding colour taken from ThemeManager.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.binder.core.branding.ThemeManager;

/**
 * A text view drawn in the branding color.
 */
public class BrandingTextView extends AppCompatTextView {

    public BrandingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set on every attach, so it replaces any text colour given in XML or set earlier.
        setTextColor(ThemeManager.getInstance().getBrandingColor());
    }
}

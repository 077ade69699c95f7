/*
 * Supplies the theme's normal color filter and normal text color to the hooks of the base text
 * view class, which decides when they are used; both values are fetched from the ThemeManager
 * singleton on each call.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.base.BrandingBgTextViewBase;

/**
 * A customized {@link BrandingBgTextViewBase} with fore-ground branding color
 */
public class BrandingFgTextView extends BrandingBgTextViewBase {

    public BrandingFgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return ThemeManager.getInstance().getNormalColorFilter();
    }

    @Override
    protected int getNormalTextColor() {
        return ThemeManager.getInstance().getNormalTextColor();
    }
}

/*
 * Image view whose applyColorFilter always sets the theme's normal color filter and shows disabled
 * state through alpha rather than a different filter; it replaces the base class's
 * applyColorFilter without calling it.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.base.BrandingBackgroundImageBase;

/**
 * A customized {@link BrandingBackgroundImageBase} with fore-ground branding color
 */
public class BrandingFgImageView extends BrandingBackgroundImageBase {

    public BrandingFgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void applyColorFilter() {
        setColorFilter(getNormalColorFilter());
        if (isEnabled()) {
            // 255 * 1.0f = 255, full opacity; a disabled view drops to 150 of 255, about 59
            // percent.
            setAlpha((int) (255 * 1.0f));
        } else {
            setAlpha(150);
        }
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return ThemeManager.getInstance().getNormalColorFilter();
    }
}

/*
 * Image view whose normal color filter is either a flat custom color set by callers or the theme
 * tint filter; applying the filter is left to the base class.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.base.BrandingBackgroundImageBase;

/**
 * A customized {@link BrandingBackgroundImageBase} with branding color
 */
public class BrandingImageView extends BrandingBackgroundImageBase {

    private LightingColorFilter customColorFilter;

    public BrandingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Declared public so callers outside the hierarchy can re-run the base class's application,
     * for example after setCustomEnableColor.
     */
    @Override
    public void applyColorFilter() {
        super.applyColorFilter();
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return customColorFilter != null ? customColorFilter : ThemeManager.getInstance().getTintColorFilter();
    }

    public void setCustomEnableColor(int accentColor) {
        // Multiplying by black and then adding the color turns every pixel's RGB into accentColor
        // while keeping its alpha.
        customColorFilter = new LightingColorFilter(Color.BLACK, accentColor);
    }
}

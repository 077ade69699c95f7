/*
 * Supplies BrandingBackgroundImageBase with the theme's branding colour filter from ThemeManager
 * and applies that filter to the view's background drawable.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.base.BrandingBackgroundImageBase;

public class BrandingBackgroundImageView extends BrandingBackgroundImageBase{
    public BrandingBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void applyColorFilter() {
        Drawable background = getBackground();
        // Without a background there is nothing to tint.
        if (background != null)
            background.setColorFilter(getNormalColorFilter());
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return ThemeManager.getInstance().getBrandingColorFilter();
    }
}

/*
 * Supplies BrandingButtonBase with ThemeManager's branding colour filter and uses the branding
 * colour itself as the normal text colour.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.base.BrandingButtonBase;

public class BrandingButton extends BrandingButtonBase {
    public BrandingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return ThemeManager.getInstance().getBrandingColorFilter();
    }

    @Override
    protected int getNormalTextColor() {
        return ThemeManager.getInstance().getBrandingColor();
    }
}

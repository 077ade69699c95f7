/*
 * Supplies BrandingBgTextViewBase with the branding foreground colour filter and text colour from
 * ThemeManager, and sets a rounded rectangle in the branding colour as the background each time
 * the view is attached to a window.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.base.BrandingBgTextViewBase;

public class BrandingBgTextView extends BrandingBgTextViewBase {
    public BrandingBgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds a new drawable on each call, using the theme's current branding colour and the corner
     * radius held by the base class.
     */
    protected Drawable getNormalBgDrawable() {
        GradientDrawable myGrad = new GradientDrawable();
        myGrad.setShape(GradientDrawable.RECTANGLE);
        myGrad.setColor(ThemeManager.getInstance().getBrandingColor());
        myGrad.setCornerRadius(cornerRadius);
        return myGrad;
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return ThemeManager.getInstance().getBrandingForegroundColorFilter();
    }

    @Override
    protected int getNormalTextColor() {
        return ThemeManager.getInstance().getBrandingForegroundColor();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This replaces any background set from layout or code before attach.
        this.setBackgroundDrawable(getNormalBgDrawable());
    }
}

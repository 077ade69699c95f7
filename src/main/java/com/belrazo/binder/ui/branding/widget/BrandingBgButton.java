/*
 * Gives BrandingBgButtonBase its backgrounds and text colours from ThemeManager: a rounded
 * rectangle in the branding colour for the normal state, the same shape darkened for the pressed
 * state, and the branding foreground colour for text. Each getter builds a new drawable from the
 * theme's current colour, so a later call picks up a changed theme.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.base.BrandingBgButtonBase;
import com.belrazo.util.ColorUtils;

public class BrandingBgButton extends BrandingBgButtonBase {
    public BrandingBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Drawable getNormalBgDrawable() {
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setColor(ThemeManager.getInstance().getBrandingColor());
        // cornerRadius comes from the base class.
        normalDrawable.setCornerRadius(cornerRadius);
        return normalDrawable;
    }

    @Override
    protected Drawable getPressedBgDrawalbe() {
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        // ColorUtils.darker is given the branding colour and a factor of 0.15.
        pressedDrawable.setColor(ColorUtils.darker(ThemeManager.getInstance().getBrandingColor(), 0.15f));
        pressedDrawable.setCornerRadius(cornerRadius);
        return pressedDrawable;
    }

    @Override
    protected int getNormalFgColor() {
        return ThemeManager.getInstance().getBrandingForegroundColor();
    }

    @Override
    protected int getPressedFgColor() {
        // The pressed text colour is the same as the normal one, so only the background changes on
        // press.
        return ThemeManager.getInstance().getBrandingForegroundColor();
    }
}

/*
 * Gives subclasses a button whose background and text colour switch between a normal and a pressed
 * look. Both are built from the four abstract getters when the view is attached to a window, and
 * the button is drawn at half opacity while disabled.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.belrazo.mepsdk.R;

/**
 * Base button filled with a branding color: the subclass gives the normal and pressed backgrounds
 * and text colors; cornerRadius is the radius they use. Disabled, it is drawn at half opacity.
 */
public abstract class BrandingBgButtonBase extends AppCompatButton
{
    protected float cornerRadius;

    public BrandingBgButtonBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        cornerRadius = getResources().getDimension(R.dimen.mx_button_corner);
    }

    protected void applyBrandingColors()
    {
        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable and ColorStateList use the first entry that matches, so the pressed
        // entry must come before the empty set, which matches any state.
        bg.addState(new int[]{android.R.attr.state_pressed}, getPressedBgDrawalbe());
        bg.addState(new int[]{}, getNormalBgDrawable());
        setBackground(bg);
        setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{getPressedFgColor(), getNormalFgColor()}));
        setAlpha(isEnabled() ? 1.0f : 0.5f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Building on attach means the subclass getters run after the subclass constructor has
        // finished.
        applyBrandingColors();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the opacity in step with the enabled state right away, since applyBrandingColors
        // only runs on attach.
        setAlpha(enabled ? 1.0f : 0.5f);
    }

    protected abstract Drawable getNormalBgDrawable();

    protected abstract Drawable getPressedBgDrawalbe();

    protected abstract int getNormalFgColor();

    protected abstract int getPressedFgColor();
}

/*
 * Tints the image of an image button with the subclass's filter while it is enabled, and with one
 * flat theme color while it is disabled. The choice is made again on each drawable state change.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * Base image button tinted with the subclass's filter while enabled and with the disabled filter
 * (the theme's colorOnDisabled) otherwise.
 */
public abstract class TintableImageButton extends AppCompatImageButton
{
    private final ColorFilter disabledColorFilter;

    public TintableImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A LightingColorFilter multiplies by BLACK, which zeroes every color channel, and then
        // adds the theme color. The result is that each visible pixel takes that color while its
        // alpha stays as it was. Color.GRAY is passed to getThemeColor as the fallback.
        disabledColorFilter = new LightingColorFilter(Color.BLACK,
                ThemeColors.getThemeColor(context, R.attr.colorOnDisabled, Color.GRAY));
    }

    protected ColorFilter getDisabledColorFilter()
    {
        return disabledColorFilter;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Evaluated on every state change, so the button switches between the two filters as soon
        // as setEnabled changes.
        setColorFilter(isEnabled() ? getNormalColorFilter() : getDisabledColorFilter());
    }

    protected abstract ColorFilter getNormalColorFilter();
}

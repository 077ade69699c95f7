/*
 * Gives buttons the text color and compound-drawable filter that the subclass supplies, and draws
 * them at half opacity while disabled. Both are applied again on every drawable state change.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Base button whose text and compound drawables take the branding colors the subclass gives;
 * disabled, it is drawn at half opacity.
 */
public abstract class BrandingButtonBase extends AppCompatButton
{
    public BrandingButtonBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    protected void applyBrandingColors()
    {
        setTextColor(getNormalTextColor());
        ColorFilter filter = getNormalColorFilter();
        for (Drawable d : getCompoundDrawablesRelative()) {
            if (d != null) {
                // mutate() gives this view its own drawable state, so the filter does not tint
                // other views that share the same drawable resource.
                d.mutate().setColorFilter(filter);
            }
        }
        // The opacity follows setEnabled. Enabling or disabling changes the drawable state, which
        // reaches drawableStateChanged and then this method.
        setAlpha(isEnabled() ? 1.0f : 0.5f);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyBrandingColors();
    }

    protected abstract ColorFilter getNormalColorFilter();

    protected abstract int getNormalTextColor();
}

package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Base image view tinted with a branding color filter that the subclass gives; the tint is
 * applied again whenever the view's state (enabled, selected, pressed) changes.
 */
public abstract class BrandingBackgroundImageBase extends AppCompatImageView
{
    public BrandingBackgroundImageBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Tints the image itself; subclasses may tint the background instead.
     */
    protected void applyColorFilter()
    {
        setColorFilter(getNormalColorFilter());
    }

    protected void refreshColorFilter()
    {
        applyColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        refreshColorFilter();
    }

    protected abstract ColorFilter getNormalColorFilter();
}

package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Base image button tinted with the color filter the subclass gives, on every state change.
 */
public abstract class ColorFilterImageButton extends AppCompatImageButton
{
    public ColorFilterImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setColorFilter(getNormalColorFilter());
    }

    protected abstract ColorFilter getNormalColorFilter();
}

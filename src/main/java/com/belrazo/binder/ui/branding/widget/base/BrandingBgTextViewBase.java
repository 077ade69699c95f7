package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.mepsdk.R;

/**
 * Base text view in branding colors: the subclass gives the text color and the filter for its
 * compound drawables; cornerRadius is the radius a subclass uses for its background.
 */
public abstract class BrandingBgTextViewBase extends AppCompatTextView
{
    protected float cornerRadius;

    public BrandingBgTextViewBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        cornerRadius = getResources().getDimension(R.dimen.mx_button_corner);
    }

    protected void applyBrandingColors()
    {
        setTextColor(getNormalTextColor());
        ColorFilter filter = getNormalColorFilter();
        for (Drawable d : getCompoundDrawablesRelative()) {
            if (d != null) {
                d.mutate().setColorFilter(filter);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyBrandingColors();
    }

    protected abstract ColorFilter getNormalColorFilter();

    protected abstract int getNormalTextColor();
}

/*
 * Base for image views that swap their colour filter with the enabled state. The constructor reads
 * a disabled colour from the mx_disable_color attribute, falling back to the theme's
 * colorOnDisabled. After that, every drawable state change reapplies either the subclass's normal
 * filter or that colour.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import theme.ThemeColors;

import com.belrazo.mepsdk.R;

public abstract class BrandableImageView extends AppCompatImageView
{
    private Context context;
    /**
     * Colour used as a filter while disabled, fixed once at construction.
     */
    private int disabledColor;

    public BrandableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        loadAttributes(context, attrs, 0);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // No default style is applied, because the only constructor passes 0 for defStyle.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.BrandableImageView, defStyle, 0);
        disabledColor = a.getColor(R.styleable.BrandableImageView_mx_disable_color, ThemeColors.getThemeColor(getContext(), R.attr.colorOnDisabled, 0));
        // The TypedArray must be recycled once its values have been read, and disabledColor is
        // read before that happens.
        a.recycle();
    }

    protected void updateColorFilter()
    {
        // Enabled views take the subclass's filter. Disabled views take setColorFilter(int), which
        // tints the image with the colour in SRC_ATOP mode.
        if (BrandableImageView.this.isEnabled())
            setColorFilter(getNormalColorFilter());
        else
            setColorFilter(disabledColor);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        updateColorFilter();
    }

    /**
     * Supplies the filter for the enabled state. It is queried again on every drawable state
     * change, not cached.
     */
    protected abstract ColorFilter getNormalColorFilter();
}

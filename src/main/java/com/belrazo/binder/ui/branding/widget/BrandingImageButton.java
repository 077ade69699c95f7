/*
 * Image button whose enabled and disabled color filters paint the image one flat color. The
 * disabled color comes from an XML attribute read once at construction. The enabled color comes
 * from setCustomEnableColor when it has been called, otherwise from the theme tint filter. Each
 * getter is a hook that the base class consults.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.base.TintableImageButton;
import com.belrazo.mepsdk.R;

/**
 * A customized {@link TintableImageButton} with branding color
 */
public class BrandingImageButton extends TintableImageButton {
    private LightingColorFilter customEnableColorFilter;
    private LightingColorFilter disabledColorFilter;

    public BrandingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        readStyleAttributes(context, attrs, 0);
    }

    private void readStyleAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BrandingImageButton,
                defStyle, 0);
        int count = a.getIndexCount();
        // 0 means no disabled color was given, and the base class's disabled filter is then kept.
        int disableColor = 0;
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.BrandingImageButton_disableColor) {
                disableColor = a.getColor(attr, 0);
            }
        }
        a.recycle();

        // LightingColorFilter multiplies RGB by black, giving zero, then adds the color, so every
        // pixel becomes that color with its alpha kept.
        if (disableColor != 0)
            disabledColorFilter = new LightingColorFilter (Color.BLACK, disableColor);
    }

    @Override
    protected ColorFilter getDisabledColorFilter() {
        return disabledColorFilter != null ? disabledColorFilter : super.getDisabledColorFilter();
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return customEnableColorFilter != null ? customEnableColorFilter : ThemeManager.getInstance().getTintColorFilter();
    }

    public void setCustomEnableColor(int accentColor) {
        // Only stores the filter; nothing here reapplies it, so it shows once the base class next
        // asks for the normal filter.
        customEnableColorFilter = new LightingColorFilter(Color.BLACK, accentColor);
    }
}

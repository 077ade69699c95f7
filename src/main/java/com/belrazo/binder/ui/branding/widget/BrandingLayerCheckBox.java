/*
 * Check box that, when attached to a window, gives the second layer of each layered compound
 * drawable the theme's off color filter. This runs only on attach, so later drawable or theme
 * changes are not recolored by this class.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;

/**
 * A customized {@link AppCompatCheckBox}'s layer drawable with branding color
 */
public class BrandingLayerCheckBox extends AppCompatCheckBox {
    public BrandingLayerCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyLayerColors() {
        // Four entries, in the order left, top, right, bottom; null entries fail the instanceof
        // test and are skipped.
        Drawable[] ds = super.getCompoundDrawables();
        for (Drawable d : ds) {
            if (d instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) d;
                // Layer 1 is the second layer; single-layer drawables are left alone.
                if (ld.getNumberOfLayers() >= 2) {
                    Drawable sld = ld.getDrawable(1);
                    sld.setColorFilter(ThemeManager.getInstance().getOffColorFilter());
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();

        applyLayerColors();
    }
}

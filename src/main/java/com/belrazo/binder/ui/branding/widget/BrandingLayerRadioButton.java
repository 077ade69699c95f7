/*
 * Radio button that recolors the second layer of each layered compound drawable: the theme tint
 * filter when checked, the off filter otherwise. Colors are applied when the view is attached and
 * again after every setChecked, so the layer follows the checked state.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;

/**
 * A customized {@link AppCompatRadioButton}'s layer drawable with branding color
 */
public class BrandingLayerRadioButton extends AppCompatRadioButton {
    public BrandingLayerRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyLayerColors() {
        Drawable[] ds = super.getCompoundDrawables();
        for (Drawable d : ds) {
            if (d instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) d;
                if (ld.getNumberOfLayers() >= 2) {
                    Drawable sld = ld.getDrawable(1);
                    // isChecked reads the state just set by super.setChecked, since this call
                    // comes after it.
                    sld.setColorFilter(isChecked() ? ThemeManager.getInstance().getTintColorFilter() : ThemeManager.getInstance().getOffColorFilter());
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();

        applyLayerColors();
    }

    @Override
    public void setChecked(boolean checked) {
        // super runs first, so the new state is in place before recoloring.
        super.setChecked(checked);

        applyLayerColors();
    }
}

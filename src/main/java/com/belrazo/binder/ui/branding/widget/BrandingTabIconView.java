/*
 * Tab icon that overrides the base class hooks so that a selected view gets the branding color
 * filter and an unselected one gets ThemeManager's unselected filter.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.base.BrandingBackgroundImageBase;

public class BrandingTabIconView extends BrandingBackgroundImageBase {
    public BrandingTabIconView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void refreshColorFilter() {
        // Reads the selected state at call time, so the filter matches whatever state the view has
        // when refreshColorFilter runs.
        if (super.isSelected()) {
            super.setColorFilter(getNormalColorFilter());
        } else {
            super.setColorFilter(ThemeManager.getInstance().getUnselectedColorFilter());
        }
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return ThemeManager.getInstance().getBrandingColorFilter();
    }
}

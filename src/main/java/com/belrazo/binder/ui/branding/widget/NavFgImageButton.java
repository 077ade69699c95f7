/*
 * Image button whose normal-state tint follows the branding theme: it uses the nav bar foreground
 * filter when the theme defines one, and the general foreground filter otherwise.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.base.ColorFilterImageButton;

public class NavFgImageButton extends ColorFilterImageButton {

	public NavFgImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected ColorFilter getNormalColorFilter() {
        // The filter is read from ThemeManager on every call and is not cached in this class.
        return ThemeManager.getInstance().hasNavBarForegroundColor() ?
                ThemeManager.getInstance().getNavBarForegroundColorFilter() :
                ThemeManager.getInstance().getForegroundColorFilter();
    }
}

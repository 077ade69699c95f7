/*
 * Tints its background with the theme's colorPrimary every time its drawable state changes, so
 * state-driven background changes keep the same colour.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import theme.ThemeColors;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

public class MeetBgLinearLayout extends LinearLayout {
    public MeetBgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Runs after super, so it acts on the background once the base class has updated its
        // drawable state.
        AndroidUtils.tintDrawable(
                this.getBackground(), ThemeColors.getThemeColor(getContext(), R.attr.colorPrimary, 0));
    }
}

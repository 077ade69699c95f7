/*
 * Tints its background on every drawable state change: colorPrimary while the layout is enabled,
 * colorOnDisabled while it is disabled.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import theme.ThemeColors;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

public class MeetBgRelativeLayout extends RelativeLayout {
    public MeetBgRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // setEnabled refreshes the drawable state, so toggling it re-enters here and swaps the
        // tint.
        if (MeetBgRelativeLayout.super.isEnabled())
            AndroidUtils.tintDrawable(
                    this.getBackground(), ThemeColors.getThemeColor(getContext(), R.attr.colorPrimary, 0));
        else
            AndroidUtils.tintDrawable(
                    this.getBackground(), ThemeColors.getThemeColor(getContext(), R.attr.colorOnDisabled, 0));
    }
}

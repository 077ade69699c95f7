/*
 * Keeps a material button's background tint and text color in step with the theme. The enabled
 * state uses the caller's color or the theme accent, and the disabled state uses fixed colors,
 * with a separate pair in night mode from API 29. Colors are applied on attach and after each
 * drawable-state change once attached. The setters only store values, so callers run refreshColors
 * to see them.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import com.google.android.material.button.MaterialButton;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.ViewUtils;

public class BrandingMaterialButton extends MaterialButton {

    /**
     * enabledColor of 0 means use the theme accent; -1 is the enabled text color used until
     * setEnabledTextColor is called.
     */
    private int    enabledColor = 0;
    private int    enabledTextColor = -1;

    public BrandingMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void applyColors () {
        int accentColor = enabledColor != 0 ? enabledColor : ThemeManager.getInstance().getAccentColor();
        int disabledTextColor = 0xffbcc2cc;
        int disabledBackgroundTintColor = 0xfff0f2f5;
        // setForceDarkAllowed exists from API 29; turning it off keeps the system from darkening
        // these explicit colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewUtils.isNightMode(getContext())) {
            disabledTextColor = 0xff8d9199;
            disabledBackgroundTintColor = 0xff606369;
            setForceDarkAllowed(false);
        }
        // A ColorStateList picks the first row whose states match: a disabled button matches the
        // first row, any enabled one the second.
        setBackgroundTintList(new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_enabled },
                        new int[] { android.R.attr.state_enabled }
                },
                new int[] { disabledBackgroundTintColor, enabledColor != 0 ? enabledColor : accentColor }
        ));
        setTextColor(new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{disabledTextColor, enabledTextColor}
        ));
    }

    public void refreshColors () {
        applyColors();
    }

    @Override
    protected void drawableStateChanged () {
        super.drawableStateChanged();

        // drawableStateChanged can run during construction, before attach; onAttachedToWindow
        // covers the first application.
        if (isAttachedToWindow())
            applyColors();
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();

        applyColors();
    }

    public void setEnabledColor(int color) {
        enabledColor = color;
    }

    public void setEnabledTextColor(int color) {
        enabledTextColor = color;
    }
}

/*
 * A FloatingActionButton whose background tint is set each time it is attached to a window: the
 * branding colour from ThemeManager when enabled, and a fixed colour when disabled, with another
 * fixed disabled colour in dark mode on Android Q and later.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.ViewUtils;

public class BrandingBgFloatingActionButton extends FloatingActionButton {
    public BrandingBgFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void applyTintList() {
        int normalColor = ThemeManager.getInstance().getBrandingColor();
        int desabledColor = 0xFFF0F2F5;
        // setForceDarkAllowed only exists from API 29 (Q), hence the version check; turning force
        // dark off keeps the system from recolouring the chosen tint.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewUtils.isDarkMode(getContext())){
            this.setForceDarkAllowed(false);
            desabledColor = 0xFF606369;
        }
        // A negative attribute matches the state being absent, and ColorStateList takes the first
        // entry that matches, so the disabled entry comes first.
        int[][] states = new int[][] {new int[]{-android.R.attr.state_enabled},new int[]{android.R.attr.state_enabled}};
        int[] colors = new int[] {desabledColor, normalColor};
        ColorStateList colorStateList = new ColorStateList(states,colors);
        setBackgroundTintList(colorStateList);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Running on every attach picks up theme changes made while the view was detached.
        applyTintList();
    }
}

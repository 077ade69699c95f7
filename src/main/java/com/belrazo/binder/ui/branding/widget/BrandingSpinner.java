/*
 * Spinner that retints its background each time it is attached to a window. It uses the branding
 * color while focused and a fixed color in every other state. It also makes itself focusable,
 * including in touch mode, and opens its dropdown by performing a click whenever it gains focus
 * while it has a window.
 */
package com.belrazo.binder.ui.branding.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import androidx.appcompat.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;

import com.belrazo.binder.core.branding.ThemeManager;

public class BrandingSpinner extends AppCompatSpinner {
    public BrandingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("RestrictedApi")
    protected void applyBackgroundTint() {
        int themeColor = ThemeManager.getInstance().getBrandingColor();
        // SRC_IN replaces the background's colors with the tint while keeping the drawable's shape
        // and alpha.
        setSupportBackgroundTintMode(PorterDuff.Mode.SRC_IN);
        // The focused entry matches whenever the view is focused. The empty state set is
        // the fallback and must stay last.
        setSupportBackgroundTintList(new ColorStateList(new int[][] {
                        {android.R.attr.state_focused},
                        new int[0]},
                new int[] {
                        themeColor,
                        0xFF8D9199
                }));
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The window-token check skips the click when the view has no window to show the
                // dropdown in.
                if (hasFocus && BrandingSpinner.this.getWindowToken() != null) {
                    BrandingSpinner.this.performClick();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyBackgroundTint();
    }
}

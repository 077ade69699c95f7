/*
 * Applies material-style colors to a radio button each time it attaches to a window. The button
 * tint list uses fixed disabled and unchecked colors and the theme accent when checked. In night
 * mode from API 29 those fixed colors switch to another pair, force-dark is turned off, and the
 * text color is set as well. When the background is a RippleDrawable on API 21 and later, it gets
 * a color list whose enabled color is the theme secondary color lightened by ColorUtils.
 */
package com.belrazo.binder.ui.branding.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.util.ColorUtils;

/**
 * Radio button with branding colors in material design
 */
public class BrandingMaterialRadioButton extends AppCompatRadioButton {

    public BrandingMaterialRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The suppression covers the library-restricted setSupportButtonTintList.
     */
    @SuppressLint("RestrictedApi")
    protected void applyColors () {
        int accentColor = ThemeManager.getInstance().getAccentColor();
        int overlayColor = ColorUtils.lighter(ThemeManager.getInstance().getSecondaryColor(), 0.35f);
        int disabledBackgroundTintColor = 0xfff0f2f5;
        int disabledRippleColor = 0xffbcc2cc;
        // isNightMode is consulted only from API 29, where setForceDarkAllowed exists; earlier
        // releases always take the day colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewUtils.isNightMode(getContext())) {
            disabledBackgroundTintColor = 0xff606369;
            disabledRippleColor = 0xff8d9199;
            setForceDarkAllowed(false);
            // Rows match in order: disabled gets the first color whether checked or not, enabled
            // and unchecked the second, enabled and checked the accent.
            setSupportButtonTintList(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{disabledBackgroundTintColor, disabledRippleColor, accentColor}
            ));
            // Only this branch sets a text color list, with the first color for disabled text and
            // the second for enabled text, so in day mode the text color comes from XML or style.
            setTextColor(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{disabledBackgroundTintColor, disabledRippleColor}
            ));
        } else {
            // Same row layout as the night branch, using the day values of the two variables.
            setSupportButtonTintList(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{disabledBackgroundTintColor, disabledRippleColor, accentColor}
            ));
        }

        // Ripple rows: disabled takes the first color, enabled and unchecked the second, enabled
        // and checked the lightened secondary; on API 21 and later a non-ripple background is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getBackground() instanceof RippleDrawable) {
            ((RippleDrawable) getBackground()).setColor(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            0x00000000,
                            0xffdde2eb,
                            overlayColor
                    }
            ));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 a white GradientDrawable receives the same tint list through a
            // DrawableCompat wrapper.
            GradientDrawable sd = new GradientDrawable();
            sd.setColor(Color.WHITE);
            DrawableCompat.setTintList(DrawableCompat.wrap(sd),
                    new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_enabled},
                                    new int[]{-android.R.attr.state_checked},
                                    new int[]{android.R.attr.state_enabled}
                            },
                            new int[]{
                                    0x00000000,
                                    0xffdde2eb,
                                    overlayColor
                            }
                    )
            );
        }
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();

        applyColors();
    }
}

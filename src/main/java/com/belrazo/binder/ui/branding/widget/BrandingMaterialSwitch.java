/*
 * Applies material-style colors to a switch's thumb, track and background ripple each time it
 * attaches to a window. Thumb and track each use four-row lists keyed on the checked and enabled
 * states. An enabled checked thumb gets the theme accent. The checked track and the disabled
 * checked parts use the theme secondary color, either plain or lightened through ColorUtils.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.widget.SwitchCompat;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.util.ColorUtils;

/**
 * Switch with branding colors in material design
 */
public class BrandingMaterialSwitch extends SwitchCompat {

    public BrandingMaterialSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void applyColors () {
        int accentColor = ThemeManager.getInstance().getAccentColor();
        // The secondary color serves both as the disabled checked thumb color and the enabled
        // checked track color, and overlayColor is its lightened form.
        int disabledTintColor = ThemeManager.getInstance().getSecondaryColor();
        int overlayColor = ColorUtils.lighter(disabledTintColor, 0.35f);
        // Rows match top to bottom, so the two disabled rows must stay above the single-state
        // rows. For example, disabled and checked skips row one, matches row two and gets
        // disabledTintColor, while enabled and checked falls through to row four and gets the
        // accent.
        setThumbTintList(new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{0xfff0f2f5, disabledTintColor, 0xffffffff, accentColor}
        ));
        // Same row order as the thumb: disabled unchecked, disabled checked, enabled unchecked,
        // enabled checked.
        setTrackTintList(new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{0xffdde2eb, overlayColor, 0xffbcc2cc, disabledTintColor}
        ));

        // On API 21 and later only a RippleDrawable background is recolored: disabled takes the
        // first color, enabled and unchecked the second, enabled and checked overlayColor.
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

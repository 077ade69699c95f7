/*
 * Applies material-style colors to a check box when it attaches to a window. The button tint list
 * is driven by the theme accent. The ripple color list uses, for its enabled color, the theme
 * secondary color lightened by ColorUtils. Lists are built once per attach, so theme changes while
 * attached are not picked up by this class.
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
import androidx.appcompat.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.util.ColorUtils;

/**
 * Check box with branding colors in material design
 */
public class BrandingMaterialCheckBox extends AppCompatCheckBox {

    public BrandingMaterialCheckBox (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * setSupportButtonTintList is library-restricted, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    protected void applyColors () {
        int accentColor = ThemeManager.getInstance().getAccentColor();
        int overlayColor = ColorUtils.lighter(ThemeManager.getInstance().getSecondaryColor(), 0.35f);
        // Rows match in order: disabled takes the first color whatever the checked state, enabled
        // and unchecked takes the second, and enabled and checked takes the accent.
        setSupportButtonTintList(new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{0xfff0f2f5, 0xffbcc2cc, accentColor}
        ));

        // On API 21 and later only a RippleDrawable background is recolored, and any other
        // background is left as is. In the ripple list a disabled box takes the first color,
        // enabled unchecked the second, and only enabled checked reaches overlayColor.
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
            // Below API 21 a white GradientDrawable receives the same three-row tint list through
            // a DrawableCompat wrapper.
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

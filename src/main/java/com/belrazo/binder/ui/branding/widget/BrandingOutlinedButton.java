/*
 * Material button with two color modes. With the outline on, which is the default, it paints its
 * own background tint, text, stroke and icon tint from its own fields and the theme accent. With
 * the outline off, it delegates to the parent's fill-style colors. The color setters store each
 * value in this class or in the parent depending on the mode at call time, and setOutlineEnabled
 * reapplies colors whenever the mode actually changes.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.mepsdk.R;

/**
 * A customized {@link android.support.design.button.MaterialButton} with branding color
 */
public class BrandingOutlinedButton extends BrandingMaterialButton {

    /**
     * The mode decides both which applyColors branch runs and where setEnabledColor and
     * setEnabledTextColor store their values.
     */
    private boolean outlineEnabled = true;
    private boolean textColorOverride = false;
    private int strokeColor;
    /**
     * Kept separate from the parent's private fields; 0 is used as the enabled background tint
     * as-is, with no theme fallback.
     */
    private int enabledColor2 = 0;
    private int enabledTextColor2;

    public BrandingOutlinedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        readStyleAttributes(context, attrs, 0);
    }

    private void readStyleAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BrandingOutlinedButton,
                defStyle, 0);
        // Read once at construction, and 0 when the attribute is absent.
        strokeColor = a.getColor(R.styleable.BrandingOutlinedButton_mx_stroke_color, 0);
        a.recycle();
    }

    @Override
    protected void applyColors () {
        int disabledBackgroundTintColor = 0xfff0f2f5;
        int disabledTextColor = 0xffbcc2cc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewUtils.isNightMode(getContext())) {
            disabledBackgroundTintColor = 0xff606369;
            disabledTextColor = 0xff8d9199;
            setForceDarkAllowed(false);
        }
        if (outlineEnabled) {
            setBackgroundTintList(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{disabledBackgroundTintColor, enabledColor2}
            ));

            // With the override on, enabledTextColor2 drives the text and icon tint; otherwise the
            // theme accent does.
            int accentColor = textColorOverride ? enabledTextColor2 : ThemeManager.getInstance().getAccentColor();
            setTextColor(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{disabledTextColor, accentColor}
            ));
            // When the override is off, the accent is written back into the field, replacing any
            // value from XML or setCustomStrokeColor; with the override on, the stored stroke
            // color is kept.
            strokeColor = textColorOverride ? strokeColor : accentColor;
            // Disabled buttons get a transparent stroke, and enabled ones the chosen stroke color.
            setStrokeColor(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{Color.TRANSPARENT, strokeColor}
            ));
            // Icon tint is set only when an icon exists, using the same pair of colors as the
            // text.
            if (getIcon() != null) {
                setIconTint(new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled},
                                new int[]{android.R.attr.state_enabled}
                        },
                        new int[]{disabledTextColor, accentColor}
                ));
            }
        } else {
            super.applyColors();
        }
    }

    @Override
    public void refreshColors () {
        applyColors();
    }

    /**
     * One-way switch: nothing here turns the override back off, and colors change only at the next
     * applyColors.
     */
    public void enableTextColorOverride() {
        textColorOverride = true;
    }

    /**
     * Only stores the value; it takes effect at the next applyColors, and only while the text
     * color override is on, because applyColors otherwise replaces it with the accent.
     */
    public void setCustomStrokeColor(int mStrokeColor) {
        this.strokeColor = mStrokeColor;
    }

    @Override
    public void setEnabledColor(int color) {
        // A value set in one mode stays in that mode's field, and switching modes later does not
        // carry it across.
        if (outlineEnabled) {
            this.enabledColor2 = color;
        } else {
            super.setEnabledColor(color);
        }
    }

    @Override
    public void setEnabledTextColor(int color) {
        if (outlineEnabled) {
            this.enabledTextColor2 = color;
        } else {
            super.setEnabledTextColor(color);
        }
    }

    public void setOutlineEnabled(boolean outlineEnabled) {
        // Reapplies only on a real change, so passing the current value does nothing.
        if (outlineEnabled != this.outlineEnabled) {
            this.outlineEnabled = outlineEnabled;
            applyColors();
        }
    }
}

/*
 * Switch whose thumb and track are tinted on every attach from three-state color lists: checked
 * and enabled, disabled, and all other states. XML attributes can set the on, off and disabled
 * colors, and 0 counts as unset. For the thumb, an unset on color falls back to the branding color
 * and an unset off color to the switch thumb-off color. For the track, they fall back to
 * ThemeManager's track on and off colors. Because the colors are computed on attach, a theme
 * change shows only after the view is attached again.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import androidx.appcompat.widget.SwitchCompat;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.mepsdk.R;

public class BrandingSwitch extends SwitchCompat {

    private int onColor = 0;
    private int offColor = 0;
    /**
     * Disabled color for both thumb and track unless an attribute replaces it.
     */
    private int disableColor = AppResources.getColor(R.color.mxGrey08);

    public BrandingSwitch(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BrandingSwitch, defStyle, 0);
        final int indexCount = a.getIndexCount();
        // Only attributes present in the layout are visited, so absent ones keep their field
        // defaults.
        for (int i=0; i< indexCount; i++) {
            final int index = a.getIndex(i);
            if(index == R.styleable.BrandingSwitch_onColor) {
                onColor = a.getColor(index, 0);
            } else if(index == R.styleable.BrandingSwitch_offColor) {
                offColor = a.getColor(index, 0);
            } else if(index == R.styleable.BrandingImageButton_disableColor) {
                disableColor = a.getColor(index, 0);
            }
        }

        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        int themeColor = ThemeManager.getInstance().getBrandingColor();

        // An explicit onColor overrides both the thumb and the track, while 0 falls back to theme
        // colors.
        int defaultColor = onColor != 0 ? onColor : themeColor;
        int switchColor = ThemeManager.getInstance().getSwitchThumbOffColor();
        int offColor = this.offColor != 0 ? this.offColor : switchColor;
        // For thumb selector,
        int[] thumbColors = new int[] {
                defaultColor,
                disableColor,
                offColor
        };
        // The first match wins. Checked and enabled gives the on color, any disabled state gives
        // the disabled color, and the empty set catches the rest, such as unchecked and enabled.
        // The empty entry must stay last or it would shadow the others.
        int[][] thumbStates = new int[3][];
        thumbStates[0] =  new int[] {android.R.attr.state_checked, android.R.attr.state_enabled} ;
        thumbStates[1] = new int[] {-android.R.attr.state_enabled};
        thumbStates[2] = new int[] {};
        ColorStateList thumbColorStateList = new ColorStateList(thumbStates, thumbColors);
        ViewUtils.tintDrawable(this.getThumbDrawable(), thumbColorStateList);

        // For switch selector
        switchColor = ThemeManager.getInstance().getSwitchTrackOnColor();
        defaultColor = onColor != 0 ? onColor : switchColor;
        switchColor = ThemeManager.getInstance().getSwitchTrackOffColor();
        offColor = this.offColor != 0 ? this.offColor : switchColor;
        int[] trackColors = new int[] {
                defaultColor,
                disableColor,
                offColor
        };
        int[][] trackStates = new int[3][];
        trackStates[0] =  new int[] {android.R.attr.state_checked, android.R.attr.state_enabled} ;
        trackStates[1] = new int[] {-android.R.attr.state_enabled};
        trackStates[2] = new int[] {};
        ColorStateList colorStateList = new ColorStateList(trackStates, trackColors);

        ViewUtils.tintDrawable(this.getTrackDrawable(), colorStateList);
    }
}

/*
 * Button styled once, in its constructor. Its text takes the branding color, and its background
 * becomes a state list pairing the existing background with a pressed variant. With no background,
 * the pressed variant is the lightgray resource color. A plain color background gets a copy
 * darkened by ColorUtils.darker with factor 0.15. Any other background gets a copy with a
 * lightgray SRC_ATOP filter.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import androidx.appcompat.widget.AppCompatButton;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.ColorUtils;
import com.belrazo.util.Log;

public class BrandingTextButton extends AppCompatButton {
    public BrandingTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupBackground();
    }

    private void setupBackground() {
        int normalColor = ThemeManager.getInstance().getBrandingColor();
        super.setTextColor(normalColor);
        // The superclass constructor has already applied the background from XML or the style.
        Drawable background = getBackground();
        Drawable pressedBack = null;
        if (background == null) {
            Log.v("BrandingTextButton", "Background is null.");
            pressedBack = new ColorDrawable(getResources().getColor(R.color.lightgray));
        } else {
            if (background instanceof ColorDrawable) {
                Log.v("BrandingTextButton", "Background is ColorDrawable.");
                int pressedColor = changeBackColorBrightness(((ColorDrawable) background).getColor());
                pressedBack = new ColorDrawable(pressedColor);
            } else {
                Log.v("BrandingTextButton", "Background is not ColorDrawable.");
                // A new instance from the constant state carries the filter, and the original is
                // kept for the normal state.
                pressedBack = background.getConstantState().newDrawable();
                pressedBack.setColorFilter(getResources().getColor(R.color.lightgray), PorterDuff.Mode.SRC_ATOP);
            }
        }
        StateListDrawable drawable = ViewUtils.createStateListDrawable(background, pressedBack);
        // Below Jelly Bean the state list is built but not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackground(drawable);
        }
    }

    private int changeBackColorBrightness(int normalBackColor) {
        return ColorUtils.darker(normalBackColor, 0.15f);
    }
}

/*
 * A BrandingButton whose background is a rounded rectangle with a 1 dp border, built as a state
 * list: a filled background with a branding-colour border when pressed, fill and border in the
 * same resource colour when disabled, and a transparent fill with a branding-colour border
 * otherwise. The whole state list is rebuilt and set on every drawable state change.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.DimensionUtils;
import com.belrazo.mepsdk.R;

public class BrandingButtonWithBorder extends BrandingButton {
    public BrandingButtonWithBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The corner radius comes from a dimension resource, and the 1 dp border is converted to
     * pixels for this device.
     */
    private GradientDrawable createBorderDrawable(int bgColor, int borderColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(getResources().getDimension(R.dimen.mx_button_corner));
        drawable.setColor(bgColor);
        drawable.setStroke(DimensionUtils.dpToPx(getContext(), 1f), borderColor);
        return drawable;
    }

    private StateListDrawable createStateDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so pressed is checked before
        // disabled, and the empty set last matches every remaining state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, createBorderDrawable(ContextCompat.getColor(getContext(), R.color.mxGrey08), ThemeManager.getInstance().getBrandingColor()));
        drawable.addState(new int[]{-android.R.attr.state_enabled}, createBorderDrawable(ContextCompat.getColor(getContext(), R.color.mxBg1), ContextCompat.getColor(getContext(), R.color.mxBg1)));
        // A fill colour of 0 is fully transparent, so only the border shows.
        drawable.addState(new int[]{}, createBorderDrawable(0, ThemeManager.getInstance().getBrandingColor()));
        return drawable;
    }

    private void updateBackground() {
        // setBackground was added in API 16 (Jelly Bean); older versions use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(createStateDrawable());
        } else{
            setBackgroundDrawable(createStateDrawable());
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Rebuilding here picks up the current branding colour, at the cost of three new drawables
        // per state change.
        updateBackground();
    }
}

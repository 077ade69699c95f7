/*
 * Radio button whose label text, compound drawables and button drawable follow ThemeManager's
 * branding color. The checked state uses the branding color and the unchecked state uses the
 * clr_slide_text resource. The constructor builds the two-state tint list once, and both the text
 * color and the button tint use it. On attach the view applies text color, drawable filters and
 * button tint, then passes the label through formatBrandingText. Each setChecked call reapplies
 * the text color and drawable filters so they follow the new state.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepsdk.R;

import java.lang.reflect.Field;

public class BrandingRadioButton extends AppCompatRadioButton {
    /**
     * Shared by setTextColor and the button tint. The constructor builds it, and applyTextColor
     * rebuilds it only if it is still null.
     */
    private ColorStateList tintList;

    public BrandingRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTintList();
    }

    /**
     * The first entry matches when the view is not checked, because a negative attribute id means
     * the state is absent. The second matches when it is checked. For example, an unchecked button
     * takes uncheckColor and a checked one takes checkedColor.
     */
    private ColorStateList createColorStateList(int uncheckColor, int checkedColor) {
        int[] colors = new int[]{uncheckColor, checkedColor};
        int[][] states = new int[2][];
        states[0] = new int[]{-android.R.attr.state_checked};
        states[1] = new int[]{android.R.attr.state_checked};
        return new ColorStateList(states, colors);
    }

    private void initTintList() {
        int color = ThemeManager.getInstance().getBrandingColor();
        tintList = createColorStateList(AppResources.getColor(R.color.clr_slide_text), color);
    }

    /**
     * From Lollipop on, the platform button tint is used directly. From Jelly Bean up to Lollipop,
     * the current button drawable is read from CompoundButton's private field, tinted through
     * DrawableCompat and set back. A missing field or denied access only prints the stack trace
     * and leaves the drawable as it was. Below Jelly Bean nothing is tinted.
     */
    private void applyButtonTint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setButtonTintList(tintList);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // Tint the button drawable through the private field on older platforms
                Field field = CompoundButton.class.getDeclaredField("mButtonDrawable");
                field.setAccessible(true);
                Drawable originalDrawable = (Drawable) field.get(this);
                if (originalDrawable != null) {
                    androidx.core.graphics.drawable.DrawableCompat.setTintList(originalDrawable, tintList);
                    // Sets the same drawable again so the button redraws with the tint.
                    super.setButtonDrawable(originalDrawable);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives each non-null compound drawable (left, top, right, bottom) the branding filter when
     * checked and the disabled filter when not. It reads isChecked at call time, so it must run
     * after the checked state is updated.
     */
    private void applyCheckedColorFilter() {
        Drawable[] drawables = super.getCompoundDrawables();
        if (drawables == null)
            return;
        ColorFilter checkedColorFilter = ThemeManager.getInstance().getBrandingColorFilter();
        ColorFilter uncheckedColorFilter = ThemeManager.getInstance().getDisabledColorFilter();

        if (drawables.length > 0 && drawables[0] != null) {
            drawables[0].setColorFilter(super.isChecked() ? checkedColorFilter : uncheckedColorFilter);
        }

        if (drawables.length > 1 && drawables[1] != null) {
            drawables[1].setColorFilter(super.isChecked() ? checkedColorFilter : uncheckedColorFilter);
        }

        if (drawables.length > 2 && drawables[2] != null) {
            drawables[2].setColorFilter(super.isChecked() ? checkedColorFilter : uncheckedColorFilter);
        }

        if (drawables.length > 3 && drawables[3] != null) {
            drawables[3].setColorFilter(super.isChecked() ? checkedColorFilter : uncheckedColorFilter);
        }
    }

    private void applyTextColor() {
        // setChecked can run from the superclass constructor before initTintList. In that case the
        // list is built here instead.
        if (tintList == null) {
            int textColor = AppResources.getColor(R.color.clr_slide_text);
            int checkedColor = ThemeManager.getInstance().getBrandingColor();
            tintList = createColorStateList(textColor, checkedColor);
        }
        super.setTextColor(tintList);
    }

    /**
     * Colors and filters are applied before the button tint. Label formatting runs on every attach
     * against the current text, and empty text is skipped.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyTextColor();
        applyCheckedColorFilter();
        applyButtonTint();
        if (!TextUtils.isEmpty(getText())) {
            setText(ThemeManager.getInstance().formatBrandingText(getText().toString()));
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // super runs first so that applyCheckedColorFilter reads the new checked state.
        super.setChecked(checked);
        applyTextColor();
        applyCheckedColorFilter();
    }
}

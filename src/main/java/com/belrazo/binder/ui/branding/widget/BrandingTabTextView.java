/*
 * Tab label that, on each attach, passes its text through formatBrandingText and sets a text color
 * list. A selected label uses the branding color and any other label uses clr_slide_text. The list
 * is built on the first attach and reused afterwards.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepsdk.R;

public class BrandingTabTextView extends AppCompatTextView {
    private ColorStateList textColorList;

    public BrandingTabTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This list keys on state_selected, not state_checked, so the view must be marked selected for
     * the branding color to show.
     */
    private ColorStateList createColorStateList(int uncheckColor, int checkedColor) {
        int[] colors = new int[]{uncheckColor, checkedColor};
        int[][] states = new int[2][];
        states[0] = new int[]{-android.R.attr.state_selected};
        states[1] = new int[]{android.R.attr.state_selected};
        return new ColorStateList(states, colors);
    }

    private void applyTextColor() {
        // Once built, the list keeps the branding color read at that time.
        if (textColorList == null) {
            int textColor = AppResources.getColor(R.color.clr_slide_text);
            int checkedColor = ThemeManager.getInstance().getBrandingColor();
            textColorList = createColorStateList(textColor, checkedColor);
        }
        super.setTextColor(textColorList);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Empty text is left alone. Otherwise formatting runs on every attach against the current
        // text.
        if (!TextUtils.isEmpty(getText())) {
            setText(ThemeManager.getInstance().formatBrandingText(getText().toString()));
        }

        applyTextColor();
    }
}

/*
 * Button that takes its text color and a pressed/normal background from ThemeManager, but only
 * after a caller invokes applyTheme. The background is built on first use from the
 * bg_meet_button_normal shape. It is kept in stateDrawable and reused on later calls.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import androidx.appcompat.widget.AppCompatButton;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.mepsdk.R;

public class BrandingStateButton extends AppCompatButton {
    private StateListDrawable stateDrawable;

    public BrandingStateButton(Context context) {
        super(context);
    }

    public BrandingStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the shape resource twice and colors both copies with the button background color. The
     * pressed copy is drawn at alpha 150 out of 255. The resource must be a GradientDrawable or
     * the cast throws.
     */
    private StateListDrawable createStateDrawable(int textDrawable) {
        // create normal drawable
        GradientDrawable normalDrawable = (GradientDrawable) getResources().getDrawable(textDrawable);
        // Set background color
        normalDrawable.setColor(ThemeManager.getInstance().getButtonBackgroundColor());

        // create pressed drawable
        GradientDrawable pressedDrawable = (GradientDrawable) getResources().getDrawable(textDrawable);
        // Set background color
        pressedDrawable.setColor(ThemeManager.getInstance().getButtonBackgroundColor());
        pressedDrawable.setAlpha(150);

        StateListDrawable states = new StateListDrawable();
        // StateListDrawable picks the first matching entry, so the pressed-and-enabled entry must
        // come before the plain enabled one. A disabled button matches neither entry.
        states.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled}, pressedDrawable);
        states.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        return states;
    }

    public void applyTheme() {
        setTextColor(ThemeManager.getInstance().getButtonTextColor());
        // Because of this cache, later applyTheme calls reuse the colors from the first call. Only
        // the text color is read again each time.
        if (stateDrawable == null) {
            stateDrawable = createStateDrawable(R.drawable.bg_meet_button_normal);
        }
        super.setBackgroundDrawable(stateDrawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}

/*
 * A radio-button tab whose text turns the theme's primary color when checked. When unchecked, the
 * text is white in dark mode on Android 10 (API Q) and later, and grey otherwise. The constructor
 * picks the unchecked color once, and init sets the underline color, the starting text color and a
 * transparent button drawable. setChecked then swaps between the two stored colors on every
 * change.
 */
package at.bookworm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.mepsdk.R;

public class TabControlButton extends StyledRadioButton {
    private int checkedTextColor = ThemeManager.getInstance().getPrimaryColor();
    private int uncheckedTextColor;

    public TabControlButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.tabControlButtonStyle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewUtils.isDarkMode(getContext())) {
            uncheckedTextColor = getResources().getColor(R.color.mxWhite);
            // The view already picks dark-mode colors itself, so the system's automatic force-dark
            // recoloring is turned off for it.
            setForceDarkAllowed(false);
        } else {
            uncheckedTextColor = getResources().getColor(R.color.mxGrey90);
        }
    }

    @Override
    public void init(AttributeSet attrs, int defStyleAttr) {
        super.init(attrs, defStyleAttr);
        setLineColor(ThemeManager.getInstance().getPrimaryColor());
        // A tab checked in its layout starts in the checked color.
        if (isChecked()) {
            setTextColor(ThemeManager.getInstance().getPrimaryColor());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewUtils.isDarkMode(getContext())) {
            setTextColor(getResources().getColor(R.color.mxWhite));
        } else {
            setTextColor(getResources().getColor(R.color.mxGrey90));
        }
        // A transparent drawable hides the radio circle, so only the text and line are drawn.
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (checked)
            this.setTextColor(checkedTextColor);
        else
            this.setTextColor(uncheckedTextColor);
        this.invalidate();
    }
}

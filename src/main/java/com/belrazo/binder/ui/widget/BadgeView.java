/*
 * A small count badge: counts above 99 read "99+", and while hideOnNull is set the view hides
 * whenever its text is empty or "0". The constructor reads an optional corner radius attribute,
 * then styles the badge with bold 11dp centred text. The badge is given a height and minimum width
 * of at least 19dp and a rounded background in the negative color.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.belrazo.mepsdk.R;

import theme.ThemeColors;

public class BadgeView extends AppCompatTextView {

    private boolean hideOnNull = true;

    /**
     * -1 means the attribute was not given, and setupBadge then derives the radius from the
     * height.
     */
    private float cornerRadius = -1.0f;

    /**
     * Holds the raw count even past the limit; for example, 150 is stored while the text reads
     * "99+".
     */
    private int badgeCount;

    public BadgeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    private int dpToPx(float dp) {
        // Rounds to whole pixels; for example, 11dp at density 1.5 gives 16.5 + 0.5 = 17.
        return (int) ((dp * getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    // Counts above the limit are shown as "<limit>+"
    private void setCountText(int count, int limit) {
        this.badgeCount = count;
        if (count > limit) {
            // With the limit 99 this yields "99+".
            setText(String.format("%s+", Integer.valueOf(limit)));
        } else {
            setText(String.valueOf(count));
        }
    }

    public Integer getBadgeCount() {
        return Integer.valueOf(this.badgeCount);
    }

    protected void readAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.BadgeView);
            // getDimension returns the value in pixels.
            this.cornerRadius = obtainStyledAttributes.getDimension(R.styleable.BadgeView_mx_corner_radius, -1.0f);
            obtainStyledAttributes.recycle();
        }
    }

    public boolean isHideOnNull() {
        return this.hideOnNull;
    }

    public void setCornerBackground(float radiusDp, int color) {
        float p = (float) dpToPx(radiusDp);
        // Eight radii, one x/y pair for each corner, all equal.
        float[] fArr = {p, p, p, p, p, p, p, p};
        RoundRectShape roundRectShape = new RoundRectShape(fArr, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(color);
        super.setBackgroundDrawable(shapeDrawable);
    }

    public void setBadgeCount(int count) {
        setCountText(count, 99);
    }

    public void setHideOnNull(boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
        // Re-setting the current text makes setText decide visibility again under the new flag.
        setText(getText());
    }

    @Override
    public void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        // Visibility is decided before the text is stored; a negative count such as -3 reads "-3"
        // and stays visible.
        if (isHideOnNull() && (TextUtils.isEmpty(charSequence) || charSequence.toString().equalsIgnoreCase("0"))) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        super.setText(charSequence, bufferType);
    }

    public BadgeView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Attributes are read before setupBadge because it uses cornerRadius.
        readAttributes(attributeSet);
        setupBadge();
    }

    private void setupBadge() {
        setTextColor(ThemeColors.getThemeColor(this, R.attr.colorOnPrimary));
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        setGravity(Gravity.CENTER);
        setHideOnNull(true);
        setBadgeCount(0);
        // 11dp plus 6dp is raised to at least 19dp; at density 2.0, 22 + 12 = 34 pixels becomes
        // 38.
        int p = dpToPx(11.0f) + dpToPx(6.0f);
        if (p < dpToPx(19.0f)) {
            p = dpToPx(19.0f);
        }
        setPadding(dpToPx(2.0f), 0, dpToPx(2.0f), 0);
        setHeight(p);
        setMinWidth(p);
        float f2 = this.cornerRadius;
        if (f2 != -1.0f) {
            // The attribute radius is in pixels while setCornerBackground takes dp, so it is
            // divided by density first and converted back inside.
            setCornerBackground(f2 / getContext().getResources().getDisplayMetrics().density, ContextCompat.getColor(getContext(), R.color.colorNegative));
        } else {
            setCornerBackground(((float) p) * 1.0f / 2.0f, ContextCompat.getColor(getContext(), R.color.colorNegative));
        }
    }
}

package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * Count badge that hides itself on empty or "0" text while hideOnNull is set.
 */
public class BadgeView extends AppCompatTextView {

    private boolean hideOnNull = true;

    /**
     * -1 means no corner radius attribute, so the corners become half the height.
     */
    private float cornerRadius = -1.0f;

    private int badgeCount;

    public BadgeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    private int dpToPx(float f2) {
        // Rounds to the nearest pixel, e.g. 11dp at density 2.0 gives 22px.
        return (int) ((f2 * getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    // Counts above the limit are shown as "<limit>+"
    private void setCountText(int i, int i2) {
        this.badgeCount = i;
        if (i > i2) {
            // For example, 150 with limit 99 shows "99+"; the true count is still stored.
            setText(String.format("%s+", Integer.valueOf(i2)));
        } else {
            setText(String.valueOf(i));
        }
    }

    public Integer getBadgeCount() {
        return Integer.valueOf(this.badgeCount);
    }

    protected void readAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.BadgeView);
            this.cornerRadius = obtainStyledAttributes.getDimension(R.styleable.BadgeView_mx_corner_radius, -1.0f);
            obtainStyledAttributes.recycle();
        }
    }

    public boolean isHideOnNull() {
        return this.hideOnNull;
    }

    public void setCornerBackground(float f2, int i) {
        // The radius is in dp; all eight radii are the same, giving uniform corners.
        float p = (float) dpToPx(f2);
        float[] fArr = {p, p, p, p, p, p, p, p};
        RoundRectShape roundRectShape = new RoundRectShape(fArr, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(i);
        super.setBackgroundDrawable(shapeDrawable);
    }

    public void setBadgeCount(int i) {
        setCountText(i, 99);
    }

    public void setHideOnNull(boolean z) {
        this.hideOnNull = z;
        // Sets the text again so visibility is recomputed under the new flag.
        setText(getText());
    }

    @Override
    public void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        // 8 is GONE and 0 is VISIBLE.
        if (isHideOnNull() && (TextUtils.isEmpty(charSequence) || charSequence.toString().equalsIgnoreCase("0"))) {
            setVisibility(8);
        } else {
            setVisibility(0);
        }
        super.setText(charSequence, bufferType);
    }

    public BadgeView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        readAttributes(attributeSet);
        setupBadge();
    }

    private void setupBadge() {
        setTextColor(ThemeColors.getThemeColor(this, R.attr.colorOnPrimary));
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(1, 11.0f);
        setGravity(17);
        setHideOnNull(true);
        // Starts at 0, so the badge begins hidden.
        setBadgeCount(0);
        // Height is text size plus 6dp, never below 19dp; that makes 19dp, since 17dp is less.
        int p = dpToPx(11.0f) + dpToPx(6.0f);
        if (p < dpToPx(19.0f)) {
            p = dpToPx(19.0f);
        }
        setPadding(dpToPx(2.0f), 0, dpToPx(2.0f), 0);
        setHeight(p);
        setMinWidth(p);
        float f2 = this.cornerRadius;
        if (f2 != -1.0f) {
            setCornerBackground(f2 / getContext().getResources().getDisplayMetrics().density, ContextCompat.getColor(getContext(), R.color.colorNegative));
        } else {
            // Half the height in dp gives a pill or round shape.
            setCornerBackground(((float) p) * 1.0f / 2.0f, ContextCompat.getColor(getContext(), R.color.colorNegative));
        }
    }
}

/*
 * The icon fills the frame. The badge, a text view on a rounded red background, is added second,
 * so it draws above the icon in the top-end corner. The badge starts hidden, and setNumber is what
 * shows or hides it.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An icon with a count badge at its top right corner (e.g. the floating meet window's unread chat
 * messages): no badge at 0, "99+" above 99.
 */
public class Indicator extends FrameLayout {
    private final ImageView iconView;
    private final TextView badgeView;

    public Indicator(Context context) {
        this(context, null);
    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        float density = getResources().getDisplayMetrics().density;
        badgeView = new TextView(context);
        badgeView.setTextColor(0xFFFFFFFF);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setGravity(Gravity.CENTER);
        // 4 dp side padding and a 16 dp minimum width and height, rounded with an 8 dp radius
        // (half of 16), keep the smallest badge a round 16 dp disc; longer counts stretch it into
        // a pill.
        int pad = Math.round(4 * density);
        badgeView.setPadding(pad, 0, pad, 0);
        badgeView.setMinWidth(Math.round(16 * density));
        badgeView.setMinHeight(Math.round(16 * density));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFD32F2F);
        bg.setCornerRadius(8 * density);
        badgeView.setBackground(bg);
        badgeView.setVisibility(View.GONE);
        // TOP | END puts the badge at the top right in left-to-right layouts and at the top left
        // in right-to-left ones.
        addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setIndicatorIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
    }

    /** The count on the badge; 0 hides it. */
    public void setNumber(int count) {
        if (count <= 0) {
            // Only the visibility changes; the old text stays on the hidden badge until the next
            // positive count replaces it.
            badgeView.setVisibility(View.GONE);
            return;
        }
        // For example, 5 shows "5" and 120 shows "99+".
        badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
        badgeView.setVisibility(View.VISIBLE);
    }
}

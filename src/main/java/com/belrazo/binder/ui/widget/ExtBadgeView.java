/*
 * The constructor sets the look once: centred 11 sp text in the theme's on-error colour on a
 * rounded background in its error colour, with fixed fallback colours when the theme lacks those
 * attributes. setBadgeCount then sets the text and whether the badge is visible.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * The unread-count badge on an icon (the dashboard's account button): a round pill with the count,
 * "99+" above 99; hidden while the count is zero.
 */
public class ExtBadgeView extends AppCompatTextView {

    private static final int MAX_SHOWN = 99;

    public ExtBadgeView(Context context) {
        this(context, null);
    }

    public ExtBadgeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTextColor(ThemeColors.getColor(context, R.attr.colorOnError, 0xFFFFFFFF));
        // 5 dp of side padding keeps longer counts such as "99+" clear of the rounded ends, and
        // the 18 dp minimum width keeps a single digit from making a narrow badge.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);
        setMinWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics()));
        pill.setColor(ThemeColors.getColor(context, R.attr.colorError, 0xFFD32F2F));
        setBackground(pill);
    }

    /** Shows the count; zero or less hides the badge. */
    public void setBadgeCount(int count) {
        if (count <= 0) {
            // The text is cleared as well as hidden, so a badge made visible by other code shows
            // no stale count.
            setText(null);
            setVisibility(GONE);
            return;
        }
        // For example, 7 shows "7", 99 shows "99" and 150 shows "99+".
        setText(count > MAX_SHOWN ? MAX_SHOWN + "+" : String.valueOf(count));
        setVisibility(VISIBLE);
    }
}

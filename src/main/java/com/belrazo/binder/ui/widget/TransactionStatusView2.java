/*
 * Renders a status as a rounded, single-line pill and switches its text and background between
 * preset theme colour pairs. One GradientDrawable is the background for the view's whole life, so
 * each change of look only recolours it. setStatus shows a server-given text: it first restores
 * the neutral look and then applies any custom colours that parse. The canceled, suspended and
 * pending methods set their own colour pairs instead.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import app.model.Transaction;

import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * The status label of an action (a small pill): the status text the action carries, in its
 * customized colours when it has them; canceled, suspended and pending have their own looks.
 */
public class TransactionStatusView2 extends AppCompatTextView {

    /**
     * Shared background, recoloured in place by applyColors and setStatus rather than replaced.
     */
    private final GradientDrawable pill = new GradientDrawable();

    public TransactionStatusView2(Context context) {
        this(context, null);
    }

    public TransactionStatusView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Padding and corner radius are converted from dp to pixels and the casts truncate, so at
        // density 2.625 the 8dp side padding is 21px and the 2dp top and bottom padding is 5px.
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        int v = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        setPadding(h, v, h, v);
        pill.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        setBackground(pill);
        applyColors(R.attr.colorOnSurfaceVariant, 0xFF616161, R.attr.colorSurfaceVariant, 0xFFEEEEEE);
    }

    /** The action's own status text, in its customized colours when given. */
    public void setStatus(Transaction.DisplayStatus status) {
        if (status == null) {
            return;
        }
        setText(status.text);
        // Neutral colours come back first, so a recycled view never keeps a canceled or pending
        // look, and a style with only one usable colour leaves the other one neutral.
        applyColors(R.attr.colorOnSurfaceVariant, 0xFF616161, R.attr.colorSurfaceVariant, 0xFFEEEEEE);
        Transaction.CustomizedStyle style = status.customizedStyle;
        if (style != null) {
            Integer text = parse(style.textColor);
            Integer background = parse(style.backgroundColor);
            if (text != null) {
                setTextColor(text);
            }
            if (background != null) {
                pill.setColor(background);
            }
        }
    }

    public void showCanceled() {
        setText(R.string.Canceled);
        applyCanceledStyle();
    }

    public void applyCanceledStyle() {
        applyColors(R.attr.colorOnErrorContainer, 0xFF410002, R.attr.colorErrorContainer, 0xFFFFDAD6);
    }

    public void applySuspendedStyle() {
        applyColors(R.attr.colorOutline, 0xFF757575, R.attr.colorSurfaceVariant, 0xFFEEEEEE);
    }

    public void showPendingStatus() {
        setText(R.string.Pending);
        applyColors(R.attr.colorOnSecondaryContainer, 0xFF1B1B1F, R.attr.colorSecondaryContainer, 0xFFE0E0F0);
    }

    /**
     * Each pair is a theme attribute plus the int passed to ThemeColors.getColor with it as that
     * attribute's default.
     */
    private void applyColors(int textAttr, int textDefault, int backgroundAttr, int backgroundDefault) {
        setTextColor(ThemeColors.getColor(getContext(), textAttr, textDefault));
        pill.setColor(ThemeColors.getColor(getContext(), backgroundAttr, backgroundDefault));
    }

    /**
     * Null or empty input, or a string that Color.parseColor rejects with
     * IllegalArgumentException, gives null, so setStatus keeps the neutral colour for that part.
     */
    private static Integer parse(String color) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

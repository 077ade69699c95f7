/*
 * Inflates a second profile row layout and configures the icon, tint, title, title color and
 * subtitle from XML attributes once, in the constructor. Unlike the other profile row, the icon
 * and subtitle are set to GONE when their attribute is absent, so the row collapses to just the
 * title. After construction only the title can be read or changed, through the kept titleText
 * reference. Each accessor does nothing, or returns null, when the layout has no title view.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.mepsdk.R;

public class MXProfileItemView2 extends ConstraintLayout {

    private TextView titleText;

    public MXProfileItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_mxprofile_item_2, this);

        ImageView avatarIcon = findViewById(R.id.mxprofile_item_icon);
        titleText = findViewById(R.id.mxprofile_item_title);
        TextView subtitleText = findViewById(R.id.mxprofile_item_subtitle);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MXProfileItemView2, defStyleAttr, 0);

        if (a.hasValue(R.styleable.MXProfileItemView2_mx_icon)) {
            Drawable icon = a.getDrawable(R.styleable.MXProfileItemView2_mx_icon);
            avatarIcon.setImageDrawable(icon);
            // The icon is shown only when an mx_icon attribute is present; the else branch removes
            // it from the layout entirely.
            avatarIcon.setVisibility(View.VISIBLE);
        } else {
            avatarIcon.setVisibility(View.GONE);
        }

        if (a.hasValue(R.styleable.MXProfileItemView2_mx_tint_color)) {
            // SRC_IN replaces the icon's colors with the tint while keeping its alpha, so only the
            // icon's silhouette remains in the tint color.
            avatarIcon.setColorFilter(a.getColor(R.styleable.MXProfileItemView2_mx_tint_color, 0), PorterDuff.Mode.SRC_IN);
        }

        if (a.hasValue(R.styleable.MXProfileItemView2_mx_title)) {
            // The value is read with getResourceId, so mx_title must reference a string resource.
            titleText.setText(a.getResourceId(R.styleable.MXProfileItemView2_mx_title, 0));
        }
        if (a.hasValue(R.styleable.MXProfileItemView2_mx_title_color)) {
            titleText.setTextColor(a.getColor(R.styleable.MXProfileItemView2_mx_title_color, 0));
        }

        if (a.hasValue(R.styleable.MXProfileItemView2_mx_subtitle)) {
            subtitleText.setText(a.getResourceId(R.styleable.MXProfileItemView2_mx_subtitle, 0));
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            // With no subtitle attribute the subtitle takes no space, and nothing after
            // construction can show it again.
            subtitleText.setVisibility(View.GONE);
        }

        a.recycle();
    }

    public CharSequence getTitle() {
        if (titleText != null) {
            return titleText.getText();
        }

        return null;
    }

    public void setTitle(CharSequence text) {
        if (titleText != null) {
            titleText.setText(text);
            titleText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the line limit; it does not touch the title's visibility.
     */
    public void setTitleMaxLines(int maxLines) {
        if (titleText != null) {
            titleText.setMaxLines(maxLines);
        }
    }

    /**
     * Takes a string resource id, as the resource counterpart of setTitle(CharSequence), and also
     * forces the title visible.
     */
    public void setTitleView(int resId) {
        if(titleText != null) {
            titleText.setText(resId);
            titleText.setVisibility(View.VISIBLE);
        }
    }
}

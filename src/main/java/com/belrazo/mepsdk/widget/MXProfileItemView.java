/*
 * Inflates a profile row layout into this view, then fills its icon, title, subtitle, info text
 * and icon margin from XML attributes during construction. Afterwards, callers can change the
 * texts and attach an end drawable to the info text. initLayout must run before any setter,
 * because the setters work on the child views that initLayout looks up. Each setter checks its
 * view for null and does nothing if the layout lacked it. Subtitle and info text become visible
 * only once they are given a value, either from an attribute or from a setter.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.belrazo.binder.ui.widget.BadgeView;
import com.belrazo.mepsdk.R;

public class MXProfileItemView extends MXCommonItemLayout {

    private BadgeView badgeView;
    TextView titleText;
    TextView subtitleText;
    TextView infoText;

    public MXProfileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs, 0);
    }

    private void initLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_mxprofile_item, this);

        ImageView avatarIcon = findViewById(R.id.mxprofile_item_icon);
        titleText = findViewById(R.id.mxprofile_item_title);
        subtitleText = findViewById(R.id.mxprofile_item_subtitle);
        infoText = findViewById(R.id.mxprofile_item_info);
        badgeView = findViewById(R.id.badge);

        // The title, info and subtitle attributes are read with getResourceId, so they must
        // reference string resources rather than hold literal text.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MXProfileItemView, defStyleAttr, 0);

        if (a.hasValue(R.styleable.MXProfileItemView_mx_icon)) {
            Drawable icon = a.getDrawable(R.styleable.MXProfileItemView_mx_icon);
            avatarIcon.setImageDrawable(icon);
        }

        if (a.hasValue(R.styleable.MXProfileItemView_mx_title)) {
            titleText.setText(a.getResourceId(R.styleable.MXProfileItemView_mx_title, 0));
        }

        if (a.hasValue(R.styleable.MXProfileItemView_mx_info)) {
            infoText.setText(a.getResourceId(R.styleable.MXProfileItemView_mx_info, 0));
            infoText.setVisibility(View.VISIBLE);
        }

        if (a.hasValue(R.styleable.MXProfileItemView_mx_tint_color)) {
            // SRC_ATOP paints the tint only over the icon's opaque pixels, so the icon keeps its
            // shape.
            avatarIcon.setColorFilter(a.getColor(R.styleable.MXProfileItemView_mx_tint_color, 0), PorterDuff.Mode.SRC_ATOP);
        }

        if (a.hasValue(R.styleable.MXProfileItemView_mx_subtitle)) {
            subtitleText.setText(a.getResourceId(R.styleable.MXProfileItemView_mx_subtitle, 0));
            subtitleText.setVisibility(View.VISIBLE);
        }

        if (a.hasValue(R.styleable.MXProfileItemView_mx_margin_left)) {
            int left = a.getDimensionPixelSize(R.styleable.MXProfileItemView_mx_margin_left, 0);
            // The params are changed in place without calling setLayoutParams. This runs during
            // construction, so the first layout pass reads the new margin.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) avatarIcon.getLayoutParams();
            lp.leftMargin = left;
        }

        // recycle releases the TypedArray, so no attribute may be read after this point.
        a.recycle();
    }

    public void setInfoText(String text) {
        if (infoText != null) {
            infoText.setText(text);
            infoText.setVisibility(View.VISIBLE);
        }
    }

    public void setInfoTextDrawable(int resId) {
        if (infoText != null) {
            Resources res = getResources();
            Drawable drawable = ResourcesCompat.getDrawable(res, resId, null);
            // setCompoundDrawables uses the bounds exactly as given, so they are set to the
            // drawable's minimum size here; with empty bounds nothing would be drawn. The drawable
            // goes into the end (right) slot of the info text.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            infoText.setCompoundDrawables(null, null, drawable, null);
            infoText.setVisibility(View.VISIBLE);
        }
    }

    public void setSubtitle(String text) {
        if (subtitleText != null) {
            subtitleText.setText(text);
            subtitleText.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String text) {
        if (titleText != null) {
            titleText.setText(text);
            titleText.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Image view that shows the presence status icon tinted with the color for a numeric status code.
 * The code is read from the mx_ps_status attribute at creation (300 when absent) and can be
 * changed later through setStatus.
 */
package com.belrazo.mepsdk.widget;

import app.common.DateUtils2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.mepsdk.R;

public class MXPresenceImageView extends AppCompatImageView {

    public MXPresenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MXPresenceImageView, defStyleAttr, 0);
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageResource(R.drawable.profile_edit_presence_status_icon);
        int presenceStatus = typedArray.getInt(R.styleable.MXPresenceImageView_mx_ps_status, 300);
        setStatus(presenceStatus);
        // Release the arrays.
        typedArray.recycle();
    }

    public void setStatus(int status) {
        int color = DateUtils2.getStatusColor(getContext(), status);
        // SRC_IN keeps the icon's shape and replaces its color, so each status code gives a
        // single-color icon.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        setColorFilter(filter);
    }
}

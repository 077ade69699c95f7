/*
 * Label that shows a presence status as colored text on a lighter tint of the same color. The
 * first status comes from mx_ps_status (300 when absent) and an optional mx_title string resource.
 * applyStatus, also reached through setPresence, recolors the background and text, and falls back
 * to the default status text when no title is given.
 */
package com.belrazo.mepsdk.widget;

import app.common.DateUtils2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.mepsdk.R;
import com.belrazo.util.ColorUtils;

public class MXPresenceTextView extends AppCompatTextView {

    public MXPresenceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MXPresenceTextView, defStyleAttr, 0);

        setBackgroundResource(R.drawable.profile_presence_status_bg);
        String title = null;
        if (typedArray.hasValue(R.styleable.MXPresenceTextView_mx_title)) {
            int titleResId = typedArray.getResourceId(R.styleable.MXPresenceTextView_mx_title, 0);
            title = getResources().getString(titleResId);
        }

        int presenceStatus = typedArray.getInt(R.styleable.MXPresenceTextView_mx_ps_status, 300);
        applyStatus(presenceStatus, title, null);
        // Release the arrays.
        typedArray.recycle();
    }

    public void applyStatus(int status, String title, String type) {
        // The cast requires the background to stay a GradientDrawable, as set in initAttributes.
        // mutate keeps the color change from reaching other views that use the same resource.
        GradientDrawable bg = (GradientDrawable) this.getBackground().mutate();
        int color = DateUtils2.getStatusColor(getContext(), status);
        bg.setColor(ColorUtils.lighter(color, 0.8f));
        setTextColor(color);
        // A null or an empty title both fall back to the text derived from status and type.
        if (TextUtils.isEmpty(title)) {
            title = DateUtils2.getStatusText(status, type);
            setText(title);
        } else {
            setText(title);
        }
    }

    public void setPresence(int status, String title, String type) {
        applyStatus(status, title, type);
    }
}

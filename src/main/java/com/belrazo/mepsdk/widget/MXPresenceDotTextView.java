/*
 * Text view that shows a presence status in the status color. A normal status appears as a colored
 * dot followed by a status label; a scheduled status appears as a formatted access time with no
 * dot. setStatus picks the case, and setLeftDotIndicator keeps one tinted dot drawable that is
 * created on demand.
 */
package com.belrazo.mepsdk.widget;

import app.common.DateUtils2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import app.binder.PresenceInteractor;

public class MXPresenceDotTextView extends AppCompatTextView {
    public MXPresenceDotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults(context, attrs, 0);
    }

    public MXPresenceDotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults(context, attrs, defStyleAttr);
    }

    private void initDefaults(Context context, AttributeSet attrs, int defStyleAttr) {
        // Starts from a default status with code 300, so the text, color and dot are set before
        // any real status arrives.
        PresenceInteractor.PresenceData status = new PresenceInteractor.PresenceData("", 300, 0, 0, "", false, 0, false, 0, null, 0, 0);
        setStatus(status);
    }


    /**
     * Creates the 8dp dot with 6dp padding only when no left drawable is set, then retints it with
     * SRC_IN so the status color replaces the drawable's own color. mutate gives this view its own
     * drawable state, so the tint does not reach other users of the same resource.
     */
    private void setLeftDotIndicator(int color) {
        Drawable drawable = getCompoundDrawables()[0];
        if (drawable == null) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.profile_edit_presence_status_icon, null).mutate();
            drawable.setBounds(0, 0, UIDeviceHelper.dpToPx(getContext(),8), UIDeviceHelper.dpToPx(getContext(), 8));
            setCompoundDrawablesRelative(drawable, null, null, null);
            setCompoundDrawablePadding(UIDeviceHelper.dpToPx(getContext(), 6));
        }
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public void setStatus(PresenceInteractor.PresenceData status) {
        int color = DateUtils2.getStatusColor(getContext(), status.status);
        setTextColor(color);
        if (status.isScheduled()) {
            // Removing the drawable here means the next non-scheduled status builds a fresh dot.
            setCompoundDrawablesRelative(null, null, null, null);
            setText(DateUtils2.formatAccessedTime(status.accessedTime));
        } else {
            setLeftDotIndicator(color);
            // The title is used only when customized is set and the title is not empty; otherwise
            // the default text for status and type is shown.
            CharSequence title = status.customized ? status.title : null;
            if (TextUtils.isEmpty(title)) {
                title = DateUtils2.getStatusText(status.status, status.type);
                setText(title);
            } else {
                setText(title);
            }
        }
    }
}

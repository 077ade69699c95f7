/*
 * Horizontal layout that paints a track background. Each setProgress call replaces its content
 * with one child view whose width is that fraction of the layout's current width.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.belrazo.mepsdk.R;

/**
 * The progress line view. Draw a progress line.
 */
public class ProgressLineView extends LinearLayout {

    public ProgressLineView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyBackground();
    }

    private void applyBackground() {
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.transaction_approve_process_line_bg, null));
    }

    /**
     * Set the progress.
     *
     * @param progress
     *           value from 0 to 1.
     */
    public void setProgress(final float progress) {
        // Clearing first makes each call replace the previous fill instead of stacking another one
        // beside it.
        removeAllViews();
        if (progress == 0) {
            return;
        }
        final View view = new View(getContext());
        final Drawable background;
        // Only an exact 1f selects the finished drawable; any fraction below it uses the
        // in-progress one.
        if (progress == 1f) {
            background = ResourcesCompat.getDrawable(getResources(), R.drawable.transaction_approve_process_value_bg_2, null);
        } else {
            background = ResourcesCompat.getDrawable(getResources(), R.drawable.transaction_approve_process_value_bg_1, null);
        }
        view.setBackground(background);
        // Uses the width at call time and truncates, e.g. 300px at 0.5 gives 150px; before layout
        // getWidth() is 0, so the fill is 0px wide.
        final int width = (int)(getWidth() * progress);
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        addView(view);
    }
}

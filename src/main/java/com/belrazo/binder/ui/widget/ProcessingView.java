package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

/**
 * The busy indicator an action row shows in place of its buttons while a step is being processed:
 * a small indeterminate spinner, centred.
 */
public class ProcessingView extends FrameLayout {

    private final ProgressBar progressBar;

    public ProcessingView(Context context) {
        this(context, null);
    }

    public ProcessingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
    }

    /** Shows the view with its spinner running. */
    public void startProgress() {
        progressBar.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void startProcessing() {
        startProgress();
    }

    public void startLoading() {
        startProgress();
    }
}

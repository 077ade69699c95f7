/*
 * Overlay laid over a page that inflates its own layout and drives the progress bar found in it;
 * callers show, hide and update that bar, and can resize the layer to match the page beneath.
 */
package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belrazo.core.R;

public class ActionLayer extends FrameLayout {

    private ProgressBar progressBar;

    public ActionLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_layer, this);
        progressBar = (ProgressBar) super.findViewById(R.id.progress);
    }

    public void hideProgress() {
        progressBar.setVisibility(INVISIBLE);
    }

    /**
     * Sets the max before the progress, because setting progress first would clamp it to the old
     * max; with 30 and 120 the bar ends up a quarter full.
     */
    public void updateProgress(int current, int max) {
        progressBar.setMax(max);
        progressBar.setProgress(current);
    }

    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Makes the layer cover a page of this size.
     */
    public void setSize(int width, int height) {
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
    }
}

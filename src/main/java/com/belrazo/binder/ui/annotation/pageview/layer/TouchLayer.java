package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

/**
 * Common gesture entry points for stacked page layers; each boolean return says whether this layer
 * took the event.
 */
public interface TouchLayer {

    interface MatrixListener {
        /**
         * The image view matrix was changed. The provided Matrix is reused between calls.
         */
        void onMatrixChanged(Matrix mtrx);
    }

    boolean onDoubleTap(float x, float y);

    boolean onKeyDown(int keyCode);

    boolean onScale(float scaleFactor, float focusX, float focusY,
                    float deltaFactor);

    /**
     * Whether the specified point belongs to this layer.
     */
    boolean isTouchable(float x, float y);

    void onGestureStart();

    void onGestureEnd();

    void setPageSize(float width, float height);

    boolean scrollBy(float dx, float dy);
}

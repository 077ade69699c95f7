/*
 * Shows the page's background bitmap and owns the zoom and pan applied to it. The base matrix fits
 * the page size into the view, centred and limited by a fit scale, and is recomputed whenever the
 * page size, the layout or the bitmap changes. The user matrix from the base class holds the zoom
 * and pan. Each getImageViewMatrix call combines the base and user matrices into pageMatrix and
 * hands it to every registered MatrixListener. Double taps step the zoom through fixed levels, and
 * scrolls are clamped so the scaled bitmap never leaves a gap at the view's edges.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.belrazo.binder.ui.annotation.pageview.common.BaseLayer;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BackgroundLayer2 extends BaseLayer implements TouchLayer {

    /**
     * Last zoom level requested by a double tap or scale gesture; onScale never stores a value
     * below 1.0.
     */
    public float zoomScale;
    private List<MatrixListener> matrixListeners = new ArrayList<>();
    private Matrix baseMatrix;
    /**
     * Reused on every getImageViewMatrix call, so each listener receives this same instance each
     * time.
     */
    private Matrix pageMatrix;
    private float pageWidth;
    private float pageHeight;

    public BackgroundLayer2(Context context) {
        super(context);

        baseMatrix = new Matrix();
        pageMatrix = new Matrix();
    }

    @Override
    public boolean onDoubleTap(float focusX, float focusY) {
        // Without a bitmap the gesture is reported as unhandled and the zoom level is left
        // unchanged.
        if (displayedImage.getBitmap() == null) {
            return false;
        }
        // Steps through 2, 4 and back to 1: a level of 1.0 becomes 2.0, 2.0 becomes 4.0, 3.0 also
        // becomes 4.0, and 4.0 or more becomes 1.0.
        if (zoomScale < 2.0f) {
            zoomScale = 2.0f;
        } else if (zoomScale < 4.0f) {
            zoomScale = 4.0f;
        } else {
            zoomScale = 1.0f;
        }

        onScale(zoomScale, focusX, focusY, 0);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    @Override
    public boolean onScale(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        if (displayedImage.getBitmap() == null) {
            return false;
        }
        Log.d("BackgroundILayer", "scaleTo() called with: scaleFactor = [" + scaleFactor
                + "], focusX = [" + focusX + "], focusY = [" + focusY + "], deltaFactor = ["
                + deltaFactor + "]");
        // Zoom cannot go below the fitted size; for example, a pinch to 0.5 is stored and applied
        // as 1.0.
        if (scaleFactor >= 1.0) {
            zoomScale = scaleFactor;
        } else {
            zoomScale = 1.0f;
        }

        zoomTo(zoomScale, focusX, focusY);
        return true;
    }

    @Override
    public boolean isTouchable(float x, float y) {
        // The background never claims a touch point, whatever the coordinates.
        return false;
    }

    @Override
    protected Matrix getImageViewMatrix() {
        // The base call runs for its effect; the method still returns the base class's
        // displayMatrix, and pageMatrix only goes to listeners.
        super.getImageViewMatrix();

        pageMatrix.set(baseMatrix);
        // postConcat applies the user zoom and pan after the fit; for example, a fit scale of 0.5
        // followed by a user scale of 2 gives a page scale of 1.0.
        pageMatrix.postConcat(userMatrix);

        for (MatrixListener listener : matrixListeners) {
            listener.onMatrixChanged(pageMatrix);
        }

        return displayMatrix;
    }

    @Override
    public void onGestureStart() {
    }

    @Override
    public void onGestureEnd() {
    }

    @Override
    protected float getTouchSlop() {
        return 8;
    }

    @Override
    public void setPageSize(float width, float height) {
        pageWidth = width;
        pageHeight = height;

        // Recomputing the fit here keeps the base matrix in step with the new page size before
        // anything is drawn with it.
        fitMatrixToView(pageWidth, pageHeight, baseMatrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // the view size may have changed, so adjust the base matrix to it
        fitMatrixToView(pageWidth, pageHeight, baseMatrix);

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void scrollWithinBounds(float deltaX, float deltaY) {
        float offsetX = getValue(displayMatrix, Matrix.MTRANS_X);
        float offsetY = getValue(displayMatrix, Matrix.MTRANS_Y);

        // we don't need to scroll beyond the drawn bounds
        float scaleFactor = getValue(displayMatrix, Matrix.MSCALE_X);
        // One scale factor serves both axes because fitMatrixToView always scales uniformly.
        float contentWidth = displayedImage.getWidth() * scaleFactor;
        float contentHeight = displayedImage.getHeight() * scaleFactor;

        // Example: layoutWidth 1000, contentWidth 1500 and offsetX -200 give limits -300 and 200,
        // so after the move the offset stays between -500 and 0.
        if (layoutWidth < contentWidth) { // can pan
            float lowerLimitX = layoutWidth - contentWidth - offsetX;
            float upperLimitX = -offsetX;

            if (deltaX < lowerLimitX) {
                deltaX = lowerLimitX;
            }

            if (deltaX > upperLimitX) {
                deltaX = upperLimitX;
            }
        } else {
            // Content no wider than the view cannot be panned horizontally.
            deltaX = 0;
        }

        if (layoutHeight < contentHeight) { // can pan
            float lowerLimitY = layoutHeight - contentHeight - offsetY;
            float upperLimitY = -offsetY;

            if (deltaY < lowerLimitY) {
                deltaY = lowerLimitY;
            }

            if (deltaY > upperLimitY) {
                deltaY = upperLimitY;
            }
        } else {
            deltaY = 0;
        }

        super.scrollWithinBounds(deltaX, deltaY);
    }

    @Override
    public void setBackgroundImage(Bitmap bitmap, boolean animated, int duration) {
        // The fit depends on the bitmap width, so the new bitmap is taken first and the fit
        // recomputed before the base class shows it.
        displayedImage.setBitmap(bitmap);
        fitMatrixToView(pageWidth, pageHeight, baseMatrix);

        super.setBackgroundImage(bitmap, animated, duration);
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        if (displayedImage.getBitmap() == null) {
            return false;
        }
        Log.d("BackgroundILayer", "scrollBy() called with: dx = [" + dx + "], dy = [" + dy + "]");
        scrollWithinBounds(dx, dy);

        return true;
    }

    public void addMatrixListener(MatrixListener listener) {
        matrixListeners.add(listener);
    }

    protected void fitMatrixToView(float contentWidth, float contentHeight, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // Reset first so repeated fits replace the previous one instead of stacking onto it.
        matrix.reset();

        float maxScaleForFit = maxFitScale;
        Bitmap bitmap = displayedImage.getBitmap();
        if (bitmap != null) {
            // scale the fit limit by the bitmap's own width relative to the content width
            maxScaleForFit *= bitmap.getWidth() / contentWidth;
        }
        float scaleX = Math.min(viewWidth / contentWidth, maxScaleForFit);
        float scaleY = Math.min(viewHeight / contentHeight, maxScaleForFit);
        // use the minimum scale factor for keeping the same aspect ratio
        float scaleFactor = Math.min(scaleX, scaleY);
        matrix.postScale(scaleFactor, scaleFactor);

        // translate to the center
        float translateX = (viewWidth - (scaleFactor * contentWidth)) / 2f;
        float translateY = (viewHeight - (scaleFactor * contentHeight)) / 2f;
        matrix.postTranslate(translateX, translateY);
    }

    public boolean isZoomed() {
        float scale = getScale(userMatrix);
        // The 1.01 margin keeps scales a rounding step above 1.0 from counting as zoomed.
        return scale > 1.01;
    }

    public void resetMatrix() {
        userMatrix.reset();
        // Going through getImageViewMatrix also notifies the matrix listeners of the reset.
        setImageMatrix(getImageViewMatrix());
    }

}

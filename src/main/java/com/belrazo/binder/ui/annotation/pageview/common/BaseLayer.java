package com.belrazo.binder.ui.annotation.pageview.common;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An image layer of the page view that shows a (possibly rotated) bitmap fitted into the view and
 * lets the user zoom and pan it. The drawn matrix is the bitmap's fit (base) matrix followed by
 * the user matrix.
 */
public abstract class BaseLayer extends ImageView {

    /**
     * The bitmap shown, with its rotation.
     */
    protected final RotatedBitmap displayedImage = new RotatedBitmap(null);

    /**
     * Zoom and pan applied by the user on top of the fit.
     */
    protected final Matrix userMatrix = new Matrix();

    /**
     * The matrix the image is drawn with: fit, then user zoom and pan.
     */
    protected final Matrix displayMatrix = new Matrix();

    private final Matrix fitMatrix = new Matrix();

    private final float[] values = new float[9];

    protected int layoutWidth = -1;

    protected int layoutHeight = -1;

    /**
     * A bitmap is never fitted larger than this many times its own pixel size.
     */
    protected float maxFitScale = 4.0f;

    public BaseLayer(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows a bitmap; autoFit drops the user's zoom so the page is seen whole.
     */
    public void setBitmap(Bitmap bitmap, boolean autoFit) {
        setBitmap(bitmap, autoFit, 0);
    }

    public void setBitmap(Bitmap bitmap, boolean autoFit, int rotation) {
        displayedImage.setBitmap(bitmap);
        displayedImage.setRotation(rotation);
        if (autoFit) {
            userMatrix.reset();
        }
        setBackgroundImage(bitmap, false, 0);
    }

    public void setBackgroundImage(Bitmap bitmap, boolean animated, int duration) {
        displayedImage.setBitmap(bitmap);
        setImageBitmap(bitmap);
        computeFitMatrix();
        setImageMatrix(getImageViewMatrix());
        if (animated && bitmap != null) {
            ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).setDuration(duration).start();
        }
    }

    /**
     * Whether there is a page image to annotate.
     */
    public boolean hasEditableContent() {
        return displayedImage.getBitmap() != null;
    }

    /**
     * Lets go of the bitmap (the page view recycles the bitmaps it created).
     */
    public void release() {
        displayedImage.setBitmap(null);
        setImageBitmap(null);
    }

    private void computeFitMatrix() {
        fitMatrix.reset();
        Bitmap bitmap = displayedImage.getBitmap();
        if (bitmap == null || layoutWidth <= 0 || layoutHeight <= 0) {
            return;
        }
        float width = displayedImage.getWidth();
        float height = displayedImage.getHeight();
        float scale = Math.min(Math.min(layoutWidth / width, layoutHeight / height), maxFitScale);
        fitMatrix.set(displayedImage.getRotationMatrix());
        fitMatrix.postScale(scale, scale);
        fitMatrix.postTranslate((layoutWidth - width * scale) / 2f, (layoutHeight - height * scale) / 2f);
    }

    protected Matrix getImageViewMatrix() {
        displayMatrix.set(fitMatrix);
        displayMatrix.postConcat(userMatrix);
        return displayMatrix;
    }

    /**
     * Zooms to an absolute user scale around a point of the view.
     */
    protected void zoomTo(float scale, float centerX, float centerY) {
        float current = getScale(userMatrix);
        if (current <= 0) {
            return;
        }
        float delta = scale / current;
        userMatrix.postScale(delta, delta, centerX, centerY);
        if (scale <= 1.0f) {
            userMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Pans by the given distance (subclasses limit it to the content).
     */
    protected void scrollWithinBounds(float deltaX, float deltaY) {
        userMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    protected float getTouchSlop() {
        return ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    protected float getValue(Matrix matrix, int which) {
        matrix.getValues(values);
        return values[which];
    }

    protected float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refit only when the bounds changed: the matrix listeners (the comment pins) lay out again
        // when told, which would bring another layout pass here, on and on.
        if (!changed) {
            return;
        }
        layoutWidth = right - left;
        layoutHeight = bottom - top;
        computeFitMatrix();
        setImageMatrix(getImageViewMatrix());
    }
}

/*
 * Pairs a Bitmap with a rotation in degrees and derives its on-screen size and a drawing matrix
 * from them.
 */
package com.belrazo.binder.ui.annotation.pageview.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedBitmap {

    private Bitmap bitmap;
    private int rotation;

    public RotatedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns the bitmap's width for odd quarter turns and its height otherwise; getHeight relies
     * on this to report the height on screen.
     */
    public int getRotatedWidth() {
        if (isQuarterTurned()) {
            return bitmap.getWidth();
        } else {
            return bitmap.getHeight();
        }
    }

    /**
     * Moves the bitmap's center to the origin, rotates it, then moves it to the center of the
     * on-screen box. For a 100x50 bitmap at 90 degrees: translate (-50,-25), rotate, then
     * translate (25,50), which fills a 50x100 box from the origin. Halves use integer division, so
     * odd sizes lose half a pixel.
     */
    public Matrix getRotationMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
            matrix.postRotate(rotation);
            matrix.postTranslate(getRotatedHeight() / 2, getRotatedWidth() / 2);
        }
        return matrix;
    }

    public int getRotation() {
        return rotation;
    }

    public int getRotatedHeight() {
        if (isQuarterTurned()) {
            return bitmap.getHeight();
        } else {
            return bitmap.getWidth();
        }
    }

    /**
     * Counts whole quarter turns: 90 gives 1 (true), 180 gives 2 (false), -90 gives -1 (true), and
     * 45 gives 0 (false).
     */
    public boolean isQuarterTurned() {
        return ((rotation / 90) % 2 != 0);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Width on screen (after the rotation).
     */
    public int getWidth() {
        return getRotatedHeight();
    }

    /**
     * Height on screen (after the rotation).
     */
    public int getHeight() {
        return getRotatedWidth();
    }
}

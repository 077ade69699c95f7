package com.belrazo.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * Bitmap helpers of the page and stamp views: EXIF orientation, rotation, and a white background
 * made transparent.
 */
public final class BitMapUtils {
    private static final String TAG = "BitMapUtils";

    private BitMapUtils() {
    }

    /**
     * The rotation (0, 90, 180 or 270 degrees) the image's EXIF orientation asks for; 0 when the
     * file has none or cannot be read.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "readPictureDegree: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * A copy of the bitmap turned by the given degrees (the source is recycled when a copy was
     * made).
     */
    public static Bitmap rotateImage(int degree, Bitmap bitmap) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * A copy of the bitmap in which near-white (bright, unsaturated) pixels are transparent, so a
     * photographed stamp or signature keeps only its ink.
     */
    public static Bitmap makeHighBrightnessPixelsTransparent(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);
            int max = Math.max(r, Math.max(g, b));
            int min = Math.min(r, Math.min(g, b));
            if (min > 200 && max - min < 40) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}

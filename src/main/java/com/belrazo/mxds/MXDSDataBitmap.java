/*
 * Holds one ARGB_8888 bitmap and, when created by size, a direct byte buffer of matching byte
 * length that callers fill with raw pixels; updateBitmap copies that buffer into the bitmap. A
 * bitmap can instead be decoded from encoded bytes, in which case there is no buffer. Each create
 * and cleanup first releases the previous bitmap.
 */
package com.belrazo.mxds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.belrazo.mxtracer.MXTracer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MXDSDataBitmap {
    private static final String TAG = "MXDSDataBitmap";

    private Bitmap mBitmap;
    private ByteBuffer mByteBuffer = null;

    public MXDSDataBitmap() {

    }

    /**
     * Recycles the bitmap and drops both references; finally keeps the fields nulled even if
     * recycling throws.
     */
    private void releaseBuffer() {
        try {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }

            mBitmap = null;
            mByteBuffer = null;
            System.gc();
        } catch (Throwable e) {
            MXTracer.outputErrorStackToServerLog(TAG, e);
        } finally {
            mBitmap = null;
            mByteBuffer = null;
        }
    }

    public void cleanup() {
        releaseBuffer();
    }

    /**
     * Returns the buffer for the caller to fill at 4 bytes per pixel, e.g. 1800x810 gives
     * 5,832,000 bytes. A non-positive size drops only the buffer and returns null, keeping the old
     * bitmap.
     */
    public ByteBuffer createBitmap(int width, int height) {
        Log.d(TAG, "createBitmap Begin size(" + width + "," + height + ")");
        if (width > 0 && height > 0) {

            releaseBuffer();
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mByteBuffer = ByteBuffer.allocateDirect(width * height * 4);

            Log.d(TAG, "createBitmap End");

            return mByteBuffer;
        } else {
            mByteBuffer = null;
            System.gc();
            return null;
        }
    }

    /**
     * @return the mBitmap
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return mBitmap != null ? mBitmap.getHeight() : 0;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    /**
     * The rect is only logged; the whole buffer is copied after rewinding to byte 0.
     */
    public void updateBitmap(final Rect rect) {
        Log.d(TAG, "renderBitmapWithByteBuffer rect:" + rect.toString());
        if (mByteBuffer == null || mBitmap == null) {
            return;
        }
        ((Buffer) mByteBuffer).rewind();

        // change the pixel data of bitmap.
        mBitmap.copyPixelsFromBuffer(mByteBuffer);
    }

    /**
     * After this, the buffer is null, so updateBitmap does nothing. BitmapFactory returns null for
     * bytes it cannot decode, and that null is returned.
     */
    public Bitmap createBitmap(byte[] byteBuffer, int size) {

        Log.d(TAG, "createBitmap Begin");

        if (byteBuffer != null && size > 0) {
            releaseBuffer();
            mBitmap = BitmapFactory.decodeByteArray(byteBuffer, 0, size);

            Log.d(TAG, "createBitmap End");

            return mBitmap;
        } else {
            System.gc();
            return null;
        }
    }
}

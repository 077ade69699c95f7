/*
 * Turns an Android Bitmap into the grey-scale bytes ZXing reads. The conversion runs once, in the
 * constructor; getRow then copies single rows out of that array, and getMatrix returns the array
 * itself.
 */
package decoding;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/** The luminance of a picture's pixels, for decoding a QR code from an image file. */
public final class BitmapLuminanceSource extends LuminanceSource {

    private final byte[] luminances;

    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        luminances = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            // Green counts twice in this average. For example, r=200, g=100, b=0 gives
            // (200+200+0)/4 = 100. Alpha is ignored, and the value stays within 0..255 before the
            // byte cast.
            luminances[i] = (byte) ((r + 2 * g + b) / 4);
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // Rows are stored back to back, so row y starts at y*width. The caller's buffer is reused
        // when it is at least width long.
        System.arraycopy(luminances, y * width, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        return luminances;
    }
}

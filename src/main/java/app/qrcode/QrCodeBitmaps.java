/*
 * Renders text as a square black-and-white QR code bitmap using the ZXing encoder.
 */
package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Hashtable;

public final class QrCodeBitmaps {
    public static Bitmap createQrBitmap(String content, int size) throws WriterException {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, "0");
        // The UTF-8 hint lets non-ASCII text be encoded and margin 0 drops the quiet-zone border;
        // a WriterException from the encoder reaches the caller.
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Pixels are stored row by row: with width 200, module (3, 2) lands at index
                // 2*200+3 = 403.
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = Color.BLACK;
                } else {
                    pixels[y * width + x] = Color.WHITE;
                }
            }
        }

        // ARGB_8888 holds the full opaque Color.BLACK and Color.WHITE values written above.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

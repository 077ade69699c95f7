/*
 * Turns Android bitmaps into image files and checks image sizes. The scaling helpers build a
 * smaller bitmap and pass it to saveBitmapToFile or saveBitmap, which compress it into a file and
 * return its absolute path or null. They then recycle that temporary bitmap, and recycle the
 * caller's bitmap only when asked to. isImageLargeEnough reads only an image's bounds through a
 * ContentResolver, and createTextBitmap draws a string into a bitmap sized to fit it. All methods
 * are static and keep no shared state.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapFiles {

    public static String jpegThumbnail100(Bitmap originalBitmap) {
        return encodeScaledJpeg(originalBitmap, 100, 100);
    }

    public static String jpegThumbnail200(Bitmap originalBitmap) {
        return encodeScaledJpeg(originalBitmap, 200, 200);
    }

    public static String jpegThumbnail400(Bitmap originalBitmap) {
        return encodeScaledJpeg(originalBitmap, 400, 400);
    }


    /**
     * Stretches to exactly width by height, ignoring aspect ratio and without filtering, so an
     * 800x400 source becomes a distorted 100x100 through jpegThumbnail100; the result is the saved
     * file path or null.
     */
    public static String encodeScaledJpeg(Bitmap originalBitmap, int width, int height) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, false);
        String result = BitmapFiles.saveToDefaultFile(newBitmap, true);
        // createScaledBitmap can return the source itself when the size already matches, so the
        // identity check keeps the caller's bitmap alive; only the temporary copy is recycled, and
        // only after it has been written.
        if (newBitmap != null && !newBitmap.isRecycled() && newBitmap != originalBitmap) {
            newBitmap.recycle();
        }
        return result;
    }


    /**
     * Scales a bitmap down to fit 380x336 and saves it into specified file
     *
     * @param bitmap
     * @param insertMode 2 - also recycle the source bitmap after saving
     * @param file       target file
     * @return path to saved file if {@code file} successfully saved
     */
    public static String saveScaledBitmap(Bitmap bitmap, int insertMode, File file) {
        if (null == bitmap || bitmap.isRecycled()) {
            return null;
        }

        // Fits the image inside a 380x336 box and keeps its aspect ratio; see scaleToFit.
        Bitmap scaledBitmap = BitmapFiles.scaleToFit(bitmap, 380, 336);
        String attachmentPath = BitmapFiles.saveBitmapToFile(scaledBitmap, true, Bitmap.CompressFormat.JPEG, file);

        // Same identity guard as in encodeScaledJpeg; the source bitmap is recycled only through
        // insertMode 2 below.
        if (null != scaledBitmap && scaledBitmap != bitmap && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }

        if (insertMode == 2 && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return attachmentPath;
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }

        // The smaller ratio wins so both sides fit: 1000x500 gives 0.38 and 0.672, so the scale is
        // 0.38 and the result is 380x190. A source smaller than the box gives a ratio above 1 and
        // is enlarged.
        float scaleX = (float) maxWidth / bitmap.getWidth();
        float scaleY = (float) maxHeight / bitmap.getHeight();
        float scale = Math.min(scaleX, scaleY);

        Matrix m = new Matrix();
        m.setScale(scale, scale);

        // The filter flag true smooths pixels while the matrix scales them.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * Checks whether the image behind the given Uri is at least the given size,
     * reading only its bounds.
     *
     * @param context    to operate with ContentResolver
     * @param fileUri    content Uri of image selected by user.
     * @return {@code true} if the Bitmap is at least as big as specified in lowerWidth and lowerHeight
     * parameters, {@code false} otherwise.
     */
    public static boolean isImageLargeEnough(Context context, Uri fileUri,
                                             int lowerWidth, int lowerHeight) {

        if (fileUri == null) {
            return false;
        }

        boolean isLargeEnough = false;
        InputStream input = null;

        try {
            input = context.getContentResolver().openInputStream(fileUri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decoder returns no bitmap and only fills outWidth
            // and outHeight. If the stream cannot be decoded, both are -1, so the check below
            // fails and the method returns false.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            if (options.outWidth >= lowerWidth && options.outHeight >= lowerHeight) {
                isLargeEnough = true;
            }
        } catch (FileNotFoundException e) {
            // If the Uri cannot be opened, the error is logged and the method answers false.
            e.printStackTrace();
        } finally {
            // This runs whether or not opening succeeded, so input may still be null here.
            IOUtilsCompat.closeQuietly(input);
        }

        return isLargeEnough;

    }

    public static String saveJpeg(Bitmap bitmap, File file) {
        return saveBitmap(bitmap, file, Bitmap.CompressFormat.JPEG);
    }

    public static String saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        if (null == bitmap || bitmap.isRecycled()) {
            return null;
        }

        if (null == file) {
            return null;
        }

        OutputStream out = null;
        try {
            out = FileUtilsCompat.openOutputStream(file);
            // Quality is fixed at 85 and matters only for lossy formats such as JPEG. The path is
            // returned only when compress reports success, and any I/O exception ends in null.
            boolean ok = bitmap.compress(format, 85, out);
            out.close();
            if (ok) {
                return file.getAbsolutePath();
            } else {
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /*
    Saves Bitmap into separate file
     */
    public static String saveToDefaultFile(Bitmap bitmap, boolean compressed) {
        // The target file comes from BitmapLoader; if it is null, saveBitmapToFile returns null.
        File outFile = BitmapLoader.createTimestampedJpegFile();
        return saveBitmapToFile(bitmap, compressed, Bitmap.CompressFormat.JPEG, outFile);
    }

    public static String saveBitmapToFile(Bitmap bitmap, boolean compressed, Bitmap.CompressFormat format, File outFile) {
        if (null == bitmap || bitmap.isRecycled() || outFile == null)
            return null;

        // try-with-resources closes the stream on every path, including a failed compress.
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            // compressed true gives quality 90, and false gives 85.
            int quality = compressed ? 90 : 85;

            if (bitmap.compress(format, quality, fos)) {
                return outFile.getAbsolutePath();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Bitmap createTextBitmap(float textSize, int textColor, String text) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(textColor);

        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();

        // Width is the measured text advance cut down to an int. Height is descent minus ascent,
        // and ascent is negative, so ascent -20 and descent 5 give 25 pixels. An empty string
        // measures 0 wide, and createBitmap throws for a zero width.
        Bitmap bitmap = Bitmap.createBitmap((int) textPaint.measureText(text), fontMetrics.descent - fontMetrics.ascent,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The baseline is at leading minus ascent, which is 20 for ascent -20 and leading 0, so
        // the tops of the glyphs sit at the bitmap's top edge.
        canvas.drawText(text, 0, fontMetrics.leading - fontMetrics.ascent, textPaint);
        canvas.save();
        return bitmap;
    }
}

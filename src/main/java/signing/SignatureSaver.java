package signing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders a typed signature in the chosen font, and stores a signature or initials image as a PNG
 * file in the given folder.
 */
public class SignatureSaver {
    private static final String TAG = "SignatureSaver";
    private static final float TEXT_SIZE = 120f;
    private static final int PADDING = 20;

    private final File directory;
    private final boolean initials;
    private String savedPath;

    public SignatureSaver(String directory, boolean initials) {
        this.directory = new File(directory);
        this.initials = initials;
    }

    /**
     * Draws the text in black on a transparent bitmap just large enough to hold it.
     */
    public static Bitmap createTextBitmap(String text, Typeface typeface) {
        String value = text == null ? "" : text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(Color.BLACK);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(value)) + 2 * PADDING;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * PADDING;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(value, PADDING, PADDING - metrics.ascent, paint);
        return bitmap;
    }

    /**
     * Writes the bitmap as a new PNG file; {@link #getSavedPath()} then names it, or is null when
     * nothing could be written.
     */
    public void saveBitmap(Bitmap bitmap) {
        savedPath = null;
        if (bitmap == null) {
            return;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.e(TAG, "saveBitmap: cannot create {}", directory);
            return;
        }
        File file = new File(directory, (initials ? "initials_" : "signature_") + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                savedPath = file.getAbsolutePath();
            }
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap: {}", e.getMessage());
        }
    }

    public String getSavedPath() {
        return savedPath;
    }
}

/*
 * Manages a signature or initials image file. The constructor fixes the target path. saveBitmap
 * writes a bitmap as a PNG under the prefix and then copies it to that target, and
 * copyToUniqueFile copies the target to a new random name under the prefix. createTextBitmap
 * separately renders text into a bitmap that can be passed to saveBitmap. I/O errors are logged
 * and not thrown, so callers get no failure signal.
 */
package app.signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import app.update.TracerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class SignatureModel {
    private String filePath;
    private String prefix;

    /**
     * Example: path /sig/a, user u1, time 1000 and isInitials true give
     * /sig/a_u1_1000_initials.png; with an empty user id, the user part and its underscore are
     * skipped.
     */
    public SignatureModel(String path, boolean isInitials) {
        this.prefix = path;
        StringBuffer buffer = new StringBuffer();
        buffer.append(path).append("_");
        if (!TextUtils.isEmpty(TracerManager.getTracer().getUserId())) {
            buffer.append(TracerManager.getTracer().getUserId()).append("_");
        }
        buffer.append(System.currentTimeMillis()).append(isInitials ? "_initials.png" : "_sign.png");
        filePath = buffer.toString();
        Log.i("SignatureModel", "SignatureModel: mSignatureImgFile={}", filePath);
    }

    /**
     * Copies from newPath onto filePath, because copyFile takes the source first and the
     * destination second.
     */
    private void saveCopy(String newPath) {
        copyFile(newPath, filePath);
    }

    private void copyFile(String srcFile, String dstFile) {
        try {
            File src = new File(srcFile);
            File dst = new File(dstFile);
            FileUtilsCompat.copyFile(src, dst);
        } catch (IOException ex) {
            Log.e("SignatureModel", "Error when copy file.", ex);
        }
    }


    public static Bitmap createTextBitmap(String text, Typeface typeface) {

        // Get text dimensions
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(120);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(typeface);

        // The baseline sits at minus the ascent so the tallest glyphs start at the top edge. For
        // example, ascent -111.3 and descent 29.4 give a baseline of 111.3 and a height of
        // (int)(141.2) = 141.
        float baseline = -textPaint.ascent(); // ascent() is negative
        int width = (int) (textPaint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + textPaint.descent() + 0.5f);

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        // Draw the text
        canvas.drawText(text, 0, baseline, textPaint);

        return image;
    }

    public String copyToUniqueFile() {
        // Reads from filePath, which only gets content through saveBitmap. The prefix has no
        // separator, so the new name is the prefix directly followed by the UUID.
        String newPath = prefix + UUID.randomUUID() + ".png";
        copyFile(filePath, newPath);
        return newPath;
    }

    public void saveBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            Log.i("SignatureModel", "saveSignatureImage: ");
            String path = prefix + System.currentTimeMillis() + ".png";
            File file = new File(path);
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                Log.w("SignatureModel", "", e);
            }

            try {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
            } catch (IOException e) {
                Log.w("SignatureModel", "", e);
            }
            // The bitmap is recycled here, so callers cannot reuse it after saving it.
            if (!bitmap.isRecycled()) bitmap.recycle();
            saveCopy(path);
        }
    }
}

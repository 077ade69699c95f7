/*
 * Glide transformation that draws a round avatar into a pooled square bitmap sized to the smaller
 * requested side. The square holds a surface-colored disc and an inner disc in the border color,
 * which is primary when enabled and the disabled color otherwise. On top it draws either the
 * initials, centered, or the source image reduced to a surface-colored silhouette. The cache key,
 * equals and hashCode all use only the border color and the initials, so Glide treats two
 * instances with those values as the same transformation.
 */
package com.belrazo.mepsdk.social;

import app.core2.ApplicationDelegate;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import theme.ThemeColors;
import app.util.StringUtils;

import com.belrazo.mepsdk.R;

public class CircleAvatarTransformation extends BitmapTransformation {

    /**
     * Kept so cropToCircle can resolve theme colors when Glide runs the transformation.
     */
    private Context context;
    private Paint borderPaint;
    private Paint textPaint;
    private String initials;


    CircleAvatarTransformation(boolean isEnabled, String initials, Context context){
        this.context = context;
        this.borderPaint = new Paint();
        this.borderPaint.setDither(true);
        this.borderPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(ThemeColors.getColor(context, R.attr.colorPrimary, 0));

        this.initials = initials;

        if (isEnabled) {
            this.borderPaint.setColor(ThemeColors.getColor(this.context, R.attr.colorPrimary, 0));
        } else {
            this.borderPaint.setColor(ThemeColors.getColor(this.context, R.attr.colorOnDisabled, 0));
        }
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return cropToCircle(pool, toTransform, outWidth, outHeight);
    }

    /**
     * Worked example: a 400x200 source for a 200x100 target gives size 100 and scale max(0.25,
     * 0.5) = 0.5. That makes the scaled size 200x100 with left -50 and top 0. The matrix makes a
     * 100x50 bitmap, which is drawn at (-50 + 50, 0 + 25) = (0, 25), centered in the 100x100
     * square.
     */
    public Bitmap cropToCircle(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int size = Math.min(outWidth, outHeight);
        float r = size / 2f;

        int width = source.getWidth();
        int height = source.getHeight();

        float scaleX = size / (float)width;
        float scaleY = size / (float)height;

        // Taking the larger factor makes the image cover the square (center-crop) rather than fit
        // inside it.
        float scale = Math.max(scaleX, scaleY);

        float scaledWidth = width * scale;
        float scaledHeight = height * scale;
        float left = (size - scaledWidth) / 2;
        float top = (size - scaledHeight) / 2;

        final Matrix matrix = new Matrix();
        // This applies the scale and halves the bitmap. The drawBitmap offset below adds a quarter of
        // the scaled size to compensate for that halving.
        matrix.postScale(scale/2f,scale/2f);

        Bitmap scaled2x = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // A multiply of 0xFF000000 zeroes each pixel's RGB and the add term puts in the surface
        // color, so only the source's alpha shape survives, painted in the surface color.
        paint.setColorFilter(new LightingColorFilter(0xFF000000, ThemeColors.getColor(context, R.attr.colorSurface, 0)));

        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(ThemeColors.getColor(context, R.attr.colorSurface, 0));

        canvas.drawCircle(r, r, r, bgPaint);

        if(borderPaint != null){
            // The paint uses the default fill style, so this is a solid disc inset by dimen_4,
            // which leaves an outer ring of the background color.
            canvas.drawCircle(r, r, r - ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_4), borderPaint);
        }

        if (!StringUtils.isNullOrEmpty(initials)) {
            textPaint.setTextSize(50);
            textPaint.setTextAlign(Paint.Align.CENTER);

            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();

            Rect rect = new Rect(0,0,size,size);
            // baseline that centers the text vertically in the square
            int baseline = rect.top + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;

            canvas.drawText(initials, rect.centerX(), baseline, textPaint);
        } else {
            // the bitmap was scaled down by half, so shift it into the middle
            canvas.drawBitmap(scaled2x, (int)(left + scaledWidth * 0.5f/2), (int)(top + scaledHeight * 0.5f/2), paint);
        }

        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Must stay consistent with equals and hashCode, because Glide uses this key to reuse
        // disk-cached output.
        messageDigest.update(("CircleAvatarTransformation:" + borderPaint.getColor() + ":" + initials)
                .getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CircleAvatarTransformation
                && ((CircleAvatarTransformation) o).borderPaint.getColor() == borderPaint.getColor()
                && StringUtils.equals(((CircleAvatarTransformation) o).initials, initials);
    }

    @Override
    public int hashCode() {
        return ("CircleAvatarTransformation:" + borderPaint.getColor() + ":" + initials).hashCode();
    }
}

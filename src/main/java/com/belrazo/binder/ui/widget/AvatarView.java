/*
 * An image view that draws its drawable as a square avatar centred in the canvas, optionally
 * clipped to a circle. Every onDraw measures again from the canvas, renders the drawable into a
 * new bitmap the size of the diameter, masks it when circle is set, and paints it over a filled
 * white circle. super.onDraw is never called, so this drawing replaces the image view's own. A
 * zero diameter or a null bitmap draws nothing. The text size percentage is read from attributes
 * and stored, and onSizeReady is an empty, package-visible hook run after each measurement.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class AvatarView extends AppCompatImageView {
    private static final String TAG = "AvatarView";

    /**
     * White, anti-aliased fill, used both as the mask shape in toCircleBitmap and as the backdrop
     * circle in onDraw.
     */
    private Paint circlePaint = new Paint();
    private int defaultTextSizePercentage;
    /**
     * The smaller of the canvas width and height, recomputed on every draw.
     */
    private int diameter;
    private boolean circle;
    /**
     * A square from 0 to diameter, used as both source and destination when masking.
     */
    private Rect srcRect;
    private Drawable drawable;
    /**
     * SRC_IN mode keeps the bitmap's pixels only where the circle was already drawn.
     */
    private Paint bitmapPaint = new Paint();
    private int textSizePercentage;
    int radius;
    int offsetY;
    int offsetX;

    public AvatarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        try {
            // A new bitmap is allocated on each call and the drawable is scaled into the diameter
            // square. On OutOfMemoryError it returns null and onDraw then draws nothing.
            Bitmap createBitmap = Bitmap.createBitmap(this.diameter, this.diameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(createBitmap);
            drawable.setBounds(0, 0, this.diameter, this.diameter);
            drawable.draw(canvas);
            return createBitmap;
        } catch (OutOfMemoryError unused) {
            Log.d(TAG, "OutOfMemoryError occurred while generating bitmap");
            return null;
        }
    }

    private void initDefaults() {
        // Used as the percentage when the attribute is absent or no attributes are given.
        this.defaultTextSizePercentage = 33;
    }

    private void measure(Canvas canvas) {
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        this.diameter = Math.min(width, height);
        // For example, a 300×200 canvas gives diameter 200, offsetX 50, offsetY 0 and radius 100.
        this.offsetX = (width - this.diameter) / 2;
        this.offsetY = (height - this.diameter) / 2;
        this.radius = this.diameter / 2;
        this.srcRect = new Rect(0, 0, this.diameter, this.diameter);
        onSizeReady();
        if (this.diameter != 0) {
            // With a zero diameter the drawable is not fetched again and the previous one is kept.
            this.drawable = getDrawable();
        }
    }

    private void readTextSizePercentage(TypedArray typedArray) {
        this.textSizePercentage = typedArray.getInt(R.styleable.AvatarView_av_text_size_percentage, this.defaultTextSizePercentage);
    }

    // Masks the bitmap with a filled circle
    private Bitmap toCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            Bitmap createBitmap = Bitmap.createBitmap(this.diameter, this.diameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(createBitmap);
            // A fully transparent fill keeps everything outside the circle transparent once the
            // bitmap is drawn with SRC_IN.
            canvas.drawARGB(0, 0, 0, 0);
            int i = this.radius;
            canvas.drawCircle((float) i, (float) i, (float) i, this.circlePaint);
            canvas.drawBitmap(bitmap, this.srcRect, this.srcRect, this.bitmapPaint);
            return createBitmap;
        } catch (OutOfMemoryError unused) {
            Log.d(TAG, "OutOfMemoryError occurred while generating bitmap");
            return null;
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    private void init(Context context, AttributeSet attributeSet) {
        initDefaults();
        if (attributeSet != null) {
            // The typed array is recycled in finally even if reading it throws.
            TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.AvatarView, 0, 0);
            try {
                readTextSizePercentage(obtainStyledAttributes);
            } finally {
                obtainStyledAttributes.recycle();
            }
        } else {
            this.textSizePercentage = this.defaultTextSizePercentage;
        }
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setStyle(Paint.Style.FILL);
        // -1 is 0xFFFFFFFF, which is opaque white.
        this.circlePaint.setColor(-1);
        this.bitmapPaint.setAntiAlias(true);
        this.bitmapPaint.setColor(getResources().getColor(R.color.av_bitmap_background_color));
        this.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    void onSizeReady() {
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap;
        measure(canvas);
        // The diameter is zero whenever the canvas width or height is zero.
        if (this.diameter == 0) {
            return;
        }
        if (this.circle) {
            bitmap = toCircleBitmap(drawableToBitmap(this.drawable));
        } else {
            bitmap = drawableToBitmap(this.drawable);
        }
        if (bitmap == null) {
            return;
        }
        // Translating by the offsets centres the square; transparent parts of the avatar show the
        // white circle beneath.
        canvas.translate((float) this.offsetX, (float) this.offsetY);
        int i = this.radius;
        canvas.drawCircle((float) i, (float) i, (float) i, this.circlePaint);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        setDrawingCacheEnabled(true);
    }

    @Deprecated
    public void setBorderColor(int color) {
        // The color is ignored; only a warning is logged.
        Log.w(TAG, "setBorderColor: not supported!");
    }

    public void setCircle(boolean circle) {
        // Nothing is redrawn here; the new mode applies at the next draw.
        this.circle = circle;
    }
}

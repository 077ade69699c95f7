package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * The page thumbnail of a position comment with the comment's numbered pin drawn where it was
 * placed on the page (chat rows and the position comment details). The pin's x/y are in page
 * units; the page's width/height scale them to the shown image, and the page rotation (0, 90,
 * 180, 270) turns the pin with the page.
 */
public class PositionCommentPreview extends AppCompatImageView {

    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int index = -1;
    private int pageWidth;
    private int pageHeight;
    private float pinX;
    private float pinY;
    private long rotate;

    public PositionCommentPreview(Context context) {
        this(context, null);
    }

    public PositionCommentPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        pinPaint.setColor(Color.parseColor("#E53935"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    /** Shows the page drawn from its own content. */
    public void setPreviewBitmap(Bitmap page, int index, int pageWidth, int pageHeight, float x, float y, long rotate) {
        setPin(index, pageWidth, pageHeight, x, y, rotate);
        setImageBitmap(page);
    }

    /** Shows the page's thumbnail (a local path or a URL). */
    public void setPreviewUrl(String pathOrUrl, int index, int pageWidth, int pageHeight, float x, float y, long rotate) {
        setPin(index, pageWidth, pageHeight, x, y, rotate);
        Glide.with(this).load(pathOrUrl).into(this);
    }

    private void setPin(int index, int pageWidth, int pageHeight, float x, float y, long rotate) {
        this.index = index;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.pinX = x;
        this.pinY = y;
        this.rotate = rotate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (index < 0 || pageWidth <= 0 || pageHeight <= 0 || getDrawable() == null) {
            return;
        }
        // The shown image's rectangle inside the view (FIT_CENTER).
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float scaleX = values[0];
        float scaleY = values[4];
        float left = values[2] + getPaddingLeft();
        float top = values[5] + getPaddingTop();
        float shownWidth = getDrawable().getIntrinsicWidth() * scaleX;
        float shownHeight = getDrawable().getIntrinsicHeight() * scaleY;

        // The pin in page units, turned with the page: a rotated page shows its width upright.
        float px = pinX;
        float py = pinY;
        float w = pageWidth;
        float h = pageHeight;
        int turns = (int) (((rotate % 360) + 360) % 360 / 90);
        for (int i = 0; i < turns; i++) {
            float nx = h - py;
            py = px;
            px = nx;
            float t = w;
            w = h;
            h = t;
        }
        float cx = left + px / w * shownWidth;
        float cy = top + py / h * shownHeight;
        float radius = textPaint.getTextSize();
        canvas.drawCircle(cx, cy, radius, pinPaint);
        canvas.drawText(String.valueOf(index), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}

package app.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Base of the image-backed sign fields (signature, initials, stamp): an image element whose
 * value is the image reference (xlink:href) and whose picture is fitted into its box keeping its
 * aspect ratio.
 */
public class BaseFieldElement extends ImageElement {

    /**
     * The cached geometry must be computed again before the next draw.
     */
    protected boolean needsRefresh;

    /**
     * Draw the field's border around the picture (the field belongs to the one signing).
     */
    protected boolean showBorder2;

    private Paint borderPaint;

    public BaseFieldElement() {
        super();
        cropped = true;
    }

    /**
     * The field's value: the reference of its image, empty while nothing was signed.
     */
    public String getText() {
        return imageUrl;
    }

    public void setText(String text) {
        this.imageUrl = text;
    }

    @Override
    public void drawShape(Canvas canvas) {
        if (needsRefresh) {
            needsRefresh = false;
            updatePath();
        }
        super.drawShape(canvas);
        if (showBorder2) {
            if (borderPaint == null) {
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
            }
            borderPaint.setColor(defaultColor);
            borderPaint.setStrokeWidth(2 * scale);
            RectF rect = new RectF(cachedX, cachedY, cachedX + cachedWidth, cachedY + cachedHeight);
            canvas.drawRect(rect, borderPaint);
        }
    }

    @Override
    public void copyFrom(SvgElement source) {
        super.copyFrom(source);
        if (source instanceof BaseFieldElement) {
            this.showBorder2 = ((BaseFieldElement) source).showBorder2;
        }
    }

    /**
     * Sets the reference (URL or content id) of the field's image.
     */
    public void setImage(String url) {
        setUrl(url);
    }
}

/*
 * Renders a signature image field that either delegates to a SignatureField child held in filter
 * or, once a value or draft exists, draws the image through BaseFieldElement with a border.
 * isUsingChildElement chooses between the two from the view mode, the read-only flag, and whether
 * text or a draft value is present. getPoints, getBounds, moving, resizing and drawing all consult
 * that choice. fitBitmap sets the cached size from the box height while keeping the bitmap's
 * shape. resizeByHandle keeps the cached size, the box size and the child's geometry in step.
 */
package app.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.model.EntityBase;
import app.model.SigningTask;
import annotation.tools2.SignDrawer;
import app.util.StringUtils;
import app.config.AppConfig;
import app.config.ElementType2;

public class SvgSignatureElement extends BaseFieldElement {
    /**
     * Product of the width ratios from each handle resize: widths going 100 to 150 to 75 give 1.5
     * and then 0.75.
     */
    protected float scale2 = 1.0f;

    private static final String logTag = "SvgSignSignatureElement";

    public SvgSignatureElement() {
        super();
        // The element is marked for refresh on creation, as copyFrom does after copying.
        needsRefresh = true;
    }

    private boolean isCurrentUserSigner() {
        if (AppConfig.getInstance().getViewMode() == 2) {
            EntityBase signer = AppConfig.getInstance().getSigner(getUniqueIdValue());
            SigningTask task = AppConfig.getInstance().getCurrentSigningTask();
            // This is true only in view mode 2, when the field's signer and the current signing
            // task both exist and are equal.
            return signer != null && task != null && signer.equals(task);
        }
        return false;
    }

    @Override
    public int getValueKind() {
        return 60;
    }

    protected boolean isTextMissing() {
        // Null or empty text counts as missing, and so does the literal string "null".
        return StringUtils.isNullOrEmpty(getText()) || getText().equals("null");
    }

    protected boolean isUsingChildElement() {
        // Read-only never uses the child and view mode 1 always does. Mode 3 uses it during layout
        // preview or while there is no text. Mode 2 uses it only when both the text and the draft
        // value are missing.
        if (AppConfig.getInstance().isReadOnly()) {
            return false;
        }

        if (AppConfig.getInstance().getViewMode() == 1) {
            return true;
        }

        if (AppConfig.getInstance().getViewMode() == 3) {
            if (AppConfig.getInstance().isLayoutPreview()) return true;
            return isTextMissing();
        }

        if (AppConfig.getInstance().getViewMode() == 2) {
            return isTextMissing() && (StringUtils.isNullOrEmpty(getDraftValue()));
        }

        return false;
    }

    @Override
    public List<PointF> getPoints() {
        if (isUsingChildElement() && filter != null) {
            return filter.getPoints();
        }

        List<PointF> pts = new ArrayList<PointF>();
        if (AppConfig.getInstance().getViewMode() == 2) {
            return pts;
        }
        // The handle sits at the top-right of the cached image rectangle, not of the box.
        pts.add(new PointF(cachedX + cachedWidth, cachedY));
        return pts;
    }


    @Override
    protected Paint getFillPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        // Visible fields with content fill white and hidden fields fill gray. A visible but empty
        // field keeps whatever color the paint already had.
        if (isVisibleTo(getUniqueIdValue()) && isContainer()) {
            fillPaint.setColor(Color.parseColor("#ffffff"));
        } else if (!isVisibleTo(getUniqueIdValue())) {
            fillPaint.setColor(Color.parseColor("#969699"));
        }

        return fillPaint;
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.Sign;
    }


    @Override
    public void moveBy(float offsetX, float offsetY) {

        float left = posX + offsetX;
        float top = posY + offsetY;
        // The bounds check uses the box size, and a move that would leave the page is dropped
        // entirely.
        RectF rect = new RectF(left, top, posX + this.boxWidth + offsetX, posY + this.boxHeight + offsetY);
        if (AppConfig.getInstance().getPageBounds() != null &&   !AppConfig.getInstance().getPageBounds().contains(rect)) {
            return;
        }

        if (isUsingChildElement() && filter != null) {
            filter.moveBy(offsetX, offsetY);
        }
        super.moveBy(offsetX, offsetY);
    }

    @Override
    public void dragBy(float offsetX, float offsetY, boolean reset) {
        if (reset) {
            // A reset calls moveBy with the offsets, so it goes through the page-bounds check.
            this.moveBy(offsetX, offsetY);
            return;
        }

        if (isUsingChildElement() && filter != null) {
            filter.moveBy(offsetX, offsetY);
        }
        super.moveBy(offsetX, offsetY);
    }

    @Override
    public RectF getBounds() {
        if (isUsingChildElement() && filter != null) {
            return filter.getBounds();
        } else {
            // Without the child the rectangle starts at posX and posY but takes its size from the
            // cached image size set by fitBitmap or resizeByHandle.
            return new RectF(posX, posY, posX + cachedWidth, posY + cachedHeight);
        }
    }

    @Override
    public boolean isContainer() {
        // Either real text or a non-empty draft value makes the field count as filled.
        return ((!TextUtils.isEmpty(getText()) && !getText().equals("null")) || (!StringUtils.isNullOrEmpty(getDraftValue())));
    }

    @Override
    public void copyFrom(SvgElement e) {
        super.copyFrom(e);
        this.needsRefresh = true;
        if (e.filter != null) {
            try {
                // The child is cloned so the copy does not share its filter with the source. On
                // failure the error is only logged.
                this.filter = (SignatureField) e.filter.clone();
            } catch (CloneNotSupportedException cloneException) {
                Log.e(logTag, "Error when clone element", cloneException);
            }
        }
    }


    @Override
    protected void fitBitmap(Bitmap originBmp) {

        float scale;
        // The bitmap is scaled to the box height with its shape kept: a 400 by 100 bitmap in a box
        // 50 high becomes 200 by 50.
        scale = this.boxHeight / originBmp.getHeight();

        cachedWidth = originBmp.getWidth() * scale;
        cachedHeight = originBmp.getHeight() * scale;

        cachedX = this.posX;
        cachedY = this.posY;
    }


    @Override
    public void resizeByHandle(float offsetX, float offsetY) {
		/* posY <-- y
		 * width <-- width + dx
		 * heigh <-- height + dy
		 * */

        float originPosY = posY;
        float originWidth = this.cachedWidth;
        float originHeight = this.cachedHeight;
        float ratio = originWidth / originHeight;
        float originBottomY = originPosY + originHeight;

        // The handle math matches the text field: the width grows with the handle's x and the
        // height grows as the top edge rises, while the bottom edge stays fixed when clamped.
        float newWidth = this.cachedWidth - this.dragPoint.x + offsetX;
        float newHeight = this.cachedHeight + this.dragPoint.y - offsetY;
        // The minimum size is the default signature size from SignDrawer times the global scale.
        float minWidth = SignDrawer.defaultWidth * AppConfig.getInstance().getScale();
        float minHeight = SignDrawer.defaultHeight * AppConfig.getInstance().getScale();

        if (newWidth < minWidth) {
            this.dragPoint.x = posX + minWidth;
            newWidth = minWidth;
        } else {
            this.dragPoint.x = offsetX;
        }

        if (newHeight < minHeight) {
            posY = originBottomY - minHeight;
            this.dragPoint.y = posY;
            newHeight = minHeight;
        } else {
            posY = offsetY;
            this.dragPoint.y = offsetY;
        }

        if (AppConfig.getInstance().getViewMode() == 4) {
            // In view mode 4 the width is recomputed from the height so the image keeps its
            // earlier shape.
            newWidth = newHeight * ratio;
        }

        RectF rect = new RectF(posX, posY, posX + newWidth, posY + newHeight);
        if (AppConfig.getInstance().getPageBounds() != null && !AppConfig.getInstance().getPageBounds().contains(rect)) {
            dragPoint.x = posX + cachedWidth;
            posY = originPosY;
            dragPoint.y =  posY;
            return;
        }

        // This must be read before cachedWidth is overwritten, since the ratio uses the old width.
        scale2 *= (newWidth/this.cachedWidth);
        this.cachedWidth = newWidth;
        this.cachedHeight = newHeight;

        this.boxWidth = newWidth;
        this.boxHeight = newHeight;

        this.dragPoint.x = posX + cachedWidth;

        updatePath();

        if (isUsingChildElement() && filter != null) {
            filter.setX(posX);
            filter.setY(posY);
            filter.setWidthValue(boxWidth);
            filter.setHeight(boxHeight);
            filter.updatePath();
        }
    }
    
    @Override
    public void drawShape(Canvas canvas) {

        if (isUsingChildElement()) {
            if (filter == null) {
                this.onPrepare();
            }

            if (AppConfig.getInstance().getViewMode() == 2 && !isCurrentUserSigner()) {
                return;
            }

            filter.drawShape(canvas);
        } else {
            if (AppConfig.getInstance().getViewMode() == 2) {
                if (isCurrentUserSigner()) {
                    // The border flag is set for the current signer in view mode 2 and always in
                    // view mode 4, before the superclass draws.
                    this.showBorder2 = true;
                }
            } else if (AppConfig.getInstance().getViewMode() == 4) {
                this.showBorder2 = true;
            }
            super.drawShape(canvas);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (isUsingChildElement()) {
            // The child is drawn with ImageElement's default color as its fallback.
            filter.setFallbackColor(ImageElement.defaultColor);
            filter.draw(canvas);
        } else {
            // The border is forced on for the image path, and handles are drawn over the image.
            showBorder = true;
            super.draw(canvas);
            drawHandles(canvas);
        }
    }
}

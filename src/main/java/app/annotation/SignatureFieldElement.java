/*
 * Draws and sizes a signature or text field on a page canvas, choosing between two renderings from
 * the global view mode in AppConfig. When shouldDrawChildElement is true, drawing, bounds, handle
 * points and moves go to the filter child, which onPrepare creates on first need. Otherwise the
 * field draws its own rounded border and then its text through SvgTextArea. getText fills an empty
 * value from the draft or from DdrUtil, and autoSizeField grows the width or height to the
 * measured text but never below minWidth and minHeight. Those minimums are captured on first use
 * and cleared by setScale.
 */
package app.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.binder.MyProfileInteractorImpl;
import app.model.BinderElement;
import app.model.EntityBase;
import app.model.SigningTask;
import app.ui.util.DdrUtil;
import org.json.JSONObject;
import app.config.AppConfig;
import app.config.ElementType2;

public class SignatureFieldElement extends SvgTextArea {

    /**
     * Shared by all instances: it is the filter's fallback color, and createStrokePaint reapplies
     * it as the border color on every call.
     */
    public static int defaultColor = Color.parseColor("#5392FF");
    /**
     * Lower bounds used by autoSizeField and setFieldWidth. A value of 0 means not yet captured,
     * so the current size is taken on first use.
     */
    private float minWidth;
    private float minHeight;
    /**
     * Built lazily by getBorderPaint. Its color is fixed when it is first created.
     */
    private Paint borderPaint2;
    /**
     * Unscaled minimum size for resizeByHandle, multiplied by scale there; at scale 2 the minimum
     * becomes 80 by 20.
     */
    protected float minWidthBase = 40;
    protected float minHeightBase = 10;

    public SignatureFieldElement() {
        super();
        this.cornerRadius = 5;
        // autoWidth is set here so it is valid before the first draw or autoSizeField call.
        updateAutoSize();
        this.setFontFamily("sans-serif");
    }

    private void drawSignatureChild(Canvas canvas) {
        // draw can reach this before any prepare call, so the child is created on demand.
        if (filter == null) this.onPrepare();
        filter.setFallbackColor(defaultColor);
        filter.draw(canvas);
    }


    /**
     * A border is drawn only when isMe is false: always in view mode 4, and in view mode 2 only on
     * the current signer's unselected field. The superclass text is drawn last so it sits above
     * the fill and the border.
     */
    private void drawSignField(Canvas canvas, boolean isMe) {
        int corner = AppConfig.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.e_sign_field_default_corner);

        if (!isMe) {
            Paint bgPaint = null;
            // bgPaint is only built when hasOptions is true, and drawRoundedBorder only uses it in
            // that case, so a null paint never reaches drawRoundRect.
            boolean grayBackground = hasOptions();
            if (grayBackground) {
                bgPaint = new Paint();
                bgPaint.setColor(Color.WHITE);
                bgPaint.setAntiAlias(true);
            }

            if (AppConfig.getInstance().getViewMode() == 4) {
                drawRoundedBorder(canvas, grayBackground, corner, bgPaint);
            } else {
                //auto resize when text change.
                if (!TextUtils.isEmpty(getText())) {
                    // Outside view mode 4 the field resizes to its text before drawing, and only
                    // when there is text to measure.
                    autoSizeField();
                }


                if (AppConfig.getInstance().getViewMode() == 2) {
                    if (isCurrentUserSigner() && !isSelected()) {
                        drawRoundedBorder(canvas, grayBackground, corner, bgPaint);
                    }
                }
            }
        }


        super.drawText(canvas, isMe);
    }

    private void drawRoundedBorder(Canvas canvas, boolean grayBackground, int corner, Paint bgPaint) {
        if (grayBackground) {
            // The white fill goes first so the stroke drawn next stays visible. Both use the same
            // bounds and corner radius.
            canvas.drawRoundRect(this.getBounds(), corner, corner, bgPaint);
        }

        canvas.drawRoundRect(this.getBounds(), corner, corner, getBorderPaint());
    }

    private String trimNonBreakingSpaces(String str) {
        if (!TextUtils.isEmpty(str)) {
            str = str.replaceAll("(^\\u00A0+)|(\\u00A0*$)", "");
            str = str.trim();
        }
        return str;
    }

    private Paint getBorderPaint() {
        if (borderPaint2 == null) {
            borderPaint2 = new Paint();
            borderPaint2.setAntiAlias(true);
            borderPaint2.setStyle(Paint.Style.STROKE);
            borderPaint2.setStrokeWidth(1.0f * AppConfig.getInstance().getDensity());
            // lookupIndex returns -1 when it has no color for this id, and the configured default
            // border color is used instead.
            int c = lookupIndex(this.getUniqueIdValue());
            borderPaint2.setColor(c == -1 ? AppConfig.getInstance().getDefaultBorderColor() : c);
        }

        return borderPaint2;
    }

    @Override
    public int getValueKind() {
        return 90;
    }

    @Override
    public boolean isRichText() {
        // An explicit single-line on or off setting wins. Otherwise a field that is not on the top
        // layer counts as rich text when its unscaled height is at most 14.05; height 28 at scale
        // 2 gives 14, so the result is true.
        if (isSingleLineOn()) {
            return true;
        }

        if (isSingleLineOff()) {
            return  false;
        }

        return !isTopLayer() && ((this.height / this.scale) <= 14.05);
    }

    @Override
    public List<PointF> getPoints() {
        // While the child is shown its handles are used. View mode 2 gets no handles. Any other
        // case gets one handle at the top-right corner.
        if (shouldDrawChildElement() && filter != null) {
            return filter.getPoints();
        }

        List<PointF> pts = new ArrayList<PointF>();
        if (AppConfig.getInstance().getViewMode() == 2) {
            return pts;
        }
        pts.add(new PointF(posX + width, posY));
        return pts;
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.Sign;
    }

    @Override
    public void moveBy(float offsetX, float offsetY) {

        // The move is dropped entirely, not clamped, when the shifted rectangle would leave the
        // page bounds. A null page bounds allows any move. The child is shifted first so both stay
        // aligned.
        float left = posX + offsetX;
        float top = posY + offsetY;
        RectF rect = new RectF(left, top, posX + this.width + offsetX, posY + this.height + offsetY);
        if (AppConfig.getInstance().getPageBounds() != null &&   !AppConfig.getInstance().getPageBounds().contains(rect)) {
            return;
        }

        if (shouldDrawChildElement() && filter != null) {
            filter.moveBy(offsetX, offsetY);
        }
        super.moveBy(offsetX, offsetY);
    }

    @Override
    public void dragBy(float offsetX, float offsetY, boolean reset) {
        if (reset) {
            // A reset calls moveBy with the offsets, so it goes through the bounds check.
            this.moveBy(offsetX, offsetY);
            return;
        }

        // Without reset, both the child and the field move by the offsets directly through
        // super.moveBy, skipping this class's page-bounds check.
        if (shouldDrawChildElement() && filter != null) {
            filter.moveBy(offsetX, offsetY);
        }
        super.moveBy(offsetX, offsetY);
    }

    @Override
    protected Paint createStrokePaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(1.0f * AppConfig.getInstance().getDensity());
            borderPaint.setColor(defaultColor);
        }
        // The paint object is reused, but width and color are reapplied on each call so a change
        // in density or in the static defaultColor takes effect.
        borderPaint.setStrokeWidth(1.0f * AppConfig.getInstance().getDensity());
        borderPaint.setColor(defaultColor);

        return borderPaint;
    }

    @Override
    public Integer getStrokeColor() {
        return Color.RED;
    }

    @Override
    public RectF getBounds() {
        // Callers get the rectangle of whichever rendering is active: the child's while it is
        // drawn, otherwise the text area's.
        if (shouldDrawChildElement() && filter != null) {
            return filter.getBounds();
        }
        return super.getBounds();
    }

    @Override
    public void drawText(Canvas canvas, boolean isMe) {
        // autoWidth depends on the view mode and the current height, so it is refreshed before
        // every draw.
        updateAutoSize();
        if (shouldDrawChildElement()) {
            if (filter == null) {
                this.onPrepare();
            }

            // In view mode 2 the child gets the current draft, and it is drawn only for the
            // current signer; other signers' fields draw nothing here.
            if (AppConfig.getInstance().getViewMode() == 2) {
                filter.setDraft(this.getDraft());
                if (!this.isCurrentUserSigner()) {
                    return;
                }
            }
            filter.drawShape(canvas);
        } else {
            drawSignField(canvas, isMe);
        }
    }

    @Override
    protected float getFontSize() {
        if (!isTopLayer()) {
            // Off the top layer, in view mode 2, a font larger than the field is cut to 75% of the
            // height: a font of 24 in a field 20 high becomes 15.
            if (this.fontSize > this.height && AppConfig.getInstance().getViewMode() == 2) {
                this.setFontSizeValue(this.height * 0.75f);
            }

            return super.getFontSize();
        }
        if (textPaint == null) {
            initTextPaint();
        }
        // On the top layer the size starts at the base font size in unscaled units and drops by 1
        // while the text is too wide (single line) or too tall (multiline). Empty single-line text
        // compares the width with itself, so it never shrinks.
        float size = getBaseFontSize() / scale;
        while (size > 6) {
            textPaint.setTextSize(size * scale);
            boolean allow;

            if (isNotMultiline()) {
                allow = (TextUtils.isEmpty(getText()) ? this.width : textPaint.measureText(getText())) > this.width;
            } else {
                allow = measureTextHeight() > this.height;
            }

            if (allow) {
                size = size - 1;
            } else {
                break;
            }
        }

        // A fractional start such as 6.5 steps down to 5.5, and a start below 6 skips the loop
        // entirely. Both cases are raised to 6 here, and the stored result is in scaled units.
        size = size < 6 ? 6 : size;
        this.setFontSizeValue(size * scale);
        return size * scale;
    }

    @Override
    public boolean isContainer() {
        // A non-interactive field always counts as a container. An interactive one counts only
        // once getText returns something.
        if(!isInteractive()) return  true;
        return !TextUtils.isEmpty(getText());
    }

    public void setFieldWidth(float width) {
        // minWidth is captured from the current width on the first call, so the width never
        // shrinks below its starting value. updatePath then rebuilds the outline.
        if (minWidth == 0) {
            minWidth = getWidth();
        }

        if (width > minWidth) {
            this.setWidthValue(width);
        } else {
            this.setWidthValue(minWidth);
        }

        updatePath();
    }

    @Override
    public String getText() {
        // Outside view modes 0 and 1, empty text or the literal "null" is replaced by the draft
        // through the superclass when one exists. Otherwise it is replaced by DdrUtil's resolved
        // value, which is written back to text so later calls take the non-empty branch.
        if (AppConfig.getInstance().getViewMode() != 1 && AppConfig.getInstance().getViewMode() != 0) {
            if (TextUtils.isEmpty(text) || text.equals("null")) {
                if (!TextUtils.isEmpty(getDraft())) {
                    return super.getText();
                } else {
                    text = DdrUtil.resolveDdrValue(getName(), text, getUniqueIdValue());
                    return trimNonBreakingSpaces(text);
                }
            } else {
                return trimNonBreakingSpaces(super.getText());
            }
        }

        return super.getText();
    }

    public void autoSizeField() {
        // Top-layer fields keep their size. Both minimums are captured from the current size
        // before the first adjustment.
        if (isTopLayer()) {
            return;
        }

        initTextPaint();
        updateAutoSize();
        int textWidth ;
        if (minWidth == 0) {
            minWidth = getWidth();
        }

        if (minHeight == 0) {
            minHeight = getHeight2();
        }

        float newHeight;

        // Width follows the single-line text width plus 10: text measuring 120 with minWidth 100
        // gives 130, and shorter text falls back to minWidth. View mode 1 takes the height branch
        // even though updateAutoSize sets autoWidth there.
        if (autoWidth && AppConfig.getInstance().getViewMode() != 1) {
            textWidth =(int)textPaint.measureText(getText());
            if (textWidth > minWidth) {
                this.setWidthValue(textWidth + 10);
            } else {
                this.setWidthValue(minWidth);
            }
        } else {

            if (AppConfig.getInstance().getViewMode() == 1) {
                newHeight = measureContentHeight();
            } else {
                newHeight = measureTextHeight();
            }

            // The height follows the measured content in view mode 1 or the measured text height
            // otherwise, and never drops below minHeight.
            if (newHeight > minHeight) {
                this.setHeight(newHeight);
            } else {
                this.setHeight(minHeight);
            }
        }
        updatePath();
    }

    protected boolean shouldDrawHandles() {
        return true;
    }

    @Override
    public boolean isMultiSelectable() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    void updateAutoSize() {
        // autoWidth is true in view mode 1 and for rich text. Otherwise it follows isNotMultiline.
        if (AppConfig.getInstance().getViewMode() == 1) {
            autoWidth = true;
        } else if (isRichText()) {
            autoWidth = true;
        } else {
            autoWidth = isNotMultiline();
        }
    }

    public boolean isAssignedToOtherUser() {
        // This only applies in view mode 2, when the field has a signer that differs from the
        // current signing task. It then looks up the binder element reference by field id and
        // signer object id and reports true when that reference has no submitter.
        if (AppConfig.getInstance().getViewMode() == 2) {
            EntityBase signer = AppConfig.getInstance().getSigner(getUniqueIdValue());
            SigningTask task = AppConfig.getInstance().getCurrentSigningTask();
            if (signer != null && !signer.equals(task)) {
                BinderElement e = new BinderElement();
                e.setId(getUniqueIdValue());
                e.setObjectId(signer.getObjectId());
                return e.getElementRef().getSubmitter() == null;
            }
        }
        return false;
    }

    @Override
    public String toSvgString() {
        // The text and the current user id are written as a JSON object, which is stored as the
        // draft and then returned. If building the JSON fails, the error is logged and the empty
        // string is returned without setting the draft.
        String value = "";
        try {
            JSONObject draftObj = new JSONObject();
            draftObj.put("value", text);
            draftObj.put("userId", MyProfileInteractorImpl.getInstance().getPermissions().getUserId());
            value = draftObj.toString();
            setDraft(value);
            return value;
        } catch (Exception e) {
            Log.e("draftValueGenerate", "draftValueGenerate error");
        }

        return value;
    }

    protected boolean allowsMultiLine() {
        return true;
    }

    @Override
    public void drawShape(Canvas canvas) {
        // Passing isMe false lets drawSignField draw the border for other users' fields.
        this.drawText(canvas,false);
    }

    @Override
    public void resizeByHandle(float offsetX, float offsetY) {
		/* posY <-- y
		 * width <-- width + dx
		 * heigh <-- height + dy
		 * */

        float originPosY = posY;
        float originWidth = this.width;
        float originHeight = this.height;
        float ratio = originWidth / originHeight;
        float originBottomY = originPosY + originHeight;

        // dragPoint is the top-right handle and the offsets are its new coordinates. The width
        // grows by the change in x. The height grows as the top edge rises: width 100, dragPoint.x
        // 150 and offsetX 170 give 120; height 40, dragPoint.y 50 and offsetY 45 give 45.
        float newWidth = this.width - this.dragPoint.x + offsetX;
        float newHeight = this.height + this.dragPoint.y - offsetY;
        float minWidth = minWidthBase * this.scale;
        float minHeight = minHeightBase * this.scale;

        if (newWidth < minWidth) {
            this.dragPoint.x = posX + minWidth;
            newWidth = minWidth;
        } else {
            this.dragPoint.x = offsetX;
        }

        if (newHeight < minHeight) {
            // When clamped to the minimum height, the top is moved so the bottom edge stays where
            // it was.
            posY = originBottomY - minHeight;
            this.dragPoint.y = posY;
            newHeight = minHeight;
        } else {
            posY = offsetY;
            this.dragPoint.y = offsetY;
        }

        if (keepsAspectRatio()) {
            newWidth = newHeight * ratio;
        }

        RectF rect = new RectF(posX, posY, posX + newWidth, posY + newHeight);
        // A rectangle outside the page undoes the handle and top changes and leaves the size as it
        // was.
        if (AppConfig.getInstance().getPageBounds() != null && !AppConfig.getInstance().getPageBounds().contains(rect)) {
            dragPoint.x = posX + width;
            posY = originPosY;
            dragPoint.y =  posY;
            return;
        }


        // The font is reset to its base size before measuring, and the height is never set below
        // the measured text height.
        this.setFontSizeValue(getBaseFontSize());
        this.width = newWidth;
        float newTextHeight = 0;
        if (AppConfig.getInstance().getViewMode() == 1) {
            newTextHeight = measureContentHeight();
        } else if (!allowsMultiLine()) {
            newTextHeight = 0;
        } else {
            newTextHeight = measureTextHeight();
        }

        if (newTextHeight > newHeight) {
            this.height = newTextHeight;

        } else {
            this.height = newHeight;
        }

        this.dragPoint.x = posX + width;

        // singleLine becomes "1" when the base font size divided by 0.75 exceeds the height: base
        // 12 gives 16, so a height of 14 yields "1".
        float minHeight2 = getBaseFontSize() / 0.75f;
        singleLine = minHeight2 > height ? "1" : "0";

        updatePath();

        // The child is given the same geometry and single-line flag, so it matches the new
        // outline.
        if (shouldDrawChildElement() && filter != null) {
            filter.setX(posX);
            filter.setY(posY);
            filter.setWidthValue(width);
            filter.setHeight(height);
            filter.setSingleLine(singleLine);
            filter.updatePath();
        }
    }

    public boolean isCurrentUserSigner() {
        if (AppConfig.getInstance().getViewMode() == 2) {
            EntityBase signer = AppConfig.getInstance().getSigner(getUniqueIdValue());
            SigningTask task = AppConfig.getInstance().getCurrentSigningTask();
            // This is true only in view mode 2, and only when both the signer and the current task
            // exist and are equal.
            return signer != null && task != null && signer.equals(task);
        }
        return false;
    }

    @Override
    public void setScale(float scale) {
        // Clearing the minimums makes the next autoSizeField or setFieldWidth recapture them at
        // the new scale.
        minWidth = 0;
        minHeight = 0;
        super.setScale(scale);
    }

    protected boolean shouldDrawChildElement() {
        // Read-only never uses the child. Mode 1 always does. Mode 3 does during layout preview,
        // or else until the member completes the field. Mode 2 does not for filled fields unless
        // they are assigned to another user, nor for locked or completed fields that are top-layer
        // or non-interactive; otherwise only while unselected. Mode 4 uses it only for empty
        // top-layer fields that are neither locked nor completed.
        if (AppConfig.getInstance().isReadOnly()) {
            return false;
        }

        switch (AppConfig.getInstance().getViewMode()) {
            case 1:
                return true;

            case 3: {
                if (AppConfig.getInstance().isLayoutPreview()) {
                    return true;
                }
                return !isCompletedByMember();
            }

            case 2:
                if (!TextUtils.isEmpty(getText()) && !this.isAssignedToOtherUser()) {
                    return false;
                }
                if ((isTopLayer() || !isInteractive()) && (AppConfig.getInstance().isFieldLocked(getUniqueIdValue()) || isCompletedByMember())) {
                    return false;
                }
                return !isSelected();

            case 4:
                if (isTopLayer() && TextUtils.isEmpty(getText())) {
                    return !AppConfig.getInstance().isFieldLocked(getUniqueIdValue()) && !isCompletedByMember();
                }
                return false;

            default:
                return false;
        }
    }

    private boolean isCompletedByMember() {
        EntityBase signer = AppConfig.getInstance().getSigner(getUniqueIdValue());
        // Without a signer the field is never treated as completed. With one, it is completed when
        // the element reference has a submitter or a nonzero signing state.
        if (signer == null) return false;
        BinderElement e = new BinderElement();
        e.setId(getUniqueIdValue());
        e.setObjectId(signer.getObjectId());
        return e.getElementRef().getSubmitter() != null || e.getElementRef().getSigningState() != 0;
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        if(AppConfig.getInstance().getViewMode() == 3) return;

        List<PointF> points = this.getPoints();

        if (points == null) {
            return;
        }

        for (PointF pt : points) {
            Bitmap bp = BitmapFactory.decodeResource(
                    AppConfig.getInstance().getResources(),
                    R.drawable.resize_handler);
            // Half the bitmap size is subtracted from each coordinate, so each handle is centred
            // on its point.
            canvas.drawBitmap(bp, pt.x - bp.getWidth() / 2, pt.y - bp.getHeight() / 2, new Paint());
        }
    }

    @Override
    public String getVerticalAlign() {
        return "";
    }

    protected boolean keepsAspectRatio() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (shouldDrawChildElement()) {
            drawSignatureChild(canvas);
        } else {
            // Without the child, view mode 4 always draws the stroke border and handles. Other
            // modes draw the border only when the field is unselected, auto-sizing first when
            // there is text.
            int corner = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);

            if (AppConfig.getInstance().getViewMode() == 4) {
                RectF rect = new RectF(getBounds().left,
                        getBounds().top,
                        getBounds().right,
                        getBounds().bottom);
                canvas.drawRoundRect(rect, corner, corner, createStrokePaint());

                if (shouldDrawHandles()) {
                    drawHandles(canvas);
                }
            } else {
                if (!isSelected()) {
                    //auto resize
                    if (!TextUtils.isEmpty(getText())) {
                        autoSizeField();
                    }

                    RectF rect = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                    canvas.drawRoundRect(rect, corner, corner, createStrokePaint());
                }
            }
            // isMe is true here, so drawSignField skips its own border and does not draw a second
            // one.
            drawText(canvas, true);
        }
    }

    /**
     * The choices of a drop-down text field (empty for plain fields).
     */
    public String getPendingText() {
        return getOptions();
    }

    /**
     * The value currently chosen.
     */
    public String getHint() {
        return getText();
    }
}

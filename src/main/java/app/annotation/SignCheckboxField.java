/*
 * Draws a signing-form checkbox or radio button, or hands drawing, points and movement to a
 * sub-field (filter) whenever shouldShowSubField says so. That decision depends on read-only
 * state, app mode, the checked and force-checked flags, completion, the assignee's element state
 * and, in mode 2, the draft. setChecked keeps the state, the image path and the
 * "sign-checkbox-value" attribute in step. drawImage renders that image inside a rotated outline.
 * Moving and resizing keep the box square and inside the page bounds and mirror the geometry to
 * the sub-field while it is shown.
 */
package app.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import annotation.tools2.SignDrawer;

import app.binder.MyProfileInteractorImpl;
import app.model.BinderElement;
import app.model.EntityBase;
import app.model.UserEntity;
import app.util.StringUtils;

import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.image.BitmapUtil;

import org.json.JSONObject;

import app.config.AppConfig;
import app.config.ElementType2;

/**
 * Checkbox field of a signing form.
 */
public class SignCheckboxField extends CheckBox2 {

    /**
     * Set through setChecked so the image and attribute follow; copyFrom also goes through
     * setChecked.
     */
    private boolean checked;
    /**
     * When set, the field counts as a container, and in mode 2 it is drawn even for users who are
     * not the signer.
     */
    private boolean forceChecked;
    private Paint strokePaint2;
    private Paint borderPaint;

    /**
     * Built once and cached, so a later change in stroke scale or assignee colour does not reach
     * it. A lookupIndex result of -1 falls back to the default highlight colour; any other result
     * is used directly as the colour.
     */
    private Paint getStrokePaint() {
        if (strokePaint2 == null) {
            strokePaint2 = new Paint();
            strokePaint2.setAntiAlias(true);
            strokePaint2.setStyle(Paint.Style.STROKE);
            strokePaint2.setStrokeWidth(AppConfig.getInstance().getStrokeScale() * 1f);
            int colorIndex = lookupIndex(getUniqueIdValue());
            strokePaint2.setColor(colorIndex == -1 ? AppConfig.getInstance().getDefaultHighlightColor() : colorIndex);
        }
        return strokePaint2;
    }

    /**
     * Faint outline: dark colour at alpha 38, which is 255 * 0.15 truncated.
     */
    private Paint getBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setColor(Color.parseColor("#1F2126"));
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAlpha((int) (255 * 0.15f));
            borderPaint.setStrokeWidth(AppConfig.getInstance().getStrokeScale() * 1f);
        }
        return borderPaint;
    }

    private boolean isCircleShape() {
        // The same flag bit makes setChecked pick the radio images instead of the checkbox images.
        return (getFlags() & 0x8000) == 0x8000;
    }

    private boolean isSignedByOtherUser() {
        // With no assignee this is false. Otherwise it builds a BinderElement from this field's id
        // and the assignee's object id and reports true if that element has a submitter or a
        // non-zero signing state.
        EntityBase signer = AppConfig.getInstance().getAssignee(getUniqueIdValue());
        if (null == signer)
            return false;
        BinderElement element = new BinderElement();
        element.setId(getUniqueIdValue());
        element.setObjectId(signer.getObjectId());
        return element.getElementRef().getSubmitter() != null || element.getElementRef().getSigningState() != 0;
    }

    private boolean isCurrentUserSigner() {
        // True only in mode 2, and only when both the assignee and the current user exist and are
        // equal.
        if (AppConfig.getInstance().getMode() != 2)
            return false;
        EntityBase signer = AppConfig.getInstance().getAssignee(getUniqueIdValue());
        UserEntity currentUser = AppConfig.getInstance().getCurrentUser();
        return signer != null && currentUser != null && signer.equals(currentUser);
    }

    @Override
    public int getValueKind() {
        return 100;
    }

    @Override
    public List<PointF> getPoints() {
        // Without a sub-field, mode 2 gets no points. Other modes get one point 30 scaled units
        // right of the box at its top edge: posX 100, boxWidth 20 and scale 2 give x = 180.
        if (shouldShowSubField() && filter != null)
            return filter.getPoints();
        List<PointF> points = new ArrayList<>();
        if (AppConfig.getInstance().getMode() == 2) {
            return points;
        }
        points.add(new PointF(posX + boxWidth + AppConfig.getInstance().getScale() * 30, posY));
        return points;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isForceChecked() {
        return forceChecked;
    }

    @Override
    protected Paint getFillPaint() {
        // Created lazily, and its colour is set again on every call.
        if (null == fillPaint) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.WHITE);
        }
        if (!isVisibleTo(getUniqueIdValue()) || isContainer()) {
            fillPaint.setColor(Color.parseColor("#ffffff"));
        } else {
            fillPaint.setColor(Color.WHITE);
        }
        return fillPaint;
    }

    public void setChecked(boolean isChecked) {
        this.checked = isChecked;
        String path;
        // The element ends every call disabled. drawImage depends on this to keep the decoded
        // bitmap instead of recycling it.
        setDisabled(false);
        if ((getFlags() & 0x8000) == 0x8000)
            path = isChecked ? AppConfig.getInstance().getRadioCheckedPath() : AppConfig.getInstance().getRadioUncheckedPath();
        else
            path = isChecked ? AppConfig.getInstance().getCheckboxCheckedPath() : AppConfig.getInstance().getCheckboxUncheckedPath();
        setImagePath(path);
        setUrl(BitmapUtil.toFileUrl(path));
        setDisabled(true);
        if (attributes == null)
            attributes = new HashMap<>();
        attributes.put("sign-checkbox-value", isChecked ? "1" : "0");
    }

    public void setForceChecked(boolean forceChecked) {
        this.forceChecked = forceChecked;
    }

    protected boolean shouldShowSubField() {
        // Read-only always hides the sub-field, and mode 1 always shows it. Modes 4, 3 and 2 show
        // it only while the box is unchecked, not force-checked, not completed and the assignee's
        // element is neither submitted nor in a non-zero signing state. Mode 4 also needs the top
        // layer, and mode 2 also needs an empty draft value. Any other mode hides it.
        if (AppConfig.getInstance().isReadOnly())
            return false;
        if (AppConfig.getInstance().getMode() == 1)
            return true;
        if (AppConfig.getInstance().getMode() == 4) {
            if (isTopLayer() && !isForceChecked() && !isChecked() && !isSignedByOtherUser())
                return !(AppConfig.getInstance().isCompleted(getUniqueIdValue()));
            return false;
        }
        if (AppConfig.getInstance().getMode() == 3)
            return (!isForceChecked() && !isChecked() && !AppConfig.getInstance().isCompleted(getUniqueIdValue()) && !isSignedByOtherUser());
        if (AppConfig.getInstance().getMode() == 2) {
            boolean b = (!isForceChecked() && !isChecked() && !AppConfig.getInstance().isCompleted(getUniqueIdValue()) && !isSignedByOtherUser() && StringUtils.isEmpty(getDraftValue()));
            return b;
        }
        return false;
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.Sign;
    }

    @Override
    public void moveBy(float dx, float dy) {
        // The target rectangle is checked first, so a move that would leave the page bounds is
        // dropped whole. With no bounds, any move is allowed. The sub-field moves before super so
        // both stay aligned.
        RectF rect = new RectF(posX + dx, posY + dy, posX + boxWidth + dx, posY + boxHeight + dy);
        if (AppConfig.getInstance().getPageBounds() != null && !AppConfig.getInstance().getPageBounds().contains(rect))
            return;
        if (shouldShowSubField() && filter != null)
            filter.moveBy(dx, dy);
        super.moveBy(dx, dy);
        return;
    }

    @Override
    public void dragBy(float dx, float dy, boolean finish) {
        // On finish this calls moveBy with dx and dy, so the page bounds check applies.
        if (finish)
            moveBy(dx, dy);
        else {
            // Steps before the finish skip the bounds check, so a drag can pass outside the page
            // until it ends.
            if (shouldShowSubField() && filter != null)
                filter.moveBy(dx, dy);
            super.moveBy(dx, dy);
            return;
        }
    }

    @Override
    protected Paint createStrokePaint() {
        return super.createStrokePaint();
    }

    @Override
    protected void drawImage(Canvas canvas, boolean drawShape, Paint paint) {
        if (null == canvas) return;
        // In mode 2, only the assigned signer, or a force-checked field, shows the image.
        if (AppConfig.getInstance().getMode() == 2) {
            if (!isCurrentUserSigner() && !isForceChecked())
                return;
        }
        // A missing image file triggers a refresh of this field and its parent; if the file is
        // still missing, nothing is drawn.
        if (imagePath == null || !fileExists(imagePath)) {
            refresh();
            if (getParent() != null)
                getParent().refresh();
        }
        if (!fileExists(imagePath) && !fileExists(imagePath)) {
            return;
        }
        // The save/restore pair keeps the centre translation and rotation from reaching later
        // drawing.
        canvas.save();
        Bitmap currentBitmap = null;
        if (imagePath != null) {
            if (bitmap != null && !bitmap.isRecycled())
                currentBitmap = bitmap;
            if (currentBitmap == null) {
                currentBitmap = BitmapFactory.decodeFile(imagePath);
            }
            if (currentBitmap != null) {
                Rect src = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
                Rect dst = null;
                // Coordinates are made relative to the centre because the canvas is then moved to
                // the centre and rotated. While cropped, the cached geometry is used instead of
                // the live position and size.
                if (cropped)
                    dst = new Rect((int) (cachedX - getCenter().x), (int) (cachedY - getCenter().y), (int) cachedWidth + (int) (cachedX - getCenter().x), (int) cachedHeight + (int) (cachedY - getCenter().y));
                else
                    dst = new Rect((int) (posX - getCenter().x), (int) (posY - getCenter().y), (int) getWidth() + (int) (posX - getCenter().x), (int) getHeight() + (int) (posY - getCenter().y));
                canvas.translate(getCenter().x, getCenter().y);
                canvas.rotate(getRotation());
                int inset = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_checkbox_padding);
                int cornersPadding = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
                if (drawShape) {
                    canvas.drawRect(dst.left, dst.top, dst.right, dst.bottom, paint);
                    // In mode 4, an outline is drawn only for the explicit stroke when showBorder
                    // is set, or in the highlight colour when checked. Other modes always draw an
                    // outline: the highlight once the current signer has completed, the faint
                    // border otherwise, as a circle when the shape flag is set.
                    if (AppConfig.getInstance().getMode() == 4) {
                        RectF rectF = new RectF(dst.left, dst.top, dst.right, dst.bottom);
                        if (createStrokePaint() != null && showBorder)
                            canvas.drawRoundRect(rectF, cornersPadding, cornersPadding, createStrokePaint());
                        else if (isChecked()) {
                            canvas.drawRoundRect(rectF, cornersPadding, cornersPadding, getStrokePaint());
                        }
                    } else {
                        Paint signFieldPaint = (createStrokePaint() != null && showBorder) ?
                                createStrokePaint() :
                                (AppConfig.getInstance().isCompleted(getUniqueIdValue()) && isCurrentUserSigner()
                                        ? getStrokePaint() : getBorderPaint());
                        if (isCircleShape())
                            canvas.drawCircle(dst.left + dst.width() / 2.0f, dst.top + dst.height() / 2.0f, dst.width() / 2.0f, signFieldPaint);
                        else {
                            RectF rectF = new RectF(dst.left, dst.top, dst.right, dst.bottom);
                            canvas.drawRoundRect(rectF, cornersPadding, cornersPadding, signFieldPaint);
                        }
                    }
                }
                // The image is drawn inset from the outline by the checkbox padding.
                canvas.drawBitmap(currentBitmap, src, new Rect(dst.left + inset, dst.top + inset, dst.right - inset, dst.bottom - inset), fillPaint2);
                // A freshly decoded bitmap is kept only while the element is disabled; otherwise
                // it is recycled after drawing.
                if (isDisabled() && bitmap != currentBitmap) {
                    bitmap = currentBitmap;
                }
                if (bitmap != currentBitmap && !currentBitmap.isRecycled())
                    currentBitmap.recycle();
            }
        }
        canvas.restore();
    }

    @Override
    public boolean isContainer() {
        // Follows the force-checked flag, which also decides the fill colour branch in
        // getFillPaint.
        return isForceChecked();
    }

    @Override
    public boolean isMultiSelectable() {
        return true;
    }

    @Override
    public void copyFrom(SvgElement source) {
        super.copyFrom(source);
        if (source instanceof SignCheckboxField)
            setChecked(((SignCheckboxField) source).checked);
    }

    @Override
    public void resizeByHandle(float x, float y) {
        float oldY = posY;
        float bottomY = oldY + cachedHeight;
        float width = cachedWidth - dragPoint.x + x;
        float height = cachedHeight + dragPoint.y - y;

        float minWidth = SignDrawer.defaultHeight * AppConfig.getInstance().getScale();
        float minHeight = SignDrawer.defaultHeight * AppConfig.getInstance().getScale();

        if (width < minWidth) {
            dragPoint.x = minWidth + posX;
        } else {
            dragPoint.x = x;
        }

        if (height < minHeight) {
            posY = bottomY - minHeight;
            dragPoint.y = posY;
            height = minHeight;
        } else {
            posY = y;
            dragPoint.y = y;
        }

        // the checkbox stays square; undo the drag if it leaves the page
        RectF tmpRect = new RectF(posX, posY, posX + height, posY + height);
        if (AppConfig.getInstance().getPageBounds() != null && !AppConfig.getInstance().getPageBounds().contains(tmpRect)) {
            dragPoint.x = posX + cachedWidth;
            posY = oldY;
            dragPoint.y = oldY;
            return;
        }
        {
            cachedWidth = height;
            cachedHeight = height;

            boxWidth = height;
            boxHeight = height;
            dragPoint.x = posX + height;
            updatePath();

            // Keeps the visible sub-field on the same name, position and size.
            if (shouldShowSubField() && filter != null) {
                filter.setName(getName());
                filter.setX(posX);
                filter.setY(posY);
                filter.setWidthValue(boxWidth);
                filter.setHeight(boxHeight);
                filter.updatePath();
            }
        }
    }

    @Override
    public String toSvgString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("value", isChecked() ? "1" : "0");
            jsonObject.put("userId", MyProfileInteractorImpl.getInstance().getPermissions().getUserId());
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e("draftValueGenerate", "draftValueGenerate error");
            return "";
        }
    }

    @Override
    public void drawShape(Canvas canvas) {
        // Uses the same mode 2 check as drawImage. When the sub-field is shown, it is created
        // through onPrepare if absent and drawn in place of this field.
        if (AppConfig.getInstance().getMode() == 2) {
            if (!isCurrentUserSigner() && !isForceChecked())
                return;
        }
        if (shouldShowSubField()) {
            if (filter == null)
                onPrepare();
            filter.drawShape(canvas);
            return;
        }
        super.drawShape(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        // With showBorder set, drawImage outlines with createStrokePaint whenever that paint is
        // non-null.
        showBorder = true;
        if (shouldShowSubField())
            filter.draw(canvas);
        else
            super.draw(canvas);
    }
}

/*
 * Models a raster image placed as an axis-aligned box (posX, posY, boxWidth, boxHeight) turned by
 * a whole-degree rotation about its centre. Geometry changes (moveBy, scaleAbout, setScale,
 * rotateBy) recompute the centre and the hit path through updateCenter and updatePath. Most of
 * them then copy the box into the filter widget that onPrepare creates. Pixels come from the local
 * file in imagePath, which processChildren fills asynchronously from the URL; drawImage decodes
 * that file, or reuses a retained bitmap, and draws it rotated about the centre. toSvgElement
 * writes an <image> element with the URL as href, and the to* methods turn the element into field
 * types by copying its state.
 */
package app.annotation;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import app.binder.ResultCallback2;

public class ImageElement extends SvgElement {

    /**
     * Top-left corner and size of the unrotated box; the centre and the path are derived from
     * them.
     */
    protected float posX, posY, boxWidth, boxHeight;
    /**
     * Whole degrees, written with %d in the SVG; rotateBy subtracts from it.
     */
    private int rotation2;
    private PointF center = new PointF();
    protected String imageUrl;
    protected String imagePath;
    protected Paint strokePaint, fillPaint2;
    /**
     * Decoded bitmap, retained only while the element is disabled; otherwise each draw decodes the
     * file and recycles the result. setDisabled(false) recycles and clears it.
     */
    protected Bitmap bitmap = null;
    /**
     * When true, drawing and updatePath use the cached rect fitted to the bitmap's aspect ratio
     * instead of the box.
     */
    protected boolean cropped = false;
    protected boolean showBorder = false;
    public static int defaultColor = Color.parseColor("#5392FF");
    /**
     * Last laid-out rect: updatePath stores the position and the rotated bounding size, fitBitmap
     * may replace them, and resetToOriginal copies them back into the box.
     */
    protected float cachedX;
    protected float cachedY;
    protected float cachedWidth;
    protected float cachedHeight;

    public ImageElement() {
        // Plain fill paint used for drawBitmap.
        fillPaint2 = new Paint();
        fillPaint2.setStyle(Paint.Style.FILL);
    }

    /**
     * Centre of the unrotated box: posX 10 and boxWidth 100 give center.x 60.
     */
    private void updateCenter() {
        center.x = posX + boxWidth / 2;
        center.y = posY + boxHeight / 2;
    }

    /**
     * Writes field metadata as SVG attributes: flags, label as dateFormat, id as fieldName, layer
     * 1 as fromPDFForm="1" and key as fieldExportValue. buildExtraAttributes removes fieldFlags,
     * fieldName, fromPDFForm and fieldExportValue from the map so those are not written twice.
     */
    private String buildAttributes() {
        StringBuffer buffer = new StringBuffer();

        if (hasFieldFlags()) {
            buffer.append("fieldFlags=\"" + this.flags + "\" ");
        }

        if (!TextUtils.isEmpty(this.label)) {
            buffer.append("dateFormat=\"");
            buffer.append(app.util.XmlEscaper.escape(this.label));
            buffer.append("\" ");
        }

        if(!TextUtils.isEmpty(this.id)) {
            buffer.append("fieldName=\"");
            buffer.append(app.util.XmlEscaper.escape(this.id));
            buffer.append("\" ");
        }

        if (this.layer == 1) {
            buffer.append("fromPDFForm=\"1\" ");
        }

        if(!TextUtils.isEmpty(this.key)) {
            buffer.append("fieldExportValue=\"" + app.util.XmlEscaper.escape(this.key) + "\" ");
        }

        return buffer.toString();
    }

    /**
     * Does nothing until onPrepare has created filter; after that it mirrors position, size and
     * scale into it.
     */
    private void syncToWidget() {
        if(filter == null) {
            return;
        }

        filter.setX(posX);
        filter.setY(posY);
        filter.scale = this.scale;
        filter.setWidthValue(boxWidth);
        filter.setHeight(boxHeight);
    }

    /**
     * Copies state into a checkbox field, sets the checked flag, then runs onPrepare, as the
     * converters below also do; toTextField only copies.
     */
    public SignCheckboxField toCheckBox() {
            SignCheckboxField checkBox = new SignCheckboxField();
            checkBox.copyFrom(this);
            // Checked when the stored attribute is "1", or when the draft value is "1" and the app
            // mode is 2.
            String value = this.attributes.get("sign-checkbox-value");
            boolean bool = false;
            if (!TextUtils.isEmpty(value) && "1".equals(value)) {
                bool = true;
            }
            if (Objects.equals(getDraftValue(), "1") && app.config.AppConfig.getInstance().getMode() == 2) {
                bool = true;
            }
            checkBox.setChecked(bool);
            checkBox.onPrepare();
            return checkBox;
    }

    public PlainField toRadioButton() {
        PlainField radioButton = new PlainField();
        radioButton.copyFrom(this);
        radioButton.onPrepare();
        return radioButton;
    }

    public SvgSignatureElement toComboBox() {
        SvgSignatureElement comboBox = new SvgSignatureElement();
        comboBox.copyFrom(this);
        comboBox.onPrepare();
        return comboBox;
    }

    public SvgSignatureScaledElement toListBox() {
        SvgSignatureScaledElement toListBox = new SvgSignatureScaledElement();
        toListBox.copyFrom(this);
        toListBox.onPrepare();
        return toListBox;
    }

    public SignatureItem toTextField() {
        SignatureItem toTextField = new SignatureItem();
        toTextField.copyFrom(this);
        return toTextField;
    }

    @Override
    public String getName() {
        // An unset name yields a new random UUID on every call, so the value is not stable until a
        // name is set.
        if (TextUtils.isEmpty(super.getName())) {
            return UUID.randomUUID().toString();
        }
        return super.getName();
    }

    @Override
    public app.config.ElementType2 getShapeType() {
        return app.config.ElementType2.Image;
    }

    @Override
    public String toSvgElement() {

        StringBuffer svgElementBuffer = new StringBuffer();

        // Box values use %f (six decimals), while the rotation centre is truncated to int: a
        // centre of (60.7, 40.2) is written as rotate(r, 60, 40).
        svgElementBuffer.append(String.format(Locale.US, "<image id=\"%s\" x=\"%f\" y=\"%f\" width=\"%f\" " +
                        "height=\"%f\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                app.util.XmlEscaper.escape(getName()),
                posX, posY, boxWidth, boxHeight, rotation2,
                (int)center.x, (int)center.y
                ));

        // SVG styles
        svgElementBuffer.append(getStyleString());

		svgElementBuffer.append("xlink:href=\"");
        // Outside mode 1, an empty URL is replaced by the draft value, and that value stays in
        // imageUrl after export.
        if(TextUtils.isEmpty(imageUrl)) {
            if (app.config.AppConfig.getInstance().getMode() != 1) {
                imageUrl = getDraftValue();
            }
        }
        svgElementBuffer.append( TextUtils.isEmpty(imageUrl) ? "" : imageUrl);
        svgElementBuffer.append("\" ");
        String attributes = buildAttributes();
        if(!TextUtils.isEmpty(attributes)) {
            svgElementBuffer.append(attributes);
        }

        // Removes from the map the names already written above from fields, so only the remaining
        // parsed attributes are appended.
        String extraAttributes = buildExtraAttributes();
		if(extraAttributes.length() > 0) {
			svgElementBuffer.append(" ");
			svgElementBuffer.append(extraAttributes);
		}
        
		svgElementBuffer.append("/>");

        return svgElementBuffer.toString();
    }

    @Override
    public void moveBy(float transX, float transY) {
        // Shifts the box, then rebuilds the centre, the path and the widget so all three follow
        // the move.
        posX += transX;
        posY += transY;
        updateCenter();
        updatePath();
        syncToWidget();
    }

    @Override
    protected Paint createStrokePaint() {
        // No stroke in mode 0, which also suppresses the border in drawImage.
        if (app.config.AppConfig.getInstance().getMode() == 0) {
            return null;
        }
        if (strokePaint == null) {

            strokePaint = new Paint();
            strokePaint.setAlpha(0);
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(app.config.AppConfig.getInstance().getDisplayScale() * 1);
            strokePaint.setColor(defaultColor);
        }
        // Width and colour are reapplied on every call, so a changed display scale or defaultColor
        // takes effect on the cached paint.
        strokePaint.setStrokeWidth(app.config.AppConfig.getInstance().getDisplayScale() * 1);
        strokePaint.setColor(defaultColor);
        return strokePaint;
    }

    /**
     * Pulls the box inside the page bounds without resizing it. Right and bottom are checked after
     * left and top, so they win when the box is larger than the page. Example: page 0..500, posX
     * 450 and width 100 give posX 400.
     */
    public void clampToBounds() {

        RectF rect = app.config.AppConfig.getInstance().getPageBounds();

        if (rect.left > posX) {
            posX = rect.left;
        }

        if (rect.top > posY) {
            posY = rect.top;
        }

        if (posX + boxWidth > rect.right) {
            posX = rect.right - boxWidth;
        }

        if (posY + boxHeight > rect.bottom) {
            posY = rect.bottom - boxHeight;
        }
    }

    @Override
    public Kind getType() {
        return Kind.svgImage;
    }

    protected void drawImage(Canvas canvas, boolean showBounds, Paint paint) {

        if (canvas == null) {
            return;
        }
        // A missing or unset file invalidates this element and its parent, and then nothing is
        // drawn.
        if(this.imagePath == null || !fileExists(this.imagePath)) {
            invalidate();
            if(getParent() != null) {
                getParent().invalidate();
            }
        }

        if(!fileExists(this.imagePath) && !fileExists(this.imagePath)) {
            return;
        }

        canvas.save();
        if (this.imagePath != null) {

            // Reuses the retained bitmap if it has not been recycled; otherwise decodes the file
            // for this draw.
            Bitmap bitmap = this.bitmap != null && !this.bitmap.isRecycled() ? this.bitmap : BitmapFactory.decodeFile(this.imagePath);

            if (bitmap != null) {

                Rect rSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect rDest;
                // Rects are relative to the centre because the canvas is translated there and
                // rotated, which turns the image about its centre: posX 10, width 100 and centre
                // 60 give left −50 and right 50.
                if(cropped) {
                    rDest = new Rect(
                            (int)(cachedX - getCenter().x),
                            (int)(cachedY - getCenter().y),
                            (int)cachedWidth + (int)(cachedX - getCenter().x),
                            (int)cachedHeight + (int)(cachedY - getCenter().y)
                    );
                }
                else {
                    rDest = new Rect(
                            (int)(posX - getCenter().x),
                            (int)(posY- getCenter().y),
                            (int)getWidth() + (int)(posX - getCenter().x),
                            (int)getHeight() + (int)(posY- getCenter().y)
                    );
                }

                // Translate coordinate system to center point
                canvas.translate(getCenter().x, getCenter().y);

                // Rotate the canvas to rotation angle
                canvas.rotate(getRotation());

                // Paint frame if have
                if (showBounds) {
                    // The frame sits 5 px outside the image and is drawn with the supplied paint.
                    canvas.drawRect(rDest.left - 5, rDest.top - 5, rDest.right + 5, rDest.bottom + 5, paint);
                    if (createStrokePaint() != null && showBorder) {
                        RectF rect = new RectF(rDest);
                        canvas.drawRoundRect(rect, 3, 3, createStrokePaint());
                    }
                }

                // Paint image
                canvas.drawBitmap(bitmap, rSrc, rDest, fillPaint2);
                // A disabled element keeps the decoded bitmap; otherwise a freshly decoded one is
                // recycled right after drawing to free its pixels.
                if (isDisabled() && this.bitmap != bitmap) {
                    this.bitmap = bitmap;
                }

                if (this.bitmap != bitmap && bitmap.isRecycled() == false) {
                    bitmap.recycle();
                }
            }

        }

        // Restore canvas
        canvas.restore();
    }

    public void drawWithPaint(Canvas canvas, Paint paint) {

        drawImage(canvas, true, paint);
    }

    @SuppressLint("NewApi")
    public boolean fileExists(String localFilePath) {
        // Null or empty paths count as missing.
        if(TextUtils.isEmpty(localFilePath)) {
            return false;
        }

        File file = new File(localFilePath);
        boolean result = file.exists();

        return result;
    }

    @Override
    public boolean canMerge(ArrayList<String> tosMergedUrls, ArrayList<String> tosMergedImagePaths) {
        if(tosMergedUrls == null || tosMergedImagePaths == null) {
            return false;
        }
        // Needs both path and URL set. The pair is added only when the file exists, and the result
        // is true whenever both are set, so the filled lists, not the result, tell whether
        // anything was added.
        if(imagePath == null || imageUrl == null) {
            return false;
        }

        boolean result = false;
        if(new File(imagePath).exists()) {
            tosMergedUrls.add(this.imageUrl);
            tosMergedImagePaths.add(this.imagePath);
        }
        result = true;

        return result;
    }

    /**
     * Copies the cached rect back into the box and rebuilds the path, which refreshes the cache.
     * The cached size is the rotated bounding size, so a 100×50 box at 90 degrees is restored as
     * 50×100.
     */
    public void resetToOriginal() {
        this.posX = cachedX;
        this.posY = cachedY;
        this.boxWidth = cachedWidth;
        this.boxHeight = cachedHeight;
        updatePath();
    }

    @Override
    public boolean isDeletable() {
        return true;
    }

    public PointF getCenter() {
        return center;
    }

    public float getHeight() {
        return boxHeight;
    }

    public String getUrl() {
        return imageUrl;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getRotation() {
        return rotation2;
    }

    public float getWidth() {
        return boxWidth;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    @Override
    public void processChildren(final ResultCallback2<Void> callback) {
        // A set imagePath completes the callback at once. Otherwise the URL is resolved to a local
        // path through the context; in mode 2 with no URL, the draft value is resolved instead.
        if(this.context != null) {
            if(!TextUtils.isEmpty(imagePath)) {
                callback.onResult(null);
                return;
            }
            String url = imageUrl;
            if(TextUtils.isEmpty(url) && app.config.AppConfig.getInstance().getMode() == 2) {
                url = getDraftValue();
            }
            this.context.requestText(this.getUniqueIdValue(), url, new ResultCallback2<String>() {
                @Override
                public void onResult(String result) {
                    imagePath = result;
                    callback.onResult(null);
                }

                @Override
                public void onError(int resultCode, String desc) {
                    // On error, if an image directory is configured, directory + imageUrl is
                    // tried. The callback then reports success even when that file is absent,
                    // leaving imagePath as it was. With no directory, the error is passed on.
                    if(!TextUtils.isEmpty(app.config.AppConfig.getInstance().getImageDirectory())) {
                        String candidatePath = app.config.AppConfig.getInstance().getImageDirectory() + imageUrl;
                        if(new File(candidatePath).exists()) {
                            imagePath = candidatePath;
                        }
                        callback.onResult(null);
                        return;
                    }

                    callback.onError(resultCode, desc);
                }

            });
        }
    }

    /**
     * Removes geometry, transform, href and field attribute names from the map itself, then
     * formats the rest like ' k1="v1" k2="v2" '. The removal is permanent.
     */
    public String buildExtraAttributes() {
        StringBuffer buffer = new StringBuffer();
        if(attributes == null || attributes.size() == 0) {
            return "";
        }
        attributes.remove("x");
        attributes.remove("y");
        attributes.remove("width");
        attributes.remove("height");
        attributes.remove("preserveAspectRatio");
        attributes.remove("transform");
        attributes.remove("xlink:href");
        attributes.remove("fieldExportValue");
        attributes.remove("fieldFlags");
        attributes.remove("fieldName");
        attributes.remove("fromPDFForm");

        if(attributes.size() == 0) {
            return "";
        }

        Set pairs = attributes.entrySet();
        Boolean isFirst = true;
        for (Iterator iterator = pairs.iterator(); iterator.hasNext(); ) {
            Map.Entry map = (Map.Entry) iterator.next();
            Object key = map.getKey();
            String value = (String) map.getValue();
            if (isFirst) {
                isFirst = false;
                buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            }
            else {
                buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }

        return buffer.toString();
    }

    @Override
    public void copyFrom(SvgElement other) {
        // other must be an ImageElement, because the cast is unchecked.
        super.copyFrom(other);
        ImageElement image = (ImageElement) other;
        this.posX = image.posX;
        this.posY = image.posY;
        this.boxWidth = image.boxWidth;
        this.boxHeight = image.boxHeight;
        this.rotation2 = image.rotation2;
        this.center = image.center;
        this.imageUrl = image.imageUrl;
        this.imagePath = image.imagePath;
        this.cropped = image.cropped;
        this.flags = image.flags;
        this.mode = image.mode;
        this.label = image.label;
        this.locked2 = image.locked2;
        this.key = image.key;
        this.id = image.id;
        this.layer = image.layer;
    }

    public void rotateBy(int angle) {
        // Subtracts: rotation 30 followed by rotateBy(10) gives 20. The box is unchanged, so the
        // centre stays put while the path is rebuilt.
        this.rotation2 -= angle;
        updateCenter();
        updatePath();
    }

    public void scaleAbout(float scale) {
        // Scales about the box centre: posX 10, width 100 and scale 2 give posX −40 and width 200,
        // with the centre still at 60.
        this.posX -= (scale-1)*this.boxWidth /2;
        this.posY -= (scale-1)*this.boxHeight /2;
        this.boxWidth *= scale;
        this.boxHeight *= scale;
        updateCenter();
        updatePath();

        if(filter != null) {
            filter.setScale(scale);
        }
        syncToWidget();
    }

    @Override
    public void drawShape(Canvas canvas) {
        drawImage(canvas, false, null);
    }

    @Override
    public void setScale(float scale) {
        // Unlike scaleAbout, scales about the origin, so the position moves too: posX 10 at scale
        // 2 becomes 20.
        super.setScale(scale);
        this.posX *= scale;
        this.posY *= scale;
        this.boxWidth *= scale;
        this.boxHeight *= scale;
        updateCenter();
        updatePath();
        syncToWidget();
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public void setHeight(float boxHeight) {
        this.boxHeight = boxHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        // draw shows the frame using the fill paint, while drawShape draws the bitmap alone.
        drawImage(canvas, true, getFillPaint());
    }

    @Override
    public void setDisabled(boolean disable) {
        super.setDisabled(disable);
        // Re-enabling frees the retained bitmap, so later draws decode from the file again.
        if(!disable && this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    public void setUrl(String url) {
        this.imageUrl = url;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public void updatePath() {
        if (this.path == null) {
            this.path = new Path();
        } else {
            this.path.rewind();
        }

        // The path is the axis-aligned box around the rotated image, kept centred on the box
        // centre. postRotate turns about the origin, so only the mapped size is used. Example: a
        // 100×50 box at (10, 10) rotated 90 gives 50×100 centred at (60, 35).
        RectF rec = new RectF(posX, posY, posX + boxWidth, posY + boxHeight);
        PointF center = new PointF(rec.centerX(), rec.centerY());
        Matrix mRotate = new Matrix();
        mRotate.postRotate(rotation2);
        mRotate.mapRect(rec);

        float w = rec.width();
        float h = rec.height();
        rec.left = center.x - w / 2;
        rec.top = center.y - h / 2;
        rec.right = rec.left + w;
        rec.bottom = rec.top + h;
        this.path.addRect(rec, Path.Direction.CCW);

        this.cachedX = posX;
        this.cachedY = posY;
        this.cachedWidth = w;
        this.cachedHeight = h;

        // Decodes the file when no retained bitmap is usable; when cropped, fitBitmap then
        // replaces the cached rect.
        Bitmap bitmap = this.bitmap != null && !this.bitmap.isRecycled() ? this.bitmap : BitmapFactory.decodeFile(imagePath);
        if(bitmap != null && this.cropped) {
            fitBitmap(bitmap);
        }
        setPath(path);
    }

    protected void fitBitmap(Bitmap bitmap) {
        // Takes the smaller of the two ratios so the bitmap fits inside the box with its aspect
        // ratio, anchored at the top-left. A 200×100 box and a 400×400 bitmap give ratios 0.5 and
        // 0.25, so the fitted size is 100×100.
        float scaleWidth = this.boxWidth/bitmap.getWidth();
        float scaleHeight = this.boxHeight/bitmap.getHeight();
        scaleHeight = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
        this.cachedWidth = bitmap.getWidth() * scaleHeight;
        this.cachedHeight = bitmap.getHeight() * scaleHeight;
        this.cachedX = this.posX;
        this.cachedY = this.posY;
    }

    @Override
    public void onPrepare() {
        // Builds the signature widget that syncToWidget later keeps aligned, copying geometry,
        // field metadata, scale and draft.
        SignatureField field = new SignatureField(this);

        field.setName(getName());
        field.setX(posX);
        field.setY(posY);
        field.setWidthValue(boxWidth);
        field.setHeight(boxHeight);
        field.setTextAlign("center");
        field.updatePath();
        field.setFillColor(Color.parseColor("#646466"));
        field.setStrokeWidth(0f);
        field.setKey(this.key);
        field.setId(this.id);
        field.setLayer(this.layer);
        field.setFlags(this.flags);

        field.setMode(this.mode);

        field.setLabel(this.label);
        field.setLocked(this.locked2);

        field.scale = this.scale;
        field.setDraft(getDraft());
        field.setFontSizeValue(app.config.AppConfig.getInstance().getFontSize());
        // Value kinds 60, 70, 100 and 120 take preset content from the config; any other kind
        // leaves the content unset.
        switch (getValueKind()) {
            case 60:
                field.setContent(app.config.AppConfig.getInstance().getContentForKind60());
                break;
            case 70:
                field.setContent(app.config.AppConfig.getInstance().getContentForKind70());
                break;
            case 100:
                field.setContent(app.config.AppConfig.getInstance().getContentForKind100());
                break;
            case 120:
                field.setContent(app.config.AppConfig.getInstance().getContentForKind120());
                break;
        }

        filter = field;
    }

    public void setRotation(int rotation) {
        this.rotation2 = rotation;
    }

    public void setWidth(float boxWidth) {
        this.boxWidth = boxWidth;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }
}

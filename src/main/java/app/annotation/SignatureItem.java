/*
 * Draws a signature image loaded from a file path, rotated about the element's centre, with
 * optional fill and rounded borders beneath it. Serialises its value as JSON with the image URL
 * and current user id, and draws a resize-handle bitmap at each point of the element. The view
 * mode from AppConfig chooses the rectangle form used for drawing and whether handles appear.
 */
package app.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.List;

import app.binder.SessionManager;

import org.json.JSONObject;

import app.config.AppConfig;
import app.config.ElementType2;

public class SignatureItem extends ImageElement {

    /**
     * When true, drawImage adds a second rounded border with the cached border paint,
     * independently of the value flag.
     */
    protected boolean  showBorder2      = false;
    private Paint      borderPaint;

    @Override
    public int getValueKind() {
        return 30;
    }

    @Override
    protected Paint getFillPaint() {
        return createHandlePaint();
    }



    /**
     * get the default border stroke paint.
     */
    private Paint getBorderPaint() {
        // Built only on the first call and cached, so later changes to the unique id or default
        // colour do not reach it. setColor replaces the alpha set just before with the colour's
        // own alpha. Stroke width is one density unit, for example 2 px at density 2. A lookup
        // result other than -1 is used directly as the colour value.
        if (this.borderPaint == null) {
            this.borderPaint = new Paint();
            this.borderPaint.setAntiAlias(true);
            this.borderPaint.setAlpha(0);
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setStrokeWidth(AppConfig.getInstance().getDensity() * 1.0F);
            int index = lookupIndex(getUniqueIdValue());
            int color = index == -1 ? AppConfig.getInstance().getDefaultColor() : index;
            this.borderPaint.setColor(color);
        }
        return this.borderPaint;
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.Signature;
    }

    @Override
    public void drawImage(Canvas canvas, boolean value, Paint fill) {
        if (canvas == null) {
            return;
        }
        // A missing or absent image file marks this item and its parent, and
        // the file is checked again before drawing.
        if(this.imagePath == null || !fileExists(this.imagePath)) {
            invalidate();
            if (getParent() != null) {
                getParent().invalidate();
            }
        }
        if (!fileExists(this.imagePath)) {
            return;
        }
        // Paired with restore at the end so the translate and rotate below do not leak to later
        // drawing.
        canvas.save();
        if (this.imagePath != null) {
            final Bitmap bitmap = BitmapFactory.decodeFile(this.imagePath);
            if (bitmap != null) {
                final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                final Rect dst;
                // The rectangle is expressed relative to the centre because the canvas is moved
                // there next. Example: posX 100, centre x 150, width 100 gives left -50 and right
                // 50, which lands on 100..200 after translation. Cropped items use the cached box
                // instead of the current position and size.
                if (this.cropped) {
                    dst = new Rect((int) (this.cachedX - this.getCenter().x),
                            (int) (this.cachedY - this.getCenter().y), (int) (this.cachedWidth)
                            + (int) (this.cachedX - this.getCenter().x), (int) (this.cachedHeight)
                            + (int) (this.cachedY - this.getCenter().y));
                } else {
                    dst = new Rect((int) (this.posX - this.getCenter().x),
                            (int) (this.posY - this.getCenter().y),
                            (int) (this.getWidth())
                                    + (int) (this.posX - this.getCenter().x), (int) (this.getHeight())
                            + (int) (this.posY - this.getCenter().y));
                }

                // Translating before rotating makes the rotation pivot on the element's centre.
                canvas.translate(this.getCenter().x, this.getCenter().y);
                canvas.rotate(getRotation());
                final int width = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
                RectF rf = new RectF(dst.left, dst.top,dst.right,dst.bottom);
                // The alpha change is applied to the caller's paint object. The stroke border is
                // drawn only when a stroke paint exists and showBorder is set.
                if (value) {
                    fill.setAlpha(0);
                    if(AppConfig.getInstance().getViewMode() == 4) {
                        canvas.drawRect(rf.left, rf.top, rf.right, rf.bottom, fill);
                    }else {
                        canvas.drawRect(dst.left, dst.top, dst.right, dst.bottom, fill);
                    }
                    if (this.createStrokePaint() != null && showBorder) {
                        if(AppConfig.getInstance().getViewMode() == 4) {
                            canvas.drawRoundRect(rf, width, width, this.createStrokePaint());
                        }else {
                            RectF rectF = new RectF(dst.left, dst.top, dst.right, dst.bottom);
                            canvas.drawRoundRect(rectF, width, width, this.createStrokePaint());
                        }
                    }
                }
                if (this.getBorderPaint() != null && showBorder2) {
                    if(AppConfig.getInstance().getViewMode() == 4) {
                        canvas.drawRoundRect(rf, width, width, this.getBorderPaint());
                    }else {
                        RectF rectF = new RectF(dst);
                        canvas.drawRoundRect(rectF, width, width, this.getBorderPaint());
                    }
                }
                // The bitmap is drawn last, so it covers the fill and borders. It is decoded again
                // on every draw and recycled here.
                canvas.drawBitmap(bitmap, src, dst, this.fillPaint2);
                if (!bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
        canvas.restore();
    }

    @Override
    public boolean hasImage() {
        return true;
    }

    @Override
    public String toSvgString( ) {
        // Produces {"value": url, "userId": id}. Any failure, such as missing session permissions,
        // is logged and returns an empty string.
        try{
            JSONObject val = new JSONObject();
            val.put("value", getUrl());
            val.put("userId", SessionManager.getInstance().getPermissions().getUserId());
            return val.toString();
        }catch (Exception e){
            Log.e("draftValueGenerate", "draftValueGenerate error");
        }
        return "";
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        // View mode 3 shows no resize handles.
        if(AppConfig.getInstance().getViewMode() == 3)
            return;
        List<PointF> points = this.getPoints();
        if (points != null) {
            for (PointF point : points) {
                // Each handle is centred on its point by subtracting half its size. For example, a
                // 40 px handle at (200, 300) is drawn from (180, 280).
                Bitmap bitmap = BitmapFactory.decodeResource(AppConfig.getInstance().getResources(),
                        R.drawable.resize_handler);
                canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y
                        - bitmap.getHeight() / 2,
                        new Paint());
            }
        }
    }
}

/*
 * Draws the drag shadow for a signature field button. The constructor copies the colour and field
 * name from a SignFieldButton. The platform then calls onProvideShadowMetrics, which sizes the
 * shadow by field type and scales it, and after that onDrawShadow, which paints a translucent
 * rounded box styled by field type. onDrawShadow draws with the sizes set in
 * onProvideShadowMetrics, so it relies on that call order.
 */
package com.belrazo.binder.ui.pageview;

import app.assignee.SignFieldButton;
import app.core2.ApplicationDelegate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.belrazo.mepsdk.R;

import app.config.AppConfig;

class SignFieldDragShadow extends View.DragShadowBuilder {
    private Context context;
    /**
     * Holds the constructor's delta argument, used as the vertical position of the touch point
     * inside the shadow.
     */
    private int page;
    private String fieldName;
    private int signColor;
    /**
     * Despite its name, this is the shadow box's width in pixels; it is set, and scaled, in
     * onProvideShadowMetrics.
     */
    private float strokeWidth;
    private float shadowHeight;
    private float textSize;
    /**
     * Reset to the app's scale on every onProvideShadowMetrics call, so the scale never compounds.
     */
    private Matrix matrix = new Matrix();

    public SignFieldDragShadow(View view, int delta, Context context) {
        super(view);
        this.page = delta;
        this.context = context;
        // Only a SignFieldButton sets the colour, field name and text size. For any other view,
        // fieldName stays null and both shadow callbacks throw NullPointerException at
        // fieldName.equals.
        if (view instanceof SignFieldButton) {
            SignFieldButton button = (SignFieldButton) view;
            this.signColor = button.getSignColor();
            this.fieldName = button.getSignFieldName();
            this.textSize = this.context.getResources().getDimension(R.dimen.e_sign_min_text_size);
        }
    }

    // Replaces the alpha channel of the color with the given 0..1 opacity
    private int withAlpha(float alpha, int color) {
        alpha = Math.max(0, alpha);
        // Clamps to 0..255 and puts the value in the top byte. Example: 0.2 gives 51 (0x33), so
        // 0xFF3366CC becomes 0x333366CC. Values above 1 stop at 255.
        alpha = Math.min(255, (int) (alpha * 255));
        return (color & 0xFFFFFF) + ((int) alpha << 24);
    }

    private Paint makePaint(int color, Paint.Style style) {
        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(style);
        return paint;
    }

    private Paint strokePaint() {
        final Paint stroke = new Paint();
        stroke.setColor(this.signColor);
        stroke.setAntiAlias(true);
        stroke.setStyle(Paint.Style.STROKE);
        // Fixes the outline at about half opacity, whatever alpha signColor carries.
        stroke.setAlpha(0x7F);
        stroke.setStrokeWidth(ApplicationDelegate.getDimensionPixelSize2(R.dimen.e_sign_field_default_stroke_width));
        return stroke;
    }

    @Override
    public void onDrawShadow(final Canvas canvas) {
        final int radius = ApplicationDelegate.getDimensionPixelSize2(R.dimen
                .e_sign_field_default_corner);
        // The field type is picked by comparing its name with localized string resources, so the
        // match depends on the display text.
        if (this.fieldName.equals(ApplicationDelegate.getString2(R.string.Stamp))) {
            // The box spans from 2,2 to the width and height; onProvideShadowMetrics adds 3 to the
            // shadow size so the box and its outline fit.
            final RectF rect = new RectF(2, 2, this.strokeWidth, this.shadowHeight);
            canvas.drawRoundRect(rect, radius, radius, makePaint(withAlpha(0.2f, this.signColor), Paint.Style.FILL));
            canvas.drawRoundRect(rect, radius, radius, strokePaint());

            Drawable stamp = ApplicationDelegate.getDrawable2(R.drawable.ic_esign_stamp);
            // Multiplying by 0xFF000000 zeroes the icon's RGB and adding the translucent sign
            // colour tints it; the icon alpha is then set to 0x66.
            stamp.setColorFilter(new LightingColorFilter(0xFF000000, withAlpha(0.2f, this.signColor)));
            stamp.setAlpha(0x66);

            // At scale 1 the stamp box is 74 by 74, so the icon bitmap is 33 by 45 pixels and
            // grows with the scale.
            final Bitmap bitmap = Bitmap.createBitmap((int) (this.strokeWidth * 33f / 74f), (int) (this.shadowHeight * 45f / 74f), Bitmap.Config.ARGB_8888);
            final Canvas cns = new Canvas(bitmap);
            stamp.setBounds(0, 0, cns.getWidth(), cns.getHeight());
            stamp.draw(cns);
            // Example: box right edge 74 with a 33-wide bitmap gives x = 2 + (74 − 33) / 2 = 22.5.
            canvas.drawBitmap(bitmap, rect.left + (rect.right - bitmap.getWidth()) / 2, rect.top + (rect.bottom - bitmap.getHeight()) / 2, new Paint());
        } else if (this.fieldName.equals(ApplicationDelegate.getString2(R.string.Checkbox))) {
            final RectF rect = new RectF(2, 2, this.strokeWidth, this.shadowHeight);
            canvas.drawRoundRect(rect, radius, radius, strokePaint());

            // Decoded from the AppConfig path on every draw; if the file can't be decoded,
            // decodeFile returns null and getWidth throws.
            Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.getInstance().getCheckboxImagePath());
            // This holds a resource id; each getDimensionPixelSize2 call turns it into pixels,
            // insetting the image by that much on all four sides.
            int check_padding = R.dimen.e_sign_checkbox_padding;
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int) rect.left + ApplicationDelegate.getDimensionPixelSize2(check_padding), (int) rect.top + ApplicationDelegate.getDimensionPixelSize2(check_padding), (int) rect.right - ApplicationDelegate.getDimensionPixelSize2(check_padding), (int) rect.bottom - ApplicationDelegate.getDimensionPixelSize2(check_padding)), new Paint());
        } else {
            final RectF rect = new RectF(2, 2, this.strokeWidth, this.shadowHeight);
            canvas.drawRoundRect(rect, radius, radius,
                    makePaint(withAlpha(0.2f, this.signColor), Paint.Style.FILL));
            canvas.drawRoundRect(rect, radius, radius, strokePaint());

            Paint text = new Paint();
            text.setColor(Color.BLACK);
            text.setAntiAlias(true);
            // Text is 30% of the box height, e.g. a 40 px box gives 12 px text.
            text.setTextSize(this.shadowHeight * 0.3f);
            text.setTextAlign(Paint.Align.CENTER);
            final int xPos = (int) this.strokeWidth / 2;
            // Places the baseline so the glyphs are centred vertically. Example: height 40, ascent
            // −10, descent 3 gives 20 + 3.5 = 23.
            final int yPos = (int) ((this.shadowHeight / 2) - ((text.descent() + text.ascent()) / 2));
            canvas.drawText(this.fieldName, xPos, yPos, text);
        }
    }

    @Override
    public void onProvideShadowMetrics(final Point shadowSize, final Point shadowTouchPoint) {
        // One scale from AppConfig is applied to both axes.
        final float scale = AppConfig.getInstance().getScale();
        this.matrix.setScale(scale, scale);
        this.strokeWidth = this.getView().getWidth();
        // The base height comes from a dimension resource, cut to whole pixels; the widths below
        // are multiples of it.
        this.shadowHeight = (int) context.getResources().getDimension(R.dimen.e_sign_field_default_height);
        // Example with a 40 px height: Signature, Date and the contact fields get 200 px, Initials
        // and Text get 160. Any unlisted name, Checkbox included, gets a square.
        if (this.fieldName.equals(context.getResources().getString(R.string.Signature))) {
            this.strokeWidth = this.shadowHeight * 5;
        } else if (this.fieldName.equals(context.getResources().getString(R.string.Initials))) {
            this.strokeWidth = this.shadowHeight * 4;
        } else if (this.fieldName.equals(context.getResources().getString(R.string.Date))) {
            this.strokeWidth = this.shadowHeight * 5;
        } else if (this.fieldName.equals(context.getResources().getString(R.string.Text))) {
            this.strokeWidth = this.shadowHeight * 4;
        } else if (this.fieldName.equals(context.getResources().getString(R.string.Full_name))) {
            this.strokeWidth = this.shadowHeight * 5;
        } else if (this.fieldName.equals(context.getResources().getString(R.string.Email))) {
            this.strokeWidth = this.shadowHeight * 5;
        } else if (this.fieldName.equals(context.getResources().getString(R.string.Phone_Number))) {
            this.strokeWidth = this.shadowHeight * 5;
        } else if (this.fieldName.equals(context.getResources().getString(R.string.User_ID))) {
            this.strokeWidth = this.shadowHeight * 5;
        } else if (this.fieldName.equals(context.getResources().getString(R.string.Job_Title))) {
            this.strokeWidth = this.shadowHeight * 5;
        } else if (this.fieldName.equals(context.getResources().getString(R.string.Stamp))) {
            // The fixed 74 here matches the 74 divisor that onDrawShadow uses when sizing the
            // stamp icon.
            this.strokeWidth = this.shadowHeight = 74;
        } else {
            this.strokeWidth = this.shadowHeight;
        }

        // mapPoints treats the array as two x,y points; with a pure scale it multiplies each
        // value. Example at scale 1.5: 200 by 40 becomes 300 by 60.
        final float[] adjust = new float[]{this.strokeWidth, this.shadowHeight, this.textSize, this.textSize};
        this.matrix.mapPoints(adjust);
        this.strokeWidth = adjust[0];
        this.shadowHeight = adjust[1];
        this.textSize = adjust[2];

        // The extra 3 pixels hold the box, which starts at 2,2. Example: 300 by 60 gives a 303 by
        // 63 shadow.
        shadowSize.set((int) this.strokeWidth + 3, (int) this.shadowHeight + 3);
        // The touch point is centred horizontally and placed page pixels down, e.g. (150, 10) for
        // a 300-wide box with page 10.
        shadowTouchPoint.set((int) this.strokeWidth / 2, this.page);
    }
}

/*
 * Paints a round badge that fills the smaller side of the canvas: a white disc, then a disc in the
 * given color inset by 4 pixels, so a white ring shows around it. It then draws a bitmap from the
 * given resource id, centered on the disc.
 */
package app.assignee;

import app.core2.ApplicationDelegate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class InitialsDrawable extends Drawable
{
    /**
     * Outer disc paint; anti-aliasing smooths the circle edge.
     */
    private Paint whitePaint = new Paint();
    /**
     * Inner disc paint, tinted with the color passed to the constructor.
     */
    private Paint fillPaint;
    private int circleRadius;
    /**
     * Drawable resource id that is decoded on each draw and drawn in the middle.
     */
    private int fontResId;

    public InitialsDrawable(int circleColor, int resId)
    {
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(circleColor);
        fontResId = resId;
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius follows the current canvas, so the badge adapts to any size. For example,
        // 100x80 gives radius 40, centered at (40,40), with an inner radius of 36. On a non-square
        // canvas the circle sits against the top-left.
        circleRadius = Math.min(canvas.getWidth(), canvas.getHeight())/2;
        canvas.drawCircle(circleRadius, circleRadius, circleRadius, whitePaint);
        canvas.drawCircle(circleRadius, circleRadius, circleRadius-4, fillPaint);
        Bitmap map = BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), fontResId);
        Paint paint = new Paint();
        // Subtracting half the bitmap size from the center places it in the middle. For example, a
        // 30x20 bitmap with radius 40 starts at (25,30).
        canvas.drawBitmap(map, circleRadius-map.getWidth()/2f, circleRadius-map.getHeight()/2f,paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}

/*
 * Draws the superclass's drawer arrow icon and, while a positive count has been set, paints a
 * bitmap over it near the right edge of the bounds; the bitmap is decoded once from a resource in
 * the constructor.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/**
 * 角标 图标
 */

public class BadgeDrawable extends DrawerArrowDrawable {
    private Bitmap bitmap; // 图标
    private Paint paint;
    private boolean dotVisible = false;

    public BadgeDrawable(Context context,int drawableRes){
        super(context);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        bitmap = BitmapFactory.decodeResource(context.getResources(),drawableRes);
    }
    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // Example: bounds 96 wide and a bitmap 24 pixels wide put the bitmap's top-left corner at
        // x = 96 - 12 = 84 and y = 12, since both offsets use the bitmap's width.
        super.draw(canvas);

        if (dotVisible){
            if (!bitmap.isRecycled()){
                Rect bounds = this.getBounds();
                float x = bounds.right - bounds.left;
                float y = 0;
                x -= (float)bitmap.getWidth() / 2;
                y += (float)bitmap.getWidth() / 2;
                canvas.drawBitmap(bitmap,x,y,paint);
            }

        }
    }

    public void setDotVisible(int count) {
        // A count of zero or less hides the bitmap, and invalidateSelf asks for a redraw so the
        // change shows.
        this.dotVisible = count > 0;

        this.invalidateSelf();
    }

}

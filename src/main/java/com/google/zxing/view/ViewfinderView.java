/*
 * The decoder side calls addPossibleResultPoint for each point it finds and drawViewfinder to
 * clear them, and both ask for a redraw with postInvalidate, so they can be called off the UI
 * thread. onDraw then draws the frame and every stored point under the same lock on the list.
 */
package com.google.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The QR scanner's viewfinder: a square frame over the camera preview, with the points the decoder
 * found so far.
 */
public final class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> possiblePoints = new ArrayList<>();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawViewfinder() {
        // The list is guarded because it is changed on the caller's thread and read in onDraw on
        // the UI thread.
        synchronized (possiblePoints) {
            possiblePoints.clear();
        }
        postInvalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possiblePoints) {
            possiblePoints.add(point);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The frame is a centred square whose side is three quarters of the smaller dimension: on
        // a 1080x1920 view the side is 810, with left 135 and top 555.
        int size = Math.min(getWidth(), getHeight()) * 3 / 4;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + size, top + size, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        synchronized (possiblePoints) {
            for (ResultPoint p : possiblePoints) {
                // Points are drawn at the coordinates they carry, with no mapping into the frame.
                canvas.drawCircle(p.getX(), p.getY(), 6f, paint);
            }
        }
    }
}

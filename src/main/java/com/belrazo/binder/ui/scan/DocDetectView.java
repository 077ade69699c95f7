package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * Drawn over the camera preview: the outline of the document the scanner found (its corner points,
 * in view coordinates) in a colour that tells whether it is ready to capture, and the scanner's hint
 * in the text view below.
 */
public class DocDetectView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();
    private Point[] points;
    private TextView textView;

    public DocDetectView(Context context) {
        this(context, null);
    }

    public DocDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    /**
     * Shows the outline (null or fewer than 3 points: none) in the given colour, and the hint.
     */
    public void update(Point[] points, @ColorRes int colorRes, String text) {
        this.points = points;
        paint.setColor(ContextCompat.getColor(getContext(), colorRes));
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        }
        invalidate();
    }

    public void clear() {
        points = null;
        if (textView != null) {
            textView.setText(null);
            textView.setVisibility(GONE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null || points.length < 3) {
            return;
        }
        outline.reset();
        outline.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) {
            outline.lineTo(points[i].x, points[i].y);
        }
        outline.close();
        canvas.drawPath(outline, paint);
    }
}

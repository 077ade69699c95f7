/*
 * Draws the image clipped to a rounded rectangle whose four corners each have their own radius.
 * setCornerRadius fills the radii array and invalidates, and onDraw rebuilds the clip path from
 * the current view size on every draw.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image clipped to rounded corners, each corner with its own radius (px).
 */
public class RoundImageView extends AppCompatImageView {
    /**
     * Eight values, as Path.addRoundRect expects: an x and a y radius for each corner, clockwise
     * from the top left. All zeros, the default, gives square corners.
     */
    private final float[] radii = new float[8];
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // Each corner gets the same x and y radius, so the corners are circular arcs.
        radii[0] = radii[1] = topLeft;
        radii[2] = radii[3] = topRight;
        radii[4] = radii[5] = bottomRight;
        radii[6] = radii[7] = bottomLeft;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radii, Path.Direction.CW);
        // Saving and restoring limits the clip to the image drawn by super.onDraw. Anything drawn
        // after onDraw returns is not clipped.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}

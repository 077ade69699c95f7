/*
 * Describes a circle by its center and radius, drawn through an Android Path; toSvgElement returns
 * null for it. The setters only store values, so updatePath must run after them. moveBy does that
 * itself, and drawShape builds the path on the first draw.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.config.ElementType2;

public class CircleElement extends SvgElement {
    private float centerX;
    private float centerY;
    private float radius;

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.None;
    }

    @Override
    public String toSvgElement() {
        return null;
    }

    @Override
    public void moveBy(float deltaX, float deltaY) {
        centerX += deltaX;
        centerY += deltaY;
        updatePath();
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRadius() {
        return radius;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    @Override
    public Kind getType() {
        return Kind.svgCircle;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public void copyFrom(SvgElement source) {
        super.copyFrom(source);
        // The cast requires source to be a CircleElement and throws ClassCastException otherwise.
        // The path is not rebuilt here.
        CircleElement circle = (CircleElement) source;
        this.centerX = circle.centerX;
        this.centerY = circle.centerY;
        this.radius = circle.radius;
    }

    @Override
    public void drawShape(Canvas canvas) {
        if (!this.isRenderable()) {
            return;
        }
        if (path == null) {
            updatePath();
        }
        if (path != null) {
            // Fill is drawn before stroke so the outline sits on top. A null paint skips that
            // layer.
            Paint fillPaint = this.createFillPaint();
            if (fillPaint != null) {
                canvas.drawPath(path, fillPaint);
            }
            Paint strokePaint = this.createStrokePaint();
            if (strokePaint != null) {
                canvas.drawPath(path, strokePaint);
            }
        }
    }

    @Override
    public void updatePath() {
        // rewind clears the existing Path and reuses it instead of allocating a new one on each
        // update.
        if (this.path == null) {
            this.path = new Path();
        } else {
            this.path.rewind();
        }
        this.path.addCircle(getCenterX(), getCenterY(), getRadius(), Path.Direction.CW);
        this.setPath(path);
    }
}

/*
 * Keeps a closed polygon as an ordered list of points and draws it as a filled and stroked Android
 * Path. moveBy and setScale change the points in place and then rebuild the path. addPoint only
 * appends, so the path catches up at the next updatePath. There is no SVG form: toSvgElement
 * returns null and getShapeType reports None.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.config.ElementType2;

import java.util.ArrayList;
import java.util.List;

public class ShapePolygon extends SvgElement {
    private ArrayList<PointF> points;

    public ShapePolygon() {
        super();
        points = new ArrayList();
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.None;
    }

    @Override
    public String toSvgElement() {
        return null;
    }

    @Override
    public void moveBy(float offsetX, float offsetY) {
        for (PointF point : points) {
            point.x += offsetX;
            point.y += offsetY;
        }
        updatePath();
    }

    public void addPoint(float x, float y) {
        points.add(new PointF(x, y));
    }

    /**
     * Returns the live list, so changes made through it alter the shape without rebuilding the
     * path.
     */
    public List<PointF> getPoints2() {
        return points;
    }

    @Override
    public SvgElement.Kind getType() {
        return SvgElement.Kind.svgPolygon;
    }

    @Override
    public void copyFrom(SvgElement copy) {
        super.copyFrom(copy);
        ShapePolygon copyElement = (ShapePolygon) copy;
        this.points = new ArrayList<>(copyElement.getPoints2().size());
        for (PointF point : copyElement.getPoints2()) {
            this.points.add(new PointF(point.x, point.y));
        }
    }

    @Override
    public void drawShape(Canvas canvas) {
        if (!isRenderable()) {
            return;
        }
        Paint paint = null;
        if (path == null) {
            updatePath();
        }
        if (path != null) {
            paint = createFillPaint();
            if (paint != null) {
                canvas.drawPath(path, paint);
            }
            paint = createStrokePaint();
            if (paint != null) {
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public void setScale(float scaleFactor) {
        super.setScale(scaleFactor);
        for (PointF point : points) {
            point.x *= scaleFactor;
            point.y *= scaleFactor;
        }
        updatePath();
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        boolean first = true;
        for (PointF point : getPoints2()) {
            if (first) {
                path.moveTo(point.x, point.y);
                first = false;
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        path.close();

        setPath(path);
    }
}

/*
 * Keeps an open polyline as an ordered list of points and draws it on a canvas with fill and
 * stroke paints. moveBy changes the points in place and rebuilds the path, while addPoint only
 * appends. There is no SVG form: toSvgElement returns null.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.config.ElementType2;

import java.util.ArrayList;
import java.util.List;

public class ShapePolylineOpen extends SvgElement {
    private ArrayList<PointF> points;

    public ShapePolylineOpen() {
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
     * Returns the live list; changes through it reach the drawing only after updatePath.
     */
    public List<PointF> getPoints3() {
        return points;
    }

    @Override
    public SvgElement.Kind getType() {
        return SvgElement.Kind.svgPolyline;
    }

    @Override
    public void copyFrom(SvgElement copy) {
        super.copyFrom(copy);
        ShapePolylineOpen copyElement = (ShapePolylineOpen) copy;
        this.points = new ArrayList<>();
        for (PointF point : copyElement.getPoints3()) {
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
        paint = createFillPaint();
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
        paint = createStrokePaint();
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        boolean first = true;
        for (PointF point : getPoints3()) {
            if (first) {
                path.moveTo(point.x, point.y);
                first = false;
            } else {
                path.lineTo(point.x, point.y);
            }
        }

        setPath(path);
    }
}

/*
 * Turns an ordered list of points into path segments. One point gives a move plus a line to the
 * same spot, two points give a move plus a straight line, and three or more give a move followed
 * by a chain of quadratic curves. Adding, moving and scaling points all end in updatePath, which
 * rebuilds the segment list from scratch and then calls super.updatePath.
 */
package app.annotation;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.ui.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class Dot extends SvgPathElement {
    /**
     * Public, and changed in place by moveBy and setScale. Edits made directly through this field
     * show only after updatePath runs.
     */
    public List<PointF> points;

    public Dot() {
        super();
        points = new ArrayList<>();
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
        updatePath();
    }

    /**
     * Returns null, so this element supplies no fill paint.
     */
    @Override
    Paint createFillPaint() {
        return null;
    }

    @Override
    public void copyFrom(SvgElement copy) {
        super.copyFrom(copy);
        Dot copyElement = (Dot) copy;
        // Each point goes into a new PointF, so later moves of either element leave the other's
        // points alone.
        this.points = new ArrayList<>();
        for (PointF point : copyElement.points) {
            this.points.add(new PointF(point.x, point.y));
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

        if (path != null) {
            path.reset();
        } else {
            path = new Path();
        }
        path.reset();
        // Clearing segments makes each rebuild start from an empty list; with zero points no
        // segment is added at all.
        segments.clear();

        MoveSegment moveToFirstSegment;
        PointF prevPoint = points.size() >= 1 ? points.get(0) : null;
        if (prevPoint == null) {
            prevPoint = new PointF();
        }
        // A single point gives a zero-length line at that point.
        if (points.size() == 1) {
            moveToFirstSegment = new MoveSegment(prevPoint.x, prevPoint.y);
            LineSegment lineToSegment = new LineSegment(prevPoint.x, prevPoint.y);
            moveToFirstSegment.buildPathString();
            lineToSegment.buildPathString();
            segments.add(moveToFirstSegment);
            segments.add(lineToSegment);
        } else if (points.size() == 2) {
            moveToFirstSegment = new MoveSegment(points.get(0).x, points.get(0).y);
            LineSegment lineToSegment = new LineSegment(points.get(1).x, points.get(1).y);
            segments.add(moveToFirstSegment);
            segments.add(lineToSegment);
        } else if (points.size() > 2) {
            moveToFirstSegment = new MoveSegment(prevPoint.x, prevPoint.y);
            segments.add(moveToFirstSegment);
            // Each step adds a quadratic whose ctrl fields hold the previous point and whose end
            // fields hold DisplayUtil.midpoint of the current and previous points.
            for (int i = 1; i < points.size(); i++) {
                PointF currPoint = points.get(i);
                PointF c = DisplayUtil.midpoint(currPoint, prevPoint);
                QuadraticSegment quadraticTo = new QuadraticSegment(prevPoint.x, prevPoint.y, c.x, c.y);
                quadraticTo.buildPathString();
                segments.add(quadraticTo);
                prevPoint = currPoint;
            }
        }

        super.updatePath();
    }

    public void addDot(float x, float y) {
        addPoint(x, y);
    }
}

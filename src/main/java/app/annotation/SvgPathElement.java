/*
 * Models a free-form path as an ordered list of PathSegment steps (move, line, cubic, quadratic,
 * arc, close). The list is turned into SVG path data and also replayed into an Android Path for
 * drawing. moveBy and setScale walk the list, rewrite each segment's coordinates in place and then
 * call updatePath so the cached path follows them; addSegment and setSegments don't rebuild it.
 * copyFrom deep-copies the segments into a new list, and clone relies on it so a clone shares no
 * segment objects with its source. Arcs become straight lines to their end point, both when drawn
 * and when written out.
 */
package app.annotation;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.util.Log;

import app.annotation.PathSegment.SegmentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Svg path element
 */

@SuppressLint("DefaultLocale")
public class SvgPathElement extends SvgElement {

    /**
     * Iterators of a CopyOnWriteArrayList work on a snapshot, so adding a segment during a loop
     * over it doesn't throw. copyFrom swaps in a plain ArrayList and setSegments stores whatever
     * list it is given, after which this no longer holds.
     */
    protected List<PathSegment> segments = new CopyOnWriteArrayList<PathSegment>();
    /**
     * When true, updatePath closes the last contour after replaying all segments, even with no
     * close segment in the list. toPathData never sees this flag.
     */
    private boolean closed = false;

    /**
     * Builds the text of an SVG d attribute one segment at a time. A segment's command string,
     * when not null, is copied as is; otherwise its coordinates are formatted with %.0f, rounded
     * to whole units. When the first segment isn't a move, "M0,0" is written before it so the data
     * starts with a move. For example, [Line(3.4,5.6), Close] gives "M0,0 L3,6 Z". Each type is
     * cast to its class, so a segment must report the type that matches its class.
     */
    public static String toPathData(List<PathSegment> segments) {
        StringBuffer data = new StringBuffer();
        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);

            String command = segment.getCommand();
            SegmentType type = segment.getType();

            if (type == SegmentType.moveTo) {
                MoveSegment moveSegment = (MoveSegment) segment;
                if (command != null) {
                    data.append(command);
                } else {
                    data.append(String.format(Locale.US, "M%.0f,%.0f ", moveSegment.getX(), moveSegment.getY()));
                }
            } else if (type == SegmentType.lineTo) {
                // prepend a "moveto" command for the case of the first "lineto" command doesn't have a prior "moveto" command.
                if (i == 0) {
                    data.append("M0,0 ");
                }
                LineSegment lineSegment = (LineSegment) segment;
                if (command != null) {
                    data.append(command);
                } else {
                    data.append(String.format(Locale.US, "L%.0f,%.0f ", lineSegment.getX(), lineSegment.getY()));
                }
            } else if (type == SegmentType.curveToCubic) {
                // prepend a "moveto" command for the case of the first "curveto" command doesn't have a prior "moveto" command.
                if (i == 0) {
                    data.append("M0,0 ");
                }
                CubicSegment cubicSegment = (CubicSegment) segment;
                if (command != null) {
                    data.append(command);
                } else {
                    data.append(String.format(Locale.US, "C%.0f,%.0f,%.0f,%.0f,%.0f,%.0f ",
                            cubicSegment.getX1(), cubicSegment.getY1(),
                            cubicSegment.getX2(), cubicSegment.getY2(),
                            cubicSegment.getX(), cubicSegment.getY()));
                }
            } else if (type == SegmentType.curveToQuadratic) {
                // prepend a "moveto" command for the case of the first "curveto" command doesn't have a prior "moveto" command.
                if (i == 0) {
                    data.append("M0,0 ");
                }
                QuadraticSegment quadraticSegment = (QuadraticSegment) segment;
                if (command != null) {
                    data.append(command);
                } else {
                    // Quadratic segments are written as a Q command using the control point
                    // and the end point.
                    data.append(String.format(Locale.US, "Q%.0f,%.0f,%.0f,%.0f ",
                            quadraticSegment.getControlX(), quadraticSegment.getControlY(),
                            quadraticSegment.getX(), quadraticSegment.getY()));
                }
            } else if (type == SegmentType.arcTo) {
                // prepend a "moveto" command for the case of the first "arcto" command doesn't have a prior "moveto" command.
                if (i == 0) {
                    data.append("M0,0 ");
                }
                ArcSegment arcSegment = (ArcSegment) segment;
                if (command != null) {
                    data.append(command);
                } else {
                    // Radii, rotation and flags are dropped, so the exported shape is the straight
                    // chord to the arc's end point.
                    data.append(String.format(Locale.US, "L%.0f,%.0f ", arcSegment.getX(), arcSegment.getY()));
                }
            } else if (type == SegmentType.close) {
                // prepend a "moveto" command for the case of the first "Z/z" command doesn't have a prior "moveto" command.
                if (i == 0) {
                    data.append("M0,0");
                }
                if (command != null) {
                    data.append(command);
                } else {
                    data.append("Z"); //closePath
                }
            }
        }
        return data.toString();
    }

    @Override
    public app.config.ElementType2 getShapeType() {
        return app.config.ElementType2.None;
    }

    @Override
    public String getStyleString() {
        StringBuffer sb = new StringBuffer();

        int r = 0;
        int g = 0;
        int b = 0;
        String strokeColorSt = "none";
        String fillColorSt = "none";

        Integer strokeColor = getStrokeColor();
        if (strokeColor != null) {
            r = Color.red(strokeColor);
            g = Color.green(strokeColor);
            b = Color.blue(strokeColor);
            strokeColorSt = String.format(Locale.US,"rgb(%d,%d,%d)", r, g, b);
        }

        if (getFillColor() != null) {
            r = Color.red(getFillColor());
            g = Color.green(getFillColor());
            b = Color.blue(getFillColor());
            fillColorSt = String.format(Locale.US,"rgb(%d,%d,%d)", r, g, b);
        }

        // Unlike SvgLineElement, the stroke width is rounded here rather than truncated: 2.5 is
        // written as 3 and 2.4 as 2. Math.round of a float returns an int, which matches %d.
        double opacity = (getOpacity().intValue() * 1.0) / 255;
        sb.append(String.format(Locale.US,"style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;"
                        + "stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillColorSt, strokeColorSt, opacity, Math.round(getStrokeWidth()),
                ((getStrokeCap() == Paint.Cap.ROUND) ? "round" : "butt"),
                "round",
                Math.round(getStrokeWidth())));

        return sb.toString();
    }

    @Override
    public String toSvgElement() {
        StringBuffer sb = new StringBuffer();
        sb.append("<path ");
        // The closed flag isn't written; only close segments in the list produce a Z in the
        // output.
        sb.append("d=\"").append(toPathData(segments)).append("\" ");
        sb.append(getStyleString());
        sb.append(" />");

        return sb.toString();
    }

    @Override
    public void moveBy(float dx, float dy) {
        // update current points
        List<PathSegment> seglist = getSegments();
        // Every stored point, control points included, is offset by (dx,dy). Close segments have
        // no coordinates, and arcs move only their end point.
        for (PathSegment segment : seglist) {
            switch (segment.getType()) {
                case moveTo:
                    MoveSegment moveSegment = (MoveSegment) segment;
                    moveSegment.setX(moveSegment.getX() + dx);
                    moveSegment.setY(moveSegment.getY() + dy);
                    break;
                case lineTo:
                    LineSegment lineSegment = (LineSegment) segment;
                    lineSegment.setX(lineSegment.getX() + dx);
                    lineSegment.setY(lineSegment.getY() + dy);
                    break;
                case curveToCubic:
                    CubicSegment cubicSegment = (CubicSegment) segment;
                    cubicSegment.setX1(cubicSegment.getX1() + dx);
                    cubicSegment.setY1(cubicSegment.getY1() + dy);
                    cubicSegment.setX2(cubicSegment.getX2() + dx);
                    cubicSegment.setY2(cubicSegment.getY2() + dy);
                    cubicSegment.setX(cubicSegment.getX() + dx);
                    cubicSegment.setY(cubicSegment.getY() + dy);
                    break;
                case curveToQuadratic:
                    QuadraticSegment quadraticSegment = (QuadraticSegment) segment;
                    quadraticSegment.setX(quadraticSegment.getX() + dx);
                    quadraticSegment.setY(quadraticSegment.getY() + dy);
                    quadraticSegment.setControlX(quadraticSegment.getControlX() + dx);
                    quadraticSegment.setControlY(quadraticSegment.getControlY() + dy);
                    break;
                case arcTo:
                    ArcSegment arcSegment = (ArcSegment) segment;
                    arcSegment.setX(arcSegment.getX() + dx);
                    arcSegment.setY(arcSegment.getY() + dy);
                    break;
                case close:
                    break;
                default:
                    break;
            }

        }

        // Without this rebuild, drawing would keep showing the old shape until something else
        // calls updatePath.
        updatePath();
    }

    /**
     * The path isn't rebuilt here. Once a path exists, the new segment only shows after the next
     * updatePath call.
     */
    public void addSegment(PathSegment seg) {
        segments.add(seg);
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    public PathSegment getLastSegment() {
        int count = segments.size();
        if (count > 0) {
            return segments.get(count - 1);
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this element.
     */
    public List<PathSegment> getSegments() {
        return segments;
    }

    @Override
    public boolean containsPoint(PointF point) {
        // A null point is never inside. Both branches test the point against getBounds(), so hits
        // are judged by the bounding box, not the path outline.
        if (point == null) return false;
        if (path == null) {
            return getBounds().contains(point.x, point.y);
        } else {
            return getBounds().contains(point.x, point.y);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public Kind getType() {
        return Kind.svgPath;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setSegments(List<PathSegment> segments) {
        // Stores the caller's list itself, without copying it or rebuilding the path.
        this.segments = segments;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a shallow copy whose segments field still points to this element's
        // list. copyFrom then replaces that list with fresh segment objects.
        SvgElement cloned = (SvgElement) super.clone();
        try {
            cloned.copyFrom(this);
        } catch (Exception e) {
            // A failure in copyFrom is only logged, and the clone is still returned.
            Log.w(SvgPathElement.class.getSimpleName(), "", e);
        }
        return cloned;
    }

    /**
     * Creates an ArrowLine and fills it through ArrowLine's copyFrom with this element as the
     * source.
     */
    public ArrowLine toPolyPath() {
        ArrowLine polyPathElement = new ArrowLine();
        polyPathElement.copyFrom(this);
        return polyPathElement;
    }

    @Override
    public void copyFrom(SvgElement element) {
        super.copyFrom(element);

        // The cast is unchecked, so element must be an SvgPathElement or a ClassCastException is
        // thrown.
        SvgPathElement pathElement = (SvgPathElement) element;
        // Each segment is rebuilt by type into a new list, so later moves or scales of this
        // element leave the source's segments untouched.
        List<PathSegment> segmentList = new ArrayList<PathSegment>();
        for (PathSegment s : pathElement.segments) {
            PathSegment seg = null;
            switch (s.getType()) {
                case moveTo:
                    MoveSegment ms = (MoveSegment) s;
                    seg = new MoveSegment(ms.getX(), ms.getY());
                    break;
                case lineTo:
                    LineSegment ls = (LineSegment) s;
                    seg = new LineSegment(ls.getX(), ls.getY());
                    break;
                case curveToCubic:
                    CubicSegment cs = (CubicSegment) s;
                    seg = new CubicSegment(cs.getX1(), cs.getY1(), cs.getX2(), cs.getY2(), cs.getX(), cs.getY());
                    break;
                case curveToQuadratic:
                    QuadraticSegment qs = (QuadraticSegment) s;
                    seg = new QuadraticSegment(qs.getControlX(), qs.getControlY(), qs.getX(), qs.getY());
                    break;
                case arcTo:
                    ArcSegment as = (ArcSegment) s;
                    seg = new ArcSegment(as.getX(), as.getY(), as.getRadiusX(), as.getRadiusY(), as.getRotation(), as.isLargeArc(), as.isSweep());
                    break;
                case close:
                    seg = new CloseSegment();
                    break;
                default:
                    break;
            }
            if (seg != null) segmentList.add(seg);
        }
        segments = segmentList;
        // The cached path isn't rebuilt here; drawShape only builds it if path is null.
        closed = pathElement.closed;
    }

    @Override
    public void drawShape(Canvas canvas) {
        if (!isRenderable()) return;

        if (path == null) {
            updatePath();
        }

        if (path != null) {
            // Fill is drawn before stroke so the outline sits on top. Either paint may be null and
            // is then skipped.
            Paint paint = createFillPaint();
            canvas.save();
            if (paint != null) {
                canvas.drawPath(path, paint);
            }
            paint = createStrokePaint();
            if (paint != null) {
                canvas.drawPath(path, paint);
            }
            canvas.restore();
        }
    }

    @Override
    public void setScale(float scale) {
        // Scales about the origin: every coordinate, control points included, is multiplied. For
        // example, scale 0.5 turns Line(40,20) into (20,10). Arc radii and rotation are not
        // scaled.
        super.setScale(scale);

        List<PathSegment> seglist = getSegments();
        for (PathSegment segment : seglist) {
            switch (segment.getType()) {
                case moveTo:
                    MoveSegment moveSegment = (MoveSegment) segment;
                    moveSegment.setX(moveSegment.getX() * scale);
                    moveSegment.setY(moveSegment.getY() * scale);
                    break;
                case lineTo:
                    LineSegment lineSegment = (LineSegment) segment;
                    lineSegment.setX(lineSegment.getX() * scale);
                    lineSegment.setY(lineSegment.getY() * scale);
                    break;
                case curveToCubic:
                    CubicSegment cubicSegment = (CubicSegment) segment;
                    cubicSegment.setX1(cubicSegment.getX1() * scale);
                    cubicSegment.setY1(cubicSegment.getY1() * scale);
                    cubicSegment.setX2(cubicSegment.getX2() * scale);
                    cubicSegment.setY2(cubicSegment.getY2() * scale);
                    cubicSegment.setX(cubicSegment.getX() * scale);
                    cubicSegment.setY(cubicSegment.getY() * scale);
                    break;
                case curveToQuadratic:
                    QuadraticSegment quadraticSegment = (QuadraticSegment) segment;
                    quadraticSegment.setX(quadraticSegment.getX() * scale);
                    quadraticSegment.setY(quadraticSegment.getY() * scale);
                    quadraticSegment.setControlX(quadraticSegment.getControlX() * scale);
                    quadraticSegment.setControlY(quadraticSegment.getControlY() * scale);
                    break;
                case arcTo:
                    ArcSegment arcSegment = (ArcSegment) segment;
                    arcSegment.setX(arcSegment.getX() * scale);
                    arcSegment.setY(arcSegment.getY() * scale);
                    break;
                case close:
                    break;
                default:
                    break;
            }

        }

        updatePath();
    }

    @Override
    public void draw(Canvas canvas) {
        // With no points the highlight glow is drawn straight from path, which is built first
        // if needed.
        if (getPoints() == null || getPoints().size() == 0) {
            if (path == null) {
                updatePath();
            }
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(Color.BLUE);
            strokePaint.setStyle(Paint.Style.STROKE);
            // The glow is a blue stroke 10 units wider than the shape's stroke, at alpha 100 of
            // 255; for example, width 4 gives a glow 14 wide. drawShape then draws the shape on
            // top of it.
            strokePaint.setStrokeWidth(getStrokeWidth() + 10);
            strokePaint.setAlpha(100);
            canvas.drawPath(path, strokePaint);
            drawShape(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        List<PathSegment> segs = getSegments();
        // A move and a line to the same point give a path of zero length, so the end is drawn one
        // unit further on each axis: move(5,5) plus line(5,5) is drawn to (6,6). Only the drawn
        // path changes; the stored LineSegment keeps its coordinates.
        if (getSegments().size() == 2) {
            PathSegment moveToSegment = getSegments().get(0);
            PathSegment lineToSegment = getSegments().get(1);
            if (moveToSegment.getType() == SegmentType.moveTo && lineToSegment.getType() == SegmentType.lineTo) {
                MoveSegment moveSegment = (MoveSegment) moveToSegment;
                LineSegment lineSegment = (LineSegment) lineToSegment;
                if (moveSegment.getX() == lineSegment.getX() && moveSegment.getY() == lineSegment.getY()) {
                    path.moveTo(moveSegment.getX(), moveSegment.getY());
                    path.lineTo(lineSegment.getX() + 1, lineSegment.getY() + 1);

                    setPath(path);

                    if (isClosed()) {
                        path.close();
                    }
                    return;
                }
            }
        }

        for (PathSegment segment : segs) {
            SegmentType type = segment.getType();
            if (type == SegmentType.moveTo) {
                MoveSegment moveSegment = (MoveSegment) segment;
                path.moveTo(moveSegment.getX(), moveSegment.getY());
            } else if (type == SegmentType.lineTo) {
                LineSegment lineSegment = (LineSegment) segment;
                path.lineTo(lineSegment.getX(), lineSegment.getY());
            } else if (type == SegmentType.curveToCubic) {
                CubicSegment cubicSegment = (CubicSegment) segment;
                // Arguments are passed in the order x1, y1, x2, y2, x, y to cubicTo.
                path.cubicTo(cubicSegment.getX1(), cubicSegment.getY1(), cubicSegment.getX2(), cubicSegment.getY2(), cubicSegment.getX(), cubicSegment.getY());
            } else if (type == SegmentType.curveToQuadratic) {
                QuadraticSegment quadraticSegment = (QuadraticSegment) segment;
                path.quadTo(quadraticSegment.getControlX(), quadraticSegment.getControlY(), quadraticSegment.getX(), quadraticSegment.getY());
            } else if (type == SegmentType.arcTo) {
                ArcSegment arcSegment = (ArcSegment) segment;
                // arcs are drawn as a straight line to their end point
                path.lineTo(arcSegment.getX(), arcSegment.getY());
            } else if (type == SegmentType.close) {
                path.close();
            }
        }

        // The closed flag closes the last contour whether or not the list ends with a close
        // segment.
        if (isClosed()) {
            path.close();
        }

        setPath(path);
    }
}

/*
 * Builds a filled, tapered arrow outline as a path from two endpoints. updatePath derives the tail
 * width, shaft width and head size from the line length, uses computeArrowHead to place point
 * pairs across the line and computeTip to place a rounded bulge behind the start, then rebuilds
 * the segments as one move, two cubics, five lines and a close. moveBy, setScale and
 * resizeByHandle change the endpoints and then call updatePath, so the segments stay in step with
 * the points. copyFrom can recover the endpoints from another path by reading that same segment
 * order back.
 */
package app.annotation;

import android.graphics.Color;
import android.graphics.PointF;

import app.ui.util.DisplayUtil;
import app.config.ElementType2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ArrowLine extends SvgPathElement {
    /**
     * Both endpoints must be non-null before moveBy, setScale or updatePath do anything; each of
     * them does nothing otherwise.
     */
    public PointF startPoint;
    public PointF endPoint;

    // Linear interpolation between two points; falls back to the midpoint when t is outside [0, 1].
    private PointF lerpPoint(PointF p1, PointF p2, float t) {
        PointF point = new PointF();
        if (t >= 0 && t <= 1) {
            point.x = p1.x * (1 - t) + p2.x * t;
            point.y = p1.y * (1 - t) + p2.y * t;
        } else {
            point = DisplayUtil.midpoint(p1, p2);
        }
        return point;
    }

    /**
     * Pushes pspeak away from pcenter on each axis, using half the spread of pstart and pend on
     * the other axis. Example: for the tail pair (0,2.5) and (0,-2.5) at start (0,0) with end
     * (100,0), dy is 2.5 and dx is 0, so the tip is (-2.5,0). When an axis difference is exactly
     * zero the else branch subtracts, which here adds nothing.
     */
    private PointF computeTip(PointF pstart, PointF pend, PointF pspeak, PointF pcenter) {
        PointF peak = new PointF();
        float dy = Math.abs((pend.y - pstart.y) / 2);
        float dx = Math.abs((pend.x - pstart.x) / 2);
        if (pspeak.x - pcenter.x > 0) {
            peak.x = pspeak.x + dy;
        } else {
            peak.x = pspeak.x - dy;
        }
        if (pspeak.y - pcenter.y > 0) {
            peak.y = pspeak.y + dx;
        } else {
            peak.y = pspeak.y - dx;
        }
        return peak;
    }

    // Places P1 and P2 on both sides of A, perpendicular to AC, at half of the given width.
    // Returns false when A and C (almost) coincide.
    private boolean computeArrowHead(PointF A, PointF C, float W, PointF P1, PointF P2) {
        float H = (float) (W / 2.0);
        PointF dir = new PointF();
        PointF vN = new PointF();
        PointF vN1 = new PointF();
        dir.x = C.x - A.x;
        dir.y = C.y - A.y;
        vN.x = -dir.y;
        vN.y = dir.x;
        vN1.x = dir.y;
        vN1.y = -dir.x;
        float L = DisplayUtil.distance(A, C);
        if (L <= 0.0001) {
            P1.x = A.x;
            P1.y = A.y;
            P2.x = A.x;
            P2.y = A.y;
            return false;
        }
        // The normal (-dir.y, dir.x) scaled by H/L has length H. Example: with A(0,0), C(100,0)
        // and W=5, P1 is (0,2.5) and P2 is (0,-2.5).
        P1.x = A.x + (vN.x) * (H / L);
        P1.y = A.y + (vN.y) * (H / L);
        P2.x = A.x + (vN1.x) * (H / L);
        P2.y = A.y + (vN1.y) * (H / L);
        return true;
    }

    @Override
    public int getValueKind() {
        return 10;
    }

    @Override
    public List<PointF> getPoints() {
        List<PointF> points = new ArrayList<>(2);
        points.add(startPoint);
        points.add(endPoint);
        return points;
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.ArrowLine;
    }


    @Override
    public String getStyleString() {
        StringBuffer svg = new StringBuffer();
        String fillcolor = "none";
        String strokeclr = "none";
        if (getStrokeColor() != null) {
            int r = Color.red(getStrokeColor());
            int g = Color.green(getStrokeColor());
            int b = Color.blue(getStrokeColor());
            strokeclr = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
        if (getFillColor() != null) {
            int r = Color.red(getFillColor());
            int g = Color.green(getFillColor());
            int b = Color.blue(getFillColor());
            fillcolor = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
        // Opacity is kept as 0..255 and mapped to 0..1 here, so 255 gives 1.0 and 128 gives about
        // 0.502.
        double strokeOpacity = (double) 1.0f * getOpacity() / 255.0f;
        // The stroke width is truncated to an int and used for both stroke-width and
        // stroke-miterlimit.
        svg.append(String.format(Locale.US,
                "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillcolor, strokeclr,
                strokeOpacity,
                (int) getStrokeWidth(),
                "butt",
                "miter",
                (int) getStrokeWidth()));
        return svg.toString();
    }

    @Override
    public void moveBy(float deltaX, float deltaY) {
        if (startPoint != null && endPoint != null) {
            startPoint.x += deltaX;
            startPoint.y += deltaY;
            endPoint.x += deltaX;
            endPoint.y += deltaY;
            updatePath();
        }
    }

    @Override
    public void copyFrom(SvgElement line) {
        super.copyFrom(line);
        if (line instanceof ArrowLine) {
            ArrowLine lineE = (ArrowLine) line;
            // New PointF objects are made, so the two lines never share point instances. A source
            // with a null endpoint leaves this line's endpoints unchanged.
            if (lineE.startPoint != null && lineE.endPoint != null) {
                startPoint = new PointF(lineE.startPoint.x, lineE.startPoint.y);
                endPoint = new PointF(lineE.endPoint.x, lineE.endPoint.y);
            }
        } else if (line instanceof SvgPathElement) {
            SvgPathElement path = (SvgPathElement) line;
            int seg = 0;
            boolean endFound = false;
            // The segment order matches the one written by updatePath. moveTo is the tail, and the
            // third lineTo is the tip at endPoint, because l1 and l2 come before l3.
            for (int i = 0; i < path.getSegments().size(); i++) {
                PathSegment segment = path.getSegments().get(i);
                PathSegment.SegmentType type = segment.getType();
                if (type == PathSegment.SegmentType.moveTo) {
                    MoveSegment moveSegment = (MoveSegment) segment;
                    startPoint = new PointF(moveSegment.getX(), moveSegment.getY());
                } else if (type == PathSegment.SegmentType.lineTo) {
                    seg++;
                    LineSegment lineSegment = (LineSegment) segment;
                    // Only the first match is taken. A later third lineTo does not overwrite an
                    // endPoint already taken from this path.
                    if (3 == seg && !endFound) {
                        endPoint = new PointF(lineSegment.getX(), lineSegment.getY());
                        endFound = true;
                    }
                } else if (type == PathSegment.SegmentType.curveToCubic) {
                    // A cubic moves startPoint to the midpoint between itself and the cubic's
                    // second control point, and resets the lineTo count so that counting starts
                    // again after each curve.
                    CubicSegment cubicSegment = (CubicSegment) segment;
                    PointF p1 = this.startPoint;
                    PointF p2 = new PointF(cubicSegment.getX2(), cubicSegment.getY2());
                    startPoint.set((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
                    seg = 0;
                }
            }
        }
    }

    @Override
    public void resizeByHandle(float x, float y) {
        // PointF.equals compares coordinates, so the handle must match an endpoint exactly. If
        // both endpoints coincide, the start is tested first and is the one moved.
        if (dragPoint.equals(startPoint)) {
            startPoint.x = x;
            startPoint.y = y;
            updatePath();
        } else if (dragPoint.equals(endPoint)) {
            endPoint.x = x;
            endPoint.y = y;
            updatePath();
        }
    }

    @Override
    public void setScale(float scale) {
        // The base class scales first. The endpoints are then scaled about the origin, and the
        // segments are rebuilt from them.
        super.setScale(scale);
        if (startPoint != null && endPoint != null) {
            startPoint.x *= scale;
            startPoint.y *= scale;
            endPoint.x *= scale;
            endPoint.y *= scale;
            updatePath();

        }
    }

    @Override
    public void updatePath() {
        if (startPoint != null && endPoint != null) {
            segments.clear();
            PointF P1A = new PointF();
            PointF P1B = new PointF();
            PointF P2A = new PointF();
            PointF P2B = new PointF();
            PointF P3A = new PointF();
            PointF P3B = new PointF();
            PointF PC1 = new PointF();
            PointF PC2 = new PointF();
            PointF PT = new PointF();
            PointF PO = new PointF();
            PointF P1 = new PointF();
            // Each size is clamped to a range. For len=150: w=10, h=5 and curveLen=18.75. For
            // len=30: w=2 (clamped up), h=2 and curveLen=3.75.
            float len = DisplayUtil.distance(startPoint, endPoint);
            float w = len / 15.0f;
            if (w < 2) {
                w = 2;
            } else if (w > 10) {
                w = 10;
            }
            float h = len / 30.0f;
            if (h < 2) {
                h = 2;
            } else if (h > 6) {
                h = 6;
            }
            float curveLen = len / 8.0f;
            if (curveLen < 2) {
                curveLen = 2;
            } else if (curveLen > 25) {
                curveLen = 25;
            }
            float mid1 = 6.0f;
            float mid2 = 6.0f;
            float mid3 = 5.0f;
            // Shrink the head proportionally when the line is too short for it
            if (w * 6f > len) {
                float subW = len / w / 6.0f;
                mid1 = subW * 6.0f;
                mid2 = mid1;
                mid3 = subW * 5.0f;
            }
            // P1A and P1B are the two tail corners, each h/2 to one side of startPoint.
            computeArrowHead(startPoint, endPoint, h, P1A, P1B);
            // lerpPoint runs from endPoint (t=0) toward startPoint. For len=150 this point lies 50
            // units back from the tip, and the shaft is curveLen wide there. For len=9, t is
            // 7.5/9, so the point is 7.5 units back.
            computeArrowHead(lerpPoint(endPoint, startPoint, w * mid3 / len), endPoint, curveLen, P3B, P2A);
            // The head base lies w*mid2 units back from the tip and is w*mid1 wide. For len=150 it
            // is 60 back and 60 wide, giving barbs 30 to each side.
            computeArrowHead(lerpPoint(endPoint, startPoint, w * mid2 / len), endPoint, w * mid1, P3A, P2B);
            PT = computeTip(P1A, P1B, startPoint, endPoint);
            PO = startPoint;
            // PC1 and PC2 are the tail corners shifted by the offset from startPoint to the tip.
            // In the horizontal example they are (-2.5,2.5) and (-2.5,-2.5).
            PC1.x = PT.x - PO.x + P1A.x;
            PC1.y = PT.y - PO.y + P1A.y;
            PC2.x = PT.x - PO.x + P1B.x;
            PC2.y = PT.y - PO.y + P1B.y;
            // The outline runs from the tail corner, through two curves that round the tail, along
            // one shaft side to a barb, to the tip, back to the other barb, down the other shaft
            // side, and then closes.
            MoveSegment m1 = new MoveSegment(P1A.x, P1A.y);
            segments.add(m1);
            CubicSegment curve1 = new CubicSegment(PT.x, PT.y, PC1.x, PC1.y, (PT.x + PC1.x) / 2, (PT.y + PC1.y) / 2);
            segments.add(curve1);
            CubicSegment curve2 = new CubicSegment(P1B.x, P1B.y, (PT.x + PC2.x) / 2, (PT.y + PC2.y) / 2, PC2.x, PC2.y);
            segments.add(curve2);
            LineSegment l1 = new LineSegment(P2A.x, P2A.y);
            segments.add(l1);
            LineSegment l2 = new LineSegment(P2B.x, P2B.y);
            segments.add(l2);
            LineSegment l3 = new LineSegment(endPoint.x, endPoint.y);
            segments.add(l3);
            LineSegment l4 = new LineSegment(P3A.x, P3A.y);
            segments.add(l4);
            LineSegment l5 = new LineSegment(P3B.x, P3B.y);
            segments.add(l5);
            CloseSegment close = new CloseSegment();
            segments.add(close);
            // setSegments must run before super.updatePath so that the base class builds from the
            // new list.
            setSegments(segments);
            super.updatePath();
        }
    }
}

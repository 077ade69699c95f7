/*
 * Holds one cubic Bézier step: two control points (x1,y1) and (x2,y2), then the end point (x,y).
 * All six coordinates have setters, which SvgPathElement uses to translate and scale every point
 * of the curve, control points included.
 */
package app.annotation;

import java.io.Serializable;

public class CubicSegment implements PathSegment, Serializable {
    /**
     * Nothing here assigns this, so it stays null and toPathData builds a C command from the six
     * coordinates.
     */
    private String command = null;
    private float x1;
    private float y1;
    private float x2;
    private float y2;
    private float x;
    private float y;

    public CubicSegment(float x1, float y1, float x2, float y2, float x, float y) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x = x;
        this.y = y;
    }

    public String getCommand() {
        return command;
    }

    public float getX1() {
        return x1;
    }

    public float getX2() {
        return x2;
    }

    public float getX() {
        return x;
    }

    public float getY1() {
        return y1;
    }

    public float getY2() {
        return y2;
    }

    public float getY() {
        return y;
    }

    public SegmentType getType() {
        return SegmentType.curveToCubic;
    }

    public void setX1(float x1) {
        this.x1 = x1;
    }

    public void setX2(float x2) {
        this.x2 = x2;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY1(float y1) {
        this.y1 = y1;
    }

    public void setY2(float y2) {
        this.y2 = y2;
    }

    public void setY(float y) {
        this.y = y;
    }
}

/*
 * Holds the end point of a straight path segment and renders it as an SVG line-to command.
 */
package app.annotation;

import java.io.Serializable;

public class LineSegment implements PathSegment, Serializable {
    private float x, y;
    private String pathString = null;

    public LineSegment(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String getCommand() {
        return pathString;
    }

    /**
     * getCommand returns null until this runs, and the setters do not rerun it. Coordinates are
     * truncated, e.g. (12.7, 3.2) gives "L12,3 ".
     */
    public void buildPathString() {

        StringBuffer stringBuffer = new StringBuffer(400);
        stringBuffer.append("L")
                .append((int) getX())
                .append(",")
                .append((int) getY())
                .append(" ");
        pathString = stringBuffer.toString();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public SegmentType getType() {
        return SegmentType.lineTo;
    }
}

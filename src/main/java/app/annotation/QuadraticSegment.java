/*
 * Holds a quadratic Bézier segment, made of a control point and an end point, and renders it as an
 * SVG Q command string. Two sets of accessors reach the same fields: getCtrlX and getControlX both
 * read the control x, and getX and getY read the end point.
 */
package app.annotation;

import java.io.Serializable;

public class QuadraticSegment implements PathSegment, Serializable {
    private float ctrlX, endX, ctrlY, endY;
    private String pathString = null;

    /**
     * Arguments come as control x, control y, end x, end y, which differs from the field
     * declaration order.
     */
    public QuadraticSegment(float ctrlX, float ctrlY, float endX, float endY) {
        this.ctrlX = ctrlX;
        this.ctrlY = ctrlY;
        this.endX = endX;
        this.endY = endY;
    }

    /**
     * Null until buildPathString has run; the setters change fields without refreshing it.
     */
    @Override
    public String getCommand() {
        return pathString;
    }

    public void buildPathString() {

        StringBuffer stringBuffer = new StringBuffer(400);
        // The ctrl fields are written first, then the end fields: "Q ctrlX,ctrlY,endX,endY ". The
        // int cast truncates toward zero, e.g. 12.9 gives 12.
        stringBuffer.append("Q")
                .append((int) getCtrlX())
                .append(",")
                .append((int) getCtrlY())
                .append(",")
                .append((int) getEndX())
                .append(",")
                .append((int) getEndY())
                .append(" ");
        pathString = stringBuffer.toString();
    }

    public float getCtrlX() {
        return ctrlX;
    }

    public float getEndX() {
        return endX;
    }

    public float getCtrlY() {
        return ctrlY;
    }

    public float getEndY() {
        return endY;
    }

    public void setCtrlX(float ctrlX) {
        this.ctrlX = ctrlX;
    }

    public void setEndX(float endX) {
        this.endX = endX;
    }

    public void setCtrlY(float ctrlY) {
        this.ctrlY = ctrlY;
    }

    public void setEndY(float endY) {
        this.endY = endY;
    }

    @Override
    public SegmentType getType() {
        return SegmentType.curveToQuadratic;
    }

    public float getControlX() {
        return ctrlX;
    }

    public float getControlY() {
        return ctrlY;
    }

    /**
     * These read the end point, not the control point, in the same way getX and getY read the
     * single point of LineSegment and MoveSegment.
     */
    public float getX() {
        return endX;
    }

    public float getY() {
        return endY;
    }

    public void setControlX(float controlX) {
        this.ctrlX = controlX;
    }

    public void setControlY(float controlY) {
        this.ctrlY = controlY;
    }

    public void setX(float x) {
        this.endX = x;
    }

    public void setY(float y) {
        this.endY = y;
    }
}

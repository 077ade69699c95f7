/*
 * Holds one elliptical-arc step of a path: an end point, two radii, a rotation and the large-arc
 * and sweep flags. Only the end point has setters, so when SvgPathElement moves or scales a path
 * it changes x and y and leaves the radii and rotation as they were.
 */
package app.annotation;

import java.io.Serializable;

public class ArcSegment implements PathSegment, Serializable {
    /**
     * Nothing here assigns this, so it stays null and toPathData formats the end point itself.
     */
    private String command = null;
    private float x;
    private float y;
    private float radiusX;
    private float radiusY;
    private float rotation;
    private boolean largeArc;
    private boolean sweep;

    public ArcSegment(float x, float y, float radiusX, float radiusY, float rotation, boolean largeArc, boolean sweep) {
        this.x = x;
        this.y = y;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.rotation = rotation;
        this.largeArc = largeArc;
        this.sweep = sweep;
    }

    public String getCommand() {
        return command;
    }

    public float getRadiusX() {
        return radiusX;
    }

    public float getRadiusY() {
        return radiusY;
    }

    public float getX() {
        return x;
    }

    public float getRotation() {
        return rotation;
    }

    public float getY() {
        return y;
    }

    public boolean isLargeArc() {
        return largeArc;
    }

    public SegmentType getType() {
        return SegmentType.arcTo;
    }

    public boolean isSweep() {
        return sweep;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}

/*
 * Common contract for path steps: each reports its SegmentType and a command string that may be
 * null.
 */
package app.annotation;

public interface PathSegment {
    public static enum SegmentType {
        moveTo, // M
        lineTo, // L
        curveToCubic, // Cubic
        curveToQuadratic, // Quadratic
        arcTo, // Arc
        close,
    }

    public SegmentType getType();

    public String getCommand();
}

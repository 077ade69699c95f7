/*
 * Declares the callbacks that receive an SVG path as a sequence of drawing commands, each carrying
 * float coordinates. Absolute and relative forms of the move, line, curve and quadratic commands
 * are separate methods. Every method may throw ParseException, so an implementation can stop
 * processing from inside any callback.
 */
package app.svgpath;

/**
 * An object that can be implemented to process Paths.
 */
public interface PathConsumer {
    void startPath() throws ParseException;
    void endPath() throws ParseException;
    /**
     * Parameters follow the SVG arc command: radii, x-axis rotation, the large-arc and sweep
     * flags, then the end point; ellipticalArcTo takes the same list.
     */
    void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) throws ParseException;
    void linetoHorizontalRel(float x) throws ParseException;
    void quadTo(float x1, float y1, float x, float y) throws ParseException;
    void movetoRel(float x, float y) throws ParseException;
    void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws ParseException;
    void curvetoSmoothRel(float x1, float y1, float x, float y) throws ParseException;
    void lineTo(float x, float y) throws ParseException;
    void ellipticalArcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x3, float y3) throws ParseException;
    void curvetoRel(float x1, float y1, float x2, float y2, float x, float y) throws ParseException;
    void linetoRel(float x, float y) throws ParseException;
    void moveTo(float x, float y) throws ParseException;
    void quadToRel(float x1, float y1, float x, float y) throws ParseException;
    void quadToSmooth(float x, float y) throws ParseException;
    /**
     * Vertical and horizontal line methods take one coordinate, and the other coordinate stays
     * unchanged, as in SVG.
     */
    void lineToVertical(float y) throws ParseException;
    void lineToVerticalRel(float y) throws ParseException;
    void closePath() throws ParseException;
    void quadToSmoothRel(float x, float y) throws ParseException;
    void curvetoSmooth(float x1, float y1, float x, float y) throws ParseException;
    void lineToHorizontal(float x) throws ParseException;
}

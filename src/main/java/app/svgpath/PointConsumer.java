package app.svgpath;

/**
 * Receives the points of an SVG points list (polyline, polygon) as they are parsed.
 */
public interface PointConsumer {
    void startPolygon() throws ParseException;

    void endPolygon() throws ParseException;

    void point(float x, float y) throws ParseException;
}

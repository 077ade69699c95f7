/*
 * Implements every PathConsumer callback with an empty body, so passing INSTANCE to code that
 * emits path events throws all of them away. None of these methods throws, so any ParseException
 * comes from the caller. The constructor is protected, which leaves INSTANCE as the shared object
 * while still letting a subclass override only the events it needs and inherit empty bodies for
 * the rest.
 */
package app.svgpath;

/**
 * A PathConsumer that ignores every path event.
 */
public class NoOpPathConsumer implements PathConsumer {
    /**
     * The singleton instance of this class.
     */
    public final static PathConsumer INSTANCE = new NoOpPathConsumer();

    /**
     * Constructs a new instance of this class.
     */
    protected NoOpPathConsumer() { }

    /**
     * The seven arc arguments are radii, rotation, the two flags and the end point, matching
     * ellipticalArcTo below; both are ignored.
     */
    @Override
    public void arcTo(float arg0, float arg1, float arg2, boolean arg3, boolean arg4, float arg5, float arg6) throws ParseException {/* no-op */}
    @Override
    public void closePath() throws ParseException {/* no-op */}
    @Override
    public void curveTo(float arg0, float arg1, float arg2, float arg3, float arg4, float arg5) throws ParseException {/* no-op */}
    @Override
    public void ellipticalArcTo(float arg0, float arg1, float arg2, boolean arg3, boolean arg4, float arg5, float arg6) throws ParseException {/* no-op */}
    /**
     * Relative and absolute commands are separate methods, so a subclass that overrides moveTo
     * alone still ignores movetoRel.
     */
    @Override
    public void movetoRel(float arg0, float arg1) throws ParseException {/* no-op */}
    @Override
    public void lineTo(float arg0, float arg1) throws ParseException {/* no-op */}
    @Override
    public void quadTo(float arg0, float arg1, float arg2, float arg3) throws ParseException {/* no-op */}
    @Override
    public void linetoHorizontalRel(float arg0) throws ParseException {/* no-op */}
    @Override
    public void linetoRel(float arg0, float arg1) throws ParseException {/* no-op */}
    @Override
    public void curvetoRel(float arg0, float arg1, float arg2, float arg3, float arg4, float arg5) throws ParseException {/* no-op */}
    @Override
    public void lineToVertical(float arg0) throws ParseException {/* no-op */}
    @Override
    public void moveTo(float arg0, float arg1) throws ParseException {/* no-op */}
    @Override
    public void curvetoSmoothRel(float arg0, float arg1, float arg2, float arg3) throws ParseException {/* no-op */}
    @Override
    public void lineToVerticalRel(float arg0) throws ParseException {/* no-op */}
    /**
     * endPath and startPath are ignored like the drawing calls, so a subclass that needs per-path
     * setup or teardown overrides these as well.
     */
    @Override
    public void endPath() throws ParseException {/* no-op */}
    @Override
    public void quadToSmooth(float arg0, float arg1) throws ParseException {/* no-op */}
    @Override
    public void quadToRel(float arg0, float arg1, float arg2, float arg3) throws ParseException {/* no-op */}
    @Override
    public void quadToSmoothRel(float arg0, float arg1) throws ParseException {/* no-op */}
    @Override
    public void startPath() throws ParseException {/* no-op */}
    @Override
    public void lineToHorizontal(float arg0) throws ParseException {/* no-op */}
    @Override
    public void curvetoSmooth(float arg0, float arg1, float arg2, float arg3) throws ParseException {/* no-op */}
}

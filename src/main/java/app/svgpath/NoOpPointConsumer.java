package app.svgpath;

/**
 * A PointConsumer that ignores every point event.
 */
public class NoOpPointConsumer implements PointConsumer {
    /**
     * The singleton instance of this class.
     */
    public final static NoOpPointConsumer INSTANCE = new NoOpPointConsumer();

    /**
     * Constructs a new instance of this class.
     */
    protected NoOpPointConsumer() {
    }

    /**
     * All three events are ignored and never throw. INSTANCE holds no state, so one instance can
     * be shared.
     */
    @Override
    public void startPolygon() throws ParseException {/* no-op */}
    @Override
    public void endPolygon() throws ParseException {/* no-op */}
    @Override
    public void point(float x, float y) throws ParseException {/* no-op */}
}

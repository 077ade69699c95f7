package app.textbuf;

public class DebugLog {
    /**
     * Deliberate no-op: the key is ignored and nothing is logged.
     */
    public static void debug(String key) {
        // intentionally does nothing
    }
}

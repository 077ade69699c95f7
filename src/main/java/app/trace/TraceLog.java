package app.trace;

import com.belrazo.util.Log;

/**
 * Where bit-level trace lines of the stream readers go: the debug log.
 */
public final class TraceLog {
    private static final String TAG = "BitTrace";

    private TraceLog() {
    }

    public static void write(String line) {
        Log.d(TAG, line);
    }
}

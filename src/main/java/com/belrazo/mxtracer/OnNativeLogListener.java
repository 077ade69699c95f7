package com.belrazo.mxtracer;

/**
 * Receives the log lines of the native side, to write them to the app's own log.
 */
public interface OnNativeLogListener {
    void onOutputLocalLog(String tag, MXLogLevel level, String log);
}

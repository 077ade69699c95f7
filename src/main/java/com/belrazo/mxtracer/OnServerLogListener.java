package com.belrazo.mxtracer;

/**
 * Receives the log lines meant for the server log.
 */
public interface OnServerLogListener {
    void onOutputServerLog(String tag, int level, String log);
}

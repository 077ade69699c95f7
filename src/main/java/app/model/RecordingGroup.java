/*
 * Adds to a board a check of its auto_recording flag, read through the inherited boolean lookup.
 */
package app.model;

import java.util.concurrent.atomic.AtomicReference;

public class RecordingGroup extends Board {
    private AtomicReference<String> cachedValue = new AtomicReference<>();

    public boolean isAutoRecording() {
        return getBoolean("auto_recording");
    }
}

package app.model;

import java.util.concurrent.atomic.AtomicReference;

/**
 * RecordingGroup: recording settings read from properties.
 */
public class RecordingGroup extends PropertyObject {
    private AtomicReference<String> cachedValue = new AtomicReference<>();

    public boolean isAutoRecording() {
        return getBooleanProperty("auto_recording");
    }
}

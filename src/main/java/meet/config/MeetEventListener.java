package meet.config;

/**
 * Session lifecycle callbacks. A single instance is registered through
 * MeetConfigState.setListener.
 */
public interface MeetEventListener {
    void onSessionUpdated(String sessionId, long timestamp, long duration);

    void onSessionEnded();

    void onParticipantLeft(String participantId, long timestamp);

    void onParticipantJoined(String participantId, long timestamp);

    void onRecordingStopped();

    void onTimeout(long duration);

    /**
     * Reports progress as a current value out of total.
     */
    void onProgress(long progress, long total);

    /** A storage or upload limit was hit (ApplicationDelegate's storage listener). */
    default void onError(String error, String message) {
    }

    default void onStop() {
    }

    /** Chat feeds older than the retention cutoff are hidden for this many seconds more. */
    default void onSecondsToEnable(long seconds) {
    }
}

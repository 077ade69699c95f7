package com.belrazo.audio;

/**
 * A participant of the audio conference as the engine reports it: its stream (ssrc), the meet
 * roster it belongs to, and whether it is muted.
 */
public class AudioRoster {
    public long ssrc;
    public String rosterId;
    public boolean isMuted;

    public AudioRoster() {
    }

    public AudioRoster(long ssrc, String rosterId, boolean isMuted) {
        this.ssrc = ssrc;
        this.rosterId = rosterId;
        this.isMuted = isMuted;
    }

    public String getRosterId() {
        return rosterId;
    }

    @Override
    public String toString() {
        return "AudioRoster{ssrc=" + ssrc + ", rosterId=" + rosterId + ", isMuted=" + isMuted + "}";
    }
}

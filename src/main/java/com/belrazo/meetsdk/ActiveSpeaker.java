package com.belrazo.meetsdk;

/**
 * Who speaks now in the meeting's video: the participant (roster) id and the name to show. Sent by
 * LiveMeetManager with its speaker event (2306) when the video engine reports a new active speaker.
 */
public final class ActiveSpeaker {
    private final String participantId;
    private final String displayName;

    public ActiveSpeaker(String participantId, String displayName) {
        this.participantId = participantId;
        this.displayName = displayName;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "ActiveSpeaker[" + participantId + ", " + displayName + "]";
    }
}

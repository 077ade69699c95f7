package com.belrazo.meetsdk;

/**
 * Participant
 *
 * A Participant represents another participant in the current MeetSession.
 *
 */
public interface Participant {
    /**
     * Get the ID of the participant
     *
     * @return participant ID
     */
    long getId();
}

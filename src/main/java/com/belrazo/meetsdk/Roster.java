package com.belrazo.meetsdk;

import flow.Attachment;
import flow.TextMessagePayload;
import app.update.DataListener;

import java.util.List;

/**
 * Roster
 *
 * A Roster represents participant management of the current MeetSession.
 *
 */
public interface Roster {
    /**
     * Get a list of all participants in the current session.
     *
     * @return List<Participant>
     */
    List<Participant> getParticipants();

    /**
     * Add a DataListener to this roster.
     *
     * @param listener DataListener
     */
    void addListener(DataListener<TextMessagePayload> listener);

    /**
     * Listener for participant changes in the current session.
     */
    interface RosterListener {
        /**
         * Callback triggered when participants are added to the session.
         *
         * @param roster       Roster object.
         * @param participants List of the added participants.
         */
        void onParticipantsAdded(Roster roster, List<Participant> participants);

        /**
         * Callback triggered when participants are removed from the session.
         *
         * @param roster       Roster object.
         * @param participants List of the removed participants.
         */
        void onParticipantsRemoved(Roster roster, List<Participant> participants);
    }

    /**
     * Remove a participant from the current session.
     * @param attachment Attachment object.
     * @param callback The callback for handling success and error.
     */
    void removeParticipant(Attachment attachment, MeetCallback<Void> callback);

    /**
     * Invite a participant to this session.
     * @param email The email of the participant.
     * @param message Invite message.
     * @param callback The callback for handling success and error.
     */
    void inviteParticipant(String email, TextMessagePayload message, MeetCallback<Void> callback);
}

package app.call;

import android.os.Parcelable;

/**
 * One person in a call; app.meet.Participant wraps a meeting roster as one.
 */
public interface CallParticipant extends Parcelable {

    /**
     * The invitation state of a participant, in the order of SessionRoster.InviteState.
     */
    enum ParticipantState {
        WAIT_FOR_RESPONSE,
        NO_RESPONSE,
        JOINED,
        LEFT;

        /** Out-of-range ordinals fall back to WAIT_FOR_RESPONSE, as InviteState.fromValue does. */
        public static ParticipantState fromOrdinal(int ordinal) {
            ParticipantState[] states = values();
            return ordinal >= 0 && ordinal < states.length ? states[ordinal] : WAIT_FOR_RESPONSE;
        }
    }

    ParticipantState getState();
}

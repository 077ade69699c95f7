/*
 * Adapts a SessionRoster to CallParticipant, copying its ids and display name at construction and
 * reading the invite state from the roster on demand. Equality, hashing and parcelling all go
 * through the roster.
 */
package app.meet;

import app.call.CallParticipant;
import app.model.SessionRoster;

import android.os.Parcel;
import android.os.Parcelable;

public class Participant implements CallParticipant {
    private final SessionRoster user;
    private final String uniqueId;
    private final String participantId;
    private final String displayName;
    private ParticipantState state;

    public Participant(SessionRoster roster) {
        this.participantId = roster.getParticipantId();
        this.uniqueId = roster.getUniqueId();
        this.displayName = roster.getDisplayName();
        // Maps by ordinal, so ParticipantState must list its constants in the same order as
        // InviteState.
        this.state = ParticipantState.fromOrdinal(roster.getInviteState().ordinal());
        this.user = roster;
    }

    public SessionRoster getUser() {
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id and objectId are written. CREATOR builds a new SessionRoster from them with a
        // null first argument, so the ids and name in the copy come from that new roster.
        dest.writeString(user.getId());
        dest.writeString(user.getObjectId());
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }


        Participant participant = (Participant)obj;

        return user.equals(participant.user);
    }

    @Override
    public ParticipantState getState() {
        // Reads the roster's current invite state on each call rather than the state captured at
        // construction, so it follows later roster changes.
        return ParticipantState.fromOrdinal(user.getInviteState().ordinal());
    }

    @Override
    public int hashCode() {
        return user.hashCode();
    }

    @Override
    public String toString() {
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mParticipantId='" + participantId + '\'' +
                '}';
    }

    public static final Parcelable.Creator<Participant> CREATOR = new Parcelable.Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel source) {
            var binderId = source.readString();
            var binderObjectId = source.readString();
            var roster = new SessionRoster(null, binderId, binderObjectId);

            return new Participant(roster);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}

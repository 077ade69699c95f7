package app.call;

import android.os.Parcelable;

import java.util.List;

import app.events3.Callback;

/**
 * A running call's session: its host, its participants, and leaving or ending it. The states it
 * reports through app.meet.MeetSession's value callbacks are the enums below.
 */
public interface CallSession extends Parcelable {

    enum ReconnectState {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT
    }

    enum ShareState {
        SCREEN_SHARE_STARTED,
        SCREEN_SHARE_STOPPED
    }

    enum VideoState {
        VIDEO_STARTED,
        VIDEO_STOPPED
    }

    enum VoipState {
        VoIP_JOINED,
        VoIP_LEFT
    }

    CallHost getHost();

    List<CallParticipant> getParticipants();

    /** Leaves the session; the callback gets the meet id. */
    void leaveMeet(Callback<String> callback);

    /** Ends the session for everyone; the callback gets the meet id. */
    void endMeet(Callback<String> callback);

    void release();
}

package app.call;

import android.os.Parcelable;

import app.peer.Peer;

/**
 * What a call or meeting is held in: its meet id, topic and owner. app.meet.MeetInfo is the
 * meeting's form of it.
 */
public interface CallHost extends Parcelable {
    Peer getOwner();

    String getMeetId();

    String getTopic();

    boolean isSecured();
}

/*
 * Declares a call built on a meet session: call actions that report through ApiCallback, call-type
 * and size constants, and an EventListener through which callers learn of reconnects, state
 * changes and the call turning into a meet.
 */
package com.belrazo.sdk2.meet;

import com.belrazo.meetsdk.VideoCapture;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.model.CallState;

import java.util.List;

public interface CallSession {
    public static final int CALL_TYPE_AUDIO = 0;
    public static final int CALL_TYPE_NONE = 2;
    public static final int CALL_TYPE_PBX = 1;
    /**
     * Two is the same count AbsCallSession uses in its participant and roster checks.
     */
    public static final int MAX_PARTICIPANT_COUNT = 2;

    void addUsers(List<User> users, ApiCallback<MeetSession> listener);

    CallState getCallState();

    Meet getMeet();

    MeetSession getMeetSession();

    User getPeer();

    void hangup(ApiCallback<String> listener);

    boolean isInCall();

    void mute(boolean mute, ApiCallback<Void> listener);

    void sendDtmfCode(char dtmCode);

    void setEventListener(EventListener listener);

    void startFileSharing(String path, ApiCallback<MeetSession> listener);

    void startMyVideo(VideoCapture.VideoCaptureSource videoCaptureSource, ApiCallback<MeetSession> listener);

    void startScreenSharing(ApiCallback<MeetSession> listener);

    void startWhiteboardSharing(ApiCallback<MeetSession> listener);

    void switchToMeet();

    /**
     * Registered through setEventListener; in AbsCallSession, passing null also triggers cleanup.
     */
    public interface EventListener {
        void onCallSessionEnded(CallSession session);

        void onCallSessionReconnectFailed(CallSession session);

        void onCallSessionReconnected(CallSession session);

        void onCallSessionReconnecting(CallSession session);

        void onCallStateChanged(CallState callState);

        void onMeetStarted(CallSession session, MeetSession meetSession);

        void onPeerUpdated();
    }
}

package com.belrazo.meetsdk;

import meet.session.SessionManager;

import android.app.Application;

/**
 * MeetRecordingEvents
 * <p>
 * These events enable convenient hooks for managing your integration through important audio, video,
 * and streaming triggers.
 *
 */
public abstract class MeetRecordingEvents {
    /**
     * Reported to listeners through SdkListener.onRecordStateChanged.
     */
    public enum RecordingStatusEnum {
        None, Started, Paused
    }

    /**
     * Passed to onSessionStarted and onSessionJoined to describe the kind of session.
     */
    public enum SessionType {
        Chat, Audio, Video, ScreenShare, FilePresenting, QuaraRa
    }

    /**
     * Becomes true only when initialize completes without an exception, and nothing here resets
     * it.
     */
    private static boolean initialized = false;

    /**
     * Initialize the MeetRecordingSDK. It must be called before other API uses.
     *
     * @param app Application object
     * @throws Exception Caller must call this method on main thread.
     */
    public static void initialize(Application app) throws Exception {
        // The thread check comes first. If it throws, SessionManager is never initialized and the
        // flag stays false.
        SessionManager.checkMainThread();
        SessionManager.getInstance().initialize(app);
        // Set last, so an exception from init leaves initialized false.
        initialized = true;
    }

    /**
     * Told about the life of a joined session: its parts starting and stopping, its roster, its
     * recording state and its connection.
     */
    public interface Listener {
        void onComponentStarted(MeetRecordingEvents session, SessionType type);

        void onComponentStopped(MeetRecordingEvents session, SessionType type);

        void onRosterEnter(MeetRecordingEvents session, MeetParticipant participant);

        void onRosterLeft(MeetRecordingEvents session, MeetParticipant participant);

        void onRosterUpdate(MeetRecordingEvents session, MeetParticipant participant);

        void onRecordingStatusChanged(MeetRecordingEvents session, RecordingStatusEnum status);

        void onAudioMuteChanged(boolean muted);

        void onSessionStartReconnecting(MeetRecordingEvents session);

        void onSessionReconnected(MeetRecordingEvents session);

        void onSessionReconnectTimeout(MeetRecordingEvents session);

        void onSessionEnded(MeetRecordingEvents session);
    }

    public interface SdkListener {
        /**
         * Called when a GhostSession is started.
         *
         * @param meetRecordingEvents The MeetRecordingEvents which triggers the event.
         * @param sessionType         The session type of the session
         */
        void onSessionStarted(MeetRecordingEvents meetRecordingEvents, SessionType sessionType);

        /**
         * Called when a GhostSession is stopped.
         *
         * @param meetRecordingEvents The MeetRecordingEvents which triggers the event.
         */
        void onSessionLeft(MeetRecordingEvents meetRecordingEvents);

        /**
         * Called when user join an ongoing GhostSession
         *
         * @param meetRecordingEvents The MeetRecordingEvents which triggers the event.
         * @param sessionType         The session type of the session
         */
        void onSessionJoined(MeetRecordingEvents meetRecordingEvents, SessionType sessionType);

        /**
         * Called when a participant join the current GhostSession.
         *
         * @param meetRecordingEvents The MeetRecordingEvents which triggers the event.
         * @param participant         The participant info
         */
        void onParticipantJoined(MeetRecordingEvents meetRecordingEvents,
                                 MeetParticipant participant);

        /**
         * Called when a participant leave the current GhostSession.
         *
         * @param meetRecordingEvents The MeetRecordingEvents which triggers the event.
         * @param participant         The participant info
         */
        void onParticipantLeft(MeetRecordingEvents meetRecordingEvents,
                               MeetParticipant participant);

        /**
         * Called when any update of the joined participant happens, such as video status, audio
         * status.
         *
         * @param meetRecordingEvents The MeetRecordingEvents which triggers the event.
         * @param participant         The participant info
         */
        void onParticipantUpdated(MeetRecordingEvents meetRecordingEvents,
                                  MeetParticipant participant);

        /**
         * Called when start to recording or pause to record.
         *
         * @param meetRecordingEvents The MeetRecordingEvents which triggers the event.
         * @param recordingStatus     The recording status
         */
        void onRecordStateChanged(MeetRecordingEvents meetRecordingEvents,
                                  RecordingStatusEnum recordingStatus);

        /**
         * Called when connection is established for the meeting.
         *
         * @param meetRecordingEvents The MeetRecordingEvents which triggers the event.
         * @hide
         */
        void onConnected(MeetRecordingEvents meetRecordingEvents);

        /**
         * Called when switched to another network, such as WiFi, 4G, etc.
         *
         * @param connected boolean to indicate true when connected, false otherwise.
         */
        void onNetworkChanged(boolean connected);

        /**
         * Called when current meeting session is paused
         *
         * @param meetRecordingEvents The MeetRecordingEvents which triggers the event.
         */
        void onSessionPaused(MeetRecordingEvents meetRecordingEvents);

        /**
         * Called when current meeting session is resumed
         *
         * @param meetRecordingEvents The MeetRecordingEvents which triggers the event
         */
        void onSessionResumed(MeetRecordingEvents meetRecordingEvents);
    }

    /**
     * The fields are public and mutable. Changing mIsHost or mSessionId after putting an instance
     * in a hash-based collection changes its equality.
     */
    public static class GhostSession {
        public boolean mIsHost;
        public long mEnqueueTime;
        public String mSessionId;

        /**
         * Construct a GhostSession instance.
         *
         * @param isHost      indicate whether current GhostSession is host.
         * @param enqueueTime the time when current GhostSession is set up as share.
         * @param sessionId   the session ID of current GhostSession.
         */
        public GhostSession(boolean isHost, long enqueueTime, String sessionId) {
            this.mIsHost = isHost;
            this.mEnqueueTime = enqueueTime;
            this.mSessionId = sessionId;
        }

        /**
         * Equality uses mIsHost and mSessionId only, and mEnqueueTime is never compared.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            GhostSession that = (GhostSession) o;

            if (this.mIsHost != that.mIsHost) {
                return false;
            }

            // Two null session IDs count as equal, while null against a non-null ID does not.
            return mSessionId != null ? mSessionId.equals(that.mSessionId)
                    : that.mSessionId == null;
        }

        @Override
        public int hashCode() {
            int result = (mIsHost ? 1 : 0);
            result = 31 * result + (mSessionId != null ? mSessionId.hashCode() : 0);
            return result;
        }

        /**
         * The session ID is quoted, so a null ID prints as 'null'.
         */
        public String toString() {
            String str = "GhostSession{mIsHost=" + this.mIsHost;
            str = str + ", mEnqueueTime=" + this.mEnqueueTime;
            str = str + ", mSessionId="
                    + "\'" + this.mSessionId + "\'";
            return str + '}';
        }
    }
}

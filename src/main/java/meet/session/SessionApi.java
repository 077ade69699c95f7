/*
 * Declares the types the session code shares: a state enum with numeric codes, callback interfaces
 * for actions, session end and component progress, and the configuration objects passed into a
 * join. Implementations must expose the MeetSession binder. SessionManager uses SessionConfig and
 * SessionEndListener when joining.
 */
package meet.session;

import com.belrazo.meetsdk.MeetRecordingEvents;

import app.model.UserBinder;

import app.binder.MeetSession;

public interface SessionApi {

    public enum SessionState {
        STOPPED(0),
        STARTED(10),
        PAUSED(20),
        RESUMED(30);

        final int value;

        private SessionState(int value) {
            this.value = value;
        }

        /**
         * Finds the code by linear search over the constants, which are spaced by 10, and falls
         * back to STOPPED for unknown codes instead of failing. For example, fromValue(20) gives
         * PAUSED but fromValue(15) gives STOPPED.
         */
        public static SessionState fromValue(int value) {
            for (SessionState k : values())
                if (k.getValue() == value)
                    return k;
            return STOPPED;
        }

        public int getValue() {
            return this.value;
        }
    }

    public interface ActionListener {
        public void onStartAction();
        public void onStopAction();
    }

    public interface SessionEndListener {
        public void onSessionEnded();
        /**
         * SessionManager queues the given ghost session here so it can be left or ended later.
         */
        public void onSessionEndFailed(MeetRecordingEvents.GhostSession session, int errorCode, String errmsg);
    }

    public MeetSession getSessionBinder();

    public interface ComponentListener {
        public void onComponentStarted(MeetRecordingEvents session);
        public void onComponentStopped(MeetRecordingEvents session);
        public void onComponentTick(MeetRecordingEvents session, long duration);
    }

    /**
     * Plain mutable holder with no validation; each field stays null or false until the caller
     * sets it.
     */
    public class BaseConfig {
        public String topic;
        public String sessionId;
        public boolean autoRecordEnabled;
        public String sessionKey;
    }

    /**
     * Adds user identity, binder ids, call type and video-layout flags to the base settings.
     */
    public class SessionConfig extends BaseConfig {
        //person data
        public String username;
        public String email;

        //other data
        public String originalBinderId;
        public String meetBinderId;
        public boolean isUCCall;
        public boolean isAudioCall;

        public UserBinder personalRoom;
        public boolean isVideoDisabled;

        //For video layout
        public boolean allVideoOn;
        public boolean hostVideoOn;
        public boolean hostMuteParticipantOn;
        public boolean participantVideoOn;
        public boolean hideRecordingCtrl;
        public boolean isRestart;

        /**
         * Prints every field except sessionKey, so the config that SessionManager logs when
         * joining never shows the key.
         */
        @Override
        public String toString() {
            return "MxSessionConfig{" +
                    "topic='" + topic + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", autoRecordEnabled=" + autoRecordEnabled +
                    ", username='" + username + '\'' +
                    ", email='" + email + '\'' +
                    ", originalBinderId='" + originalBinderId + '\'' +
                    ", meetBinderId='" + meetBinderId + '\'' +
                    ", isUCCall=" + isUCCall +
                    ", isAudioCall=" + isAudioCall +
                    ", personalRoom=" + personalRoom +
                    ", isVideoDisabled=" + isVideoDisabled +
                    ", allVideoOn=" + allVideoOn +
                    ", hostVideoOn=" + hostVideoOn +
                    ", participantVideoOn=" + participantVideoOn +
                    ", hostMuteParticipantOn=" + hostMuteParticipantOn +
                    ", hideRecordingCtrl=" + hideRecordingCtrl +
                    ", isRestart=" + isRestart +
                    '}';
        }
    }
}

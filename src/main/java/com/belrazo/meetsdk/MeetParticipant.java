package com.belrazo.meetsdk;

public interface MeetParticipant {
    /**
     * NotIn means not present. The other two values mean present and also carry the camera state.
     */
    enum VideoStatus {
        NotIn, InCameraOn, InCameraOff
    }

    /**
     * None is a third state, distinct from both Mute and Unmute.
     */
    enum AudioMuteState {
        None, Mute, Unmute
    }

    enum CallAudioStatus {
        None, Mute, Unmute
    }

    /**
     * Get the participant's user ID.
     *
     * @return User ID of the participant.
     */
    String getUserId();

    /**
     * Get participant name.
     *
     * @return Name of the participant.
     */
    String getName();

    /**
     * Get participant presence, NotIn, CameraOn or CameraOff.
     *
     * @return Participant presence.
     */
    VideoStatus getVideoStatus();

    /**
     * Indicate whether user has turned on the video.
     *
     * @return An boolean object indicates whether user has turned on the video.
     */
    boolean isOnlineFlag();

    /**
     * Get participant AudioState.
     *
     * @return AudioState
     */
    AudioMuteState getAudioStatus();

    /**
     * Get participant VideoState.
     *
     * @return VideoState
     */
    CallAudioStatus getAudioStatusFromCall();

    /**
     * The id of the participant's roster entry in the meet.
     */
    String getRosterId();

    String getDisplayName();

    /** The key a session keeps its participants under: the roster id. */
    default String getParticipantId() {
        return getRosterId();
    }

    /** A roster entry that is no longer online in the session. */
    default boolean isLeft() {
        return !isOnlineFlag();
    }

    boolean isMyself();

    /** The participant hosts the meet. */
    boolean isHost();

    /**
     * A one-line description of the participant for logs.
     */
    String describe();
}

package com.belrazo.meetsdk;

public interface MeetParticipant {
    /**
     * NotIn means not present. The other two values mean present and also carry the camera state.
     */
    enum Presence {
        NotIn, InCameraOn, InCameraOff
    }

    /**
     * None is a third state, distinct from both Mute and Unmute.
     */
    enum AudioState {
        None, Mute, Unmute
    }

    enum VideoState {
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
    Presence getPresence();

    /**
     * Indicate whether user has turned on the video.
     *
     * @return An boolean object indicates whether user has turned on the video.
     */
    boolean isVideoEnabled();

    /**
     * Get participant AudioState.
     *
     * @return AudioState
     */
    AudioState getAudioState();

    /**
     * Get participant VideoState.
     *
     * @return VideoState
     */
    VideoState getVideoState();
}

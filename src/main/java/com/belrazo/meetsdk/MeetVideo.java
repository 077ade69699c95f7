package com.belrazo.meetsdk;


import java.util.List;

/**
 * The video part of a joined meeting: its tracks, the spotlight, the camera and leaving it.
 * app.video.VideoProviderImp implements it over the video engine (a device).
 */
public interface MeetVideo {

    /** Told about the joined video. */
    interface VideoListener {
        default void onJoining(MeetVideo video) {
        }

        void onJoined(MeetVideo video);

        void onError(MeetVideo video, MeetError error);

        void onActiveSpeakerChanged(MeetVideo video, VideoTrack track, String rosterId);

        void onVideoTrackAdded(MeetVideo video, VideoTrack track);

        void onVideoTrackRemoved(MeetVideo video, VideoTrack track);

        void onVideoBlockStatusChanged(MeetVideo video, VideoTrack track, boolean blocked);

        void onVideoSizeChanged(MeetVideo video, VideoTrack track, VideoTrack.Size size);

        void onSpotlightChanged(MeetVideo video, VideoTrack track);
    }

    List<VideoTrack> getVideoTracks();

    /** Shows this track to everyone as the main video (null clears the spotlight). */
    void setSpotlightTrack(VideoTrack track, MeetCallback<Void> callback);

    CameraInfo getCameraCapture();

    void quitVideo(MeetCallback<Void> callback);
}

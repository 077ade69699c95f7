package com.belrazo.meetsdk;

import app.meet2.VideoWindowMode;

/**
 * One video stream of a meeting: a participant's camera, local or remote, with its size and
 * whether the sender blocked it for now. app.video.VideoProviderImp keeps one per roster id; a
 * screen shows it by asking for it in a RenderViewGroup.
 */
public interface VideoTrack {

    enum TrackType {
        Local,
        Remote
    }

    /** The resolution asked for: small tiles take Low, the main view HD. */
    enum VideoQuality {
        Low,
        Standard,
        High,
        HD
    }

    class Size {
        public int width;
        public int height;

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    TrackType getTrackType();

    /** The participant whose video this is. */
    MeetParticipant getParticipant();

    Size getSize();

    boolean isBlocked();

    /** How the video is laid out: a camera (normal) or a presented one. */
    VideoWindowMode getWindowMode();

    /** Starts showing this video in the view, at this quality. */
    void requestVideo(RenderViewGroup view, VideoQuality quality);

    /** Stops showing this video in the view. */
    void releaseVideo(RenderViewGroup view);
}

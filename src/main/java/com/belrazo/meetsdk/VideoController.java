package com.belrazo.meetsdk;

import java.util.List;

/**
 * Stream changes arrive through VideoListener, while getStreams returns the list as it stands when
 * called.
 */
public interface VideoController {
    /**
     * Get an list of all VideoStreams in this VideoController.
     *
     * @return All VideoStreams.
     */
    List<VideoStream> getStreams();

    /**
     * Subscribe the VideoStream, the user can see the video of this stream.
     *
     * @param videoStream Which video stream to subscribe.
     * @param callback    The callback for handling success and error.
     */
    void subscribeStream(VideoStream videoStream, MeetCallback<Void> callback);

    /**
     * Close the VideoController.
     *
     * @param callback The callback for handling success and error.
     */
    void close(MeetCallback<Void> callback);

    /**
     * Get Camera object for this VideoController.
     *
     * @return Camera.
     */
    CameraInfo getCamera();

    /**
     * VideoListener events.
     */
    interface VideoListener {
        void onError(VideoController videoController, MeetError meetError);

        void onStreamAdded(VideoController videoController, VideoStream videoStream);

        void onStreamRemoved(VideoController videoController, VideoStream videoStream);

        void onStreamUpdated(VideoController videoController, VideoStream videoStream);

        /**
         * One event for all streams, with no stream argument.
         */
        void onStreamsCleared(VideoController videoController);

        void onReady(VideoController videoController);

        /**
         * A single callback covers both directions. isAttached is true when the stream is attached
         * and false when it is detached.
         */
        void onStreamStateChanged(VideoController videoController, VideoStream videoStream,
                                  boolean isAttached);

        /**
         * size holds the stream's new width and height.
         */
        void onSizeChanged(VideoController videoController, VideoStream videoStream,
                           VideoStream.Size size);

        void onStreamNameChanged(VideoController videoController, VideoStream videoStream,
                                 String title);
    }
}

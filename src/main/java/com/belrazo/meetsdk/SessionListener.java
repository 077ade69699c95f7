package com.belrazo.meetsdk;

/**
 * The screen share of a joined meeting (the meeting's shared-screen component):
 * meetsdk.screenshare.ScreenShareProvider extends it.
 */
public interface SessionListener {

    /** Told about the screen share. */
    interface ScreenShareEventListener {
        void onShareStarted(SessionListener share);

        void onShareStopped(SessionListener share);

        void onShareUpdated(SessionListener share);

        /** The share failed (the engine reported an error); it is stopped. */
        default void onShareError(SessionListener share, MeetError error) {
            onShareStopped(share);
        }
    }

    /** Stops sharing (or watching) the screen. */
    void quitShare(MeetCallback<Void> callback);

    /** The host ends whoever's screen share. */
    void forceEndShareByHost(MeetCallback<Void> callback);
}

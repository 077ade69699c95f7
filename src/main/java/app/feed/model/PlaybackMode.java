/*
 * Modes for DecoratedFeed.AudioState, which starts each row at NORMAL.
 */
package app.feed.model;

public enum PlaybackMode {
    NORMAL,
    DOWNLOAD,
    PLAYING,
    RECORDING
}

/*
 * Holds the playback settings for one feed: repeat mode, repeat count and volume, with instances
 * created only through create. Setting NORMAL mode resets the repeat count to 0. The media
 * duration comes from the feed, or is -1 when the feed is null. The fields start at Java defaults:
 * a null mode, a count of 0 and a volume of 0.
 */
package app.mvp;

import app.model.Feed;
import app.feed.model.PlaybackMode;

public class PlaybackState {
    private final Feed feed;
    private PlaybackMode repeatMode;
    private int repeatCount;
    private float volume;

    private PlaybackState(Feed feed) {
        this.feed = feed;
    }

    public static <T> PlaybackState create(Feed feed) {
        return new PlaybackState(feed);
    }

    public PlaybackMode getRepeatMode() {
        return repeatMode;
    }

    public float getVolume() {
        return volume;
    }

    public long getMediaDuration() {
        if (feed != null) {
            return feed.getMediaDuration();
        }
        return -1;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatMode(PlaybackMode mode) {
        this.repeatMode = mode;
        if (repeatMode == PlaybackMode.NORMAL) {
            setRepeatCount(0);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

}

/*
 * Plays one audio feed item at a time. togglePlay records the item as playingItem and downloads
 * its media through DownloadCallback; the downloaded path starts the shared AudioPlayerManager,
 * whose callbacks write progress into the item's PlaybackState. Every mode change goes through
 * updateState, which sets the item's repeat mode, enables user interaction only while PLAYING and
 * reports the item to the PlaybackListener. playingItem decides whether a late download or
 * progress callback still applies. release drops the player, callback and listener; a later
 * togglePlay fetches the player again, but the listener stays null.
 */
package app.action;

import android.text.TextUtils;

import app.audio.AudioPlayerManager;

import app.core2.ApplicationDelegate;

import app.feed.model.DecoratedFeed;
import app.feed.model.PlaybackMode;

import app.image.ActivityTextFormatter;

import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;

import app.mvp.PlaybackState;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class AudioPlaybackManager {
    private AudioPlayerManager player;
    private DecoratedFeed playingItem;
    private DownloadCallback downloadCallback;
    private PlaybackListener listener;

    public AudioPlaybackManager(PlaybackListener listener) {

        this.listener = listener;
        player = AudioPlayerManager.getInstance(ApplicationDelegate.getContext());
    }

    /**
     * Reached only from a finished download; an empty path shows a toast and leaves the item in
     * DOWNLOAD mode and still set as playingItem.
     */
    private void startPlayback(final DecoratedFeed item, String audioPath) {
        if (TextUtils.isEmpty(audioPath)) {
            // Failed to play: cannot obtain the audio.
            UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.Failed);
            return;
        }
        if (player != null) {
            // Each playback replaces the player's listener, so only the latest item gets
            // callbacks; the closure keeps that item.
            player.setListener(new AudioPlayerManager.PlayerListener() {
                @Override
                public void onProgress(float total, float remain) {
                    // Each tick first marks the item PLAYING, which also notifies the listener;
                    // the listener is notified again below once the new values are stored.
                    updateState(item, PlaybackMode.PLAYING);
                    if (isPlaying() && item != null && item == playingItem) {
                        PlaybackState previewState = item.getPreview();
                        if (previewState != null) {
                            float delta = total - remain;
                            // Within the first 400 elapsed, the count becomes total*100/total and
                            // elapsed shows 0; after that, total 10000 with remain 7500 gives
                            // count 75 and volume 2500.
                            if (delta < 400) {
                                previewState.setRepeatCount((int) ((total * 100F) / total));
                                previewState.setVolume(0);
                            } else {
                                previewState.setRepeatCount((int) (100F * remain / total));
                                previewState.setVolume(delta);
                            }

                        }
                        if (item.getFeed() != null && listener != null) {
                            listener.onPlaybackUpdated(item);
                        }
                    }
                }

                @Override
                public void onCompletion2() {
                    updateState(item, PlaybackMode.NORMAL);
                    // Completion clears playingItem, so isCurrent and isPaused stop matching this
                    // item; onStopped only resets the mode.
                    playingItem = null;
                    if (listener != null) {
                        listener.onPlaybackStopped(item);
                    }
                }

                @Override
                public void onStopped() {
                    updateState(item, PlaybackMode.NORMAL);
                }
            });
            player.play(audioPath);
        }
    }

    private void updateState(DecoratedFeed item, PlaybackMode mode) {
        if (PlaybackMode.PLAYING == mode) {
            ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
        } else {
            ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
        }
        if (item != null && item.getPreview() != null) {
            item.getPreview().setRepeatMode(mode);
        }
        if (item != null && item.getFeed() != null && listener != null) {
            listener.onPlaybackUpdated(item);
        }
    }

    /**
     * Clearing the download callback's item makes a pending download ignore its result.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }

        if (downloadCallback != null) {
            downloadCallback.clearItem();
            downloadCallback = null;
        }
        playingItem = null;
        ApplicationDelegate.getInstance().setUserInteractionEnabled(false);

        listener = null;
    }

    /**
     * Checks whether the given feed is the one currently playing, matching its id and object id.
     *
     * @param feed Feed.
     * @return True if it matches the playing item
     */
    public boolean isPlayingFor(Feed2 feed) {
        return isPlaying() && playingItem != null
                && feed.getId().equals(playingItem.getFeed().getId())
                && feed.getObjectId().equals(playingItem.getFeed().getObjectId());
    }

    /**
     * Checks whether this item is the current one in the player and it is playing.
     */
    public boolean isCurrent(DecoratedFeed item) {
        return item == playingItem && isPlaying();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPaused() {
        if (player != null) {
            // The player only plays or stops: an item is paused while it is current but not playing.
            return playingItem != null && !player.isPlaying();
        }
        return false;
    }

    public void togglePlay(final DecoratedFeed item) {
        // The player is looked up again on every toggle, which restores it after release set it to
        // null.
        this.player = AudioPlayerManager.getInstance(ApplicationDelegate.getContext());

        if (item == null) {
            return;
        }

        // Toggling the item that is playing stops it and returns it to NORMAL.
        if (isCurrent(item)) {
            if (player != null) {
                player.stopIfPlaying();
            }
            updateState(playingItem, PlaybackMode.NORMAL);
            playingItem = null;
        } else {
            // Another current item, whether playing or still downloading, is reset before the new
            // one takes over.
            if (isPlaying() || playingItem != null) {
                if (player != null) {
                    player.stopIfPlaying();
                }
                updateState(playingItem, PlaybackMode.NORMAL);
            }
            playingItem = item;
            // The old callback's item is cleared so a download that finishes later cannot start
            // playback for a replaced item.
            if (downloadCallback != null) {
                downloadCallback.clearItem();
                downloadCallback = null;
            }
            downloadCallback = new DownloadCallback();
            downloadCallback.startDownload(playingItem);
        }
    }

    public void pause() {
        if (isPlaying()) {
            if (player != null) {
                player.stopPlayback();
                player.stopIfPlaying();
            }
            updateState(playingItem, PlaybackMode.NORMAL);
            playingItem = null;
        }
    }

    public interface PlaybackListener {
        void onPlaybackStopped(DecoratedFeed feed);

        void onPlaybackUpdated(DecoratedFeed feed);
    }

    private class DownloadCallback implements EntityBase.OnDownloadListener {
        private DecoratedFeed item;

        public DownloadCallback() {
        }

        @Override
        public void onComplete2(String fileId, String path) {
            Log.d("OnDownloadListener", "onComplete(), result = {}", path);
            // Only the item that is still playingItem starts; results for an item that was toggled
            // away or reset are dropped.
            if (item != null && item.equals(playingItem)) {
                startPlayback(item, path);
                clearItem();
            }
        }

        @Override
        public void onProgress(String fileId, long position, long total) {
        }

        @Override
        public void onError10(String fileId, int errorCode, String errorMessage) {
            Log.e("OnDownloadListener", "onError errorCode={},errorMessage={}", errorCode, errorMessage);
            if (item != null && item.equals(playingItem)) {
                // The item is kept in a local because clearItem nulls the field before updateState
                // needs it.
                DecoratedFeed failed = item;
                clearItem();
                updateState(failed, PlaybackMode.NORMAL);
                playingItem = null;
            }
        }

        public void clearItem() {
            item = null;
        }

        public void startDownload(DecoratedFeed item) {
            if (item == null) {
                return;
            }
            // The item shows DOWNLOAD before any request; when the target has no media, no
            // download starts and the item stays in that mode.
            updateState(item, PlaybackMode.DOWNLOAD);
            this.item = item;
            Feed audio = ActivityTextFormatter.getTargetFolder(item.getFeed());
            if (audio != null && audio.hasMedia()) {
                audio.ensureMediaPath(this);
            }
        }
    }
}

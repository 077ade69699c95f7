/*
 * Binds one audio feed item's playback state to its row views: a play or stop button, a sending
 * spinner, a progress bar and a timer. The constructor looks the views up once, and setFixedWidth
 * and setTimerColor adjust how the row looks. Each bind call reads the item's PlaybackState and
 * picks the icon, spinner visibility, progress and timer text by its repeat mode. During playback,
 * the progress and timer come from values that AudioPlaybackManager writes into that same
 * PlaybackState.
 */
package app.action;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.feed.model.DecoratedFeed;
import app.feed.model.PlaybackMode;

import app.image.TextViewHelper;

import app.mvp.PlaybackState;

import app.image.DurationFormatter;

import com.belrazo.mepsdk.R;

/**
 * Holds the play button, progress bars and timer of an audio item.
 */
public class AudioItemViewHolder {
    public final ImageView playButton;
    /**
     * May be null when the layout has no sending spinner; bind checks it before each use.
     */
    private final ProgressBar sendingProgress;
    private final ProgressBar audioProgress;
    private final TextView timerText;
    /**
     * When false, bind in NORMAL mode sizes the progress bar from the media duration; when true,
     * the layout width is left as it is.
     */
    private boolean fixedWidth = false;

    public AudioItemViewHolder(View v) {
        playButton = v.findViewById(R.id.iv_play_btn);
        sendingProgress = v.findViewById(R.id.pb_sending);
        audioProgress = v.findViewById(R.id.pb_audio_progressing);
        timerText = v.findViewById(R.id.tv_timer_counter);
    }

    public void setFixedWidth(boolean fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public void setTimerColor(int color) {
        if (timerText != null) {
            timerText.setTextColor(color);
        }
    }

    /**
     * Bind the data from the item.
     *
     * @param item Decorated item.
     */
    public void bind(final DecoratedFeed item) {
        // With no preview state the method returns at once, and the views keep whatever they
        // showed for a previous item.
        PlaybackState tag = item.getPreview();
        if (tag == null) {
            return;
        }
        long position = tag.getMediaDuration();
        // A missing repeat mode is treated as NORMAL.
        final PlaybackMode mode = tag.getRepeatMode() == null ? PlaybackMode.NORMAL : tag.getRepeatMode();
        // Only a feed the server already holds counts as sent; a null feed counts as unsent, so
        // the spinner shows in NORMAL mode.
        final boolean sent = item.getFeed() != null && item.getFeed().isServerFeed();

        playButton.setTag(item);
        audioProgress.setTag(item);
        if (mode == PlaybackMode.NORMAL) {
            playButton.setImageResource(R.drawable.ic_play_w);
            timerText.setText(DurationFormatter.format(position, "m:ss"));

            if (!fixedWidth) { // size according to the duration
                ViewGroup.LayoutParams lp = audioProgress.getLayoutParams();
                lp.width = TextViewHelper.getAnimatedWidth(position);
                audioProgress.setLayoutParams(lp);
            }

            audioProgress.setProgress(0);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(sent ? View.GONE : View.VISIBLE);
            }
        } else if (mode == PlaybackMode.DOWNLOAD) {
            playButton.setImageResource(R.drawable.ic_play_w);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.VISIBLE);
            }
            timerText.setText(DurationFormatter.format(position, "m:ss"));
            audioProgress.setProgress(0);
        } else if (mode == PlaybackMode.PLAYING) {
            playButton.setImageResource(R.drawable.ic_stop_w);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
            // In PLAYING mode the repeat count holds the percent of audio remaining and the volume
            // holds the elapsed time, as AudioPlaybackManager writes them on each tick; for
            // example 2500 of 10000 played gives 75 and 2500.
            audioProgress.setProgress(tag.getRepeatCount());
            timerText.setText(DurationFormatter.format((long) tag.getVolume(), "m:ss"));
        } else if (mode == PlaybackMode.RECORDING) {
            playButton.setImageResource(R.drawable.chat_recording);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
            audioProgress.setProgress(tag.getRepeatCount());
            timerText.setText(DurationFormatter.format((long) tag.getVolume(), "m:ss"));
        } else {
            // Any other mode clears the button image with resource 0 and resets progress and
            // timer.
            playButton.setImageResource(0);
            timerText.setText("0");
            audioProgress.setProgress(0);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Shows one chat feed row as either a voice clip with a play button, progress bar and timer, or as
 * rich comment text with an optional link preview card, chosen in bind by whether the feed has
 * media. Audio state lives on audioItem, built from the feed in setBaseObject. Each state change
 * goes through setPlaybackState, which stores the mode on audioItem and redraws the audio views
 * from it. Playback runs on the shared AudioPlayerManager singleton, which reports back through
 * the PlayerListener callbacks. A preview that is still loading is re-bound every ten seconds
 * through previewHandler until its status changes.
 */
package app.chat.row;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.action.FlowItemViewHolder;
import app.core2.ApplicationDelegate;
import app.feed.model.PlaybackMode;
import app.image.FileUtils;
import app.image.ImageLoader;
import app.image.TextViewHelper;
import app.image.UrlPreviewUtil;
import app.media.item.FrameInfo;
import app.model.EntityBase;
import app.model.Feed;
import app.ui.RichTextElement;

import theme.ThemeColors;

import app.image.DurationFormatter;

import app.audio.AudioPlayerManager;

import java.net.MalformedURLException;
import java.net.URL;

public class TalkAudioUrlHolder extends FlowItemViewHolder<Feed> implements AudioPlayerManager.PlayerListener {

    private FlexibleRichTextView commentText;
    private CommentClickListener commentClickListener;
    /**
     * Zero for maxLines and null for ellipsize mean bind leaves the comment view's own line limit
     * and truncation untouched.
     */
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;

    public ConstraintLayout urlPreviewLayout;

    public ConstraintLayout urlLoadLayout;
    public ConstraintLayout urlNormalLayout;
    private AppCompatTextView urlLoadText;
    private AppCompatTextView urlTitleText;
    private AppCompatTextView urlSubtitleText;
    private ImageView urlImage;
    private ImageView urlNoImageIcon;
    private ImageView urlInvalidIcon;
    private ProgressBar urlLoadProgress;

    private LinearLayout audioLayout;
    private ImageView playButton;
    private ProgressBar sendingProgress;
    private ProgressBar audioProgress;
    private TextView timerText;
    private AudioPlayerManager audioPlayer;

    /**
     * Audio model for the bound feed; its meta field holds the PlaybackMode that updateAudioViews
     * draws, and its index and scale hold progress and remaining time while playing.
     */
    private FrameInfo audioItem;
    /**
     * Item this holder last asked to fetch and play, or null when idle; togglePlayback and the
     * player callbacks compare against it to tell whether this row owns the current playback.
     */
    private FrameInfo downloadingAudio;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the holder; it only ever carries previewReload.
     */
    private final Handler previewHandler = new Handler();
    private final Runnable previewReload = this::reloadPreviewDelayed;


    /**
     * True only when this row started the item and the shared player is playing, so a tap during
     * the download phase, before play begins, is not treated as a stop.
     */
    private boolean isCurrentDownload(FrameInfo item) {
        return downloadingAudio != null && downloadingAudio.equals(item)
                && AudioPlayerManager.getInstance(ApplicationDelegate.getContext()).isPlaying();
    }

    private boolean isPlayerActive() {
        AudioPlayerManager manager = AudioPlayerManager.getInstance(ApplicationDelegate.getContext());
        return manager.isPlaying();
    }

    public TalkAudioUrlHolder(Context context, View itemView, Listener listener,
                              CommentClickListener commentClickListener, RowCallback callback, View.OnClickListener moreClickListener) {
        this(context, itemView, listener, commentClickListener, callback, moreClickListener, false);
    }

    public TalkAudioUrlHolder(Context context, View itemView, Listener listener,
                              CommentClickListener commentClickListener, RowCallback callback, View.OnClickListener moreClickListener, boolean bookmark) {
        super(context, itemView, listener, bookmark);
        commentText = itemView.findViewById(R.id.tv_comment);
        commentText.setImgClickable(true);
        commentText.setTextColor(ThemeColors.resolveColor(commentText, R.attr.colorOnSurface));
        // Rich text is laid out for the screen width less 32dp; for example a 1080px screen at
        // density 3 gives 1080 - 96 = 984px.
        commentText.setContentWidth((int) UIDeviceHelper.getScreenSize(this.context).width - UIDeviceHelper.dpToPx(context, 32));
        commentText.setMaxWidth((int) UIDeviceHelper.getScreenSize(this.context).width - UIDeviceHelper.dpToPx(context, 32));
        commentText.setOnViewClickListener(new FlexibleRichTextView.RichTextClickListener() {
            @Override
            public void onViewClick(View view) {
                if (TalkAudioUrlHolder.this.commentClickListener != null)
                    TalkAudioUrlHolder.this.commentClickListener.onClick(view);
            }

            @Override
            public void onImageClick(ImageView imageView) {
                UIDeviceHelper.openImageLink(TalkAudioUrlHolder.this.context, imageView);
            }

            @Override
            public void onElementClick(RichTextElement richTextElement) {
            }

            @Override
            public boolean onViewLongClick(View view) {
                // Long presses on the rich text are forwarded to the row so the row's own
                // long-click handling runs instead of the text view's.
                itemView.performLongClick();
                return true;
            }

            @Override
            public void onViewAction(View view) {
            }
        });

        commentText.setOnLongClickListener(v ->{
            itemView.performLongClick();
            return true;
        });

        urlPreviewLayout = itemView.findViewById(R.id.row_talk_url_layout);
        urlLoadLayout = itemView.findViewById(R.id.url_load_status_layout);
        urlNormalLayout = itemView.findViewById(R.id.url_normal_status_layout);
        urlLoadText = itemView.findViewById(R.id.url_load_status_text);
        urlTitleText = itemView.findViewById(R.id.url_normal_status_title);
        urlSubtitleText = itemView.findViewById(R.id.url_normal_status_subtitle);
        urlImage = itemView.findViewById(R.id.url_normal_status_image);
        urlNoImageIcon = itemView.findViewById(R.id.url_normal_status_no_image);
        urlInvalidIcon = itemView.findViewById(R.id.url_load_invalid_icon);
        urlLoadProgress = itemView.findViewById(R.id.url_load_status_progress);

        audioLayout = itemView.findViewById(R.id.layout_audio);
        playButton = itemView.findViewById(R.id.iv_play_btn);
        sendingProgress = itemView.findViewById(R.id.pb_sending);
        audioProgress = itemView.findViewById(R.id.pb_audio_progressing);
        timerText = itemView.findViewById(R.id.tv_timer_counter);
        this.commentClickListener = commentClickListener;

    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
    }

    @Override
    public void setBaseObject(Feed feed) {
        super.setBaseObject(feed);
        audioItem = FrameInfo.create(baseObject);
    }

    private void onPlayClick(View view) {
        togglePlayback(view, audioItem);
    }

    /**
     * A tap either stops this row's current playback or starts a new one; starting stops any other
     * playing audio first, then asks the media source for a local path and plays it once it
     * arrives. Does nothing when the row has no audio item.
     */
    private void togglePlayback(View view, final FrameInfo item) {
        if (item == null) {
            return;
        }

        audioPlayer = AudioPlayerManager.getInstance(ApplicationDelegate.getContext());

        if (isCurrentDownload(item)) {
            // Stop current playback
            if (audioPlayer != null) {
                audioPlayer.stopIfPlaying();
            }
            // Setting NORMAL redraws the play icon and the full duration before downloadingAudio
            // is cleared.
            setPlaybackState(PlaybackMode.NORMAL);
            downloadingAudio = null;
        } else {
            // Start downloading
            if (isPlayerActive()) {
                // Another audio is playing, reset it
                if (audioPlayer != null) {
                    audioPlayer.stopIfPlaying();
                }
                resetDownloadState();
            }
            // Recorded before the download starts so the player callbacks and later taps can match
            // this item while its file is still being fetched.
            downloadingAudio = item;
            item.getSource().ensureMediaPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete2(String s, String srcLocalPath) {
                    // This holder is registered as the player's listener just before play, so the
                    // progress and stop callbacks that follow redraw this row.
                    if (audioPlayer != null) {
                        audioPlayer.setListener(TalkAudioUrlHolder.this);
                        audioPlayer.play(srcLocalPath);
                    }
                }

                @Override
                public void onProgress(String fileUri, long progress, long total) {
                    // Every progress tick resets the state to DOWNLOAD and redraws the whole row.
                    // On error the row is reset to NORMAL.
                    setPlaybackState(PlaybackMode.DOWNLOAD);
                }

                @Override
                public void onError10(String fileUri, int errorCode, String message) {
                    Log.e("OnDownloadListener", "downloadMediaPath errorCode={},message={}", errorCode, message);
                    resetDownloadState();
                }
            });
        }
    }

    /**
     * Only touches the views when this row has an active item, so calling it with nothing in
     * progress leaves the row unchanged.
     */
    private void resetDownloadState() {
        if (downloadingAudio != null) {
            setPlaybackState(PlaybackMode.NORMAL);
            downloadingAudio = null;
        }
    }

    /**
     * Acts only if the shared player is playing; otherwise the row state and downloadingAudio are
     * left as they are.
     */
    public void stopAndReset() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stopPlayback();
            audioPlayer.stopIfPlaying();
            setPlaybackState(PlaybackMode.NORMAL);
            downloadingAudio = null;
        }
    }

    /**
     * Redraws the play icon, timer and progress bar from audioItem's stored mode, treating a
     * missing item or null mode as NORMAL. NORMAL shows the full clip length and sizes the bar
     * from that length, DOWNLOAD adds the sending spinner, PLAYING shows the stop icon with
     * progress and remaining time, and any other mode blanks the icon and shows "0".
     */
    public void updateAudioViews() {
        PlaybackMode frameState = PlaybackMode.NORMAL;
        long audioLength = 0;

        if (audioItem != null) {
            audioLength = audioItem.getTimestamp();
            frameState = audioItem.getMeta();
        }

        // The sending spinner is hidden first so only the DOWNLOAD branch turns it back on.
        if (sendingProgress != null)
            sendingProgress.setVisibility(View.GONE);

        if (frameState == null) frameState = PlaybackMode.NORMAL;

        if (frameState == PlaybackMode.NORMAL) {
            playButton.setImageResource(R.drawable.ic_play_w);
            String duration = DurationFormatter.format(audioLength, "m:ss");
            timerText.setText(duration);
            ViewGroup.LayoutParams layoutParams = audioProgress.getLayoutParams();
            // The bar width comes from the clip length, so longer clips get wider bars; this is
            // set only in NORMAL and kept through the other modes.
            layoutParams.width = TextViewHelper.getAnimatedWidth(audioLength);
            audioProgress.setLayoutParams(layoutParams);
            audioProgress.setProgress(0);
        } else if (frameState == PlaybackMode.DOWNLOAD) {
            playButton.setImageResource(R.drawable.ic_play_w);
            if (sendingProgress != null)
                sendingProgress.setVisibility(View.VISIBLE);
            String duration = DurationFormatter.format(audioLength, "m:ss");

            timerText.setText(duration);
            audioProgress.setProgress(0);
        } else if (frameState == PlaybackMode.PLAYING) {
            playButton.setImageResource(R.drawable.ic_stop_w);
            if (audioItem != null) {
                // Index holds a percentage from onProgress and scale holds the remaining time, so
                // the timer counts down rather than up.
                audioProgress.setProgress(audioItem.getIndex());
                String duration = DurationFormatter.format((long) audioItem.getScale(), "m:ss");
                timerText.setText(duration);
            }
        } else {
            playButton.setImageResource(0);
            timerText.setText("0");
            audioProgress.setProgress(0);

            if (sendingProgress != null)
                sendingProgress.setVisibility(View.GONE);
        }

        // Whether user interaction is enabled is tied to playback, and every redraw of any row
        // sets this global flag from the shared player's actual state.
        if (isPlayerActive()) {
            ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
        } else {
            ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
        }

    }



    @Override
    public void onProgress(float totalDuration, float progress) {
        // The row is marked PLAYING even if downloadingAudio is null, so the stop icon shows
        // before the early return.
        setPlaybackState(PlaybackMode.PLAYING);
        if (downloadingAudio == null) {
            return;
        }
        // Swapping in the audioItem reference when they are equal makes setIndex and setScale
        // write to the same object that updateAudioViews reads.
        if (downloadingAudio.equals(audioItem)) downloadingAudio = audioItem;
        final float remainingTime = totalDuration - progress;
        if (remainingTime < 400) {
            downloadingAudio.setIndex((int) (totalDuration * 100 / totalDuration));
            downloadingAudio.setScale(0f);
        } else {
            downloadingAudio.setIndex((int) (progress * 100 / totalDuration));
            downloadingAudio.setScale(remainingTime);
        }
        updateAudioViews();
    }

    @Override
    public void onStopped() {
        setPlaybackState(PlaybackMode.NORMAL);
        downloadingAudio = null;
    }

    /**
     * Unlike onStopped, this keeps downloadingAudio. A tap right after completion is then
     * only treated as a stop if the player is still playing.
     */
    @Override
    public void onCompletion2() {
        setPlaybackState(PlaybackMode.NORMAL);
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        // Cancels any reload queued by an earlier bind before the holder shows new content,
        // including when the new feed is null and the method returns early.
        previewHandler.removeCallbacks(previewReload);

        if (baseObject == null) {
            return;
        }
        // The name and time header from the base holder is always hidden for this row type.
        nameAndTime.setVisibility(View.GONE);

        if (baseObject.hasMedia()){
            audioLayout.setVisibility(View.VISIBLE);
            commentText.setVisibility(View.GONE);
            urlPreviewLayout.setVisibility(View.GONE);
            // The click listener is set on every bind so it always calls onPlayClick, which reads
            // the current audioItem.
            updateAudioViews();
            playButton.setOnClickListener(this::onPlayClick);
        } else {
            commentText.setVisibility(View.VISIBLE);
            if (maxLines != 0) commentText.setMaxLines(maxLines);
            if (ellipsize != null) commentText.setEllipsize(ellipsize);
            String content = FileUtils.getDisplayName(baseObject);
            // An AI actor or rich text format 30 gets the AI marker; otherwise an edited feed gets
            // the edit marker, so at most one marker is appended to the text.
            if (baseObject.getActor().isAiActor() || baseObject.getRichTextFormat() == 30){
                content += "~!@#_AI_TAG_~!@#";
            } else if (baseObject.isModified()) {
                String EDIT_TAG = "~!@#_EDIT_TAG_~!@#";
                content += EDIT_TAG;
            }
            commentText.setText(content);
            bindUrlPreview();
            audioLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Chooses the card layout from the preview status: hidden for 4, spinner with host for 1,
     * error icon with host for 2, and title, subtitle and image for any other value. Nothing is
     * shown or changed when parsePreview returns null.
     */
    private void bindUrlPreview() {
        int status = UrlPreviewUtil.getPreviewStatus(baseObject);
        // status 4: no preview shown
        if (status == 4) {
            urlPreviewLayout.setVisibility(View.GONE);
        } else {
            UrlPreviewUtil.LinkPreview preview = UrlPreviewUtil.parsePreview(baseObject);

            if (preview != null) {
                urlPreviewLayout.setVisibility(View.VISIBLE);
                urlPreviewLayout.setOnClickListener(view -> openPreviewUrl(preview, view));


                // status 1: still loading, status 2: loading failed
                if (status == 1) {
                    urlLoadLayout.setVisibility(View.VISIBLE);
                    urlNormalLayout.setVisibility(View.GONE);
                    urlLoadProgress.setVisibility(View.VISIBLE);
                    urlInvalidIcon.setVisibility(View.GONE);
                    // Both the loading and failed states show only the link's host, taken from the
                    // preview URL.
                    urlLoadText.setText(UrlPreviewUtil.getHost2(preview.getUrl()));
                    urlLoadText.setTextColor(ThemeColors.resolveColor(urlLoadText, R.attr.colorOnSurfaceVariant));
                    // While loading, the preview is re-bound every 10 seconds until the status
                    // leaves 1. Each bind replaces any pending callback, so at most one is queued
                    // per holder.
                    previewHandler.removeCallbacks(previewReload);
                    previewHandler.postDelayed(previewReload, 10000);
                } else if (status == 2) {
                    urlLoadLayout.setVisibility(View.VISIBLE);
                    urlNormalLayout.setVisibility(View.GONE);
                    urlInvalidIcon.setVisibility(View.VISIBLE);
                    urlLoadProgress.setVisibility(View.GONE);
                    urlLoadText.setText(UrlPreviewUtil.getHost2(preview.getUrl()));
                    urlLoadText.setTextColor(ThemeColors.resolveColor(urlLoadText, R.attr.colorOnSurface));
                } else {
                    urlLoadLayout.setVisibility(View.GONE);
                    urlNormalLayout.setVisibility(View.VISIBLE);
                    if (urlTitleText != null) urlTitleText.setText(preview.getTitle());
                    if (urlSubtitleText != null) urlSubtitleText.setText(preview.getSubtitle());
                    // An empty or null image URL falls back to a fixed link icon in place of the
                    // remote image.
                    if (TextUtils.isEmpty(preview.getImage())) {
                        urlImage.setVisibility(View.GONE);
                        urlNoImageIcon.setVisibility(View.VISIBLE);
                        urlNoImageIcon.setImageResource(R.drawable.invite_link);
                    } else {
                        urlImage.setVisibility(View.VISIBLE);
                        urlNoImageIcon.setVisibility(View.GONE);
                        ImageLoader.loadImageWithError(preview.getImage(), urlImage, ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_2));
                    }
                }
                // The dark palette is applied only on Android 10 and above; on older versions in
                // dark theme the card keeps the colours chosen above.
                if (AndroidUtils.isDarkTheme(context)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The card background is assumed to be a GradientDrawable; setColor
                        // changes its fill directly and keeps its shape.
                        GradientDrawable drawable = (GradientDrawable) urlPreviewLayout.getBackground();
                        drawable.setColor(ApplicationDelegate.getColor2(R.color.url_preview_dark_bg));
                        urlPreviewLayout.setBackground(drawable);
                        if (urlTitleText != null) urlTitleText.setTextColor(Color.WHITE);
                        if (urlSubtitleText != null) urlSubtitleText.setTextColor(Color.WHITE);
                        urlLoadText.setTextColor(Color.WHITE);
                        urlNoImageIcon.setColorFilter(ApplicationDelegate.getColor2(R.color.url_preview_icon_invalid));
                        urlInvalidIcon.setColorFilter(ApplicationDelegate.getColor2(R.color.url_preview_icon_invalid));
                    }
                }
            }
        }
    }

    /**
     * Opens the preview link through the application context; a URL that cannot be parsed is only
     * printed, and nothing opens.
     */
    private static void openPreviewUrl(UrlPreviewUtil.LinkPreview preview, View view) {
        final Context context = ApplicationDelegate.getContext();
        try {
            UIDeviceHelper.openWebUrl(context, new URL(preview.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs bindUrlPreview again with whatever feed is bound now; if the status is still 1, that
     * call posts the next reload, which keeps the ten-second loop going.
     */
    private void reloadPreviewDelayed() {
        bindUrlPreview();
    }

    /**
     * Single path for mode changes: the mode is stored on the model first, so the redraw that
     * follows reads it back from audioItem.
     */
    private void setPlaybackState(PlaybackMode mode) {
        audioItem.setMeta(mode);
        updateAudioViews();
    }

    public interface CommentClickListener {
        void onClick(View view);
    }

    /**
     * Declares no methods; the constructor accepts one but does not keep or call it.
     */
    public interface RowCallback {

    }

    @Override
    public void onChildClick(View view, int position) {

    }
}

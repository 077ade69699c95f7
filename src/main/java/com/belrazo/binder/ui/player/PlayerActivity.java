/*
 * Plays one or more media items taken from the launching intent in an ExoPlayer shown by a
 * PlayerView, with pinch zoom, panning and double-tap reset applied to the view's content frame.
 * The player is built in initializePlayer and torn down in releasePlayer. Above API level M these
 * run from onStart and onStop; at or below it they run from onResume and onPause. Releasing stores
 * the play flag, item index, position and track selection in fields that the next initializePlayer
 * and onSaveInstanceState reuse. Playback changes and user play, pause and seek are posted on the
 * event bus, and one type of notice from the bus closes the player, pauses at an offset or resumes
 * from it.
 */
package com.belrazo.binder.ui.player;

import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import app.core2.ApplicationDelegate;

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import androidx.media3.exoplayer.util.EventLogger;

import app.media2.DownloadDependencies;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.Toast;

import androidx.media3.session.MediaSession;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import app.events2.EventBus;
import app.events2.Notice;

import app.media2.PipParamsFactory;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.media3.common.util.Util;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import org.greenrobot.eventbus.Subscribe;

/**
 * An activity that plays media using {@link ExoPlayer}.
 */
public class PlayerActivity extends Activity {
    private static final String TAG = "PlayerActivity";
    /**
     * Intent action that makes getMediaItemsFromIntent read a numbered list of uri_N extras
     * instead of the intent's data URI.
     */
    private static final String ACTION_VIEW_LIST = "com.talmelor.belrazo.player.action.VIEW_LIST";
    private ExoPlayer player;
    private PlayerView playerView;
    private TrackSelectionParameters trackSelectorParameters;
    /**
     * Start state applied by initializePlayer. An itemIndex of -1 means none is saved, and
     * savePlayerState overwrites all three from the live player.
     */
    private boolean autoPlay;
    private int itemIndex;
    private long position;
    private Button pipButton;
    private Button closeButton;

    /**
     * Pinch gestures go to scaleDetector, and other gestures go to gestureDetector only while no
     * pinch is in progress (see onTouchEvent).
     */
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Current zoom of contentFrame, kept between 0.4 and 4.0 by onScale and reset to 1 by a double
     * tap; both clamp methods read it.
     */
    private float scale = 1.0f;
    @SuppressLint("UnsafeOptInUsageError")
    private AspectRatioFrameLayout contentFrame;
    // Skips the first scroll callback of a gesture; reset on ACTION_UP
    private boolean skipScroll = true;

    /**
     * Session wrapping the current player, created once per player in initializePlayer and
     * released before it in releasePlayer.
     */
    private MediaSession mediaController;

    /**
     * Bundle keys for the start state, written by onSaveInstanceState and read back in onCreate on
     * recreation.
     */
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_ITEM_INDEX = "item_index";
    private static final String KEY_POSITION = "position";

    /**
     * Returns the new X translation after a pan of dx pixels. The result is limited so the scaled
     * content moves at most pivotX times the zoom offset one way and (width minus pivotX) times it
     * the other. Example: width 1000, pivot 500 and scale 2 give limits of plus and minus 500, so
     * a translation of 400 with dx -200 yields 600, which is clamped to 500. At scale exactly 1
     * the content is recentred to 0.
     */
    private float clampTranslationX(float dx) {
        if (scale > 1.0f) {
            return Math.max(Math.min(contentFrame.getTranslationX() - dx, contentFrame.getPivotX() * (scale - 1.0f)), -(contentFrame.getWidth() - contentFrame.getPivotX()) * (scale - 1.0f));
        } else if (scale < 1.0f) {
            // Below 1 the same bounds use 1 - scale, so at scale 0.5 with pivot 500 the shrunken
            // content may move up to 250 either way.
            return Math.max(Math.min(contentFrame.getTranslationX() - dx, contentFrame.getPivotX() * (1.0f - scale)), -(contentFrame.getWidth() - contentFrame.getPivotX()) * (1.0f - scale));
        } else {
            return 0.0f;
        }
    }

    /**
     * Same limits as clampTranslationX, on the vertical axis, using height and pivotY.
     */
    private float clampTranslationY(float dy) {
        if (scale > 1.0f) {
            return Math.max(Math.min(contentFrame.getTranslationY() - dy, contentFrame.getPivotY() * (scale - 1.0f)), -(contentFrame.getHeight() - contentFrame.getPivotY()) * (scale - 1.0f));
        } else if (scale < 1.0f) {
            return Math.max(Math.min(contentFrame.getTranslationY() - dy, contentFrame.getPivotY() * (1.0f - scale)), -(contentFrame.getHeight() - contentFrame.getPivotY()) * (1.0f - scale));
        } else {
            return 0.0f;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // See whether the player view wants to handle media or DPAD keys events.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered at creation so onSubscribeEvent can receive notices for the whole life of the
        // activity; it is unregistered in onDestroy.
        EventBus.register(this);

        setContentView(R.layout.player_activity);

        pipButton = (Button) findViewById(R.id.btn_pip);
        pipButton.setOnClickListener(this::onPipClicked);

        // Needs pipButton to be assigned first, since it sets that button's visibility.
        updatePipVisibility();

        closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this::onCloseClicked);

        playerView = (PlayerView) findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {onControllerVisibilityChanged(visibility);});
        playerView.requestFocus();

        // Zoom and pan transform this frame inside the PlayerView, not the PlayerView itself.
        contentFrame = playerView.findViewById(R.id.exo_content_frame);
        // Not clickable, so single taps are passed to it by onSingleTapUp calling performClick.
        playerView.setClickable(false);

        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float oldScale = scale;
                // Multiplying keeps the zoom relative to the current level. For example, 3.5 times
                // a factor of 1.2 gives 4.2, which the check below clamps to 4.0.
                scale *= detector.getScaleFactor();

                if (scale < 0.4f) {
                    scale = 0.4f;
                } else if (scale > 4.0f) {
                    scale = 4.0f;
                }

                // Skips redundant view updates when the zoom is already held at a limit.
                if (oldScale != scale) {
                    contentFrame.setScaleX(scale);
                    contentFrame.setScaleY(scale);
                }

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // After a pinch, the translation may lie outside the bounds for the new scale.
                // Clamping with a zero delta gives the nearest allowed position, and only the axes
                // that differ are animated back, together, over 800 ms.
                float x = contentFrame.getTranslationX();
                float newX = clampTranslationX(0.0f);
                float y = contentFrame.getTranslationY();
                float newY = clampTranslationY(0.0f);

                List<Animator> animators = new ArrayList<>(2);
                if (x != newX) {
                    Animator xTranslate = ObjectAnimator.ofFloat(contentFrame, "translationX", x, newX);
                    animators.add(xTranslate);
                }
                if (y != newY) {
                    Animator yTranslate = ObjectAnimator.ofFloat(contentFrame, "translationY", y, newY);
                    animators.add(yTranslate);
                }

                if (!animators.isEmpty()) {
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setInterpolator(new AccelerateInterpolator());
                    animatorSet.setDuration(800L);
                    animatorSet.playTogether(animators);
                    animatorSet.start();
                }
            }
        };
        scaleDetector = new ScaleGestureDetector(PlayerActivity.this, scaleListener);

        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d(TAG, "onDoubleTap()");

                // set to default scale
                scale = 1.0f;

                // Scale and translation are reset directly rather than animated, so the content
                // jumps back to its unzoomed, centred place.
                contentFrame.setScaleX(1.0f);
                contentFrame.setScaleY(1.0f);

                contentFrame.setTranslationX(0.0f);
                contentFrame.setTranslationY(0.0f);

                return super.onDoubleTap(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (skipScroll) {
                    skipScroll = false;
                } else {
                    // distanceX is the previous X minus the current one, so subtracting it in
                    // clampTranslationX moves the content along with the finger.
                    contentFrame.setTranslationX(clampTranslationX(distanceX));
                    contentFrame.setTranslationY(clampTranslationY(distanceY));
                }

                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d(TAG, "onSingleTapUp()");

                // Forwards the tap to the non-clickable PlayerView so that its click handling
                // still runs.
                playerView.performClick();

                return super.onSingleTapUp(e);
            }
        };
        gestureDetector = new GestureDetector(PlayerActivity.this, gestureListener);

        // On recreation, the start state and track selection saved in the bundle are restored.
        // Otherwise playback starts at the default position with play-when-ready set.
        if (savedInstanceState != null) {
            trackSelectorParameters = TrackSelectionParameters.fromBundle(savedInstanceState.getBundle(KEY_TRACK_SELECTOR_PARAMETERS));
            autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            itemIndex = savedInstanceState.getInt(KEY_ITEM_INDEX);
            position = savedInstanceState.getLong(KEY_POSITION);
        } else {
            trackSelectorParameters =
                    new TrackSelectionParameters.Builder(/* context= */ this).build();
            clearStartPosition();
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent may name different media, so the current player is released and its start
        // state discarded. The next onStart or onResume then rebuilds it from the new intent,
        // because player is null.
        releasePlayer();
        clearStartPosition();
        setIntent(intent);

        // updatePipVisibility dereferences pipButton, and the new intent's show_mini_button extra
        // may differ.
        if(null != pipButton){
            updatePipVisibility();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API level M the player lives from onStart to onStop, so it keeps playing while the
        // activity is visible but paused, as in picture-in-picture.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @SuppressLint("NewApi")
    private void enterPipMode(){
        if (isPipSupported()) {
            if(playerView != null) {
                // stop the PlayerView Controller to show UI upon PIP mode
                playerView.setUseController(false);
            }

            // From API level O the call takes parameters built by PipParamsFactory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                enterPictureInPictureMode(PipParamsFactory.newBuilder().build());
            } else {
                enterPictureInPictureMode();
            }
        } else {
            Log.w(TAG, "enterPIPMode: PiP disabled!");
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving the activity, for example with the Home button, switches to picture-in-picture
        // whenever isPipSupported allows it.
        enterPipMode();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        Log.d(TAG, "onPictureInPictureModeChanged(), isInPictureInPictureMode={}", isInPictureInPictureMode);

        // In picture-in-picture the close and PiP buttons are hidden. On return they come back,
        // and the controller disabled by enterPipMode is re-enabled and shown.
        if(isInPictureInPictureMode) {
            showActions(false);
        } else {
            showActions(true);
            if(null != playerView) {
                playerView.setUseController(true);
                // Kept non-clickable so taps still go through the gesture listeners.
                playerView.setClickable(false);
                // show after Close PiP
                playerView.showController();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(grantResults.length == 0){
            // empty permissions & results because permission request is cancelled
            return;
        }

        // Only the first result is checked. A grant retries initializePlayer, which stopped early
        // while the read-storage request was pending, and a denial closes the player.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showStringToast(R.string.storage_permission_denied);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this activity as current only while it is resumed; onPause clears it.
        ApplicationDelegate.setCurrentActivity(this);

        // At or below API level M the player is created here. Above it, this branch also recreates
        // a player released after onStart, such as by onNewIntent.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ApplicationDelegate.setCurrentActivity(null);
        // Interaction is turned off on pause. The playback listener turns it back on once the
        // player is buffering or ready with play-when-ready set.
        ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
        // Counterpart of the onResume branch: at or below API level M the player is released as
        // soon as the activity pauses.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }

            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Counterpart of onStart: above API level M the player is released only once the activity
        // is no longer visible.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }

            releasePlayer();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Posts status 0 with offset 0, the same event sent when playback ends.
        postPlaybackEvent(0,0);

        EventBus.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Refreshes the fields from the live player first. If the player was already released, the
        // fields still hold what releasePlayer stored.
        saveTrackSelectorParameters();
        savePlayerState();

        outState.putBundle(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters.toBundle());
        outState.putBoolean(KEY_AUTO_PLAY, autoPlay);
        outState.putInt(KEY_ITEM_INDEX, itemIndex);
        outState.putLong(KEY_POSITION, position);
    }

    // Shows or hides the close and PiP buttons
    private void showActions(boolean show)
    {
        Log.d(TAG, "showActions: show={}", show);
        closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
        // When showing, the PiP button additionally depends on the show_mini_button extra.
        pipButton.setVisibility(show ? (isMiniButtonEnabled() ? View.VISIBLE : View.GONE) : View.GONE);
    }

    private void initializePlayer() {
        // Returns early on an empty list, which includes a pending permission request or a blocked
        // cleartext URI. The call is repeated later, for example from onRequestPermissionsResult.
        List<MediaItem> mediaItems = buildMediaItems(getIntent());
        if (mediaItems.isEmpty()) {
            return;
        }
        Log.d(TAG, "initializePlayer(), player={}", player);
        // An existing player is reused, for example when onPlayerError restarts after falling
        // behind the live window. In that case only the items, position and prepare below are
        // applied again.
        if (player == null) {
            player = new ExoPlayer.Builder(this)
                    .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(this))
                    .setRenderersFactory(new DefaultRenderersFactory(this))
                    .setMediaSourceFactory(createDrmProvider())
                    .build();
            // Applies the track selection saved from a previous player or from the bundle.
            player.setTrackSelectionParameters(trackSelectorParameters);
            player.addListener(new PlayerEventListener());
            player.setPlayWhenReady(autoPlay);
            player.addAnalyticsListener(new EventLogger());
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            playerView.setPlayer(player);
        }
        // -1 means no saved start position
        boolean haveStartPosition = itemIndex != -1;
        // The seek is made before the items are set, and it is kept because setMediaItems is told
        // not to reset the position. With no saved start, resetPosition is true and playback
        // starts at the first item's default position. Example: itemIndex 2 and position 15000
        // resume the third item at 15 seconds.
        if (haveStartPosition) {
            player.seekTo(itemIndex, position);
        }
        player.setMediaItems(mediaItems, !haveStartPosition);
        player.prepare();
        // Created once per player; releasePlayer clears it together with the player.
        if (mediaController == null) {
            mediaController = new MediaSession.Builder(this, player).build();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is offered to the detectors, and returning false leaves it unconsumed.
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            skipScroll = true;
        }
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
            // Scroll and tap detection is skipped during a pinch, so two-finger movement does not
            // also pan the content.
            if (!scaleDetector.isInProgress()) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
            }
        }
        return false;
    }

    @Subscribe
    public void onSubscribeEvent(Notice notice) {
        // Only type 505 is handled. Its payload is read as a Long offset used as the seek target,
        // and the status comes from the notice's start field.
        if (notice.getType() == 505) {
            long start = (Long) notice.getPayload();
            // status: 0 closes the player, 20 stops at the given position, anything else plays from it
            int status = notice.start;
            if (status == 0) {
                finish();
            } else if (status == 20) {
                if (player != null) {
                    // After stop the player is idle, so it holds the new position without playing
                    // until prepare runs again, as the other branch does.
                    player.stop();
                    player.seekTo(start);
                    player.setPlayWhenReady(false);
                }
            } else {
                if (player != null) {
                    player.seekTo(start);
                    player.setPlayWhenReady(true);
                    player.prepare();
                }
            }
        }
    }

    private boolean shouldAutoClose()
    {
        // The auto_close extra defaults to false, so the activity stays open at the end unless the
        // intent asks otherwise.
        return getIntent().getBooleanExtra("auto_close", false);
    }

    private static boolean isBehindLiveWindow(PlaybackException e) {
        // Only ExoPlaybackException carries a source exception to inspect.
        if (!(e instanceof ExoPlaybackException)) {
            return false;
        }
        ExoPlaybackException error = (ExoPlaybackException) e;
        // only source errors can be caused by falling behind the live window
        if (error.type != 0) {
            return false;
        }
        // Walks the cause chain, so a BehindLiveWindowException wrapped at any depth is found.
        Throwable cause = error.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private boolean isPipSupported() {
        try {
            AppOpsManager appOpsManager = (AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
            // All three must hold: API level O or later, the device's PiP feature, and the PiP
            // app-op allowed for this package's uid.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                    && (appOpsManager.checkOpNoThrow(
                            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                            getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).uid,
                            getPackageName()) == AppOpsManager.MODE_ALLOWED));
        } catch (PackageManager.NameNotFoundException ex) {
            // Thrown by the uid lookup and treated as PiP not supported.
            Log.w(TAG, "isSupportPIP: PiP is disabled!");
            return false;
        }
    }

    private void onPipClicked(View v)
    {
        enterPipMode();
    }

    private void onCloseClicked(View v)
    {
        finish();
    }

    private static void onControllerVisibilityChanged(int visibility) {
    }

    private static MediaItem applyMetadata(
            MediaItem mediaItem, androidx.media3.exoplayer.offline.DownloadRequest metadata) {
        if (metadata == null) {
            // No metadata: return the item unchanged.
            return mediaItem;
        }
        MediaItem.Builder builder = mediaItem.buildUpon();
        // The request's id, URI, cache key, MIME type and stream keys replace those of the item.
        builder.setMediaId(metadata.id).setUri(metadata.uri).setCustomCacheKey(metadata.customCacheKey).setMimeType(metadata.mimeType).setStreamKeys(metadata.streamKeys);
        MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
        MediaItem.DrmConfiguration drmConfiguration = localConfiguration != null ? localConfiguration.drmConfiguration : null;
        // An existing DRM configuration is kept, with the request's key set id added; items
        // without one get none.
        if (drmConfiguration != null) {
            builder.setDrmConfiguration(drmConfiguration.buildUpon().setKeySetId(metadata.keySetId).build());
        }
        return builder.build();
    }

    private void releasePlayer() {
        // The session is released before the player it wraps.
        if (mediaController != null) {
            mediaController.release();
            mediaController = null;
        }
        if (player != null) {
            // State is copied out before release, so the next initializePlayer or
            // onSaveInstanceState can resume from it.
            saveTrackSelectorParameters();
            savePlayerState();
            player.release();
            player = null;
            // Detaches the released player from the view.
            playerView.setPlayer(/* player= */ null);
        }
    }

    private boolean isMiniButtonEnabled() {
        // The mini button is shown by default: when there is no intent or when the extra is
        // absent.
        return getIntent() == null || getIntent().getBooleanExtra("show_mini_button", true);
    }

    // User controls

    private void showStringToast(int id) {
        showToast(getString(id));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void clearStartPosition() {
        // An itemIndex of -1 marks no saved start, so initializePlayer skips the seek and never
        // reads position.
        autoPlay = true;
        itemIndex = -1;
        position = -9223372036854775807L;
    }

    private void savePlayerState() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            itemIndex = player.getCurrentMediaItemIndex();
            // Negative content positions are stored as 0.
            position = Math.max(0, player.getContentPosition());
        }
    }

    private void saveTrackSelectorParameters() {
        if (player != null) {
            trackSelectorParameters = player.getTrackSelectionParameters();
        }
    }

    private void postPlaybackEvent(int status, long offset)
    {
        // Posted to the default bus. onDestroy and the playback listener send statuses 0, 10 and
        // 20, with the current content position as the offset.
        Notice notice = Notice.createWithRange(offset, 506, status, 0);
        EventBus.getDefault().post(notice);
    }

    private void updatePipVisibility()
    {
        // Shown only when PiP is supported and the show_mini_button extra allows it.
        boolean pip = isPipSupported() && isMiniButtonEnabled();
        Log.d(TAG, "checkPiPVisibility: shown={}", pip);
        pipButton.setVisibility(pip ? View.VISIBLE : View.GONE);
    }

    private static MediaItem createMediaItem(Uri uri, Intent intent, String extrasKeySuffix)
    {
        // Keys carry the suffix, for example mime_type_1 and title_1 for the second list entry, or
        // plain mime_type and title for a single data URI. Missing extras give null values.
        String mimeType = intent.getStringExtra("mime_type" + extrasKeySuffix);
        String title = intent.getStringExtra("title" + extrasKeySuffix);
        MediaMetadata metadata = new MediaMetadata.Builder().setTitle(title).build();
        return new MediaItem.Builder().setUri(uri).setMimeType(mimeType).setMediaMetadata(metadata).build();
    }

    private List<MediaItem> buildMediaItems(Intent intent)
    {
        List<MediaItem> mediaItems = new ArrayList<>();
        // Any item whose URI fails the cleartext check, or that triggers a read-storage permission
        // request, empties the whole result, so nothing plays until the request is answered.
        for (MediaItem item : getMediaItemsFromIntent(intent))
        {
            MediaItem checkItem = applyMetadata(item, /* metadata= */ null);
            mediaItems.add(checkItem);

            if(!Util.checkCleartextTrafficPermitted(item)) {
                return Collections.emptyList();
            }
            if (Util.maybeRequestReadExternalStoragePermission(this, item)) {
                return Collections.emptyList();
            }
        }

        return mediaItems;
    }

    public static List<MediaItem> getMediaItemsFromIntent(Intent intent) {
        List<MediaItem> mediaItems = new ArrayList<>();
        // List mode reads uri_0, uri_1 and so on, stopping at the first missing index, so uri_0,
        // uri_1 and uri_3 build only two items. Otherwise the intent's data URI gives one item,
        // and with neither the list is empty.
        if (ACTION_VIEW_LIST.equals(intent.getAction())) {
            int index = 0;
            while (intent.hasExtra("uri_" + index)) {
                Uri uri = Uri.parse(intent.getStringExtra("uri_" + index));
                mediaItems.add(createMediaItem(uri, intent, "_" + index));
                index++;
            }
        } else if (intent.getData() != null) {
            mediaItems.add(createMediaItem(intent.getData(), intent, /* extrasKeySuffix= */ ""));
        }

        return mediaItems;
    }

    private MediaSource.Factory createDrmProvider() {
        // Media sources read through the data source factory supplied by DownloadDependencies.
        return new DefaultMediaSourceFactory(this).setDataSourceFactory(DownloadDependencies.getDataSourceFactory(this));
    }

    /**
     * Callbacks act on the activity's player field rather than on the event source.
     */
    private final class PlayerEventListener implements Player.Listener {

        // playbackState: 2 buffering, 3 ready, 4 ended
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // User interaction is enabled only while the player is buffering or ready with
            // play-when-ready set; every other state disables it.
            if (playbackState == 3
                    || playbackState == 2) {
                if (player.getPlayWhenReady()) {
                    ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
                } else {
                    ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
                }
            } else {
                ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
            }

            // End of playback posts status 0 and closes the activity when the auto_close extra is
            // set. Buffering shows the spinner, and ready dismisses it.
            if (playbackState == 4) {
                postPlaybackEvent(0,0);
                if (shouldAutoClose()) {
                    finish();
                }
            } else if (playbackState == 2) {
                ProgressHudManager.showSpinner(PlayerActivity.this);
            } else if (playbackState == 3) {
                ProgressHudManager.dismissIfOwner(PlayerActivity.this);
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Falling behind the live window discards the saved position and reapplies the items
            // on the same player, so playback restarts at the default position. Other errors only
            // save the state.
            if (isBehindLiveWindow(error)) {
                clearStartPosition();
                initializePlayer();
            } else {
                savePlayerState();
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            //User has manually Played or Paused and resume to Video.
            if(playWhenReady) {
                // Called on each change of playWhenReady or playback state. It posts 10 while set
                // to play and 20 otherwise, each with the content position clamped at 0.
                postPlaybackEvent(10, Math.max(0, player.getContentPosition()));
            }else{
                postPlaybackEvent(20, Math.max(0, player.getContentPosition()));
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // State is saved only while an item is current, so a discontinuity with no item leaves
            // the previous start state.
            if (player.getCurrentMediaItem() != null) {
                savePlayerState();
            }

            // reason 1: the position changed because of a seek
            if(reason == 1) {
                postPlaybackEvent(10, Math.max(0, player.getContentPosition()));
            }
        }
    }
}

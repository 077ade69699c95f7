/*
 * Plays one audio source at a time through a single reused MediaPlayer, reports progress to a
 * PlayerListener, and relies on a SpeakerDevice for audio focus and for proximity-driven speaker
 * switching. play requests transient focus, then prepares and starts the source synchronously. It
 * then hooks this object into the route manager's proximity forwarding and starts a 200 ms
 * progress loop on a Handler. Completion, errors, permanent focus loss and stopIfPlaying undo
 * those steps: they reset the player, stop proximity monitoring, cancel the loop and abandon
 * focus. A near proximity reading pauses playback for 1.5 s while a screen-off wake lock is held.
 */
package app.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

import com.belrazo.util.Log;

public class AudioPlayerManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SensorEventListener {

    public static final String TAG = "i";
    static AudioPlayerManager instance;
    private PlayerListener listener;
    private SpeakerDevice routeManager;
    /**
     * Non-null only while the progress loop runs; play creates it, and every stop path removes the
     * pending runnable and drops it.
     */
    private Handler handler;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private Context context;

    private String currentSource;
    private MediaPlayer mediaPlayer;
    /**
     * True from a proximity pause until the delayed resume runs or monitoring stops; isPlaying is
     * false during that pause, which is why stopIfPlaying also checks this flag.
     */
    private boolean proximityPaused;

    /**
     * Only permanent focus loss stops playback; transient losses match no case and leave the
     * player running.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange(), focusChange:{}", focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPlaying()) {
                        stopIfPlaying();
                    }
                    break;
            }
        }
    };

    /**
     * Sends duration and position in milliseconds, then reposts itself 200 ms later while a
     * handler exists, so a 10 s clip gets about 50 updates. The loop ends when the listener or
     * player is null or a stop path removes it from the handler.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (listener == null || mediaPlayer == null)
                return;

            listener.onProgress(mediaPlayer.getDuration(),mediaPlayer.getCurrentPosition());

            if (handler != null) {

                handler.postDelayed(progressRunnable,200);
            }
        }
    };

    /**
     * The route manager is built without Bluetooth SCO and uses the proximity sensor only on
     * devices with telephony. Route monitoring starts at once, and the one MediaPlayer built here
     * is reused for every source.
     */
    public AudioPlayerManager(Context context) {
        this.context = context;
        routeManager = new SpeakerDevice(this.context, false, hasTelephony(this.context));
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        routeManager.start(true);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public static AudioPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayerManager(context);
        }
        return instance;
    }

    public void release() {
        currentSource = null;
        stopProximityMonitoring();
        if (routeManager != null) {
            routeManager.stop();
            routeManager = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wakeLock != null) {
            wakeLock = null;
        }
        if (instance != null) {
            instance = null;
        }
        listener = null;
    }

    public boolean hasTelephony(Context context) {
        PackageManager mPackageManager = context.getPackageManager();
        return mPackageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isScreenOn() {
        if (powerManager != null) {
            return powerManager.isScreenOn();
        }
        return false;
    }

    /**
     * Focus is requested first; if it is refused, the method returns without touching the current
     * player. prepare runs synchronously, so the caller blocks until the source is ready. Any
     * exception from setDataSource, prepare or start is reported as onCompletion2 when a listener
     * is set, and it undoes the focus, sensor and progress setup.
     */
    public void play(String source) {
        if (routeManager != null && !routeManager.requestAudioFocus2(audioFocusListener)) {
            Log.w(TAG, "request audio focus failed.");
            return;
        }
        Log.d(TAG, "request audio focus successful.");

        // Fires whenever the source differs, including the first play when currentSource is null:
        // play("a") after "a" sends nothing, while play("b") after "a" sends onStopped. A null
        // source throws here.
        if (!source.equals(currentSource) && listener != null) {
            listener.onStopped();
        }

        // Stopping and resetting returns the player to the idle state, the only state in which
        // setDataSource is accepted.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();

        try {
            currentSource = source;
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepare();
            mediaPlayer.start();
            if (routeManager != null) {
                routeManager.setSensorListener(this);
            }
            handler = new Handler();
            handler.post(progressRunnable);
        } catch (Exception ex) {
            if (listener != null) {
                listener.onCompletion2();
            }
            stopProximityMonitoring();
            if (handler != null) {
                handler.removeCallbacks(progressRunnable);
                handler = null;
            }
            if (routeManager != null) {
                routeManager.abandonAudioFocus2(audioFocusListener);
            }
        }
    }

    /**
     * Resets the player and releases focus, sensor and progress loop. Unlike stopIfPlaying, it
     * keeps currentSource and sends no listener callback.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            stopProximityMonitoring();
            if (handler != null) {
                handler.removeCallbacks(progressRunnable);
                handler = null;
            }
            routeManager.abandonAudioFocus2(audioFocusListener);
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void stopIfPlaying() {
        // A paused player is left as it is, unless it was paused for the proximity sensor.
        if (isPlaying() || proximityPaused) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            currentSource = null;
            stopProximityMonitoring();
            if (handler != null) {
                handler.removeCallbacks(progressRunnable);
                handler = null;
            }
            if (listener != null) {
                listener.onStopped();
            }
            routeManager.abandonAudioFocus2(audioFocusListener);
        }
    }

    public void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (listener != null) {
            currentSource = null;
            mp.reset();
            stopProximityMonitoring();
            if (handler != null) {
               handler.removeCallbacks(progressRunnable);
               handler = null;
            }
            listener.onCompletion2();
        }
        routeManager.abandonAudioFocus2(audioFocusListener);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        currentSource = null;
        mp.reset();
        stopProximityMonitoring();
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
            handler = null;
        }
        if (listener != null) {
            listener.onCompletion2();
        }
        routeManager.abandonAudioFocus2(audioFocusListener);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * Reached through SpeakerDevice's proximity forwarding, which has already turned the speaker
     * off for a near reading. A reading of 0 counts as near: playback pauses, the wake lock is
     * taken, and 1.5 s later playback restarts from the paused position. While paused, the
     * isPlaying check returns early, so a far reading during that pause does not release the wake
     * lock.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;

        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            if (mediaPlayer == null || !mediaPlayer.isPlaying()) return;

            // Sensor is used to enable and disable speaker
            if (values[0] == 0) { //CLOSE

                mediaPlayer.pause();
                proximityPaused = true;
                acquireWakeLock();

                // Resume playback after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // stopIfPlaying or stopProximityMonitoring clear the flag during the
                        // delay, which cancels this resume; a released player is skipped.
                        if (proximityPaused && mediaPlayer != null) {
                            proximityPaused = false;
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                            mediaPlayer.start();
                        }

                    }
                },1500); // Delay 1.5 second

            } else {  //FAR
                releaseWakeLock();
            }
        }
    }

    /**
     * Clearing the route manager's sensor listener stops forwarded proximity events, clearing the
     * flag cancels any pending resume, and the wake lock is released.
     */
    public void stopProximityMonitoring() {

        if (routeManager != null) {
            routeManager.setSensorListener(null);
        }

        proximityPaused = false;
        releaseWakeLock();
    }


    /**
     * onCompletion2 is sent alike for a natural end, player errors and a failed start; onProgress
     * receives millisecond values as floats.
     */
    public interface PlayerListener {

        void onStopped();

        void onCompletion2();

        void onProgress(float duration, float currentPos);

    }

}

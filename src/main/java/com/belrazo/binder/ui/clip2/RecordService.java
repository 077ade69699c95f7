/*
 * Records the screen, with microphone audio, into an MP4 file through MediaProjection. A client
 * binds, calls setConfig() for size, dpi and frame rate, and setMediaProjectionResult() with the
 * result of the capture consent, and then calls startRecord() with an output path. startRecord()
 * prepares a MediaRecorder that takes video from a surface and creates a virtual display mirroring
 * the screen into that surface. stopRecord() stops and releases the recorder, virtual display and
 * surface, and it also runs when the projection stops. The recording flag guards start and stop,
 * and onDestroy() quits the handler thread and stops the projection.
 */
package com.belrazo.binder.ui.clip2;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.view.Surface;

import com.belrazo.util.Log;

import java.io.IOException;

public class RecordService extends Service {

    private final static String TAG = "RecordService";

    public class LocalBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay virtualDisplay;
    private Surface surface;

    /**
     * Frame rate and dpi stay 0 until setConfig() is called; the size defaults to 720x1280.
     */
    private int frameRate;
    private int width = 720;
    private int height = 1280;
    private int dpi;

    /**
     * True from a successful startRecord() until stopRecord().
     */
    private boolean recording;

    /**
     * Started in onCreate() and quit in onDestroy().
     */
    private HandlerThread thread;

    private void reset() {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initRecorder(final String videoPath) {
        Log.i(TAG, "initRecorder: frameRate={}, width={}, height={}, videoPath={}",
                frameRate, width, height, videoPath);

        // MediaRecorder requires this order: sources first, then the output format, then file,
        // size and encoders, and prepare() last; calling them out of order throws
        // IllegalStateException.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(videoPath);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setCaptureRate(frameRate);
        recorder.setVideoFrameRate(frameRate);
        // 500,000 bits per second.
        recorder.setVideoEncodingBitRate(500000);
        try {
            recorder.prepare();
            // With a surface video source, the input surface is only available after prepare().
            surface = recorder.getSurface();
        } catch (IOException e) {
            Log.w(TAG, "", e);
            // A recorder that fails to prepare is released and nulled, which startRecord() checks
            // before going on.
            recorder.release();
            recorder = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {
        // The display has the same size as the recorder's video and draws its frames into the
        // recorder's input surface; auto-mirror copies the default display's content.
        virtualDisplay =
                projection.createVirtualDisplay("MainScreen", width, height, dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    /**
     * Does nothing when no recorder exists; MediaRecorder.pause() and resume() need API 24 or
     * later.
     */
    public void pauseRecording() {
        if (recorder != null) {
            recorder.pause();
        }
    }

    public void resumeRecording() {
        if (recorder != null) {
            recorder.resume();
        }
    }

    /**
     * Takes effect at the next startRecord(); a recording already running keeps its settings.
     */
    public void setConfig(final int width, final int height, final int dpi, final int frameRate) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.frameRate = frameRate;
    }

    public void setMediaProjectionResult(final Context context, final int resultCode, final Intent data) {
        reset();
        this.projection = ((MediaProjectionManager) context.getSystemService
                (Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
        // From Android 14 (the app's target) a projection captures only once a callback is registered;
        // the system stopping the projection ends the recording.
        if (projection != null) {
            // A null handler means the callback runs on the calling thread's looper.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // Does nothing and returns false if no recording is running.
                    stopRecord();
                }
            }, null);
        }
    }

    public boolean startRecord(final String videoPath) {
        Log.i(TAG, "startRecord: videoPath={}", videoPath);
        Log.i(TAG, "startRecord: running={}", recording);
        boolean ret = false;
        // Returns false when no projection is set, a recording is running or the recorder cannot be
        // prepared. The recorder starts only once the virtual display feeds it.
        if (projection != null && !recording) {
            initRecorder(videoPath);
            if (recorder != null) {
                createVirtualDisplay();
                recorder.start();
                recording = true;
                ret = true;
            }
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean stopRecord() {
        boolean ret = false;
        if (recording) {
            // The flag is cleared before teardown, so a second call returns false without touching
            // the released objects.
            recording = false;
            if (recorder != null) {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder  = null;
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            // The surface belonged to the recorder and is released after the display that drew
            // into it.
            if (surface != null) {
                surface.release();
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        // The thread runs at background priority.
        HandlerThread t = new HandlerThread("record_service_thread", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        thread = t;
        recording = false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        if (thread != null) {
            thread.quit();
            thread = null;
        }
        if (projection != null) {
            // Stopping the projection fires its onStop callback, which calls stopRecord().
            projection.stop();
            projection = null;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Sticky so the system recreates the service after it is killed.
        return Service.START_STICKY;
    }
}

/*
 * Records what is on screen, the preview view plus live camera frames, into a series of MP4 clips,
 * then joins them into one output file. setOutputPath fits an encoder size to the camcorder
 * profile, and prepareRecorder starts a MediaRecorder whose video input is a Surface. CaptureTask
 * on the main thread snapshots the preview view into a small BitmapPool, and onPreviewFrame turns
 * camera frames into bitmaps on a background HandlerThread. CompositeTask on that same thread
 * draws both onto the recorder surface once per capture interval. start() ends the current clip
 * and marks the session paused, and stopRecording() begins a new clip. stop() ends the clip,
 * records a short closing clip of a bitmap supplied by the listener, and muxClips then appends
 * every clip's audio and video tracks into outputFile.
 */
package app.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;
import android.view.View;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoRecorder implements CameraControl, CameraView.PreviewFrameListener {
    private static final String TAG = CameraControl.class.getSimpleName();

    /**
     * Used only by getEstimatedSize, which adds width*height*12/100 bytes for the clip not yet
     * written; at 540x960 that is 518400*12/100 = 62208 bytes.
     */
    private static final int COMPRESSION_RATE = 12;
    private static final int KBPS = 1000;
    /**
     * 3,500,000 bits per second, passed to every recorder this class prepares.
     */
    private static final int BITRATE_HIGH = 3500 * KBPS;

    /**
     * Factor from preview-view pixels to encoder pixels, lowered in steps of 0.1 by setOutputPath.
     * Composite drawing and the JPEG sample size also read it, so it must be set before recording
     * starts.
     */
    private float scale = 1.0f;
    /**
     * Encoder frame rate. setOutputPath caps it at the profile's rate, and WatermarkTask writes
     * frameRate / 2 closing frames.
     */
    private int frameRate = 10;
    private int videoWidth;
    private int videoHeight;
    /**
     * Period of the capture, composite and watermark loops. The default 100 ms matches the default
     * 10 fps.
     */
    private int captureIntervalMs = 100;

    /**
     * Finished clip files in recording order. Each new clip is named after the list's current
     * size, so the clip at index n is always the cache file n.mp4, which muxClips relies on when
     * it deletes them.
     */
    private final List<String> clipPaths = new ArrayList<>();
    private CameraListener listener;
    private MediaRecorder mediaRecorder;
    /**
     * Set and cleared on the main thread and read by CompositeTask on the background thread, hence
     * volatile.
     */
    private volatile Surface surface;
    private boolean recording = false;
    /**
     * Set only by start(). isRecording reports true while this is set, so a paused session between
     * clips still counts as recording.
     */
    private boolean paused;
    private View previewView;
    private volatile Runnable compositeTask;
    private Runnable captureTask;
    private Runnable watermarkTask;
    private long recordStartTime;
    private String outputFile;
    private String outputPath;
    private Handler backgroundHandler;
    private final Handler mainHandler = new Handler();
    private volatile CameraView cameraView;
    /**
     * Tells muxClips whether to repeat the last clip; it is cleared when the listener returns no
     * closing bitmap.
     */
    private boolean needsPadding = true;
    private Bitmap watermarkBitmap;

    private int watermarkFrameCount;
    /**
     * Length of the raw frame the RenderScript allocations were last sized for; 0 means none have
     * been built yet.
     */
    private int lastDataLength = 0;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    /**
     * Throttles camera frames. A finished conversion clears it, onPreviewFrame then drops frames,
     * and each CompositeTask pass sets it again.
     */
    private volatile boolean canProcessFrame = true;
    /**
     * Newest converted camera frame together with the view geometry it was taken in, published
     * from the background thread.
     */
    private volatile CameraBitmapInfo lastCameraFrame;
    /**
     * Holds at most three preview snapshots, oldest first.
     */
    private final BitmapPool bitmapPool = new BitmapPool(3);

    private final Context context;
    private final int screenWidth;
    private final int statusBarHeight;
    private final RenderScript renderScript;
    private final ScriptIntrinsicYuvToRGB yuvToRgb;

    /**
     * Requires an Activity context, because the cast at the next step throws for any other
     * Context.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public VideoRecorder(final Context context) {
        this.context = context;

        // The top of the visible display frame is the status bar height; later draws subtract it
        // from on-screen y positions, since the encoder canvas starts below the status bar.
        final Rect rectangle = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        this.statusBarHeight = rectangle.top;

        // One RenderScript context and one YUV-to-RGB intrinsic serve every raw camera frame.
        this.renderScript = RenderScript.create(context);
        this.yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        Log.d(TAG, "Screen width is " + screenWidth);
    }

    private static boolean isBitmapUsable(final Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * A camera view counts as in preview only if it is open and at least as wide as the screen.
     * Then its frame is drawn alone and CaptureTask takes no snapshots; a narrower view is drawn
     * over the snapshot instead.
     */
    private boolean isPreviewVisible(final CameraView cameraView, final View previewView) {
        return cameraView != null
                && previewView != null
                && cameraView.isCameraOpened()
                && cameraView.getWidth() >= screenWidth;
    }

    /**
     * Starts the HandlerThread lazily and reuses it until muxClips or startPreview quits its
     * looper and nulls the field, after which the next call starts a fresh thread.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            final HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private RecordingInfo createRecordingInfo() {
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        final CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        // If no profile is returned, the fallback is 640x480 at 30 fps.
        final int cameraWidth = camcorderProfile != null ? camcorderProfile.videoFrameWidth : 640;
        final int cameraHeight = camcorderProfile != null ? camcorderProfile.videoFrameHeight : 480;
        final int cameraFrameRate = camcorderProfile != null ? camcorderProfile.videoFrameRate : 30;

        Log.d(TAG, "CamcorderProfile: cameraWidth = " + cameraWidth + ", cameraHeight = " + cameraHeight
                + ", cameraFrameRate = " + cameraFrameRate
                + ", isLandscape = " + isLandscape);

        if (!isLandscape) {
            return new RecordingInfo(cameraHeight, cameraWidth, cameraFrameRate);
        }
        return new RecordingInfo(cameraWidth, cameraHeight, cameraFrameRate);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean prepareRecorder(final boolean lastFrag) {
        // For the closing clip, the preview view is snapshotted once through its drawing cache,
        // scaled to the video size when scale is below 1, and handed to listener.processFrame. A
        // still-usable watermark from before is reused without a new snapshot.
        if (lastFrag && (watermarkBitmap == null || watermarkBitmap.isRecycled())) {
            previewView.setDrawingCacheEnabled(true);
            final Bitmap bitmap = (scale < 1.0f)
                    ? Bitmap.createScaledBitmap(previewView.getDrawingCache(), videoWidth, videoHeight, false)
                    : previewView.getDrawingCache().copy(previewView.getDrawingCache().getConfig(), true);
            watermarkBitmap = this.listener.processFrame(bitmap);
            previewView.setDrawingCacheEnabled(false);
            // With no closing bitmap, no closing clip is recorded: the clips made so far are muxed
            // at once without padding.
            if (watermarkBitmap == null) {
                needsPadding = false;

                muxClips();
                return true;
            } else {
                needsPadding = true;

            }
        }
        mediaRecorder = new MediaRecorder();
        Log.d(TAG, "MediaRecorder({}) created!", mediaRecorder);

        // Audio source and encoder are set only for normal clips. MediaRecorder needs sources set
        // before the output format and encoders after it, so these calls cannot be reordered
        // freely.
        if (!lastFrag) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (!lastFrag) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mediaRecorder.setVideoFrameRate(frameRate);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        mediaRecorder.setVideoEncodingBitRate(BITRATE_HIGH);
        // Any stale file at this index is deleted first so the recorder writes a fresh file.
        outputPath = context.getCacheDir() + "/" + clipPaths.size() + ".mp4";
        FileUtilsCompat.deleteQuietly(new File(outputPath));
        Log.d(TAG, "Write to " + outputPath);
        mediaRecorder.setOutputFile(outputPath);

        try {
            // recording turns true before prepare so stop paths see an active recorder; the catch
            // block turns it back off.
            recording = true;
            mediaRecorder.prepare();
            surface = mediaRecorder.getSurface();
            Log.d(TAG, "Surface({}) retrieved.", surface);
            mediaRecorder.start();
            recordStartTime = System.currentTimeMillis();

            // The composite pass is delayed by two intervals (200 ms at the default) so a snapshot
            // or camera frame can exist before its first pass.
            if (lastFrag) {
                watermarkTask = new WatermarkTask();
                mainHandler.post(watermarkTask);
            } else {
                captureTask = new CaptureTask();
                mainHandler.post(captureTask);
                getBackgroundHandler();
                compositeTask = new CompositeTask();
                backgroundHandler.postDelayed(compositeTask, captureIntervalMs * 2);
            }
            return true;
        } catch (final Throwable t) {
            Log.e(TAG, "startRecording: ", t);
            this.recording = false;
            surface = null;
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (this.listener != null) {
                this.listener.onOpened();
            }
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopCurrentRecording() {
        Log.d(TAG, "stopCurrentRecording");
        if (recording) {
            mainHandler.removeCallbacks(captureTask);
            captureTask = null;
            // Clearing the pool recycles every queued snapshot.
            bitmapPool.clear();

            mainHandler.removeCallbacks(watermarkTask);
            watermarkTask = null;

            backgroundHandler.removeCallbacks(compositeTask);
            compositeTask = null;

            try {
                mediaRecorder.stop();
                clipPaths.add(outputPath);
            } catch (final Throwable t) {
                Log.e(TAG, "Error when stop recorder.", t);
            } finally {
                surface = null;
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            recording = false;
            watermarkFrameCount = 0;
        }
    }

    @Override
    public void startPreview() {
        this.paused = false;
        if (recording) {
            // cancel capture task
            mainHandler.removeCallbacks(captureTask);
            captureTask = null;
            bitmapPool.clear();

            // cancel watermark task
            mainHandler.removeCallbacks(watermarkTask);
            watermarkTask = null;

            // cancel composite task
            backgroundHandler.removeCallbacks(compositeTask);
            compositeTask = null;

            clipPaths.clear();

            if (backgroundHandler != null) {
                // quitSafely lets messages already due run. A CompositeTask that then sees
                // backgroundHandler null stops rescheduling itself.
                backgroundHandler.getLooper().quitSafely();
                backgroundHandler = null;
            }

            // destroy recorder
            try {
                mediaRecorder.stop();
            } catch (final Throwable t) {
                Log.e(TAG, "Error when stop recorder.", t);
            } finally {
                surface = null;
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            recording = false;
            watermarkFrameCount = 0;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setOutputPath(final String path) {
        Log.d(TAG, "startRecording");

        if (path != null) {
            // calculate video size
            final RecordingInfo recordingInfo = createRecordingInfo();
            final int sourceWidth = previewView.getWidth();
            final int sourceHeight = previewView.getHeight();
            scale = 1.0f;

            // Together the two conditions require both preview sides to fit within the smaller
            // profile side. Example: a 1080x1920 preview against a 1080x1920 portrait profile
            // keeps stepping while 1920*scale exceeds 1080, ending near 0.5 and giving 540x960
            // after truncation and rounding odd sizes up.
            if (sourceWidth > recordingInfo.width
                    || sourceHeight > recordingInfo.height
                    || sourceHeight > recordingInfo.width
                    || sourceWidth > recordingInfo.height) {
                do {
                    scale -= 0.1f;
                } while (sourceWidth * scale > recordingInfo.width
                        || sourceHeight * scale > recordingInfo.height
                        || sourceWidth * scale > recordingInfo.height
                        || sourceHeight * scale > recordingInfo.width);
            }

            videoWidth = (int) (sourceWidth * scale);
            videoHeight = (int) (sourceHeight * scale);

            // round odd dimensions up to even
            if (videoWidth % 2 == 1) {
                videoWidth = videoWidth + 1;
            }
            if (videoHeight % 2 == 1) {
                videoHeight = videoHeight + 1;
            }

            // The rate is only ever lowered. A profile at 8 fps gives frameRate 8 and an interval
            // of 1000 / 8 = 125 ms by integer division.
            if (frameRate > recordingInfo.frameRate) {
                frameRate = recordingInfo.frameRate;
                captureIntervalMs = (int) (1000 / recordingInfo.frameRate);
            }

            Log.d(TAG, "Record parameters: mScale = " + scale + ", mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight + ", mFrameRate = " + frameRate);
            outputFile = path;
        }
        boolean hasFrame = prepareRecorder(false);
        if (path != null && hasFrame) {
            if (listener != null) {
                listener.onClosed();
            }
        }
    }

    @Override
    public void attachView(final CameraView view) {
        Log.d(TAG, "setCameraView: " + view);
        if (cameraView != view) {
            if (cameraView != null) {
                cameraView.setPreviewCallback(null);
            }
            lastCameraFrame = null;
            cameraView = view;
            if (cameraView != null) {
                cameraView.setPreviewCallback(this);
            }
        }
    }

    @Override
    public boolean isRecording() {
        return recording || paused;
    }

    @Override
    public void setPreviewView(final View view) {
        this.previewView = view;
    }

    @Override
    public void setListener(final CameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void stopRecording() {
        Log.d(TAG, "resumeRecording");

        paused = false;

        if (cameraView != null) {
            cameraView.setPreviewCallback(this);
        }

        setOutputPath(null);

        if (listener != null) {
            listener.onReady();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onPreviewFrame(final byte[] data, final int format, final int width, final int height, final int rotation) {
        if (!canProcessFrame) {
            return;
        }
        if (cameraView == null) {
            return;
        }
        final CameraBitmapInfo info = new CameraBitmapInfo(cameraView);

        if (recording && !paused) {
            // raw frames are converted with RenderScript
            if (format == 1) {
                // Allocations are rebuilt only when the frame's byte length changes: a 1-D byte
                // input sized to the data and an RGBA output of width x height.
                if (lastDataLength == 0 || lastDataLength != data.length) {
                    final Type.Builder yuvType = new Type.Builder(renderScript, Element.U8(renderScript))
                            .setX(data.length);
                    inputAllocation = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);

                    final Type.Builder rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                            .setX(width)
                            .setY(height);
                    outputAllocation = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT);
                    lastDataLength = data.length;
                }
            }

            // Conversion runs on the background thread, the same thread CompositeTask uses, so a
            // frame is never converted during a composite pass.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (format == 1) {
                        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        try {
                            inputAllocation.copyFrom(data);
                            yuvToRgb.setInput(inputAllocation);
                            yuvToRgb.forEach(outputAllocation);
                            outputAllocation.copyTo(bitmap);
                        } catch (final RSIllegalArgumentException ex) {
                            Log.e(TAG, "Error when convert.", ex);
                            // A failed conversion drops the frame and leaves canProcessFrame set,
                            // so the next frame is tried.
                            return;
                        }
                        info.set(bitmap, width, height, rotation);
                    } else {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the bounds.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        final int outWidth = options.outWidth;
                        final int outHeight = options.outHeight;

                        // The sample size is the truncated inverse of scale: 0.5 gives 2, 1.0
                        // gives 1, and about 0.7 gives 1. The expected size divides the bounds the
                        // same way, e.g. 1920 / 2 = 960.
                        final int sampleSize = (int) (1.0 / scale);
                        final BitmapFactory.Options finalOption = new BitmapFactory.Options();
                        finalOption.inSampleSize = sampleSize;

                        final int destWidth = outWidth / sampleSize;
                        final int destHeight = outHeight / sampleSize;
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, finalOption);
                        info.set(bitmap, destWidth, destHeight, rotation);
                    }
                    // Publishes the frame and blocks further conversions until CompositeTask sets
                    // canProcessFrame again.
                    lastCameraFrame = info;
                    canProcessFrame = false;
                }
            });
        }
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void start() {
        Log.d(TAG, "pauseRecording");
        paused = true;

        if (cameraView != null) {
            cameraView.setPreviewCallback(null);
        }

        stopCurrentRecording();

        if (listener != null) {
            listener.onPaused();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stop() {
        Log.d(TAG, "stopRecording");

        paused = false;

        stopCurrentRecording();
        prepareRecorder(true);
    }

    /**
     * Joins every clip into outputFile with mp4parser, deletes the clip files, empties clipPaths
     * and quits the background thread on both success and IOException. With no clips it reports
     * onSaved(null, 0).
     */
    private void muxClips() {
        if (clipPaths.size() <= 0) {
            listener.onSaved(null, 0);
            Log.e(TAG, "mVideoClips.size() <=0");
            return;
        }
        // The last recorded clip, normally the closing clip, is listed five more times so it plays
        // six times in a row.
        if (needsPadding) {
            // pad by repeating the last clip
            final String lastClipFile = clipPaths.get(clipPaths.size() - 1);
            for (int i = 0; i < 5; i++) {
                clipPaths.add(lastClipFile);
            }
            getEstimatedSize();
        }
        try {
            final List<Movie> clips = new ArrayList<Movie>(clipPaths.size());
            for (final String videopath : clipPaths) {
                clips.add(MovieCreator.build(videopath));
            }
            final List<Track> videoTracks = new LinkedList<Track>();
            final List<Track> audioTracks = new LinkedList<Track>();
            for (final Movie m : clips) {
                for (final Track t : m.getTracks()) {
                    // Tracks are sorted by their MP4 handler type. All sound tracks are appended
                    // into one track and all video tracks into another, and the video-only closing
                    // clip adds nothing to the audio track.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }
            final Movie result = new Movie();
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
            }
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
            }
            final DefaultMp4Builder builder = new DefaultMp4Builder();
            // The output is a fragmented MP4 with fragments of about two seconds.
            builder.setFragmenter(new com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl(2.0));
            final Container container = builder.build(result);
            try (final RandomAccessFile file = new RandomAccessFile(outputFile, "rw");
                 final FileChannel fc = file.getChannel()) {
                Log.d(TAG, "Write to " + outputFile);
                // Truncating first keeps no bytes left over from a longer earlier file at this
                // path.
                file.setLength(0);
                container.writeContainer(fc);
            }

            // Files are deleted by index rather than by stored path, which works because clip n
            // was written as n.mp4.
            for (int i = 0; i < clipPaths.size(); i++) {
                final String path = context.getCacheDir() + "/" + i + ".mp4";
                FileUtilsCompat.deleteQuietly(new File(path));
            }
            clipPaths.clear();
            listener.onSaved(outputFile, recordStartTime);
        } catch (final IOException e) {
            Log.e(TAG, "Error when build audio track", e);
            for (int i = 0; i < clipPaths.size(); i++) {
                FileUtilsCompat.deleteQuietly(new File(context.getCacheDir() + "/" + i + ".mp4"));
            }
            clipPaths.clear();
            if (listener != null) {
                listener.onOpened();
            }
        }
        if (backgroundHandler != null) {
            backgroundHandler.getLooper().quitSafely();
            backgroundHandler = null;
        }
    }

    @Override
    public long getEstimatedSize() {
        long bytes = 0;
        for (final String path : clipPaths) {
            final File file = new File(path);
            if (file.exists()) {
                bytes += file.length();
            }
        }
        if (recording) {
            final File file = new File(outputPath);
            if (file.exists()) {
                bytes += file.length();
            }
        }
        bytes += (videoHeight * videoWidth * (long) COMPRESSION_RATE / 100);
        return bytes;
    }

    /**
     * Encoder limits from the camcorder profile, already turned to the screen's orientation.
     */
    private static final class RecordingInfo {
        final int width;
        final int height;
        final int frameRate;

        RecordingInfo(final int width, final int height, final int frameRate) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }

        @Override
        public String toString() {
            return "RecordingInfo{" +
                    "width=" + width +
                    ", height=" + height +
                    ", frameRate=" + frameRate +
                    '}';
        }
    }

    /**
     * Runs on the main thread because it reads the view's drawing cache. It snapshots the preview
     * view only when the camera is not shown at full width, and pushes the copy into the pool,
     * which recycles the oldest beyond three.
     */
    private class CaptureTask implements Runnable {
        @Override
        public void run() {
            final long start = SystemClock.uptimeMillis();

            if (!isPreviewVisible(cameraView, previewView)) {
                if (previewView == null) {
                    Log.w(TAG, "Skip to capture: view is null");
                } else {
                    previewView.setDrawingCacheEnabled(true);
                    final Bitmap preview = previewView.getDrawingCache();
                    final Bitmap bitmap = preview.copy(preview.getConfig(), true);
                    previewView.setDrawingCacheEnabled(false);
                    bitmapPool.exchange(bitmap);
                }
            }

            // Keeps a fixed period: a 30 ms capture is followed by a 70 ms wait at the default
            // interval, and an overrun reposts at once.
            final long duration = SystemClock.uptimeMillis() - start;
            if (duration > captureIntervalMs) {
                mainHandler.post(captureTask);
            } else {
                mainHandler.postDelayed(captureTask, captureIntervalMs - duration);
            }
        }
    }

    /**
     * One composite pass per run. The do-while(false) lets each break skip straight to the
     * reschedule, and the same instance reposts itself while backgroundHandler is non-null.
     */
    private class CompositeTask implements Runnable {
        private Bitmap lastBitmap = null;
        /**
         * Counts consecutive lock or post failures, reset by a successful post. On the fourth in a
         * row, onOpened is called and the task stops rescheduling.
         */
        private int errorCount = 0;

        @Override
        public void run() {
            final long start = SystemClock.uptimeMillis();

            do {
                if (!canComposite()) {
                    Log.i(TAG, "Do NOT composite, isPaused:" + isPaused() + ", mBgHandler:" + backgroundHandler + ", surfaceValid:" + isSurfaceValid());
                    break;
                }

                final boolean hasDisplayedCapture = isBitmapUsable(bitmapPool.peek()) || isBitmapUsable(lastBitmap);
                final boolean hasCameraBitmap = hasCameraBitmap(lastCameraFrame);
                final boolean cameraInPreview = lastCameraFrame != null ? lastCameraFrame.inPreview : false;

                // With no usable snapshot, the pass is skipped when there is no camera bitmap or
                // when that frame was taken at full width. Otherwise it goes on to draw.
                if (hasDisplayedCapture) {
                    // valid capture bitmap
                } else {
                    if (!hasCameraBitmap) {
                        // no data to draw
                        Log.d(TAG, "Skip to composite: no data");
                        break;
                    } else {
                        if (!cameraInPreview) {
                            // camera frame only
                        } else {
                            // no captured frame
                            Log.d(TAG, "Skip to composite: no capture data");
                            break;
                        }
                    }
                }

                final Canvas canvas;
                try {
                    canvas = surface.lockCanvas(null);
                } catch (final Exception ex) {
                    ++errorCount;
                    Log.e(TAG, "lockCanvas error, surface=" + surface, ex);
                    break;
                }

                // Clears to transparent before drawing so nothing from an earlier frame remains.
                canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                // A full-width camera frame is drawn alone. Otherwise the snapshot is drawn first
                // and any camera frame is laid over it.
                if (hasCameraBitmap && cameraInPreview) {
                    draw1(canvas);
                } else {
                    draw(canvas);
                    if (hasCameraBitmap) {
                        draw1(canvas);
                    }
                }

                // Checked again because the main thread may pause the session or clear the surface
                // while drawing runs. In that case the canvas is not posted.
                if (!canComposite()) {
                    Log.i(TAG, "Do NOT unlockCanvasAndPost, isPaused:" + isPaused() + ", mBgHandler:" + backgroundHandler + ", surfaceValid:" + isSurfaceValid());
                } else {
                    try {
                        surface.unlockCanvasAndPost(canvas);
                        errorCount = 0;
                    } catch (final Exception ex) {
                        ++errorCount;
                        Log.e(TAG, "unlockCanvasAndPost error, surface=" + surface, ex);
                    }
                }
            } while (false);

            // Set again after every pass, skipped or not, so the next camera frame gets converted.
            canProcessFrame = true;

            if (errorCount > 3) {
                Log.w(TAG, "Too many errors, stop!");
                if (listener != null) {
                    listener.onOpened();
                }
                return;
            }

            final long duration = SystemClock.uptimeMillis() - start;
            // A null handler means the session has ended. Unlike CaptureTask, the delay here is
            // always the full interval.
            if (backgroundHandler == null) {
                Log.d(TAG, "Stop to composite video frame");
            } else if (duration > captureIntervalMs) {
                backgroundHandler.post(compositeTask);
            } else {
                backgroundHandler.postDelayed(compositeTask, captureIntervalMs);
            }
        }

        private boolean canComposite() {
            return !isPaused() && backgroundHandler != null && isSurfaceValid();
        }

        private boolean isSurfaceValid() {
            // The volatile field is read once so the null check and isValid apply to the same
            // Surface.
            final Surface current = surface;
            return current != null && current.isValid();
        }

        private boolean hasCameraBitmap(final CameraBitmapInfo cameraBitmap) {
            return cameraBitmap != null && isBitmapUsable(cameraBitmap.bitmap);
        }

        /**
         * Draws the camera frame at the camera view's on-screen position, scaled by scale and
         * moved up by the status bar height. It crops the frame to fill the view, turns it about
         * the view centre, and mirrors it about that centre when facing equals 1.
         */
        private void draw1(final Canvas canvas) {
            final CameraBitmapInfo cameraBitmap = lastCameraFrame;
            if (hasCameraBitmap(cameraBitmap)) {
                final Bitmap bitmap = cameraBitmap.bitmap;
                final int viewHeight = cameraBitmap.viewHeight;
                final int viewWidth = cameraBitmap.viewWidth;
                final int facing = cameraBitmap.facing;
                int bitmapHeight = cameraBitmap.bitmapHeight;
                int bitmapWidth = cameraBitmap.bitmapWidth;
                final int rotate = cameraBitmap.rotation;
                final int[] viewPosition = cameraBitmap.viewPosition;

                // For a rotation of 90 or 270, width and height are swapped so the crop is
                // computed in the view's orientation.
                boolean rotated = rotate % 180 != 0;
                // swap the width and height in case the image rotated
                if (rotated) {
                    final int temp = bitmapWidth;
                    bitmapWidth = bitmapHeight;
                    bitmapHeight = temp;
                }

                canvas.save();

                if (rotate != 0) {
                    canvas.rotate(rotate, (viewPosition[0] + viewWidth / 2) * scale, (viewPosition[1] - statusBarHeight + viewHeight / 2) * scale);
                }

                if (1 == facing) {
                    canvas.scale(-1, 1, (viewPosition[0] + viewWidth / 2) * scale, 0);
                }

                // The larger ratio makes the bitmap cover the view, and the overflowing side is
                // cropped equally on both ends. Example: view 1080x1440, swapped bitmap 1080x1920:
                // widthScale 1.0, heightScale 0.75, so topOffset = (1920 - 1440) / 2 = 240.
                final float widthScale = viewWidth / (float) bitmapWidth;
                final float heightScale = viewHeight / (float) bitmapHeight;
                final float maxScale = Math.max(widthScale, heightScale);
                final int leftOffset = (maxScale != widthScale) ? (int) (((float) bitmapWidth - viewWidth / maxScale) / 2.0f) : 0;
                final int topOffset = (maxScale != heightScale) ? (int) (((float) bitmapHeight - viewHeight / maxScale) / 2.0f) : 0;
                final int xStart = (int) (viewPosition[0] * scale);
                final int yStart = (int) ((viewPosition[1] - statusBarHeight) * scale);

                final Rect srcRect;
                final Rect destRect;
                if (!rotated) {
                    srcRect = new Rect(leftOffset, topOffset, bitmapWidth - leftOffset, bitmapHeight - topOffset);
                    final int xEnd = (int) (xStart + viewWidth * scale);
                    final int yEnd = (int) (yStart + viewHeight * scale);
                    destRect = new Rect(xStart, yStart, xEnd, yEnd);
                } else {
                    // When rotated, the source rect maps back to unrotated bitmap axes, and the
                    // destination is the view-sized rect swapped about its own centre. Continuing
                    // at scale 0.5: offset = (1440 - 1080) * 0.5 / 2 = 90, giving a 720x540 rect
                    // centred like the 540x720 view, which the canvas rotation turns into place.
                    final int offset = (int) ((viewHeight - viewWidth) * scale / 2.0f);
                    srcRect = new Rect(topOffset, leftOffset, bitmapHeight - topOffset, bitmapWidth - leftOffset);
                    final int xEnd = (int) (xStart - offset + viewHeight * scale);
                    final int yEnd = (int) (yStart + offset + viewWidth * scale);
                    destRect = new Rect(xStart - offset, yStart + offset, xEnd, yEnd);
                }

                canvas.drawBitmap(bitmap, srcRect, destRect, null);

                canvas.restore();
            } else {
                Log.d(TAG, "SHOULD NOT BE HERE, cameraBitmap = " + cameraBitmap);
            }
        }

        /**
         * Takes the oldest queued snapshot, recycles the previous one and keeps the new one. With
         * an empty pool the last snapshot is drawn again, scaled from view pixels to encoder
         * pixels at the origin.
         */
        private void draw(final Canvas canvas) {
            final Bitmap bitmap = bitmapPool.take();
            if (isBitmapUsable(bitmap)) {
                if (isBitmapUsable(lastBitmap)) {
                    lastBitmap.recycle();
                }
                lastBitmap = bitmap;
            }
            if (!isBitmapUsable(lastBitmap)) {
                Log.e(TAG, "SHOULD NOT BE HERE! No capture to draw");
            } else {
                canvas.save();
                canvas.scale(scale, scale);
                canvas.drawBitmap(lastBitmap, 0, 0, null);
                canvas.restore();
            }
        }
    }

    /**
     * View geometry and inPreview are fixed at construction on the preview-callback thread. The
     * bitmap and its size are filled in later on the background thread through set.
     */
    private class CameraBitmapInfo {
        private final int viewWidth;
        private final int viewHeight;
        private final int[] viewPosition = new int[2];

        private int bitmapWidth;
        private int bitmapHeight;
        private int rotation;
        private Bitmap bitmap;
        private final int facing;
        private boolean inPreview;

        CameraBitmapInfo(final CameraView cameraView) {
            this.inPreview = isPreviewVisible(cameraView, previewView);
            this.facing = cameraView.getFacing();
            this.viewHeight = cameraView.getHeight();
            this.viewWidth = cameraView.getWidth();
            cameraView.getLocationOnScreen(viewPosition);
        }

        void set(final Bitmap bitmap, final int bitmapWidth, final int bitmapHeight, final int rotation) {
            this.bitmap = bitmap;
            this.bitmapWidth = bitmapWidth;
            this.bitmapHeight = bitmapHeight;
            this.rotation = rotation;
        }

        @Override
        public String toString() {
            return "CameraBitmapInfo=[" +
                    "bitmap=" + bitmap +
                    ", bitmapHeight=" + bitmapHeight +
                    ", bitmapWidth=" + bitmapWidth +
                    ", rotate=" + rotation +
                    ", viewHeight=" + viewHeight +
                    ", viewWidth=" + viewWidth +
                    ", viewPosition=" + viewPosition[0] + "-" + viewPosition[1] +
                    ", facing=" + facing +
                    ']';
        }
    }

    /**
     * Bounded FIFO of snapshots shared by the main thread, which offers, and the background
     * thread, which polls, hence the concurrent queue.
     */
    private static class BitmapPool {
        private final ConcurrentLinkedQueue<Bitmap> pool = new ConcurrentLinkedQueue<Bitmap>();
        private int maxSize;

        BitmapPool(final int capacity) {
            this.maxSize = capacity;
        }

        private void recycleBitmap(final Bitmap bitmap) {
            if (isBitmapUsable(bitmap)) {
                bitmap.recycle();
            }
        }

        /**
         * Adds the newest bitmap and, when at capacity, evicts and recycles the oldest. The
         * returned bitmap is already recycled.
         */
        public Bitmap exchange(final Bitmap bitmap) {
            Bitmap oldBitmap = null;
            if (pool.size() >= maxSize) {
                final Bitmap sinkBitmap = pool.poll();
                oldBitmap = sinkBitmap;
            }
            pool.offer(bitmap);
            recycleBitmap(oldBitmap);
            return oldBitmap;
        }

        /**
         * Polls and recycles until the queue returns null.
         */
        public void clear() {
            Bitmap bitmap;
            do {
                bitmap = pool.poll();
                recycleBitmap(bitmap);
            } while (bitmap != null);
        }

        public Bitmap peek() {
            return pool.peek();
        }

        /**
         * Removes the head without recycling it, so the caller then owns that bitmap.
         */
        public Bitmap take() {
            return pool.poll();
        }
    }

    /**
     * Runs on the main thread, drawing the closing bitmap full frame once per interval. After
     * frameRate / 2 frames, e.g. 5 frames over about half a second at 10 fps, or at once if there
     * is no bitmap, it recycles the bitmap, finishes the clip and muxes. Recycling means the next
     * stop() takes a new snapshot.
     */
    private class WatermarkTask implements Runnable {
        @Override
        public void run() {
            if (watermarkBitmap != null) {
                final Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(watermarkBitmap, 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
                ++watermarkFrameCount;
            } else {
                Log.w(TAG, "No watermark");
            }

            if (watermarkFrameCount < frameRate / 2 && watermarkBitmap != null) {
                mainHandler.postDelayed(watermarkTask, captureIntervalMs);
            } else {
                if (isBitmapUsable(watermarkBitmap)) {
                    watermarkBitmap.recycle();
                }
                stopCurrentRecording();
                muxClips();
            }
        }
    }
}

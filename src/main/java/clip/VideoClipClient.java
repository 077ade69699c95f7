/*
 * Records a session as numbered MP4 clips in the app cache directory and joins them into one file
 * at outputPath. Screen clips come from the external RecordService, and a closing clip repeats a
 * watermark bitmap drawn onto a MediaRecorder input Surface. setPreviewView and setListener must
 * come before setOutputPath, which sizes the video from the preview view and starts the first
 * clip. start() pauses and stopRecording() resumes. stop() closes the current clip, records the
 * watermark clip and then merges. videoClips, currentClipPath and recording are shared by every
 * step; clip file names come from the list size.
 */
package clip;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import app.camera.CameraControl;
import app.camera.CameraControl.CameraListener;

public class VideoClipClient implements CameraControl {
    private final static String TAG = "VideoClipClientImpl";

    private final int cameraId;
    private int videoWidth;
    private int videoHeight;
    /**
     * Default capture rate, lowered in setOutputPath only when the camcorder profile reports less
     * than 10.
     */
    private int frameRate = 10;
    /**
     * Factor applied to the preview view size to get the encoded size; reset to 1.0 on each sizing
     * pass.
     */
    private float scale = 1.0f;
    private List<String> videoClips = new ArrayList<>();
    private String currentClipPath;
    private CameraListener listener;
    private boolean recording = false;
    private boolean paused;
    private long startTime;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs
     * this object; watermarkTask runs there.
     */
    private Handler handler = new Handler();
    private Runnable watermarkTask;
    private Surface surface;
    private MediaRecorder recorder;
    private int frameCount;
    private String outputPath;
    /**
     * Starts true and is recomputed from listener.processFrame whenever a new watermark bitmap is
     * needed; mergeClips reads it to decide whether to pad the last clip.
     */
    private boolean hasWatermark = true;
    /**
     * Recycled after the watermark clip is written, so the next stop() asks the listener for a
     * fresh one.
     */
    private Bitmap watermark;
    private RecordService recordService;
    private Context context;
    private View previewView;

    public VideoClipClient(Context context, int cameraId) {
        this.context = context;
        this.cameraId = cameraId;
    }

    @TargetApi(21)
    private boolean recordNow(boolean isForWaterMark) {
        boolean success = true;
        Log.i(TAG, "recordNow: isForWaterMark={}", isForWaterMark);

        if (isForWaterMark) {
            try {
                recordWatermark();
            } catch (IOException e) {
                Log.e(TAG, "recordWaterMark: ", e);
                success = false;
                if (recorder != null) {
                    recorder.reset();
                    recorder.release();
                    recorder = null;
                }
            }
        } else {
            try {
                recordScreen();
            } catch (IllegalStateException e) {
                Log.e(TAG, "recordScreen: ", e);
                success = false;
            }
        }
        Log.i(TAG, "recordNow: success={}", success);

        if (!success) {
            if (listener != null) {
                listener.onError();
            }
        }
        return success;
    }

    /**
     * Concatenates every clip in videoClips with mp4parser, writes the result to outputPath and
     * reports it through onSaved; the listener must be set because the empty case calls it
     * unchecked. On IOException the clip files are removed and onError is reported instead.
     */
    private void mergeClips() {
        try {
            if (videoClips.size() <= 0) {
                listener.onSaved(null, 0);
                Log.e(TAG, "mVideoClips.size() <=0");

                return;
            }

            // The watermark clip is the last entry; adding it five more times makes it appear six
            // times in a row at the end of the output.
            if (hasWatermark) {
                // Add more frames of the last video clip.
                String lastClip = videoClips.get(videoClips.size() - 1);
                for (int i = 0; i < 5; i++) {
                    videoClips.add(lastClip);
                }
            }

            List<Movie> movies = new ArrayList<>(videoClips.size());
            for (String path : videoClips) {
                Log.i(TAG, "doneRecording: url={}", path);
                movies.add(com.googlecode.mp4parser.authoring.container.mp4.MovieCreator.build(path));
            }

            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();

            // Sorts tracks by handler type so all audio ("soun") and all video ("vide") are each
            // appended in clip order; tracks of any other type are dropped.
            for (Movie m : movies) {
                for (Track t : m.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

            if (!audioTracks.isEmpty()) {
                Track[] tracks = new Track[audioTracks.size()];
                result.addTrack(new com.googlecode.mp4parser.authoring.tracks.AppendTrack(audioTracks.toArray(tracks)));
            }
            if (!videoTracks.isEmpty()) {
                Track[] tracks = new Track[videoTracks.size()];
                result.addTrack(new com.googlecode.mp4parser.authoring.tracks.AppendTrack(videoTracks.toArray(tracks)));
            }

            DefaultMp4Builder builder = new DefaultMp4Builder();
            // Sets a fragmenter with a fragment length of 2.0 for the built container.
            builder.setFragmenter(new com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl(2.0));
            com.coremedia.iso.boxes.Container mp4 = builder.build(result);

            try (RandomAccessFile mp4File = new RandomAccessFile(outputPath, "rw");
                 FileChannel fc = mp4File.getChannel()) {
                Log.d(TAG, "Write to " + outputPath);
                // Truncates any earlier file at outputPath so no bytes from a longer previous file
                // remain after the new container.
                mp4File.setLength(0);
                mp4.writeContainer(fc);
            }

            // Clip files are named by list index, so this removes cache files 0.mp4 upward, one
            // per list entry.
            for (int i = 0; i < videoClips.size(); i++) {
                String fileName = getCacheDirPath() + "/" + i + ".mp4";
                File clipFile = new File(fileName);
                FileUtilsCompat.deleteQuietly(clipFile);
            }
            videoClips.clear();

            listener.onSaved(outputPath, startTime);
        } catch (IOException e) {
            Log.e(TAG, "Error when build audio track", e);
            for (int i = 0; i < videoClips.size(); i++) {
                FileUtilsCompat.deleteQuietly(new File(getCacheDirPath() + "/" + i + ".mp4"));
            }
            videoClips.clear();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Returns a frame from near the end of the newest clip, or null when there is no clip or
     * extraction throws. Duration comes back in milliseconds and getFrameAtTime takes
     * microseconds. For example, 3500 ms gives t = 3.5 and a first try at 3,500,000 µs, then 2.5
     * s, 1.5 s and 0.5 s. At -0.5 s it falls back to the no-argument getFrameAtTime.
     */
    private Bitmap getLastFrame() {
        if (videoClips == null || videoClips.isEmpty()) {
            Log.w(TAG, "getLastFrame: no recorded video list!");
            return null;
        }
        int count = videoClips.size();
        String clipPath = videoClips.get(count - 1);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(clipPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long d = 0;
            try {
                // If the duration is missing or not a number, d stays 0 and the search starts at
                // time zero.
                d = Long.parseLong(duration);
            } catch (NumberFormatException e) {
                Log.w(TAG, "", e);
            }
            float t = (float) d / 1000;
            Bitmap bitmap = retriever.getFrameAtTime((int) (t * 1000 * 1000));
            // Step back one second at a time until a frame is found.
            while (true) {
                if (bitmap != null) {
                    return bitmap;
                }
                t = t - 1;
                bitmap = retriever.getFrameAtTime((int) (t * 1000 * 1000));
                if (t <= 0 && bitmap == null) {
                    return retriever.getFrameAtTime();
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "caught exception", ex);
        } finally {
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    retriever.release();
                } else {
                    retriever.release();
                }
            } catch (IOException e) {
                Log.w(TAG, "", e);
            }
        }
        return null;
    }

    private String getCacheDirPath() {
        return context.getCacheDir().getPath();
    }

    @TargetApi(17)
    private RecordingInfo createRecordingInfo() {
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        int cameraWidth = profile != null ? profile.videoFrameWidth : 640;
        int cameraHeight = profile != null ? profile.videoFrameHeight : 480;
        int cameraFrameRate = profile != null ? profile.videoFrameRate : 30;
        Log.d(TAG, "CamcorderProfile: cameraWidth = " + cameraWidth +
                ", cameraHeight = " + cameraHeight +
                ", cameraFrameRate = " + cameraFrameRate +
                ", isLandscape = " + isLandscape);

        if (!isLandscape) {
            // Portrait mode now.
            return new RecordingInfo(cameraHeight, cameraWidth, cameraFrameRate);
        }
        // Landscape mode.
        return new RecordingInfo(cameraWidth, cameraHeight, cameraFrameRate);
    }

    /**
     * Throws IllegalStateException when no RecordService has been set; recordNow turns that into a
     * failure result.
     */
    private void recordScreen() {
        if (recordService == null) {
            throw new IllegalStateException("Record service is not started!");
        }
        // Names the clip after the current list size, so the clips become 0.mp4, 1.mp4 and so on
        // in recording order; any stale file with that name is deleted first.
        currentClipPath = getCacheDirPath() + "/" + videoClips.size() + ".mp4";
        FileUtilsCompat.deleteQuietly(new File(currentClipPath));

        recordService.setConfig(videoWidth, videoHeight, context.getResources().getDisplayMetrics().densityDpi, frameRate);
        recordService.startRecord(currentClipPath);
        recording = true;
    }

    @TargetApi(21)
    private void recordWatermark() throws IOException {
        if (watermark == null || watermark.isRecycled()) {
            Bitmap lastFrame = getLastFrame();
            if (lastFrame == null) {
                Log.w(TAG, "recordWaterMark: create an empty bitmap!");
                lastFrame = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                lastFrame.eraseColor(Color.TRANSPARENT);
            }
            watermark = listener.processFrame(lastFrame);
            hasWatermark = watermark != null;
        }

        Log.i(TAG, "recordWaterMark: mHasWaterMark={}", hasWatermark);

        if (!hasWatermark) {
            mergeClips();
            return;
        }

        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoFrameRate(frameRate);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(videoWidth, videoHeight);
        recorder.setVideoEncodingBitRate(500000);

        currentClipPath = getCacheDirPath() + "/" + videoClips.size() + ".mp4";
        FileUtilsCompat.deleteQuietly(new File(currentClipPath));

        Log.d(TAG, "Write to " + currentClipPath);
        recorder.setOutputFile(currentClipPath);
        recorder.prepare();

        // The surface is fetched after prepare() and before start(); watermarkTask draws onto it.
        surface = recorder.getSurface();
        recorder.start();

        startTime = System.currentTimeMillis();
        recording = true;

        watermarkTask = new Runnable() {
            @Override
            public void run() {
                ++frameCount;
                if (watermark != null) {
                    Log.d(TAG, "watermark is created");
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawBitmap(watermark, 0, 0, null);
                    surface.unlockCanvasAndPost(canvas);
                }
                // Draw the watermark for about half a second, then finish and merge.
                if (frameCount < frameRate / 2) {
                    handler.postDelayed(watermarkTask, 1000 / frameRate);
                } else {
                    try {
                        if (recorder != null) {
                            recorder.stop();
                        }
                    } catch (Throwable th) {
                        Log.e(TAG, "Error when stop recorder.", th);
                    } finally {
                        if (recorder != null) {
                            recorder.reset();
                            recorder.release();
                            recorder = null;
                        }
                    }
                    if (watermark != null && !watermark.isRecycled()) {
                        watermark.recycle();
                    }
                    // finishClip must run before mergeClips so that the watermark clip path is in
                    // videoClips when the merge pads and joins them.
                    finishClip();
                    mergeClips();
                }
            }
        };
        handler.post(watermarkTask);
    }

    @TargetApi(21)
    private void finishClip() {
        if (recording) {
            handler.removeCallbacks(watermarkTask);
            watermarkTask = null;
            if (recordService != null) {
                recordService.stopRecord();
            }
            videoClips.add(currentClipPath);
            recording = false;
            frameCount = 0;
        }
    }

    @Override
    public void startPreview() {
        //do nothing
    }

    @TargetApi(21)
    @Override
    public void setOutputPath(String path) {
        // Sizing runs only for a non-null path; setOutputPath(null) starts another screen clip
        // with the existing size and output path and skips onClosed.
        if (path != null) {
            RecordingInfo info = createRecordingInfo();
            int width = previewView.getWidth();
            int height = previewView.getHeight();
            scale = 1.0f;
            // Lowers scale by 0.1 until both dimensions fit within the smaller profile dimension.
            // For example, a 1080x2000 preview against 1080x1920 needs 2000·s ≤ 1080, which takes
            // about five steps to reach s ≈ 0.5. That gives roughly 540x1000.
            if (width > info.width || height > info.height || height > info.width || width > info.height) {
                do {
                    scale -= 0.1f;
                } while ((width * scale > info.width || height * scale > info.height || (width * scale) > info.height || (height * scale) > info.width));
            }
            videoWidth = (int) (scale * width);
            videoHeight = (int) (scale * height);

            // Rounds odd dimensions up to even values before they reach the encoder.
            if ((videoWidth % 2) == 1) {
                videoWidth += 1;
            }
            if ((videoHeight % 2) == 1) {
                videoHeight += 1;
            }
            if (frameRate > info.frameRate) {
                do {
                    frameRate--;
                } while (frameRate > info.frameRate);
            }
            Log.d(TAG, "Record parameters: mScale = " + scale +
                    ", mVideoWidth = " + videoWidth +
                    ", mVideoHeight = " + videoHeight +
                    ", mFrameRate = " + frameRate);
            this.outputPath = path;
        }
        boolean success = recordNow(false);
        if ((path == null) || !success) {
            return;
        }
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void attachView(CameraView cameraView) {
        //do nothing
    }

    @Override
    public boolean isRecording() {
        // A paused session still counts as recording.
        return recording || paused;
    }

    @Override
    public void setPreviewView(View previewView) {
        this.previewView = previewView;
    }

    @Override
    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void stopRecording() {
        paused = false;
        if (Build.VERSION.SDK_INT >= 24) {
            if (recordService != null) {
                recordService.resumeRecording();
            }
        } else {
            setOutputPath(null);
        }
        if (listener != null) {
            listener.onReady();
        }
    }

    public void setRecordService(RecordService recordService) {
        this.recordService = recordService;
    }

    @Override
    public void start() {
        paused = true;
        if (Build.VERSION.SDK_INT >= 24) {
            if (recordService != null) {
                recordService.pauseRecording();
            }
        } else {
            finishClip();
        }
        if (listener != null) {
            listener.onPaused();
        }
    }

    @TargetApi(21)
    @Override
    public void stop() {
        // Closes the screen clip before the watermark clip is started, so the last frame is read
        // from a finished file.
        paused = false;
        finishClip();
        recordNow(true);
    }

    @Override
    public long getEstimatedSize() {
        long length = 0;
        for (String clip : videoClips) {
            File file = new File(clip);
            if (file.exists()) {
                length += file.length();
            }
        }
        if (recording) {
            File file = new File(currentClipPath);
            if (file.exists()) {
                length += file.length();
            }
        }
        return length + (videoWidth * videoHeight * 12L / 100L);
    }

    /**
     * Holds the size and frame rate from the camcorder profile, already oriented for the current
     * screen orientation.
     */
    final static class RecordingInfo {
        final int width;
        final int height;
        final int frameRate;

        RecordingInfo(int width, int height, int frameRate) {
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
}

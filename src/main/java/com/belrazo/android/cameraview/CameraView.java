/*
 * Shows the camera preview in a TextureView child and drives android.hardware.Camera through it.
 * start() can be called before the texture exists: it records startRequested, and
 * onSurfaceTextureAvailable calls it again once the surface appears. Facing, flash and the frame
 * listener are kept in fields and applied again each time a camera is opened. Frames go to the
 * single PreviewFrameListener either continuously or one per resumePreview() call. Open, close and
 * picture events go to every CameraListener. All camera work runs on the main thread, apart from
 * what the Camera callbacks do on their own.
 */
package com.belrazo.android.cameraview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Camera preview view (the camera the scan, clip and page-detail screens show): a TextureView
 * fed by the device camera (android.hardware.Camera), with the facing and flash chosen by the
 * screen, preview frames handed to one frame listener, still pictures, and open/close/picture
 * events to any number of {@link CameraListener}s.
 */
@SuppressWarnings("deprecation")
public class CameraView extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * Log tag for the messages below.
     */
    private static final String TAG = "CameraView";

    /**
     * Uses the Camera.CameraInfo facing values, so findCamera can compare them directly with
     * info.facing.
     */
    public static final int FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Flash choices of setFlash, mapped to Camera.Parameters flash modes in applyFlash; any other
     * value counts as off.
     */
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;
    public static final int FLASH_AUTO = 3;

    /**
     * Open, close and picture events of the camera.
     */
    public interface CameraListener {
        void onCameraOpened(CameraView view);

        void onCameraClosed(CameraView view);

        void onPictureTaken(CameraView view, byte[] data);
    }

    /**
     * Preview frames (NV21). The view calls onPreviewFrame; a listener implements the name it
     * uses: onDataAvailable gets 1 as the camera type (the camera API the frame comes from).
     */
    public interface PreviewFrameListener {
        /**
         * Drops format, so an implementation that only overrides onDataAvailable still gets every
         * frame with camera type 1.
         */
        default void onPreviewFrame(byte[] data, int format, int width, int height, int rotation) {
            onDataAvailable(data, 1, width, height, rotation);
        }

        default void onDataAvailable(@Nullable byte[] data, int camera, int width, int height, int displayOrientation) {
        }
    }

    private final TextureView textureView;
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being sent to the
     * list.
     */
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Used to defer start() from the surface callback until after that callback has returned.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private int facing = FACING_BACK;
    private int flash = FLASH_OFF;
    /**
     * Computed when the camera opens and sent with each frame as its rotation; it is not updated
     * when the device turns.
     */
    private int displayOrientation;
    /**
     * Set by start() and cleared by stop(); it lets a surface that appears later open the camera
     * that was asked for.
     */
    private boolean startRequested;
    private PreviewFrameListener frameListener;
    /** One frame per request: the listener asks for the next one with resumePreview(). */
    private boolean manualFrames;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addCameraListener(CameraListener listener) {
        // Null and duplicates are ignored, so adding the same listener twice still gives one event
        // per listener.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Another name for addCameraListener.
     */
    public void addCallback(CameraListener listener) {
        addCameraListener(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        listeners.remove(listener);
    }

    /**
     * The one listener that receives preview frames (null stops the frames).
     */
    public void setPreviewCallback(PreviewFrameListener listener) {
        // Cleared before applyPreviewCallback, so the listener is registered as a continuous
        // callback.
        manualFrames = false;
        frameListener = listener;
        applyPreviewCallback();
    }

    /**
     * Like setPreviewCallback, but one frame is delivered at a time: the next one comes after
     * resumePreview() (a slow frame consumer, such as the document scanner, asks when it is done).
     */
    public void setManualPreviewCallback(PreviewFrameListener listener) {
        manualFrames = true;
        frameListener = listener;
        applyPreviewCallback();
    }

    /**
     * Asks for the next preview frame of a manual preview callback.
     */
    public void resumePreview() {
        // Registers the one-shot callback again. Without this call a manual listener gets no frame
        // after its first.
        applyPreviewCallback();
    }

    public boolean isCameraOpened() {
        return camera != null;
    }

    public int getFacing() {
        return facing;
    }

    /**
     * Switches to the front or back camera; an open camera is reopened with the new facing.
     */
    public void setFacing(int facing) {
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        // stop() clears startRequested, but start() sets it again right away, so a pending request
        // is not lost across the switch.
        if (isCameraOpened()) {
            stop();
            start();
        }
    }

    public void setFlash(int flash) {
        this.flash = flash;
        // With no camera open, the value is only stored and start() applies it later.
        if (camera != null) {
            applyFlash(camera);
        }
    }

    /**
     * Opens the camera and starts the preview (at once when the preview surface exists, else as
     * soon as it does).
     */
    public void start() {
        startRequested = true;
        // Calling start() again while the camera is open does nothing.
        if (camera != null) {
            return;
        }
        SurfaceTexture surface = textureView.getSurfaceTexture();
        if (surface == null) {
            return;
        }
        // findCamera falls back to camera 0, so a device with no front camera opens its back
        // camera instead.
        int cameraId = findCamera(facing);
        if (cameraId < 0) {
            Log.w(TAG, "start: no camera facing {}", facing);
            return;
        }
        try {
            camera = Camera.open(cameraId);
            displayOrientation = computeDisplayOrientation(cameraId);
            camera.setDisplayOrientation(displayOrientation);
            applyFlash(camera);
            camera.setPreviewTexture(surface);
            // Registered before startPreview, so the listener gets frames from the first ones the
            // camera makes.
            applyPreviewCallback();
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start: cannot open the camera", e);
            releaseCamera();
            return;
        }
        for (CameraListener listener : listeners) {
            listener.onCameraOpened(this);
        }
    }

    /**
     * Stops the preview and closes the camera.
     */
    public void stop() {
        // Cleared even when no camera is open, which cancels a start still waiting for its
        // surface.
        startRequested = false;
        if (camera == null) {
            return;
        }
        releaseCamera();
        for (CameraListener listener : listeners) {
            listener.onCameraClosed(this);
        }
    }

    /**
     * Takes a still picture; onPictureTaken brings the JPEG bytes.
     */
    public void takePicture() {
        if (camera == null) {
            Log.w(TAG, "takePicture: the camera is not open");
            return;
        }
        try {
            // Only the JPEG callback is given. The preview is not restarted here, so it stays
            // frozen after the picture unless the camera is reopened.
            camera.takePicture(null, null, (data, cam) -> {
                for (CameraListener listener : listeners) {
                    listener.onPictureTaken(CameraView.this, data);
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "takePicture failed", e);
        }
    }

    private void applyPreviewCallback() {
        if (camera == null) {
            return;
        }
        // The listener is captured now: frames already queued keep going to this listener until
        // the callback is registered again.
        final PreviewFrameListener listener = frameListener;
        if (listener == null) {
            camera.setPreviewCallback(null);
            return;
        }
        Camera.PreviewCallback callback = (data, cam) -> {
            // getParameters can throw once the camera has been released, and such a frame is then
            // skipped.
            Camera.Size size;
            try {
                size = cam.getParameters().getPreviewSize();
            } catch (RuntimeException e) {
                return;
            }
            listener.onPreviewFrame(data, ImageFormat.NV21, size.width, size.height, displayOrientation);
        };
        if (manualFrames) {
            // The one-shot callback removes itself after one frame; resumePreview installs the
            // next one.
            camera.setOneShotPreviewCallback(callback);
        } else {
            camera.setPreviewCallback(callback);
        }
    }

    private void applyFlash(Camera camera) {
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFlashModes();
            String mode;
            switch (flash) {
                case FLASH_ON:
                    mode = Camera.Parameters.FLASH_MODE_ON;
                    break;
                case FLASH_TORCH:
                    mode = Camera.Parameters.FLASH_MODE_TORCH;
                    break;
                case FLASH_AUTO:
                    mode = Camera.Parameters.FLASH_MODE_AUTO;
                    break;
                default:
                    mode = Camera.Parameters.FLASH_MODE_OFF;
                    break;
            }
            // An unsupported mode, or a camera with no flash (null list), leaves the current flash
            // mode in place without any error.
            if (modes != null && modes.contains(mode)) {
                params.setFlashMode(mode);
                camera.setParameters(params);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "applyFlash failed", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                // The callback is removed before the preview stops, so no frame reaches the
                // listener from a camera about to be released. release() runs even if stopPreview
                // threw.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.w(TAG, "stopPreview failed", e);
            }
            camera.release();
            camera = null;
        }
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        // No camera with the asked facing gives id 0 whenever any camera exists; -1 only when
        // there is none.
        return count > 0 ? 0 : -1;
    }

    private int computeDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is negated. For example, sensor 270 at
            // rotation 0 gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: sensor 90 at rotation 0 gives 90; at rotation 90 it gives 0; at rotation
        // 270 it gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (startRequested && camera == null) {
            // Opens the camera only when a start is pending and no camera is open yet.
            mainHandler.post(this::start);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Closing with the surface keeps the request, so a new surface (as after returning to the
        // screen) reopens the camera on its own.
        boolean wasRequested = startRequested;
        stop();
        startRequested = wasRequested;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unlike losing the surface, detaching also cancels the pending start.
        stop();
        super.onDetachedFromWindow();
    }
}

/*
 * Runs a camera preview for document scanning and sends each preview frame to a view model shared
 * with the host activity, which returns detected corners, a status code and whether to capture.
 * When the camera opens, a frame listener is attached; each frame goes to scanPreview, and the
 * result draws an outline and hint, then either stops the camera to capture or resumes the
 * preview. A manual shutter press goes through takePicture, onPictureTaken and submitPage instead.
 * Both paths disable the shutter button until a completion callback enables it again, then open
 * the pages screen or restart the camera.
 */
package com.belrazo.binder.ui.scan;

import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import app.mvp.MxFragment;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import ui.animation.FadeUtils;

public class ScanDocFragment extends MxFragment {
    private static final String TAG = "ScanDocFragment";

    private CameraView cameraView;
    private DocDetectView detectView;
    private ShutterOverlay shutterOverlay;
    private TextView pagesText;
    private TextView autoButton;
    private ImageButton shutterButton;
    private ImageButton closeButton;
    private DocScanFlashView flashView;

    /**
     * Fetched in onCreate from the host activity's ViewModelProvider, so auto mode, flash mode and
     * pages outlive this fragment. It stays null if there was no host activity, and most callbacks
     * below use it without a null check.
     */
    private DocScanViewModel viewModel;

    /**
     * Built without a looper argument, so it posts to the looper of the thread that constructs the
     * fragment. It defers preview resumes, camera stops and the one-second switch to the pages
     * screen.
     */
    private final Handler handler = new Handler();
    /**
     * Shutter sound player reused for every capture and released when the fragment is destroyed.
     */
    private final MediaActionSound shutterSound = new MediaActionSound();
    /**
     * Number of pages already in the view model when onCreate ran. It is never reassigned and is
     * read only in onViewCreated to set up the pages label.
     */
    private int pageCount = 0;

    /**
     * Close button click listener.
     */
    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            viewModel.close();
        }
    };

    /**
     * The picture arrives later through cameraListener.onPictureTaken. The button stays disabled
     * until pictureResultListener or onCropResult enables it, which stops a second press while a
     * capture is in progress. If takePicture throws, the overlay and the button are left as they
     * were.
     */
    private final View.OnClickListener shutterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                cameraView.takePicture();
                shutterOverlay.show();
                shutterButton.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final View.OnClickListener pagesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPages();
        }
    };

    /**
     * Switching auto mode on resumes the preview so frames reach the detector again. Switching it
     * off clears the drawn outline.
     */
    private final View.OnClickListener autoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setAutoScan(!viewModel.isAutoMode());
            if (viewModel.isAutoMode()) {
                restartPreview();
            } else {
                detectView.clear();
            }
        }
    };

    /**
     * The resume is posted, not called directly, so it runs after the current callback returns. It
     * does nothing when the camera is not open.
     */
    private void restartPreview() {
        if (cameraView.isCameraOpened()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraView.resumePreview();
                }
            });
        }
    }

    private void showPages() {
        viewModel.showPages();
    }

    /**
     * Receives results from viewModel.scanPreview: a status code, the detected corners, and
     * whether this frame should trigger an automatic capture.
     */
    private final DocScanViewModel.ScanResultCallback scanResultListener = new DocScanViewModel.ScanResultCallback() {
        @Override
        public void onScanResult(int result, Point[] points, boolean shouldCapture) {
            // A result that arrives after the fragment is detached has no context for getString,
            // so it is dropped.
            if (getContext() == null) {
                return;
            }

            // Results that were still pending when auto mode was switched off only clear the
            // outline.
            if (!viewModel.isAutoMode()) {
                detectView.clear();
                return;
            }

            // Status 0 discards the corners before they reach detectView.
            if (result == 0) {
                points = null;
            }

            // Highlight polygon when the document is detected.
            int outlineId = 4 == result ? R.color.mxGreen
                    : R.color.color_white;
            int messageId = getMessageId(result);

            Log.d(TAG, "onScanned: points={}, text={}", points, getString(messageId));
            detectView.update(points, outlineId, getString(messageId));

            // When the view model asks for a capture, the preview stops, the shutter sound and
            // overlay play, and the button stays locked until onCropResult. Otherwise the preview
            // is resumed for the next frame.
            if (shouldCapture) {
                cameraView.stop();
                shutterOverlay.show();
                shutterButton.setEnabled(false);
            } else {
                restartPreview();
            }
        }

        @Override
        public void onCropResult(boolean success) {
            // On success the overlay stays up for 1000 ms before the pages screen opens. On
            // failure the camera is started again so scanning continues. The shutter is enabled
            // again either way.
            if (success) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shutterOverlay.hide();
                        showPages();
                    }
                }, 1000L);
            } else {
                cameraView.start();
            }
            shutterButton.setEnabled(true);
        }

        // For example, status 2 gives Move_closer with a white outline, and status 4 gives
        // Do_not_move with an mxGreen outline. Status 0, 1 and any other value fall back to
        // Scanning.
        private int getMessageId(int result) {
            switch (result) {
                case 2:
                    return R.string.Move_closer;
                case 3:
                    return R.string.Fix_perspective;
                case 4:
                    return R.string.Do_not_move;
                default:
                    return R.string.Scanning;
            }
        }
    };

    /**
     * Installed only while the camera is open. Frames are skipped when data is null or the camera
     * argument is not 1. Otherwise the raw frame size, the on-screen view size and the display
     * orientation go to the view model, with scanResultListener as the callback.
     */
    private final CameraView.PreviewFrameListener previewFrameListener = new CameraView.PreviewFrameListener() {
        @Override
        public void onDataAvailable(@Nullable byte[] data, int camera, int width, int height,
                                    int displayOrientation) {
            if (data == null) {
                Log.w(TAG, "onDataAvailable, data is null!");
                return;
            }
            if (camera != 1) {
                Log.w(TAG, "onDataAvailable, unsupported camera type: {}", camera);
                return;
            }

            Size dataSize = new Size(width, height);
            Size displaySize = new Size(cameraView.getWidth(), cameraView.getHeight());
            Log.d(TAG, "onDataAvailable, imageSize={}, viewSize={}, displayOrientation={}", dataSize, displaySize, displayOrientation);
            viewModel.scanPreview(data, dataSize, displaySize, displayOrientation, scanResultListener);
        }
    };

    /**
     * Result of submitPage for a manual capture. Success opens the pages screen. Failure starts
     * the camera again, since onPictureTaken stopped it. Both cases enable the shutter again.
     */
    private final DocScanViewModel.PageCallback pictureResultListener = new DocScanViewModel.PageCallback() {
        @Override
        public void onComplete(boolean success) {
            if (success) {
                showPages();
            } else {
                cameraView.start();
            }
            shutterButton.setEnabled(true);
        }
    };

    /**
     * Ties frame delivery to the camera lifecycle: the frame listener is attached when the camera
     * opens and detached when it closes.
     */
    private final CameraView.CameraListener cameraListener = new CameraView.CameraListener() {
        @Override
        public void onCameraOpened(CameraView view) {
            Log.d(TAG, "onCameraOpened");
            cameraView.setManualPreviewCallback(previewFrameListener);
        }

        @Override
        public void onCameraClosed(CameraView view) {
            cameraView.setManualPreviewCallback(null);
        }

        // Hands the captured bytes to the view model, then posts the camera stop so it runs after
        // this callback returns.
        @Override
        public void onPictureTaken(CameraView view, byte[] data) {
            Log.d(TAG, "onPictureTaken");
            viewModel.submitPage(data, pictureResultListener);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraView.stop();
                }
            });
        }
    };

    private final DocScanFlashView.FlashModeListener flashModeListener = new DocScanFlashView.FlashModeListener() {
        @Override
        public void onFlashModeChanged(int mode) {
            viewModel.setPageLimit(mode);
            cameraView.setFlash(mode);
        }
    };

    /**
     * Android calls this before onViewCreated and onResume, and both of those use viewModel
     * without a check. If getHostActivity returns null, viewModel and pageCount stay unset.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getHostActivity() != null) {
            viewModel = new ViewModelProvider(getHostActivity()).get(DocScanViewModel.class);
            pageCount = viewModel.getPages().size();
        }
        Log.d(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_scan_doc, container, false);
    }

    /**
     * Stops the camera while the fragment is not in the foreground. onResume opens it again.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        cameraView.stop();
    }

    /**
     * Releases the MediaActionSound, after which ShutterOverlay.show can no longer play the click.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        shutterSound.release();
    }

    /**
     * Restores the flash selection from the view model, then opens the camera if it is not open
     * yet. If opening fails, a warning is logged and viewModel.close is called, as the close
     * button does.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        flashView.setFlashMode(viewModel.getFlashMode());
        if (!cameraView.isCameraOpened()) {
            try {
                cameraView.start();
            } catch (Exception e) {
                Log.w(TAG, "Open Camera failed!", e);
                viewModel.close();
            }
        }
    }

    /**
     * setAutoScan runs last because it styles autoButton and reads cameraView, and both must
     * already be assigned.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        flashView = view.findViewById(R.id.scan_doc_flash);
        flashView.setOnFlashModeChangedListener(flashModeListener);
        autoButton = view.findViewById(R.id.scan_doc_auto);
        autoButton.setOnClickListener(autoClickListener);
        cameraView = view.findViewById(R.id.scan_doc_body);
        // The cast requires cameraView's parent in fragment_scan_doc to be a ConstraintLayout.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) cameraView.getLayoutParams();
        // Keep the preview at a 4:3 aspect ratio in either orientation
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.dimensionRatio = "4:3";
        } else {
            params.dimensionRatio = "3:4";
        }
        cameraView.setLayoutParams(params);

        detectView = view.findViewById(R.id.scan_doc_detect);
        TextView textView = view.findViewById(R.id.scan_doc_detect_text);
        detectView.setTextView(textView);

        shutterButton = view.findViewById(R.id.scan_doc_shutter);
        shutterButton.setOnClickListener(shutterClickListener);
        closeButton = view.findViewById(R.id.scan_doc_close);
        closeButton.setOnClickListener(closeClickListener);
        cameraView.addCallback(cameraListener);
        pagesText = view.findViewById(R.id.scan_doc_pages);
        pagesText.setOnClickListener(pagesClickListener);
        // For example, with 3 stored pages the label shows the x_pages plural for quantity 3. With
        // no pages the label is hidden.
        if (pageCount > 0) {
            pagesText.setVisibility(View.VISIBLE);
            pagesText.setText(getResources().getQuantityString(R.plurals.x_pages, pageCount, pageCount));
        } else {
            pagesText.setVisibility(View.GONE);
        }
        shutterOverlay = new ShutterOverlay(view.findViewById(R.id.scan_doc_overlay),
                view.findViewById(R.id.scan_doc_shutter_taking));
        setAutoScan(viewModel.isAutoMode());
    }

    /**
     * Saves the flag and restyles autoButton: white background with black text when on, black
     * background with mxGrey60 text when off. changed is computed before setAutoMode, so it
     * compares against the previous value.
     */
    private void setAutoScan(boolean auto) {
        boolean changed = viewModel.isAutoMode() != auto;
        viewModel.setAutoMode(auto);
        autoButton.setBackgroundResource(auto ? R.drawable.doc_scan_white_bg : R.drawable.doc_scan_black_bg);
        int textColor = getResources().getColor(auto ? R.color.color_black : R.color.mxGrey60);
        autoButton.setTextColor(textColor);
        Log.d(TAG, "changed={}, auto={}, open={}", changed, auto, cameraView.isCameraOpened());
    }

    /**
     * Inner class so it can reach the fragment's shutterSound and host activity. It pairs the
     * scan_doc_overlay view with the scan_doc_shutter_taking view.
     */
    private class ShutterOverlay {
        private View overlay;
        private View hideShutter;

        ShutterOverlay(View overlay, View hideShutter) {
            this.overlay = overlay;
            this.hideShutter = hideShutter;
        }

        /**
         * Called from both manual and automatic capture. It plays the click, fades the overlay in,
         * and starts the progress animation.
         */
        void show() {
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
            FadeUtils.animateVisibility(overlay, 0L);
            hideShutter.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getHostActivity(), R.anim.scan_doc_shutter_progress);
            hideShutter.startAnimation(animation);
        }

        /**
         * Clears any running animations first, then hides both views at once. It is called only
         * from onCropResult's delayed step.
         */
        void hide() {
            overlay.clearAnimation();
            hideShutter.clearAnimation();
            overlay.setVisibility(View.GONE);
            hideShutter.setVisibility(View.GONE);
        }
    }
}

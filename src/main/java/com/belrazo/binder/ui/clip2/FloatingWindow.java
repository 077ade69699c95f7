/*
 * Shows a live camera preview in a small overlay window above other apps and lets the user drag it
 * around the screen. The constructor sizes the window from the display as a 3:4 box whose height
 * is a third of the shorter screen side, inflates the layout and hooks up touch and click
 * handling. show() starts the camera and adds the root view to the window manager, and hide()
 * stops the camera and removes the view; the attached flag keeps each from acting twice. Touch
 * events record the finger's screen position and, on down, its offset inside the view, and later
 * events move the window through updateLayout(). The max button reports the current camera facing
 * to a listener supplied by the owning service.
 */
package com.belrazo.binder.ui.clip2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.core.R;
import com.belrazo.util.Log;

public class FloatingWindow
        implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG = "FloatingWindow";

    /**
     * Shared by every instance; each constructor overwrites both with values taken from the
     * display, so these literals only hold until the first window is built.
     */
    private static int initialWidth = 210;
    private static int initialHeight = 280;

    /**
     * The overlay window type depends on the API level: TYPE_APPLICATION_OVERLAY from Android O,
     * TYPE_SYSTEM_ALERT on older releases.
     */
    private static WindowManager.LayoutParams createLayoutParams(final int width, final int height) {
        final WindowManager.LayoutParams ret = new WindowManager.LayoutParams();
        ret.width = width;
        ret.height = height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ret.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            ret.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Not focusable, so key input stays with the app underneath; not touch modal, so touches
        // outside the window pass to other windows.
        ret.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        ret.format = PixelFormat.RGBA_8888;
        // The window starts anchored at the top right, 100 px down; updateLayout() switches to
        // top-left anchoring once it is dragged.
        ret.gravity = Gravity.END | Gravity.TOP;
        ret.y = 100;
        return ret;
    }

    /**
     * True between show() and hide(); it keeps the root view from being added or removed twice.
     */
    private boolean attached;
    private final CameraView cameraView;
    private final Context context;
    private final Point displaySize = new Point();
    private final ImageButton maxButton;
    private final WindowManager.LayoutParams layoutParams;
    private int margin;
    private FloatingWindowService.OnMaxClickListener maxClickListener;
    private final View rootView;
    /**
     * Stays 0 until setStatusBarHeight() is called; updateLayout() subtracts it from the raw Y
     * coordinate.
     */
    private int statusBarHeight;
    /**
     * Where the finger touched inside the camera view at ACTION_DOWN, kept for the whole drag.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Screen coordinates of the most recent touch event.
     */
    private int touchRawX;
    private int touchRawY;
    private final WindowManager windowManager;

    private CameraView.CameraListener cameraListener = new CameraView.CameraListener() {
        @Override
        public void onCameraOpened(final CameraView cameraView) {
        }

        @Override
        public void onCameraClosed(final CameraView cameraView) {
        }

        @Override
        public void onPictureTaken(final CameraView cameraView, final byte[] data) {
        }
    };

    public FloatingWindow(final Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.windowManager.getDefaultDisplay().getSize(this.displaySize);
        // Integer arithmetic on a 1080x1920 display: side = 1080 / 3 = 360, width = 360 * 3 / 4 =
        // 270, height = 360.
        final int side = Math.min(this.displaySize.x, displaySize.y) / 3;
        initialWidth = (side * 3 / 4);
        initialHeight = side;
        Log.i(TAG, "FloatingWindow: INITIAL_WIDTH={}, INITIAL_HEIGHT={}",
                initialWidth, initialHeight);
        this.layoutParams = createLayoutParams(initialWidth, initialHeight);
        // Inflated without a parent, so the window size comes from layoutParams rather than the
        // layout's root attributes.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.layout_camera_view, null);
        this.cameraView = this.rootView.findViewById(R.id.camera);
        this.cameraView.setOnTouchListener(this);
        this.cameraView.addCameraListener(this.cameraListener);
        this.maxButton = this.rootView.findViewById(R.id.btn_max);
        this.maxButton.setOnClickListener(this);
        // Converts 13 dp to pixels with rounding: at density 2.0, 13 * 2 + 0.5 = 26.5, truncated
        // to 26.
        this.margin = ((int)((10.0F + 3.0F) * context.getResources().getDisplayMetrics().density + 0.5F));
    }

    // Moves the window so that the touched point follows the finger.
    private void updateLayout() {
        // With top-left gravity, x and y become offsets from the screen's left and top edges.
        this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Example: raw X 500, offset 40, margin 26 gives x = 434.
        this.layoutParams.x = (this.touchRawX - this.touchOffsetX - this.margin);
        // Example: raw Y 800, offset 60, margin 26, status bar 72 gives y = 642.
        this.layoutParams.y = (this.touchRawY - this.touchOffsetY - this.margin - this.statusBarHeight);
        this.windowManager.updateViewLayout(this.rootView, this.layoutParams);
    }

    public CameraView getCameraView() {
        return this.cameraView;
    }

    public void hide() {
        Log.i(TAG, "hide: mIsAttached={}", this.attached);
        if (this.attached) {
            if (this.cameraView != null) {
                // The camera is stopped before its view leaves the window manager.
                this.cameraView.stop();
                this.cameraView.removeCameraListener(this.cameraListener);
            }
            this.windowManager.removeView(this.rootView);
            this.attached = false;
        }
    }

    public void onConfigurationChanged(final Configuration newConfig) {
        // Only refreshes the stored size; the window's width and height are not recomputed.
        this.windowManager.getDefaultDisplay().getSize(this.displaySize);
    }

    public void setFacing(final int facing) {
        Log.i(TAG, "setFacing: facing={}", facing);
        if (this.cameraView != null) {
            this.cameraView.setFacing(facing);
        }
    }

    public void setOnMaxClickListener(final FloatingWindowService.OnMaxClickListener listener) {
        this.maxClickListener = listener;
    }

    public void setStatusBarHeight(final int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public void show(final int cameraId) {
        Log.i(TAG, "show: cameraId={}, mIsAttached={}", cameraId, this.attached);
        if (!this.attached) {
            if (this.cameraView != null) {
                this.cameraView.setFacing(cameraId);
                // Starts the camera only when it is not already open.
                if (!this.cameraView.isCameraOpened()) {
                    this.cameraView.start();
                }
            }
            this.windowManager.addView(this.rootView, this.layoutParams);
            this.windowManager.updateViewLayout(this.rootView, this.layoutParams);
            this.attached = true;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_max) {
            if(this.maxClickListener != null) {
                // Passes the facing currently in use so the receiver can keep the same camera.
                this.maxClickListener.onMaxClick(v, this.cameraView.getFacing());
            }
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Raw coordinates are stored for every action, so updateLayout() always uses the latest
        // position.
        this.touchRawX = ((int)event.getRawX());
        this.touchRawY = ((int)event.getRawY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taken only on ACTION_DOWN so the window keeps its offset under the finger and
                // does not jump during the drag.
                this.touchOffsetX = ((int)event.getX());
                this.touchOffsetY = ((int)event.getY());
                break;
            case MotionEvent.ACTION_UP:
                updateLayout();
                break;
            case MotionEvent.ACTION_MOVE:
                updateLayout();
                break;
        }
        // Consuming ACTION_DOWN is what makes the view receive the MOVE and UP events that follow.
        return true;
    }
}

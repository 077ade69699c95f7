/*
 * Service that owns one FloatingWindow for its lifetime and lets bound clients control it.
 * onCreate builds the window, onBind shows it with the camera id and status bar height taken from
 * intent extras, and onDestroy hides it and drops the reference. Clients reach the service through
 * LocalBinder; the facing and listener setters forward to the window and do nothing once it is
 * gone.
 */
package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

public class FloatingWindowService extends Service {

    private static final String TAG = "FloatingWindowService";

    public class LocalBinder extends Binder {
        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }

    /**
     * Called when the window's max button is pressed, with the button view and the current camera
     * facing.
     */
    public interface OnMaxClickListener {
        void onMaxClick(View v, int facing);
    }

    private FloatingWindow floatingWindow;

    public CameraView getCameraView() {
        return floatingWindow == null ? null : floatingWindow.getCameraView();
    }

    public void setFacing(int facing) {
        if (floatingWindow != null) {
            floatingWindow.setFacing(facing);
        }
    }

    public void setOnMaxClickListener(OnMaxClickListener listener) {
        if (floatingWindow != null) {
            floatingWindow.setOnMaxClickListener(listener);
        }
    }

    public void hide() {
        floatingWindow.hide();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Log.i(TAG, "onBind");
        if (intent != null) {
            // Falls back to the front camera when no "cameraId" extra is given, and to 0 for the
            // status bar height.
            final int cameraId =
                    intent.getIntExtra("cameraId",
                            MXCamerasUtil.getFrontCameraId());
            final int statusBarHeight =
                    intent.getIntExtra("statusBarHeight", 0);
            if (floatingWindow != null) {
                floatingWindow.show(cameraId);
                // The height only matters when the window is dragged, so setting it after show()
                // is enough.
                floatingWindow.setStatusBarHeight(statusBarHeight);
            }
        }
        // A new binder per bind; each one hands back this same service.
        return new LocalBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged(Configuration)");
        floatingWindow.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        this.floatingWindow = new FloatingWindow(this);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        this.floatingWindow.hide();
        this.floatingWindow = null;
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        Log.i(TAG, "onStartCommand: intent={}", intent);
        // Sticky so the system recreates the service after killing it; the window itself only
        // appears through onBind.
        return Service.START_STICKY;
    }
}

/*
 * Turns an Android legacy Camera into a raw frame source for a native capture device named by a
 * handle. The constructor calls init, which opens the camera and reads its mounting angle and
 * facing. setFormat picks a supported preview size, halving the request when no size works, and
 * reports the chosen size to native code. startCapture queues buffers on a dummy SurfaceTexture
 * and starts preview; each frame goes to native UpdateCaptureData with a rotation angle, and its
 * buffer is queued again. A null frame marks the current size invalid and reruns the whole stop,
 * reopen, format and start sequence.
 */
package com.belrazo.mxvideo.capture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxvideo.MXCPUMemoryUtil;

import java.util.ArrayList;
import java.util.List;

public class MXVideoRawCapDevice implements Camera.PreviewCallback {
    private static final String TAG = MXVideoRawCapDevice.class.getSimpleName();
    private static final int ROTATION_QUERYTABLE[] = new int[] {0, 0, 0, 90, 90, 90, 90, 90, 90, 180, 180, 180, 180, 180, 180, 270, 270, 270, 270, 270, 270, 0, 0, 0};
    /**
     * Number of buffers queued on each start; each is handed back after its frame is processed, so
     * preview cycles through these three.
     */
    private static final int NUM_CAPTURE_BUFFERS = 3;

    private Context mAppContext = null;
    /**
     * Read and written by the synchronized start, stop and preview callback methods; set only
     * after startPreview succeeds.
     */
    private boolean mStartPreview = false; //mark if camera preview has been started.

    private int mCameraId = 0;
    private int mFrameRate = 0; //capture frame rate
    private SurfaceTexture mDummySurfaceTexture = null;
    private Camera mCamera = null;
    private Display mDisplay = null;

    /**
     * mDeviceOrientation is the sensor mounting angle from CameraInfo; mScreenOrientation is the
     * display rotation in degrees, refreshed on every frame.
     */
    private int mDeviceOrientation = 0;
    private int mScreenOrientation = 0;
    /**
     * Starts as 1000/frame rate in setFormat and is only raised, by onFrameData, when processing
     * time catches up with it.
     */
    private int mIntervalMS = 0;
    /**
     * Running average that gives the newest sample half the weight: with old 10 and a frame taking
     * 30, it becomes (10+30)/2 = 20, using integer division.
     */
    private long mAvgUpdateTicks = 0;

    private int mWidth = 0;
    private int mHeight = 0;
    private int mVideoType = 0;

    //the expected the width and height passed by setFormat
    private int mNativeWidth = 0;
    private int mNativeHeight = 0;

    /**
     * Sizes stored as "width_height" that gave null frames; getOptimalCaptureSize skips them. The
     * shown code only ever adds to this list.
     */
    private List<String> mInvalidSizes = new ArrayList<String>();
    private long mLastTick = 0;

    /**
     * Passed as the first argument of every native call so the native side can find its device.
     */
    private long mNativeRawDeviceHandle = 0;
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * The camera is opened during construction, since init runs here, and it stays held until
     * stopCapture or uninit; init's result is ignored, so a failed open leaves mCamera null.
     */
    public MXVideoRawCapDevice( int cameraId, Context appContext, long nativeDeviceHandle) {
        Log.d(TAG, "MXVideoRawCapDevice cameraId=" + cameraId + " nativeHandle=" + nativeDeviceHandle);
        this.mCameraId = cameraId;
        this.mStartPreview = false;
        this.mAppContext = appContext;

        WindowManager manager = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = manager.getDefaultDisplay();
        mNativeRawDeviceHandle = nativeDeviceHandle;
        this.mIntervalMS = 0;
        mLastTick = 0;
        mAvgUpdateTicks = 0;
        mDeviceOrientation = 0;
        mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        init();
    }


    // find the supported capture size closest to w x h, skipping sizes smaller than the larger side and known invalid sizes
    private Camera.Size getOptimalCaptureSize (List<Camera.Size> sizes, int w, int h) {
        Camera.Size optimalSize = null;
        int minDiff = Integer.MAX_VALUE;
        // Both sides are compared with the larger requested side. For 1280x720 the bound is 1280,
        // so 1024x768 is skipped, but 720x1280 is kept because its height reaches 1280.
        int idealSize = Math.max(w, h);

        for (Camera.Size size : sizes) {
            if (size.width < idealSize && size.height < idealSize) {
                continue;
            }
            String curSize = String.valueOf(size.width) + "_" + String.valueOf(size.height);
            if (mInvalidSizes.indexOf(curSize) != -1) {
                continue;
            }

            // The score is the sum of the two side differences. For a 1280x720 request,
            // 1280x960 scores 0+240 = 240 and 1920x1080 scores 640+360 = 1000. Only an exact
            // match scores 0.
            int diff = Math.abs(size.width - w) + Math.abs(size.height - h);

            // The comparison is strict, so when sizes tie, the first in list order wins.
            if ( diff < minDiff ) {
                optimalSize = size;
                minDiff = diff;
            }
        }

        if (optimalSize != null) {
            Log.w(TAG, "optimalSize = " + optimalSize.width+"x"+optimalSize.height);
        }
        // Null when the list is empty or every size was filtered out.
        return optimalSize;
    }

    public int getDeviceDefaultOrientation() {
        WindowManager windowManager =  (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = mAppContext.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Reports the device's natural orientation: a display at 0 or 180 degrees that is
        // landscape means the natural orientation is landscape, and the same holds for a display
        // at 90 or 270 degrees that is portrait.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /* from 0 -360, 0-represent the default portrait, 90-represent the default landscape */
    private int getVideoOrientation() {
        int orientation = 0;
        // The front camera adds the screen angle and the back camera subtracts it. Back, sensor
        // 90, screen 90 gives 0; front, sensor 270, screen 90 gives (90+270+360)%360 = 0. The +360
        // keeps the back-camera result non-negative, as in 0-270+360 = 90.
        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (mScreenOrientation + mDeviceOrientation + 360)%360;
        } else {
            orientation = (mDeviceOrientation - mScreenOrientation + 360)%360;
        }
        return orientation;
    }

    private void onFrameData(byte[] data) {
        if (data == null) {
            Log.w( TAG, "onFrameData, can't capture frame data");
            return;
        }

        long start = System.currentTimeMillis();
        // Read on every frame so that rotating the device during capture changes the angle sent
        // with the next frame; an unknown value leaves the previous angle in place.
        int rotation = mDisplay.getRotation();
        //the current rotation of the display
        switch (rotation)
        {
        case Surface.ROTATION_0: // 0 degree rotation
            mScreenOrientation = 0;
            break;

        case Surface.ROTATION_90: // 90 degree CW rotation
            mScreenOrientation = 90;
            break;

        case Surface.ROTATION_180: // 180 degree CW rotation.
            mScreenOrientation = 180;
            break;

        case Surface.ROTATION_270: // 270 degree CW rotation.
            mScreenOrientation = 270;
            break;
        }

        int videoOrientation = getVideoOrientation();

        // The size sent is the one setFormatInternal last chose, not the size first requested.
        UpdateCaptureData( mNativeRawDeviceHandle, data, mWidth, mHeight, mVideoType, videoOrientation);
        long used = System.currentTimeMillis()-start;
        mAvgUpdateTicks = (mAvgUpdateTicks + used)/2;

        // Raises the interval to the average plus 50 ms. At 24 fps the interval is 1000/24 = 41;
        // if the average reaches 45, it becomes 95.
        if ( mAvgUpdateTicks >= mIntervalMS) {
            Log.w( TAG, "onFrameData, need update IntervalMS take=" + used + " mIntervalMS=" +mIntervalMS + " mAvgUpdateTicks="+mAvgUpdateTicks);
            mIntervalMS = (int)(mAvgUpdateTicks + 50);
        }
    }

    private boolean openCamera(int cameraId) {
        boolean opened = false;
        try {
            // Camera.open throws when the camera cannot be opened, for example when it is already
            // in use; the error is logged and false returned.
            this.mCamera = Camera.open(cameraId);
            opened = true;
        } catch (Exception e) {
            MXTracer.outputServerLog(TAG, e.getMessage());
            opened = false;
        }
        return opened;
    }

    private boolean setFormatInternal(int width, int height) {
        boolean bRet = false;
        // Set before the camera check, so with no camera they keep the request and the method
        // returns false without telling native code.
        this.mWidth = width;
        this.mHeight = height;
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            List<Integer> supportedFormats = params.getSupportedPictureFormats();

            Log.d( TAG, "setFormat supportedFormats="+supportedFormats);
            // The check only logs; setPreviewFormat is applied whether or not the type is listed.
            if (true == supportedFormats.contains(this.mVideoType)) {
                Log.d( TAG, "The type="+this.mVideoType+" is included by current device");
            }
            params.setPreviewFormat(mVideoType);

            List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
            for (int[] range : fpsRanges) {
                Log.d( TAG, "L="+range[0]);
            }
            // Entries are removed from this list below when a size is rejected.
            List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
            for (Camera.Size size : supportedSizes) {
                Log.d( TAG, "setFormat supportedSize width="+size.width + " height="+size.height);
            }

            //for compatibility measure, the device may not support all the sizes,
            //so we will try each avaiable size until it works !!!
            while (true) {
                // After a failed attempt, mWidth and mHeight hold the rejected size, so the next
                // search is measured from that size rather than from the original request.
                Camera.Size optCaptureSize = getOptimalCaptureSize(supportedSizes, this.mWidth, this.mHeight);

                if (optCaptureSize == null) {
                    break;
                }

                //a valid and fit candidate
                this.mWidth = optCaptureSize.width;
                this.mHeight = optCaptureSize.height;

                Log.d( TAG, "setFormat last mWidth="+mWidth + " mHeight="+mHeight + " frameRate="+mFrameRate);
                params.setPreviewSize(this.mWidth, this.mHeight);
                try {
                    mCamera.setParameters(params);
                    bRet = true;
                    break;
                }
                catch(RuntimeException e) {
                    MXTracer.outputErrorStackToServerLog(TAG, e);
                }

                // Removing the rejected size lets the next pass choose another; the loop ends once
                // getOptimalCaptureSize finds nothing.
                if (supportedSizes.size() > 0) {
                    supportedSizes.remove(optCaptureSize);
                } else{
                    break;
                }
            }
        }


        // Native code learns the size only after setParameters has accepted it.
        if ( bRet) {
            SetActualCaptureFormat(mNativeRawDeviceHandle,  mWidth,
                mHeight, mVideoType);
        }

        return bRet;
    }

    //Lower the frame rate on devices with few CPU cores.
    private void setFrameRateByCPU() {
        // Replaces any requested rate: 5 fps with two cores or fewer, 24 otherwise. setFormat
        // calls this after its own default, so the caller's fps never survives.
        if (MXCPUMemoryUtil.getNumCores() <= 2){
            mFrameRate = 5;
        }
        else {
            mFrameRate = 24;
        }
    }

    private void tryNextAvaiableFormat() {
        // Runs inside the synchronized onPreviewFrame; Java locks are reentrant, so the
        // synchronized stop and start calls here do not block. The size is searched again from
        // mNativeWidth and mNativeHeight, with the newly invalid size now excluded.
        stopCapture();
        uninit();
        init();
        setFormatInternal(mNativeWidth, mNativeHeight);
        startCapture();
    }


    //get capability with index.
    public MXCameraCapability getCameraCapability(int index) {
        // Needs an open camera, because mCamera is read directly. It indexes picture sizes, not
        // preview sizes, and returns null when the index is past the end.
        MXCameraCapability capability = new MXCameraCapability();

        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> supportedSizes = params.getSupportedPictureSizes();
        if (supportedSizes.size() > index) {
            capability.height = supportedSizes.get(index).height;
            capability.width = supportedSizes.get(index).width;
            capability.fps = mFrameRate;
        }
        else {
            capability = null;
        }

        return capability;
    }


    /**
     * The three native methods take the device handle as their first argument.
     */
    private native void 	SetActualCaptureFormat (long instance, int width, int height, int captureType);
    private native void 	SetScreenOrientation (long instance, int orientation);
    private native void     UpdateCaptureData (long instance, byte[] data, int width, int height, int videoType, int orientation);

    public boolean init() {
        Log.w(TAG, "init camera: " + this.mCameraId );
        // Each init resets mFrameRate from the CPU count.
        setFrameRateByCPU();

        // Any earlier texture is released before a new one replaces it, so repeated init calls do
        // not leave it behind.
        if (mDummySurfaceTexture != null) {
            mDummySurfaceTexture.release();
        }
        mDummySurfaceTexture = new SurfaceTexture(42);
        boolean bRet = openCamera(this.mCameraId);
        // Facing and mounting angle are read only when the open succeeds; otherwise they keep
        // their earlier values.
        if (bRet) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(this.mCameraId, cameraInfo);
            mDeviceOrientation = cameraInfo.orientation;
            mCameraFacing = cameraInfo.facing;
        }
        return bRet;
    }

    //for Camera.PreviewCallback
    @Override
    synchronized public void onPreviewFrame(byte[] data, Camera camera) {
        long start = System.currentTimeMillis();
        onFrameData(data);
        mLastTick = start;
        // Returns the buffer to the camera's queue. With setPreviewCallbackWithBuffer, frames stop
        // once no queued buffer is left, so skipping this would end preview after three frames.
        if (mCamera != null) {
            mCamera.addCallbackBuffer(data);
        }

        // A null frame is taken to mean that the current preview size does not work.
        if (data == null) {
            String curSize = String.valueOf(mWidth) + "_" + String.valueOf(mHeight);
            Log.w( TAG, "onPreviewFrame invalid capture size" + curSize + " try next one");
            //mark the current size as invalid and restart the capture with another size
            mInvalidSizes.add(curSize);
            tryNextAvaiableFormat();
        }
    }

    /**
     * The requested fps is kept only long enough to be replaced by setFrameRateByCPU; the interval
     * is then 200 ms at 5 fps or 41 ms at 24 fps.
     */
    public void setFormat(int type, int width, int height, int fps) {
        Log.w(TAG, "setFormat videoType=" + type + " width=" + width + " height=" + height + " frameRate=" + fps);
        this.mNativeWidth = width;
        this.mNativeHeight = height;

        this.mVideoType = type;
        this.mFrameRate =  fps;
        if (mFrameRate == 0) {
            mFrameRate = 15; //default frame rate
        }
        setFrameRateByCPU();
        this.mIntervalMS = 1000/mFrameRate; //default capture interval

        while (true) {
            Log.w(TAG, "setFormat for width=" + mNativeWidth + " height=" + mNativeHeight );
            // The loop stops once both sides are under 640. 1920x1080 fails, then 960x540 is
            // tried, since 960 is not under 640; if that fails too, 480x270 ends the loop without
            // success.
            if ( mNativeWidth < 640 && mNativeHeight < 640) {
                Log.w(TAG, "setFormat unsupport size(360P+) in Camera and quit");
                return;
            }

            if ( setFormatInternal(mNativeWidth, mNativeHeight) ) {
                break;
            }

            //try smaller size if setFormatInternal failed
            mNativeWidth /= 2;
            mNativeHeight /= 2;
        }

        Log.w(TAG, "setFormat ok for width=" + mNativeWidth + " height=" + mNativeHeight );
    }

    synchronized public boolean startCapture() {
        Log.w(TAG, "startCapture mStartPreview=" + mStartPreview);
        boolean bRet = false;
        // The do-while(false) block lets each break jump straight to the return.
        do {
            if (true == mStartPreview) {
                Log.w(TAG, "startCapture already started");
                bRet = true;
                break;
            }

            //if the previous process has released preview, try to open camera agin
            if (mCamera == null) {
                if ( !openCamera(mCameraId)) {
                    MXTracer.outputServerLog(TAG, "startCapture Fali to open camera!!!");
                    break;
                }
                // A camera released by stopCapture is reopened and formatted again here; the
                // format result is not checked.
                setFormatInternal(mNativeWidth, mNativeHeight);
            }

            try {
                mCamera.setPreviewTexture(mDummySurfaceTexture);

                int captureWidth = mWidth;
                int captureHeight = mHeight;
                // Bits per pixel are rounded up to whole bytes. NV21 at 12 bits gives (12+7)/8 =
                // 2, so 1280x720 gets 1,843,200-byte buffers.
                int bufferlen = captureWidth*captureHeight*((ImageFormat.getBitsPerPixel(this.mVideoType)+7)/8);
                for (int i=0;i<NUM_CAPTURE_BUFFERS; i++) {
                    mCamera.addCallbackBuffer(new byte[bufferlen]);
                }
                // Buffers are queued before the callback is registered and preview started, so the
                // first frames have somewhere to go.
                mCamera.setPreviewCallbackWithBuffer(this);
                mCamera.startPreview();
                mStartPreview = true;
                bRet = true;
                Log.w(TAG, "startCapture successfully started");
            }
            catch (Throwable e) {
                MXTracer.outputErrorStackToServerLog(TAG, e);
                break;
            }
        } while (false);

        return bRet;
    }

    synchronized public boolean stopCapture() {
        Log.w(TAG, "stopCapture mStartPreview="+mStartPreview);
        boolean bRet = false;
        
        // When preview was never started this returns false without releasing the camera; uninit
        // covers that case.
        if (!mStartPreview) {
            return bRet;
        }

        // Cleared before the camera calls, so the state reads stopped even if one of them throws.
        mStartPreview = false;
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                // The camera is released here, not just stopped, which is why startCapture must
                // reopen it.
                mCamera.release();
                mCamera = null;
            }catch (Throwable e){
                MXTracer.outputErrorStackToServerLog(TAG,e);
            }
        }

        bRet = true;
        Log.w(TAG, "stopCapture done");

        return bRet;
    }

    public void uninit() {
        Log.w(TAG, "uninit1 mCameraId=" + this.mCameraId);
        // The camera is released even if preview never started, since stopCapture returns early in
        // that case.
        stopCapture();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        Log.w(TAG, "uninit End");
    }
}

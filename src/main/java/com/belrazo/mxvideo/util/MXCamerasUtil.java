package com.belrazo.mxvideo.util;

import android.hardware.Camera;

/**
 * The device's cameras, as the video engine and the recorders pick them: the id of the front and
 * back camera (-1 when the device has none) and how many cameras there are.
 */
public final class MXCamerasUtil {

    private MXCamerasUtil() {
    }

    /** The number of cameras; 0 when the camera service cannot be asked. */
    public static int getCameraCount() {
        try {
            return Camera.getNumberOfCameras();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The id of the first front-facing camera, or -1. */
    public static int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** The id of the first back-facing camera, or -1. */
    public static int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int findCamera(int facing) {
        int count = getCameraCount();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            try {
                Camera.getCameraInfo(id, info);
            } catch (RuntimeException e) {
                continue;
            }
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }
}

package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.belrazo.mxvideo.capture.MXVideoRawCapDevice (library
 * mxvideo), which takes the camera's frames: the stand-in engine (see {@link ShadowMXAVProvider})
 * has no camera, so what it is handed is dropped.
 */
@Implements(className = "com.belrazo.mxvideo.capture.MXVideoRawCapDevice", isInAndroidSdk = false)
public class ShadowMXVideoRawCapDevice {

    @Implementation
    protected void SetActualCaptureFormat(long instance, int width, int height, int captureType) {
    }

    @Implementation
    protected void SetScreenOrientation(long instance, int orientation) {
    }

    @Implementation
    protected void UpdateCaptureData(long instance, byte[] data, int width, int height, int videoType,
            int orientation) {
    }
}

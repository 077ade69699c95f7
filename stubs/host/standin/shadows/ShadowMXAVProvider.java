package standin.shadows;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native video engine behind com.belrazo.mxvideo.MXAVProvider (library
 * mxvideo): a device with no camera. Joining and leaving the video session, requesting and
 * spotlighting other people's video work; anything that needs this device's own camera answers
 * ERR_VIDEO_NO_DEVICE (301), and no frames are drawn. The engine reports itself joined (onAVStatus), and the
 * meet's video service (standin.core.Core.video) hears this device join and leave.
 */
@Implements(className = "com.belrazo.mxvideo.MXAVProvider", isInAndroidSdk = false)
public class ShadowMXAVProvider {

    private static final int NO_ERROR = 0;
    private static final int NO_DEVICE = 301;
    private static long nextHandle = 1;

    /** AVProvider.MXVideoStatus values: none, joined, left. */
    private int status = 0;

    @RealObject
    private Object real;
    private String confId;
    private String rosterId;

    /**
     * The provider is made as on a device, where the app's class loader (a BaseDexClassLoader)
     * finds libmxvideo.so in the app's native library folder; the host's class loader is none.
     */
    @Implementation
    protected void __constructor__(Context context,
            @ClassName("com.belrazo.mxvideo.AVProvider$IAVProviderSink") Object sink) {
        ReflectionHelpers.setField(real, "context", context);
        ReflectionHelpers.setField(real, "mProviderSink", sink);
        ReflectionHelpers.setField(real, "mNativeProviderHandle",
                CreateNativeAVProvider(context, context.getApplicationInfo().nativeLibraryDir));
        ReflectionHelpers.setField(real, "mInvalid", true);
    }

    @Implementation
    protected long CreateNativeAVProvider(Object context, String libraryDir) {
        synchronized (ShadowMXAVProvider.class) {
            return nextHandle++;
        }
    }

    @Implementation
    protected void DestroyNativeAVProvider(long handle) {
        if (status == 2) {
            standin.core.Core.get().video(confId, rosterId, false);
        }
        status = 0;
    }

    @Implementation
    protected int NJoinVideo(long handle, @ClassName("com.belrazo.mxvideo.AVProvider$VideoConfig") Object config,
            @ClassName("com.belrazo.mxtp.NetworkProxy") Object networkProxy) {
        Object tp = ReflectionHelpers.getField(config, "tpConfig");
        confId = ReflectionHelpers.getField(tp, "meetId");
        rosterId = ReflectionHelpers.getField(tp, "rosterId");
        status = 2;
        standin.core.Core.get().video(confId, rosterId, true);
        for (int reported : new int[]{1, 2}) {
            ReflectionHelpers.callInstanceMethod(real, "onAVStatus", ClassParameter.from(int.class, reported),
                    ClassParameter.from(boolean.class, false));
        }
        return NO_ERROR;
    }

    @Implementation
    protected int NLeaveVideo(long handle) {
        status = 4;
        return NO_ERROR;
    }

    @Implementation
    protected int NGetVideoStatus(long handle) {
        return status;
    }

    @Implementation
    protected boolean NIsMyVideoStarted(long handle) {
        return false;
    }

    @Implementation
    protected int NStartMyVideo(long handle, int isMirror) {
        return NO_DEVICE;
    }

    @Implementation
    protected int NStopMyVideo(long handle) {
        return NO_ERROR;
    }

    @Implementation
    protected int NGetGetCurrentCameraId(long handle) {
        return -1;
    }

    @Implementation
    protected int NSetCurrentCameraId(long handle, int cameraId) {
        return NO_DEVICE;
    }

    @Implementation
    protected int NRequestVideo(long handle, String rosterID,
            @ClassName("com.belrazo.mxvideo.AVProvider$VideoQuality") Object videoQuality, ViewGroup attachedView) {
        return NO_ERROR;
    }

    @Implementation
    protected int NUnRequestVideo(long handle, String rosterID, ViewGroup attachedView) {
        return NO_ERROR;
    }

    @Implementation
    protected int NSetSpotlight(long handle, String rosterID) {
        return NO_ERROR;
    }

    /**
     * Whether this device's engine can replace the camera's background (its segmentation runs on
     * the device's GPU): none by default; a test stands in a device that can with
     * {@link #setVirtualBackgroundSupported} (and sets it back when it ends).
     */
    private static boolean virtualBackgroundSupported;

    public static void setVirtualBackgroundSupported(boolean supported) {
        virtualBackgroundSupported = supported;
    }

    @Implementation
    protected boolean JNICanSupportVirtualBackground(long handle) {
        return virtualBackgroundSupported;
    }

    @Implementation
    protected int JNIPreviewCamera(long handle, int cameraId, ViewGroup attachedView) {
        return NO_DEVICE;
    }

    @Implementation
    protected int JNIStopPreviewCamera(long handle, ViewGroup attachedView) {
        return NO_ERROR;
    }

    @Implementation
    protected void JNISetVVBSoPath(long handle, String soPath) {
    }

    @Implementation
    protected void JNIsetBackgroundBitmap(long handle, Bitmap bitmap, int type) {
    }
}

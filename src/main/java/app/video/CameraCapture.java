/*
 * Keeps the chosen camera facing and the local video track for one VideoProviderImp, and forwards
 * camera on and off requests to its AV layer. Each method first checks provider.isJoined(). When
 * the provider is not joined, getters return null and requests fail with code 260 through the
 * callback. The provider sets and clears the track as self-video events arrive.
 */
package app.video;

import app.meetings.error.SdkError;
import com.belrazo.meetsdk.CameraInfo;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.util.Log;

public class CameraCapture implements CameraInfo {
    private static final String TAG = "CameraCaptureImp";
    /**
     * Reported by getCameraFacing until selectCamera replaces it.
     */
    private CameraFacing source = CameraFacing.Front;
    private VideoTrack videoTrack;
    private VideoProviderImp provider;

    public CameraCapture(VideoProviderImp provider) {
        this.provider = provider;
    }

    /**
     * A null SDK callback yields a null ApiCallback, so the AV call runs with no completion hook.
     * Failures are converted with SdkError.fromAvError.
     */
    private static com.belrazo.mxvideo.AVProvider.ApiCallback toApiCallback(final MeetCallback<Void> callback) {
        return callback != null ? new com.belrazo.mxvideo.AVProvider.ApiCallback() {
            @Override
            public void onFailed(com.belrazo.mxvideo.AVProvider.AVErrorCode errorCode) {
                callback.onError(SdkError.fromAvError(errorCode));
            }

            @Override
            public void onSuccess() {
                callback.onSuccess(null);
            }
        } : null;
    }

    @Override
    public CameraFacing getCameraFacing() {
        if (!provider.isJoined()) {
            return null;
        }
        return source;
    }

    @Override
    public void switchOffCamera(MeetCallback<Void> callback) {
        if (!provider.isJoined()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "switchOffCamera, video component not valid");
            return;
        }

        // Switching off needs a local track, which VideoProviderImp stores here when the AV layer
        // reports self video enabled.
        if (videoTrack == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(1284));
            }
            Log.e(TAG, "switchOffCamera, video camera has not been turned on");
            return;
        }

        Log.d(TAG, "switchOffCamera");
        provider.getAVProvider().stopMyVideo(toApiCallback(callback));
    }

    @Override
    public void selectCamera(CameraFacing cameraFacing, MeetCallback<Void> callback) {
        if (!provider.isJoined()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "switchOnCamera, video component not valid");
            return;
        }

        Log.d(TAG, "switchOnCamera, source=" + cameraFacing);
        // Stored before the start request, so the facing changes even if starting then fails.
        source = cameraFacing;
        provider.getAVProvider().startMyVideo(source.getValue(), toApiCallback(callback));
    }

    public VideoTrack getVideoTrack() {
        if (!provider.isJoined()) {
            return null;
        }

        return videoTrack;
    }

    public void setVideoTrack(VideoTrack track) {
        videoTrack = track;
    }
}

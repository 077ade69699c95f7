/*
 * Defines the API of a video-conferencing provider: joining a session, starting and stopping the
 * local camera, previewing it, requesting remote video into a view container, spotlight and
 * virtual background. Results of calls arrive through ApiCallback, and other events arrive through
 * IAVProviderSink. The class loads the native mxvideo library when it is initialised, after
 * initialising the tracer. A single MXAVProvider is created lazily by getInstance and torn down by
 * releaseInstance. Each enum carries fixed integer codes, and two of them map codes back to
 * constants through valueOf(int).
 */
package com.belrazo.mxvideo;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtp.TPConfig;
import com.belrazo.mxtracer.MXTracer;

public abstract class AVProvider {
    /**
     * Virtual-background modes. getValue gives the integer code; for example, LessBlur is 2.
     */
    public enum VideoVBType {
        None(0),
        BigBlur(1),
        LessBlur(2),
        Image(3);

        private int code;
        private VideoVBType(int code) {
            this.code = code;
        }
        public int getValue() {
            return code;
        }
    }

    static {
        // Runs once, when the class is initialised, so the native library is loaded before any
        // provider can be built.
        MXTracer.init();
        System.loadLibrary("mxvideo");
    }
    public static AVProvider getInstance(Context context, IAVProviderSink avProviderSink) throws Exception {
        // Later calls return the existing instance and ignore both arguments, so the context and
        // sink from the first call stay in use until releaseInstance.
        if (g_inst == null) {
            g_inst = new MXAVProvider(context, avProviderSink);
        }
        return g_inst;
    }

    public static void releaseInstance() {
        if (g_inst != null) {
            // The provider is released before the reference is dropped; the next getInstance then
            // builds a new one.
            g_inst.release();
        }
        g_inst = null;
        // This is only a hint to the runtime to collect the released provider, and collection is
        // not guaranteed to happen.
        System.gc();
    }
    private static MXAVProvider g_inst = null;
    public abstract void setVVBSoPath(String path);
    public abstract void setBackgroundBitmap(Uri uri, VideoVBType type);
    public abstract boolean canSupportVirtualBackground();
    /**
     * Receives asynchronous provider events; each callback names the provider that raised it as
     * sender.
     */
    public interface IAVProviderSink {
        void onAVStatus(AVProvider sender, MXVideoStatus status, boolean bVBSupport);
        void onAVSelfVideoEnabled(AVProvider sender, boolean bEnabled);
        void onAVBroadcasted(AVProvider sender, boolean bBroadcasted, String preferredName);
        void onAVError(AVProvider sender, AVErrorCode err);
        void onAVSizeChanged(AVProvider sender, int width, int height, String preferredName);
        void onAVSpotlightChanged(AVProvider sender, String userId);
        void onAVActiveSpeakerChanged(AVProvider sender, String userId);
        void onAVBlockedStatus(AVProvider sender,  boolean bBlocked, String preferredName);
    
    }

    /**
     * Codes rise with quality, from Low at 0 to HD at 3.
     */
    public enum VideoQuality
    {
        Low(0),
        Standard(1),
        High(2),
        HD(3);

        private int code;

        private VideoQuality(int code) {
            this.code = code;
        }

        public int getValue() {
            return this.code;
        }
    }

    public enum AVErrorCode {
        INVALID_PARAM ( -1 ),
        NO_ERROR ( 0 ),
        TIMEOUT_JOINSERVER( 1 ),
        INVALID_STATE( 2 ),
        INTERNAL( 3 ),
        NETWORK_PROXY_FAILED( 9 ),
        NETWORK_PROXY_PASSWD( 13 ),
        ERR_MODULE_DENIED ( 30 ),
        ERR_VIDEO_NO_DEVICE ( 301 ),
        INTERNAL_SERVER ( 500 );

        private int mValue;
	    private AVErrorCode(int value) {
		    this.mValue = value;
	    }
        public int getValue() {
            return mValue;
        }

        /**
         * Codes that are not listed map to NO_ERROR rather than throwing; for example,
         * valueOf(404) returns NO_ERROR.
         */
        public static AVErrorCode valueOf(int value) {
            for (AVErrorCode errorCode : AVErrorCode.values()) {
                if (errorCode.getValue() == value) {
                    return errorCode;
                }
            }
            return NO_ERROR;
        }
    }

    public enum MXVideoStatus {
        kAVVideoStatusNone( 0 ),
        kAVVideoStatusJoining( 1 ),
        kAVVideoStatusJoined( 2 ),
        KAVVideoStatusLeaving( 3 ),
        KAVVideoStatusLeft( 4 );

        private int mValue;
        private MXVideoStatus(int value) {
            this.mValue = value;
        }
        public int getValue() {
            return mValue;
        }

        /**
         * Unknown codes fall back to kAVVideoStatusNone; for example, valueOf(7) returns
         * kAVVideoStatusNone.
         */
        public static MXVideoStatus valueOf(int value) {
            for (MXVideoStatus videoStatus : MXVideoStatus.values()) {
                if (videoStatus.getValue() == value) {
                    return videoStatus;
                }
            }
            return kAVVideoStatusNone;
        }
    }

    /**
     * Reports the outcome of a single API call: onFailed carries an AVErrorCode, and onSuccess
     * carries nothing.
     */
    public interface ApiCallback {
        void onFailed(AVErrorCode err);
        void onSuccess();
    }

    abstract public void startMyVideo(int videoMode, ApiCallback callback);
    abstract public void stopMyVideo(ApiCallback callback);
    abstract public boolean isMyVideoStarted();
    abstract public int  getCurrentCameraType();
    abstract public void requestVideo(String preferredName, VideoQuality quality, ViewGroup viewContainer, ApiCallback callback);
    abstract public void unRequestVideo(String preferredName, ViewGroup viewContainer, ApiCallback callback);
    abstract public void leaveVideo(ApiCallback callback);
    abstract public void setSpotlight(String preferredName, ApiCallback callback);
    abstract public void previewCamera(int videoMode, ViewGroup viewContainer, ApiCallback callback);
    abstract public void stopPreviewCamera(ViewGroup viewContainer, ApiCallback callback);
    abstract public MXVideoStatus getVideoStatus();

    /**
     * Settings bundle passed to joinVideo. A new instance starts with a fresh TPConfig, quality
     * left null and both flags false.
     */
    public static class VideoConfig
    {
        public TPConfig tpConfig;
        public VideoQuality quality;
        public boolean isPresenter;
        public boolean isBroadcast;
        public VideoConfig() {
            tpConfig = new TPConfig();
        }
    }
    /**
     * The proxy is passed separately from cfg.tpConfig, and the outcome is reported to callback.
     */
    abstract public void joinVideo(VideoConfig cfg, NetworkProxy proxy, ApiCallback callback);


}

package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXTracer;

import java.util.List;

/**
 * The screen share engine (desktop share, "DS"): the presenter captures its screen (a view tree
 * or a MediaProjection) and streams it to the share conference, attendees join the conference
 * and see the presenter's screen in an attendee view placed in their view container; both sides
 * may draw annotations. One process-wide instance (getInstance / releaseInstance), backed by the
 * native "mxds" engine (MXDSProviderImpl).
 */
public abstract class DSProvider {

    private static DSProvider instance = null;

    static {
        // The tracer is set up before the native library loads, as for the audio and video
        // engines; a failed load throws on first use of this class.
        MXTracer.init();
        System.loadLibrary("mxds");
    }

    /**
     * The shared instance; only the first call creates it, later calls return it unchanged and
     * ignore their arguments until releaseInstance.
     */
    public static DSProvider getInstance(Context context, OnDSEventListener listener) throws Exception {
        if (instance == null) {
            instance = new MXDSProviderImpl(context, listener);
        }
        return instance;
    }

    /** Stops capturing, frees the native engine and drops the instance; harmless when none. */
    public static void releaseInstance() {
        if (instance != null) {
            MXDSProviderImpl impl = (MXDSProviderImpl) instance;
            instance = null;
            impl.releaseMe();
        }
    }

    /** Starts a share as its presenter (then startCaptureView or startMediaProjection). */
    public abstract void startDSConference(MXDSConfConfig config, NetworkProxy proxy, ApiCallback callback);

    /** Joins a share as an attendee; the presenter's screen shows in the view container. */
    public abstract void joinDSConference(MXDSConfConfig config, NetworkProxy proxy, ApiCallback callback);

    /** Leaves the share (a presenter's stop ends it); callback may be null. */
    public abstract void stopDSConference(ApiCallback callback);

    /** Asks the server to stop the current presenter (a host ending someone's share). */
    public abstract void requestStopPresenter(ApiCallback callback);

    /** Presenter: captures this view's window (and the app's other windows) once a second. */
    public abstract boolean startCaptureView(View sharedView);

    /** Presenter: captures the screen through a granted MediaProjection. */
    public abstract boolean startMediaProjection(MediaProjection projection);

    /** Presenter: class names of views left out of the capture. */
    public abstract void setIgnoredViews(List<String> viewClasses);

    /** Attendee: the container the attendee view (the presenter's screen) is placed in. */
    public abstract void setViewContainer(ViewGroup container);

    /** Lays the attendee view out again and asks the engine for a full picture. */
    public abstract void refreshSharing();

    /** Attendee: the presenter's screen as last received, or null. */
    public abstract Bitmap getAttendeeBitmap();

    /**
     * Sends an annotation command (ScreenShareProvider.AnnotationEvent value) in the shared
     * screen's coordinates; color is ABGR (red and blue swapped), a stroke size of 0 for an
     * indicator.
     */
    public abstract void sendAnnotationCommand(int type, int color, int strokeSize, List<Point> points);

    /** Whether the share's other side takes annotations. */
    public abstract boolean isSupportAnnotation();

    /** The states of a share, as the engine reports them. */
    public enum DSStatus {
        None(0),
        NetworkConnecting(1),
        NetworkConnected(2),
        PresenterStarted(3),
        AttendeeJoined(4),
        PresenterOrAttendeeStopped(5);

        private final int value;

        DSStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Unknown values map to None. */
        public static DSStatus valueOf(int value) {
            for (DSStatus s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            return None;
        }
    }

    /** The engine's error codes (numbered as the co-browse engine's ConfSession.ErrorCode). */
    public enum DSErrorCode {
        PENDING_CALL(-2),
        INVALID_PARAM(-1),
        NO_ERROR(0),
        TIMEOUT_JOINSERVER(1),
        INVALID_STATE(2),
        NETWORK_PROXY_FAILED(9),
        NETWORK_PROXY_PASSWD(13),
        START_DS_DENIED(206),
        STOP_DS_DENIED(207),
        INVALID_DSID(208),
        INTERNAL_SERVER(500),
        UNKNOWN_ERROR(1000);

        private final int code;

        DSErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** Codes not listed map to UNKNOWN_ERROR. */
        public static DSErrorCode valueOf(int code) {
            for (DSErrorCode e : values()) {
                if (e.code == code) {
                    return e;
                }
            }
            return UNKNOWN_ERROR;
        }
    }

    /** The outcome of a call, on the main thread. */
    public interface ApiCallback {
        void onSuccess();

        void onFailed(DSErrorCode errorCode);
    }

    /** The engine's events, on the main thread. */
    public interface OnDSEventListener {
        void onDSStatusNotification(DSProvider ds, DSStatus status);

        void onDSErrorNotification(DSProvider ds, DSErrorCode errorCode);

        /** Attendee: the size of the presenter's screen. */
        void OnDSAttendeeSize(DSProvider ds, int width, int height);
    }
}

/*
 * Forwards the screen-share calls to a native engine identified by nativeHandle, which the
 * constructor creates and releaseMe frees. Once the handle is 0, each call fails with
 * INVALID_STATE or does nothing. Conference calls report the engine's immediate return code to the
 * ApiCallback on the main thread through deliver. The engine calls back through the private
 * onNative* methods. Status, error and size events go to the OnDSEventListener, while screen,
 * cursor and progress updates go to the attendee view, all posted to the main thread. A
 * presenter's frames arrive in OnScreenCaptured from the lazily created MXDSCaptureProvider and go
 * straight to the engine.
 */
package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The screen share engine behind DSProvider: each call goes to the native "mxds" engine through
 * the native methods below, which answer at once with a DSErrorCode value (0 = accepted); the
 * callback gets that answer on the main thread. The engine reports back through the onNative*
 * methods (from any thread): status, errors and, for an attendee, the presenter's screen, which
 * is drawn into an MXDSAttendeeView (its monitor buffer is a direct ByteBuffer the engine decodes
 * into). A presenter's frames come from MXDSCaptureProvider and go to the engine as they are
 * captured.
 */
class MXDSProviderImpl extends DSProvider implements MXDSCaptureProvider.OnDSCaptureEventListener {

    private static final String TAG = "MXDSProviderImpl";

    private final Context context;
    private final OnDSEventListener listener;
    /**
     * Callbacks and listener events are posted through this handler, so callers receive them on
     * the main thread whatever thread the engine uses.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 0 means there is no engine. releaseMe sets it to 0, and every native call after nativeCreate
     * checks it first.
     */
    private long nativeHandle;
    private MXDSCaptureProvider captureProvider;
    private MXDSAttendeeView attendeeView;
    private ViewGroup container;

    MXDSProviderImpl(Context context, OnDSEventListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.nativeHandle = nativeCreate();
        Log.i(TAG, "created, handle={}", nativeHandle);
    }

    /** Stops capturing, drops the attendee view and frees the native engine. */
    void releaseMe() {
        // Capture stops and the attendee view is detached before the engine is destroyed and the
        // handle is zeroed.
        stopCapture();
        detachAttendeeView();
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    public void startDSConference(MXDSConfConfig config, NetworkProxy proxy, ApiCallback callback) {
        Log.i(TAG, "startDSConference: {}", config);
        // A released handle or a null config never reaches the engine. The callback instead gets
        // onFailed(INVALID_STATE) on the main thread.
        deliver(callback, nativeHandle == 0 || config == null ? DSErrorCode.INVALID_STATE.getCode()
                : nativeStartConference(nativeHandle, config, proxy));
    }

    @Override
    public void joinDSConference(MXDSConfConfig config, NetworkProxy proxy, ApiCallback callback) {
        Log.i(TAG, "joinDSConference: {}", config);
        deliver(callback, nativeHandle == 0 || config == null ? DSErrorCode.INVALID_STATE.getCode()
                : nativeJoinConference(nativeHandle, config, proxy));
    }

    @Override
    public void stopDSConference(ApiCallback callback) {
        Log.i(TAG, "stopDSConference");
        stopCapture();
        deliver(callback, nativeHandle == 0 ? DSErrorCode.INVALID_STATE.getCode() : nativeStopConference(nativeHandle));
    }

    @Override
    public void requestStopPresenter(ApiCallback callback) {
        Log.i(TAG, "requestStopPresenter");
        deliver(callback, nativeHandle == 0 ? DSErrorCode.INVALID_STATE.getCode() : nativeRequestStopPresenter(nativeHandle));
    }

    private MXDSCaptureProvider capture() {
        if (captureProvider == null) {
            // Created on first use and then kept. stopCapture leaves it in place, so a later share
            // reuses it.
            captureProvider = new MXDSCaptureProvider(context, this);
        }
        return captureProvider;
    }

    private void stopCapture() {
        if (captureProvider != null) {
            captureProvider.stopCapture();
        }
    }

    @Override
    public boolean startCaptureView(View sharedView) {
        // A null view or projection returns false without creating the capture provider.
        return sharedView != null && capture().startCaptureView(sharedView);
    }

    @Override
    public boolean startMediaProjection(MediaProjection projection) {
        return projection != null && capture().startMediaProjection(projection);
    }

    @Override
    public void setIgnoredViews(List<String> viewClasses) {
        capture().setIgnoredViews(viewClasses);
    }

    @Override
    public void setViewContainer(ViewGroup container) {
        // If the container is unchanged and already holds the view, nothing is done, so repeated
        // calls don't re-add it.
        if (this.container == container && attendeeView != null && attendeeView.getParent() == container) {
            return;
        }
        this.container = container;
        // A null container only clears the stored reference. The attendee view stays wherever it
        // is attached.
        if (container == null) {
            return;
        }
        if (attendeeView == null) {
            attendeeView = new MXDSAttendeeView(container.getContext());
        }
        ViewParent parent = attendeeView.getParent();
        // A view can have only one parent, so the single attendee view is taken out of its old
        // container first. Moving from container A to B removes it from A and then adds it to B at
        // full size.
        if (parent instanceof ViewGroup && parent != container) {
            ((ViewGroup) parent).removeView(attendeeView);
        }
        if (attendeeView.getParent() == null) {
            container.addView(attendeeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void detachAttendeeView() {
        if (attendeeView != null) {
            ViewParent parent = attendeeView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(attendeeView);
            }
            // Cleanup runs after removal, and the field is cleared so the next setViewContainer
            // builds a fresh view.
            attendeeView.cleanup();
            attendeeView = null;
        }
        container = null;
    }

    @Override
    public void refreshSharing() {
        if (attendeeView != null) {
            attendeeView.recheckChild();
            attendeeView.requestLayout();
        }
        if (nativeHandle != 0) {
            nativeRefresh(nativeHandle);
        }
    }

    @Override
    public Bitmap getAttendeeBitmap() {
        return attendeeView == null ? null : attendeeView.getAttendeeBitmap();
    }

    @Override
    public void sendAnnotationCommand(int type, int color, int strokeSize, List<Point> points) {
        if (nativeHandle == 0) {
            return;
        }
        // Points are flattened into x,y pairs: [(10,20),(30,40)] becomes [10,20,30,40]. Null
        // points send an empty array.
        int n = points == null ? 0 : points.size();
        int[] xy = new int[n * 2];
        for (int i = 0; i < n; i++) {
            Point p = points.get(i);
            xy[2 * i] = p.x;
            xy[2 * i + 1] = p.y;
        }
        nativeSendAnnotation(nativeHandle, type, color, strokeSize, xy);
    }

    @Override
    public boolean isSupportAnnotation() {
        return nativeHandle != 0 && nativeIsAnnotationSupported(nativeHandle);
    }

    // A presenter's captured frame (the capture thread).
    @Override
    public void OnScreenCaptured(int width, int height, ByteBuffer data) {
        // Runs on the capture thread and calls the engine directly, without posting to the main
        // thread.
        if (nativeHandle != 0 && data != null) {
            nativeSendFrame(nativeHandle, width, height, data);
        }
    }

    private void deliver(ApiCallback callback, int code) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            // Only NO_ERROR (0) counts as success. Any other code is mapped through valueOf, so
            // 208 gives INVALID_DSID and an unlisted 7 gives UNKNOWN_ERROR.
            if (code == DSErrorCode.NO_ERROR.getCode()) {
                callback.onSuccess();
            } else {
                callback.onFailed(DSErrorCode.valueOf(code));
            }
        });
    }

    private void post(Runnable event) {
        mainHandler.post(event);
    }

    // Called by the native engine.

    private void onNativeStatus(int status) {
        if (listener != null) {
            post(() -> listener.onDSStatusNotification(this, DSStatus.valueOf(status)));
        }
    }

    private void onNativeError(int code) {
        if (listener != null) {
            post(() -> listener.onDSErrorNotification(this, DSErrorCode.valueOf(code)));
        }
    }

    private void onNativeAttendeeSize(int width, int height) {
        if (listener != null) {
            post(() -> listener.OnDSAttendeeSize(this, width, height));
        }
    }

    /**
     * The buffer the engine decodes the presenter's screen into (width x height, ARGB_8888); the
     * engine calls this on the main thread (it creates the attendee view's image view).
     */
    private ByteBuffer onNativeCreateMonitorBuffer(int width, int height) {
        // The field is read once into a local, so the null check and the call use the same view.
        // With no attendee view the engine receives null.
        MXDSAttendeeView view = attendeeView;
        return view == null ? null : view.createMonitorBuffer(width, height);
    }

    private void onNativeRenderMonitorRect(int left, int top, int right, int bottom) {
        post(() -> {
            // The check is made inside the posted task because the view may be detached between
            // the engine's call and the task running.
            if (attendeeView != null) {
                attendeeView.renderMonitorRect(new Rect(left, top, right, bottom));
            }
        });
    }

    private void onNativeCursorImage(byte[] image, int size) {
        post(() -> {
            if (attendeeView != null) {
                attendeeView.createCursorBuffer(image, size);
            }
        });
    }

    private void onNativeCursorMove(int left, int top, int right, int bottom) {
        post(() -> {
            if (attendeeView != null) {
                attendeeView.moveCursorRect(new Rect(left, top, right, bottom));
            }
        });
    }

    private void onNativeDataPercent(int percent) {
        post(() -> {
            if (attendeeView != null) {
                attendeeView.OnDSDataPercent(percent);
            }
        });
    }

    private void onNativeNetworkBufferedSize(int size) {
        // Passed to the capture provider on the calling thread. Nothing happens if no capture
        // provider has been created.
        if (captureProvider != null) {
            captureProvider.setNetworkBufferedSize(size);
        }
    }

    private native long nativeCreate();

    private native void nativeDestroy(long handle);

    private native int nativeStartConference(long handle, MXDSConfConfig config, NetworkProxy proxy);

    private native int nativeJoinConference(long handle, MXDSConfConfig config, NetworkProxy proxy);

    private native int nativeStopConference(long handle);

    private native int nativeRequestStopPresenter(long handle);

    private native void nativeRefresh(long handle);

    private native int nativeSendFrame(long handle, int width, int height, ByteBuffer data);

    private native int nativeSendAnnotation(long handle, int type, int color, int strokeSize, int[] points);

    private native boolean nativeIsAnnotationSupported(long handle);
}

/*
 * Runs a desktop-share (DS) conference for a meeting session: the presenter path starts one and
 * captures either the top activity's window or a MediaProjection, and the attendee path joins a
 * running one and renders it into a view. The state field holds Stopped or Started. DS status and
 * error events (dsEventListener) and ScreenShareModel events move that state and notify the event
 * listener, the StatusListener and the stopped listener. init() supplies the top activity that
 * view capture uses and starts the model. cleanup() releases the provider and clears session and
 * preferences. Conference parameters come from preferences stored under the session's binder id.
 */
package com.belrazo.meetsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.binder.MeetSession;
import app.meet.pager2.PageSize;
import app.meet.pager2.SharingPageFragment;
import app.meetings.error.SdkError;
import app.model.BinderPage;
import app.proxy.ProxyInfoUtil;
import api.Remote.ApiClient;

import com.belrazo.meetsdk.SessionListener;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxds.MXDSConfConfig;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import meet.session.LifecycleTracker;
import meet.session.SessionObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the screen share provider.
 */
public class ScreenShareProviderImpl implements ScreenShareProvider, SessionObserver {
    /**
     * Used by every Log call here; logEvent uses the class name literally as its tag instead.
     */
    private static final String TAG = "MxScreenShareProviderImpl";
    Context context;
    /**
     * Starts as Stopped and becomes Started only after a DS start, join or capture succeeds, or
     * when a DS status reports a running share. isActive reads it, and quitShare,
     * forceEndShareByHost, createView and createScreenShareFragment refuse to work while it is
     * Stopped.
     */
    private ShareState state = ShareState.Stopped;
    /**
     * Seeded in init and then replaced by the LifecycleTracker listener on each top-activity
     * change; its window's decor view is what gets captured when sharing without a projection.
     */
    private Activity activity;
    /**
     * Obtained lazily by ensureDsProvider and set back to null (with the singleton released) on
     * stop, error and cleanup, so the next start or join gets a fresh instance.
     */
    private DSProvider dsProvider;
    private MeetSession session;
    private ApiClient preferences;

    private com.belrazo.meetsdk.screenshare.AnnotationListener annotationListener = null;
    private PageContainerView screenShareView;
    /**
     * Kept here because setIgnoreViews may run before any provider exists; the list is applied
     * again once view capture starts.
     */
    private List<String> ignoredViews;
    /**
     * Created once in init and released in cleanup.
     */
    private ScreenShareModel screenShareModel;

    /**
     * event listener for submitting screen share events
     */
    private SessionListener.ScreenShareEventListener listener;

    /**
     * Notified when the share connects, pauses or resumes.
     */
    private StatusListener callback;
    /**
     * Run by stopShareInternal on a Started-to-Stopped change and by handleDsError on every DS
     * error.
     */
    private Callback stoppedListener;

    /**
     * Only stores its arguments; no DS work happens until init, startScreenShare or
     * joinScreenShare.
     */
    public ScreenShareProviderImpl(Context context, ApiClient preferences,
                                   MeetSession session) {
        this.context = context;
        this.preferences = preferences;
        this.session = session;
    }

    /**
     * Returns a new NetworkProxy with every field copied from the global proxy, or null when no
     * proxy is set or its host string is empty. The DS start and join calls receive that null
     * unchanged.
     */
    private static NetworkProxy createProxyCopy() {
        NetworkProxy pro = ProxyInfoUtil.getInstance().getProxy();
        NetworkProxy proxy = null;
        if (pro != null && !TextUtils.isEmpty(pro.proxy)) {
            proxy = new NetworkProxy();
            proxy.proxy = pro.proxy;
            proxy.port = pro.port;
            proxy.authorization = pro.authorization;
            proxy.name = pro.name;
            proxy.pass = pro.pass;
            proxy.httpEnabled = pro.httpEnabled;
            proxy.httpsEnabled = pro.httpsEnabled;
            proxy.socket5Enabled = pro.socket5Enabled;
        }
        return proxy;
    }

    private boolean hasSession() {
        return session != null;
    }

    /**
     * Reuses an existing provider. Otherwise it fetches the singleton with dsEventListener
     * attached. A thrown exception is logged and turned into false, which callers report as error
     * 261.
     */
    private boolean ensureDsProvider() {
        if (dsProvider != null) {
            return true;
        }
        try {
            dsProvider = DSProvider.getInstance(context, dsEventListener);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
        return false;
    }

    /**
     * Reads a boolean flag stored under the session's binder id. Without preferences or session,
     * for example after cleanup, it returns false, so joinScreenShare then fails with error 515.
     */
    private boolean isShareInProgress() {
        if (preferences == null || session == null) {
            return false;
        }
        return preferences.getBoolean(session.getBinderId(), "",
                "desktop_share_is_in_progress");
    }

    /**
     * Listeners are notified only on the Started-to-Stopped change, so a second call (say from
     * both the model and a DS status) does not notify again. The DS teardown below runs whenever a
     * provider exists, whatever the state.
     */
    private void stopShareInternal() {
        if (state != ShareState.Stopped) {
            state = ShareState.Stopped;
            if (listener != null) {
                listener.onShareStopped(this);
            }
            if (stoppedListener != null) {
                stoppedListener.run();
            }
        }
        if (dsProvider != null) {
            // Only a non-host leaves the DS conference here; for the host the provider is only
            // released.
            if (!session.isHost()) {
                dsProvider.stopDSConference(new DSProvider.ApiCallback() {

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onStopped, stopDSConference successfully.");
                    }

                    @Override
                    public void onFailed(DSProvider.DSErrorCode errorCode) {
                        Log.d(TAG, "onStopped, stopDSConference fail, errorCode={}", errorCode);
                    }
                });
            }
            // Nulling the field makes later calls such as getAttendeeBitmap, drawEvent and
            // isAnnotationSupported see no provider.
            dsProvider = null;
            DSProvider.releaseInstance();
        }
    }

    /**
     * Attendee path: dsProvider must already be set, which joinScreenShare ensures before calling.
     * With no session it reports error 513. State becomes Started only in onSuccess, and a DS
     * failure leaves it unchanged.
     */
    private void joinShare(final MeetCallback<Void> callback) {
        Log.w(TAG, "joinShare");
        if (!hasSession()) {
            if (callback != null) {
                callback.onError(SdkError.create(513,
                        "There isn't sharing page!"));
            }
            Log.e(TAG, "joinShare fail to init attendee View");
            return;
        }

        DSProvider.ApiCallback apiCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "joinShare, JoinDSConference successfully!");
                state = ShareState.Started;
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode errorCode) {
                Log.d(TAG, "joinShare, JoinDSConference failed, errorCode={}", errorCode);
                if (callback != null) {
                    callback.onError(SdkError.fromDsError(errorCode));
                }
            }
        };

        // The config and proxy copy are built at call time, so the current preference values are
        // the ones sent.
        dsProvider.joinDSConference(buildConfConfig(), createProxyCopy(), apiCallback);
    }

    /**
     * Unlike stopShareInternal, this reports onShareError and runs stoppedListener even when the
     * state was already Stopped. It then tears down the provider the same way.
     */
    private void handleDsError(DSProvider.DSErrorCode errorCode) {
        if (state != ShareState.Stopped) {
            state = ShareState.Stopped;
        }

        if (listener != null) {
            listener.onShareError(this, SdkError.fromDsError(errorCode));
        }
        if (stoppedListener != null) {
            stoppedListener.run();
        }
        if (dsProvider != null) {
            if (!session.isHost()) {
                dsProvider.stopDSConference(new DSProvider.ApiCallback() {

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onError, stopDSConference successfully.");
                    }

                    @Override
                    public void onFailed(DSProvider.DSErrorCode errorCode) {
                        Log.d(TAG, "onError, stopDSConference fail, errorCode={}", errorCode);
                    }
                });
            }
            dsProvider = null;
            DSProvider.releaseInstance();
        }
    }

    private MXDSConfConfig buildConfConfig() {
        String confHost = preferences.getString(session.getBinderId(), "",
                "desktop_share_conf_address");
        String confPath = preferences.getString(session.getBinderId(), "",
                "desktop_share_conf_url");
        String confToken = preferences.getString(session.getBinderId(), "",
                "desktop_share_conf_token");
        int confPort = (int) preferences.getLong(session.getBinderId(), "",
                "desktop_share_conf_port");

        MXDSConfConfig config = new MXDSConfConfig();
        config.dsId = preferences.getString(session.getBinderId(), "", "desktop_share_id");
        config.tpConfig.meetId = preferences.getString(session.getBinderId(), "",
                "desktop_share_conf_id");
        config.tpConfig.rosterId = session.getHostRoster().getRosterId();
        config.tpConfig.serverAddr = String.format("wss://%s/ds", confHost);
        config.tpConfig.serverUrl = confPath;
        config.tpConfig.token = "MDS " + config.tpConfig.meetId + ":" + confToken;
        config.tpConfig.tcpPort = confPort;
        return config;
    }

    /**
     * wasActive is captured before state is forced to Stopped, so stopDSConference (with no
     * callback) is sent only if a share was running. No listener is notified; they are all cleared
     * afterwards.
     */
    public void cleanup() {
        Log.i(TAG, "cleanup");
        logEvent("cleanup");
        boolean wasActive = isActive();
        state = ShareState.Stopped;

        if (screenShareModel != null) {
            screenShareModel.release();
            screenShareModel = null;
        }

        if (dsProvider != null) {
            if (wasActive) {
                dsProvider.stopDSConference(null);
            }
            dsProvider = null;
            DSProvider.releaseInstance();
        }

        // Removing the tracker listener stops it from writing activity after cleanup.
        if (LifecycleTracker.getInstance() != null) {
            LifecycleTracker.getInstance().setListener(null);
        }
        activity = null;
        ignoredViews = null;
        screenShareView = null;
        listener = null;
        callback = null;
        stoppedListener = null;
        session = null;
        preferences = null;
    }

    /**
     * Returns null when no provider exists.
     */
    public Bitmap getAttendeeBitmap() {
        if (dsProvider != null) {
            return dsProvider.getAttendeeBitmap();
        }
        return null;
    }

    @Override
    public void onReady() {
        // the session's reconnection timed out
        logEvent("onSessionReconnectingTimeout");
    }

    /**
     * Registers a tracker listener that keeps activity current and seeds activity with the present
     * top activity. The model is created, wired to screenShareModelListener and started only on
     * the first call, and needs a session for its binder id.
     */
    public void init() {
        if (LifecycleTracker.getInstance() != null) {
            LifecycleTracker.getInstance().setListener(new LifecycleTracker.ForegroundListener() {
                @Override
                public void onForegroundChanged(boolean inForeground, Activity topActivity) {

                }

                @Override
                public void onTopActivityChanged(boolean inForeground, Activity topActivity) {
                    Log.w(TAG, "onActivityChanged isAppBackground=" + inForeground + " topActivity=" + topActivity);
                    logEvent("onActivityChanged isAppBackground=" + inForeground + " topActivity=" + topActivity);
                    // Only top-activity changes update the field; foreground changes are ignored
                    // above.
                    activity = topActivity;
                }
            });

            activity = LifecycleTracker.getInstance().getTopActivity();
        }
        if (screenShareModel == null) {
            screenShareModel = new ScreenShareModel(preferences, session.getBinderId());
            screenShareModel.setListener(screenShareModelListener);
            screenShareModel.start();
        }
    }

    public boolean isActive() {
        return state != ShareState.Stopped;
    }

    /**
     * The listener is stored before any check, so it stays set even when the join fails. Order:
     * in-progress flag (error 515), then provider (error 261), then joinShare.
     */
    public void joinScreenShare(SessionListener.ScreenShareEventListener listener,
                                MeetCallback<Void> callback) {
        logEvent("joinScreenShare listener=" + listener);
        this.listener = listener;

        if (!isShareInProgress()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(515));
            }

            Log.e(TAG, "Join screen share failed because of no screen share in progress!");
            logEvent("Join screen share failed because of no screen share in progress!");
            return;
        }
        if (!ensureDsProvider()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(261));
            }
            return;
        }
        joinShare(callback);
    }

    /**
     * Posts the message to the server log through the session, or logs it locally when there is no
     * session, as after cleanup.
     */
    public void logEvent(String message) {
        if (session != null) {
            session.postServerLog("ScreenShareProviderImpl", message);
        } else {
            Log.w("ScreenShareProviderImpl", message);
        }
    }

    /**
     * While Stopped it fails with error 260. Otherwise it asks DS to stop and reports the result
     * through the caller's callback.
     */
    @Override
    public void quitShare(final MeetCallback<Void> callback) {
        logEvent("quitShare");
        if (!isActive()) {
            Log.i(TAG, "quitShare failed: invalid component!");
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            return;
        }

        Log.w(TAG, "quitShare, callback=" + callback);

        DSProvider.ApiCallback apiCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "quitShare, StopDSConference successfully");
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode errorCode) {
                Log.i(TAG, "quitShare, StopDSConference failed, errorCode={}", errorCode);
                if (callback != null) {
                    callback.onError(SdkError.fromDsError(errorCode));
                }
            }
        };

        dsProvider.stopDSConference(apiCallback);
        // stopShareInternal runs right after the request rather than on its result, so listeners
        // hear of the stop and the provider is released without waiting for apiCallback.
        stopShareInternal();
    }

    /**
     * Applied immediately when a provider exists; otherwise the stored list is applied when view
     * capture starts.
     */
    public void setIgnoreViews(List<String> ignoreViews) {
        logEvent("setIgnoreViews views = " + ignoreViews);
        ignoredViews = ignoreViews;
        if (dsProvider != null) {
            dsProvider.setIgnoredViews(ignoredViews);
        }
    }

    /** Told (once) when the share stops or fails; MeetSessionProvider resets its provider then. */
    public void setStoppedListener(Callback listener) {
        stoppedListener = listener;
    }

    /**
     * Same field as setStoppedListener; each call replaces the previous listener.
     */
    public void setStateListener(Callback listener) {
        setStoppedListener(listener);
    }

    public void setCallback(StatusListener callback) {
        this.callback = callback;
    }

    @Override
    public void onStopped() {
        // the session reconnected
        logEvent("onSessionReconnected");
    }

    /**
     * Presenter path: the listener is stored, a provider is ensured (error 261), then the
     * conference is started. With a null projection the top activity's decor view is captured.
     * Otherwise the projection is used for full-screen sharing, and a false result is reported as
     * error 1 with the state left unchanged.
     */
    public void startScreenShare(final Object projection, SessionListener.ScreenShareEventListener listener,
                                 final MeetCallback<Void> callback) {
        logEvent("startScreenShare listener=" + listener);
        this.listener = listener;
        if (!ensureDsProvider()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(261));
            }
            return;
        }
        DSProvider.ApiCallback apiCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "startScreenShare, StartDSConference successfully.");
                // Relies on activity having been set by init or the tracker listener.
                if (projection == null) {
                    dsProvider.startCaptureView(activity.getWindow().getDecorView());
                    // Applies views passed to setIgnoreViews before capture began.
                    dsProvider.setIgnoredViews(ignoredViews);
                    state = ShareState.Started;
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (projection instanceof MediaProjection) {
                        MediaProjection mp = (MediaProjection) projection;
                        // The registered callback only calls super, and a null handler is passed
                        // with it.
                        mp.registerCallback(new MediaProjection.Callback() {
                            @Override
                            public void onStop() {
                                super.onStop();
                            }
                        }, null);
                    }

                    if (dsProvider.startMediaProjection((MediaProjection) projection)) {
                        Log.d(TAG, "startScreenShare, fullscreen sharing successfully.");
                        state = ShareState.Started;
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        Log.d(TAG, "startScreenShare, fullscreen sharing failed.");
                        if (callback != null) {
                            callback.onError(SdkError.fromCode(1));
                        }
                    }
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode errorCode) {
                Log.d(TAG, "startScreenShare, StartDSConference failed, code={}", errorCode);
                if (callback != null) {
                    callback.onError(SdkError.fromDsError(errorCode));
                }
            }
        };
        dsProvider.startDSConference(buildConfConfig(), createProxyCopy(), apiCallback);
    }

    /**
     * Handles DS status, error and attendee size events.
     */
    private final DSProvider.OnDSEventListener dsEventListener = new DSProvider.OnDSEventListener() {
        @Override
        public void onDSStatusNotification(DSProvider ds, DSProvider.DSStatus dsStatus) {
            Log.d(TAG, "onDSStatusNotification, state={}", dsStatus);
            // PresenterStarted and AttendeeJoined mark the share Started and tell the event
            // listener; PresenterOrAttendeeStopped tears down. The two network statuses go to the
            // StatusListener; any other status is only logged.
            switch (dsStatus) {
                case PresenterStarted:
                case AttendeeJoined:
                    state = ShareState.Started;
                    // The meeting hears that the share runs (its listener's onShareStarted had no caller).
                    if (listener != null) {
                        listener.onShareStarted(ScreenShareProviderImpl.this);
                    }
                    break;
                case PresenterOrAttendeeStopped:
                    stopShareInternal();
                    break;
                case NetworkConnecting:
                    if (callback != null) {
                        callback.onConnecting(ScreenShareProviderImpl.this);
                    }
                    break;
                case NetworkConnected:
                    if (callback != null) {
                        callback.onConnected(ScreenShareProviderImpl.this);
                    }
                    break;
            }
        }

        @Override
        public void onDSErrorNotification(DSProvider ds, DSProvider.DSErrorCode errorCode) {
            Log.i(TAG, "onDSErrorNotification, errorCode={}", errorCode);
            // Every DS error ends the share through handleDsError, whatever the current state.
            handleDsError(errorCode);
        }

        @Override
        public void OnDSAttendeeSize(DSProvider ds, int width, int height) {
            Log.e(TAG, "OnDSAttendeeSize: width:" + width + " height:" + height);
            // The attendee size becomes the page size only if a view was set through setView or
            // createView.
            if (screenShareView != null) {
                screenShareView.setPageSize(new PageSize(width, height));
            }
        }
    };

    @Override
    public void onError3() {
        // the session is reconnecting
        logEvent("onSessionReconnecting");
    }

    /**
     * For model events, a share stop is acted on only for a non-host with a session; the host
     * waits for the DS status instead. Pause and resume go to the StatusListener. A conference end
     * stops the share for any role.
     */
    private final ScreenShareModel.ScreenShareModelListener screenShareModelListener = new ScreenShareModel.ScreenShareModelListener() {
        @Override
        public void onScreenShareStopped(String id) {
            // A null session, as after cleanup, takes the ignore branch, so stopShareInternal
            // never runs without one.
            if (session == null || session.isHost()) {
                Log.d(TAG, "onScreenShareStopped, ignore and wait DS notification");
            } else {
                Log.d(TAG, "onScreenShareStopped");
                stopShareInternal();
            }
            logEvent("onScreenShareStopped pageItemId=" + id);
        }

        @Override
        public void onScreenSharePaused() {
            logEvent("onScreenSharePaused");
            if (ScreenShareProviderImpl.this.callback != null) {
                ScreenShareProviderImpl.this.callback.onPaused(ScreenShareProviderImpl.this);
            }
        }

        @Override
        public void onPageChanged(String pageItemId) {
        }

        @Override
        public void onScreenShareConfUpdated() {
            logEvent("onScreenShareConfUpdated");
        }

        @Override
        public void onScreenShareInit() {
            logEvent("ScreenShareProvider");
        }

        @Override
        public void onScreenShareResumed() {
            logEvent("onScreenShareResumed");
            if (ScreenShareProviderImpl.this.callback != null) {
                ScreenShareProviderImpl.this.callback.onResumed(ScreenShareProviderImpl.this);
            }
        }

        @Override
        public void onScreenShareConfEnded() {
            logEvent("onScreenShareConfEnded");
            stopShareInternal();
        }
    };

    /**
     * Wraps the point in a one-element list; the colour goes through drawEvent's channel swap like
     * other annotations.
     */
    @Override
    public void sendIndicator(Point point, int colour) {
        List<Point> points = new ArrayList<Point>();
        points.add(point);
        ScreenShareProviderImpl.this.drawEvent(ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_INDICATOR,
                colour, 0, points);
    }

    /**
     * Does nothing while no provider exists.
     */
    public void refreshSharingInfo() {
        logEvent("refreshSharingInfo mDSModel= " + dsProvider);
        if (dsProvider != null)
            dsProvider.refreshSharing();
    }

    /**
     * Undo, clear and redo carry no colour, stroke or points.
     */
    @Override
    public void undo() {
        ScreenShareProviderImpl.this.drawEvent(ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_UNDO,
                0, 0, new ArrayList<Point>());
    }
    /**
     * Returns null while Stopped. Otherwise the new container goes through setView, so the
     * provider draws into it and refreshes.
     */
    @Override
    public ViewGroup createView(Context context) {
        if (!isActive())
            return null;
        PageContainerView screenShareView = new PageContainerView(context);
        setView(screenShareView);
        return screenShareView;
    }

    @Override
    public AnnotationListener getAnnotator() {
        return annotationListener;
    }

    @Override
    public void setAnnotator(AnnotationListener listener) {
        annotationListener = listener;
    }

    /**
     * The cast requires a PageContainerView; any other ViewGroup throws ClassCastException. A null
     * view is stored, but the provider is not updated.
     */
    @Override
    public void setView(ViewGroup view) {
        PageContainerView screenShareView = (PageContainerView) view;
        this.screenShareView = screenShareView;
        if (dsProvider != null && screenShareView != null) {
            dsProvider.setViewContainer(screenShareView);
            dsProvider.refreshSharing();
        }
    }

    @Override
    public void drawEvent(AnnotationEvent event, int argb, int strokeSize, List<Point> points) {
        Log.d(TAG, "annoElement: " + event + ", argb=" + Integer.toHexString(argb) + ", weight=" + strokeSize + ", " + points);
        // Annotations are dropped without notice unless both a provider and a view exist.
        if (dsProvider == null || screenShareView == null)
            return;
        // Keep alpha and green, swap the red and blue channels
        int color = (~0xff00ff & argb) + (((argb) & 0xff) << 16) + (((argb) & 0xff0000) >> 16);
        // For argb 0xFF112233 the value sent is 0xFF332211: 0xFF002200 plus 0x33 shifted up to
        // 0x330000 plus 0x11 shifted down.
        dsProvider.sendAnnotationCommand(event.getValue(), color, strokeSize, points);
    }

    @Override
    public void clearAll() {
        drawEvent(ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_CLEAR, 0, 0, new ArrayList<Point>());
    }

    /**
     * Sends the single point with the eraser event and zero colour and stroke.
     */
    @Override
    public void erase(Point point) {
        List<Point> points = new ArrayList<Point>();
        points.add(point);
        drawEvent(ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_ERASER,0, 0, points);
    }

    @Override
    public void redo() {
        drawEvent(ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_REDO,0, 0, new ArrayList<Point>());
    }
    /**
     * False whenever no provider exists, such as before a start or join and after a stop.
     */
    @Override
    public boolean isAnnotationSupported() {
        return dsProvider != null && dsProvider.isSupportAnnotation();
    }
    /**
     * Returns null while Stopped. The fragment is marked as not a file share and takes object and
     * page ids from the session's current page. If there is no current page it is returned without
     * them.
     */
    public Fragment createScreenShareFragment() {
        logEvent("createScreenShareFragment mComponentValid = " + isActive());
        if (!isActive()) {
            Log.e(TAG, "Component invalid return null fragment!");
            return null;
        }
        SharingPageFragment fragment = new SharingPageFragment();
        fragment.setFileShare(false);
        BinderPage page = session.getCurrentPage();
        if (page != null) {
            fragment.setObjectId(page.getObjectId());
            fragment.setPageId(page.getId());
        } else {
            Log.e(TAG, "createScreenShareFragment sharing Page is null!");
            logEvent("createScreenShareFragment sharing Page is null!");
        }
        return fragment;
    }

    /**
     * Fails with error 260 while Stopped. Unlike quitShare, stopShareInternal runs only after
     * requestStopPresenter succeeds, so a failure leaves the state Started and only reports the
     * mapped DS error.
     */
    @Override
    public void forceEndShareByHost(final MeetCallback<Void> callback) {
        logEvent("forceEndShareByHost");
        if (!isActive()) {
            Log.i(TAG, "forceEndShareByHost failed: invalid component!");
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            return;
        }

        Log.w(TAG, "forceEndShareByHost, callback=" + callback);

        DSProvider.ApiCallback apiCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "forceEndShareByHost, requestStopPresenter successfully");
                stopShareInternal();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode errorCode) {
                Log.i(TAG, "forceEndShareByHost, requestStopPresenter failed, errorCode={}", errorCode);
                if (callback != null) {
                    callback.onError(SdkError.fromDsError(errorCode));
                }
            }
        };

        dsProvider.requestStopPresenter(apiCallback);
    }
}

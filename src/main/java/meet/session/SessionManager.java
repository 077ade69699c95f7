/*
 * Coordinates joining a meeting session through one shared instance and forwards session events to
 * the caller's listener. joinSession joins at once when the cached user state is online.
 * joinRecordingSession waits for the client to connect, runs a stored retry action and fails after
 * a timeout. Both paths store the active MeetSessionProvider and refuse new joins while it exists.
 * Sessions that fail to end are queued as ghost sessions, which checkGhostMeets later looks up on
 * the server and leaves or ends. cleanupSession resets the session, listener and pending retry
 * that these paths share.
 */
package meet.session;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.binder.ResultCallback2;
import app.meetings.error.SdkError;
import app.model.UserBinder;
import app.proxy.PreferenceSetting;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetRecordingEvents;
import com.belrazo.util.Log;

import app.util.StringUtils;
import api.Remote;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SessionManager implements MeetRecordingEvents.Listener {
    static final String TAG = SessionManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static SessionManager INSTANCE = new SessionManager();
    private Application appContext;
    private Remote.ApiClient userSession;
    private MeetSessionProvider meetSession;
    private MeetRecordingEvents.Listener listener;
    /**
     * Carries the join timeout runnable, which AnonymousJoinCallback removes on either outcome.
     */
    Handler handler = new Handler();
    /**
     * Set by joinRecordingSession. Each path that answers it, and onSessionEnded, then sets it to
     * null so later paths skip it.
     */
    MeetCallback<MeetRecordingEvents> joinCallback = null;
    /**
     * Deferred anonymous join, run on the first CONNECTED event and then dropped; cleanupSession
     * also drops it.
     */
    private RetryAction pendingRetry = null;
    /**
     * Both are cached only from listener callbacks and keep these defaults until a callback
     * arrives; joinSession's checks read them.
     */
    private Remote.ApiClient.ConnectionState connectionState = Remote.ApiClient.ConnectionState.DISCONNECTED;
    private Remote.ApiClient.UserState userState = Remote.ApiClient.UserState.NONE;
    private final Remote.ApiClient.ConnectionListener connectionListener = this::onConnectionStateChanged;
    private final Remote.ApiClient.UserStateListener userStateListener = this::onUserStateChanged;
    /**
     * Holds at most 5 ghost sessions; offer on a full queue returns false and the session is not
     * kept.
     */
    private BlockingQueue<MeetRecordingEvents.GhostSession> ghostSessions = new ArrayBlockingQueue(5);

    private SessionManager() {
        Log.w(TAG, "MxSessionManager");
    }

    /**
     * On success, builds a UserBinder from the response id and the client's user id. A success
     * without data yields null, which leaveGhostSession treats as nothing to leave. A failure
     * forwards the server's detail code and description.
     */
    private void onUserBinderRetrieved(final ResultCallback2<UserBinder> callback, JsonResponse response, String meetKey) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper dataWrapper = response.getData();
            UserBinder userBinder = null;
            if (dataWrapper != null) {
                userBinder = new UserBinder();
                userBinder.setId(dataWrapper.getString("id"));
                userBinder.setObjectId(userSession.getUserId());
            }
            if (callback != null) {
                callback.onResult(userBinder);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    public static void checkMainThread() throws Exception {
        if (!isMainThread()) {
            throw new Exception("The API must be called in Main Thread!");
        }
    }

    /**
     * joinCallback is deliberately left intact, so failPendingJoin can still answer it after this
     * teardown.
     */
    final void cleanupSession() {
        Log.d(TAG, "cleanupForApp start");
        if (meetSession != null) {
            meetSession.cleanup();
            meetSession = null;
        }
        listener = null;
        pendingRetry = null;
        Log.i(TAG, "cleanupForApp end");

    }

    /**
     * Only caches the state; joinSession uses it to choose between error 272 and error 273.
     */
    private void onConnectionStateChanged(Remote.ApiClient.ConnectionState state, Remote.ApiClient.ProxyState proxyState, Remote.ApiClient.ErrorType errorType) {
        connectionState = state;
        Log.w(TAG, "onConnectionStateChanged state=" + state);
    }

    /**
     * Runs when the timeout fires. It acts only if the join is still unanswered, tears down any
     * partly built session first and then reports SdkError code 4.
     */
    private void failPendingJoin() {
        if (joinCallback != null) {
            cleanupSession();
            joinCallback.onError(SdkError.fromCode(4));
            joinCallback = null;
        }
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Consumes pendingRetry on the first CONNECTED event after it is set. Later events find it
     * null, so each request starts the anonymous join at most once.
     */
    private void onJoinConnectionChanged(Remote.ApiClient.ConnectionState state, Remote.ApiClient.ProxyState proxyState, Remote.ApiClient.ErrorType errorType) {
        Log.i(TAG, "connectionState is " + state);
        if (state == Remote.ApiClient.ConnectionState.CONNECTED && pendingRetry != null) {
            pendingRetry.execute();
            pendingRetry = null;
        }

    }

    private void onUserStateChanged(Remote.ApiClient.UserState state, int error) {
        Log.w(TAG, "onUserStateChanged state=" + state);
        if (state != null) {
            userState = state;
        }
    }

    /**
     * Stores the provider before joining, so getMeetSession and the busy checks in both join
     * methods see it at once. When the session ends, the end listener releases it. When ending
     * fails, the ghost session is queued unless already present, and then the session is cleaned
     * up.
     */
    private void joinSessionForApp(final SessionApi.SessionConfig config, final MeetRecordingEvents.Listener listener, final MeetCallback<MeetSessionProvider> callback) {
        Log.d(TAG, "joinSessionForApp config=" + config);

        meetSession = new MeetSessionProvider(appContext, userSession, null);
        meetSession.setSessionEndListener(new SessionApi.SessionEndListener() {
            @Override
            public void onSessionEnded() {
                Log.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
                cleanupSession();
            }

            @Override
            public void onSessionEndFailed(MeetRecordingEvents.GhostSession session, int errorCode, String message) {
                Log.e(TAG, "onSessionEndFailed: code={}, message={}", errorCode, message);
                if (!ghostSessions.contains(session)) {
                    Log.d(TAG, "onSessionEndFailed: ghost session found, session={}", session);
                    boolean offered = ghostSessions.offer(session);
                    Log.d(TAG, "mGhostMeets.offer ={}", offered);
                }
                cleanupSession();
            }

        });
        meetSession.joinSession(config, new MeetCallback<String>() {
            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "joinSession onFailed error=" + error.toString());
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    callback.onSuccess(meetSession);
                }
            }
        }, listener);
    }

    /**
     * Passes this manager as the event listener, so session events reach the caller through the
     * forwarding methods below. The timeout runnable goes along so that either outcome can cancel
     * it.
     */
    private void joinAnonymously(final SessionApi.SessionConfig config, final Runnable runnable) {
        joinSessionForApp(config, this, new AnonymousJoinCallback(this, runnable));
    }

    /**
     * A null session or one without an id is skipped without calling back. The binder is looked up
     * first, and a request is sent only when the binder exists and has the call flag. A host sends
     * END_MEET and anyone else sends LEAVE_MEET.
     */
    private void leaveGhostSession(final MeetRecordingEvents.GhostSession session, final ResultCallback2<Void> callback) {
        if (session == null) {
            return;
        }
        Log.d(TAG, "leaveGhostSession: session={}", session);
        if (StringUtils.isEmpty(session.mSessionId)) {
            return;
        }
        retrieveMeetBinder(session.mSessionId, new ResultCallback2<UserBinder>() {
            private static void onLeaveResult(ResultCallback2<Void> callback, JsonResponse response, String meetKey) {
                // A pending response counts as completed, the same as success.
                if (response.isSuccess() || response.isPending()) {
                    callback.onResult(null);
                } else {
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }
            }

            @Override
            public void onResult(UserBinder result) {
                if (result == null || !result.hasCallFlag()) {
                    return;
                }
                JsonRequest req = new JsonRequest(session.mIsHost ? "END_MEET" : "LEAVE_MEET");
                req.setRequestId(UUID.randomUUID().toString());
                req.putData("meet_key", session.mSessionId);
                userSession.sendRequest(req, (resp, meetKey) -> {
                    onLeaveResult(callback, resp, meetKey);
                });
            }

            // Lookup failures are only logged; the leave callback is not invoked.
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "retrieveMeetBinder errorCode={},message={}", errorCode, errorMessage);
            }

        });
    }

    /**
     * An empty key or a missing client returns without sending a request and without calling the
     * callback.
     */
    private void retrieveMeetBinder(final String sessionKey, final ResultCallback2<UserBinder> callback) {
        if (StringUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
            return;
        }
        if (userSession == null) {
            return;
        }
        JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userSession.getUserId());
        req.putData("meet_key", sessionKey);
        Log.d(TAG, "retrieveMeetBinder(), req={}", req);
        userSession.sendRequest(req, (resp, meetKey) -> {
            onUserBinderRetrieved(callback, resp, meetKey);
        });

    }

    /**
     * Handles one queued ghost session per call, and only while the client reports CONNECTED. poll
     * removes the session first, so a failed leave does not requeue it. An empty queue yields
     * null, which leaveGhostSession ignores.
     */
    public void checkGhostMeets() {
        Log.d(TAG, "checkGhostMeets");
        if (userSession != null && userSession.getConnectionState() == Remote.ApiClient.ConnectionState.CONNECTED) {
            MeetRecordingEvents.GhostSession session = ghostSessions.poll();
            leaveGhostSession(session, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.i(TAG, "leaveOrEndGhostSession: completed");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "leaveOrEndGhostSession: errorCode={}, message={}", errorCode, errorMessage);
                }

            });
        }
    }

    public void clearGhostMeets() {
        ghostSessions.clear();
    }

    public MeetSessionProvider getMeetSession() {
        return meetSession;
    }

    /**
     * appContext is set before the tracker's init, so a null app is stored before the exception
     * from init propagates.
     */
    public void initialize(Application app) throws Exception {
        Log.d(TAG, "initialize appContext=" + app);
        appContext = app;
        LifecycleTracker.getInstance().init(app);
        PreferenceSetting.getInstance().setContext(app);
    }

    public boolean isOnline() {
        return userState == Remote.ApiClient.UserState.ONLINE;
    }

    /**
     * Refuses with SdkError 258 when a session already exists. Otherwise it stores the client,
     * listener and callback, stores the anonymous join as pendingRetry and waits for a CONNECTED
     * event to run it.
     */
    public void joinRecordingSession(Application context, final String sessionId, Remote.ApiClient client, SessionApi.SessionConfig config, MeetRecordingEvents.Listener listener, MeetCallback<MeetRecordingEvents> callback) {
        Log.d(TAG, "joinSession config=" + config);
        if (meetSession != null) {
            callback.onError(SdkError.fromCode(258));
            return;
        }
        this.userSession = client;
        appContext = context;
        this.listener = listener;
        joinCallback = callback;
        Runnable runnable = () -> {
            failPendingJoin();
        };
        pendingRetry = () -> {
            joinAnonymously(config, runnable);
        };
        // Fails the join if the client has not connected within 30 seconds
        handler.postDelayed(runnable, 30000);
        // Only a CONNECTED event reported through this listener starts the join; with no such
        // event, the timeout decides the outcome.
        this.userSession.addConnectionListener((state, proxyState, errorType) -> {
            onJoinConnectionChanged(state, proxyState, errorType);
        });
    }

    /**
     * Joins at once and fails immediately rather than waiting for a connection. It gives 258 when
     * a session exists. Otherwise it decides by the cached state: not online and not connected
     * gives 272, and connected but not online gives 273. The caller's listener is stored only
     * after these checks pass.
     */
    public void joinSession(Application context, final String sessionId, Remote.ApiClient client, SessionApi.SessionConfig config, MeetRecordingEvents.Listener listener, final MeetCallback<MeetSessionProvider> callback) {
        Log.d(TAG, "joinSession config=" + config);
        if (meetSession != null) {
            callback.onError(SdkError.fromCode(258));
            return;
        }
        this.userSession = client;
        appContext = context;
        this.userSession.addConnectionListener(connectionListener);

        this.userSession.addUserStateListener(userStateListener);
        if (!this.isOnline()) {
            if (connectionState != Remote.ApiClient.ConnectionState.CONNECTED) {
                callback.onError(SdkError.create(272, "Client doesn't connect to Server!"));
            } else {
                callback.onError(SdkError.create(273, "Client doesn't login to Server"));

            }
            return;
        }

        this.listener = listener;
        joinSessionForApp(config, this, new MeetCallback<MeetSessionProvider>() {
            @Override
            public void onError(MeetError error) {
                // Releasing the provider here keeps a later join from being refused with 258.
                cleanupSession();
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(MeetSessionProvider result) {
                result.setSessionValid(true);

                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * This and each event method below logs and forwards to the caller's listener. The event is
     * dropped once cleanupSession has cleared the listener.
     */
    @Override
    public void onComponentStarted(MeetRecordingEvents session, MeetRecordingEvents.SessionType type) {
        Log.w(TAG, "onComponentStarted type=" + type);
        if (this.listener != null) {
            this.listener.onComponentStarted(session, type);
        }
    }

    @Override
    public void onSessionStartReconnecting(MeetRecordingEvents session) {
        Log.w(TAG, "onSessionStartReconnecting");
        if (this.listener != null) {
            this.listener.onSessionStartReconnecting(session);
        }
    }

    @Override
    public void onComponentStopped(MeetRecordingEvents session, MeetRecordingEvents.SessionType type) {
        Log.w(TAG, "onComponentStopped type=" + type);

        if (this.listener != null) {
            this.listener.onComponentStopped(session, type);
        }
    }

    @Override
    public void onRosterEnter(MeetRecordingEvents session, MeetParticipant participant) {
        Log.d(TAG, "onRosterEnter participant=" + participant);
        if (this.listener != null) {
            this.listener.onRosterEnter(session, participant);
        }
    }

    @Override
    public void onRecordingStatusChanged(MeetRecordingEvents session, MeetRecordingEvents.RecordingStatusEnum status) {
        Log.w(TAG, "onRecordingStatusChanged");
        if (this.listener != null) {
            this.listener.onRecordingStatusChanged(session, status);
        }
    }

    @Override
    public void onRosterLeft(MeetRecordingEvents session, MeetParticipant participant) {
        Log.d(TAG, "onRosterLeft participant=" + participant);
        if (this.listener != null) {
            this.listener.onRosterLeft(session, participant);
        }
    }

    @Override
    public void onRosterUpdate(MeetRecordingEvents session, MeetParticipant participant) {
        Log.d(TAG, "onRosterUpdate participant=" + participant);
        if (this.listener != null) {
            this.listener.onRosterUpdate(session, participant);
        }
    }

    @Override
    public void onSessionReconnectTimeout(MeetRecordingEvents session) {
        Log.w(TAG, "onSessionReconnectTimeout");
        if (this.listener != null) {
            this.listener.onSessionReconnectTimeout(session);
        }
    }

    @Override
    public void onAudioMuteChanged(boolean agreed) {
        if (this.listener != null) {
            this.listener.onAudioMuteChanged(agreed);
        }
    }

    @Override
    public void onSessionReconnected(MeetRecordingEvents session) {
        Log.w(TAG, "onSessionReconnected");

        if (this.listener != null) {
            this.listener.onSessionReconnected(session);
        }
    }

    /**
     * Clears joinCallback so that a later timeout or a late anonymous join result no longer
     * reaches the caller.
     */
    @Override
    public void onSessionEnded(MeetRecordingEvents session) {
        Log.w(TAG, "onSessionEnded ");
        joinCallback = null;

        if (this.listener != null) {
            this.listener.onSessionEnded(session);
        }
    }

    /**
     * Single-method type, so a deferred join can be stored in pendingRetry as a lambda.
     */
    private interface RetryAction {
        void execute();
    }

}

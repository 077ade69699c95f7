/*
 * Bridges the app's API-client interface to a native core SDK. It turns calls into JSON requests,
 * tracks core state and passes that state on to registered listeners. init must run first: it
 * creates the core, records the server and subscribes to connection, user, group, storage and,
 * when a listener is set, notification updates. Each of these is a long request whose replies
 * reach onResponse and are routed by request id to a SubscriptionListener, which updates shared
 * fields such as connectionState, userState and userId and then notifies listeners. One-shot
 * requests go through sendRequestInternal, which delivers either the immediate result or a later
 * reply to the caller's callback. cleanup undoes the subscriptions, drops the core and resets
 * state so that init can run again.
 */
package binder.sdk.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.core.MxCoreSdk;
import com.belrazo.isdk.core.MxCoreSdk.CoreSdkListener;
import com.belrazo.isdk.core.MxCoreSdk.CoreSdkResult;
import com.belrazo.isdk.network.NetworkMonitor;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonResponse.ResponseStatus;
import api.json.JsonWrapper;
import meet.lookup.MeetLookup;
import meet.lookup.MeetSegmentSource;
import app.util.NetworkUtils;
import app.util.NetworkUtils.NetworkState;
import app.util.StringUtils;

public class BinderSdkImpl implements ApiClient, CoreSdkListener, Observer {
    private final static String TAG = "MxBinderSdk_JAVA_JNI";

    static {
        // Runs once, when the class is first loaded: the tracer is initialised before the two
        // native libraries are loaded, so any use of the class first pays for loading them.
        MXTracer.init();
        System.loadLibrary("mxtp");
        System.loadLibrary("mxisdkcore");
    }

    /**
     * connectionState, proxyState and errorType hold the last values read from the
     * connection-state subscription; they are always sent together to connection listeners and
     * reset to NONE by cleanup.
     */
    private ProxyState proxyState = ProxyState.NONE;
    private ErrorType errorType = ErrorType.NONE;
    /**
     * Set from the user_id of ONLINE and OFFLINE user-state replies or by initWithAnonymousUserId,
     * and cleared by a USER_STATE_NONE reply; cleanup leaves it as it is.
     */
    private String userId;
    private ArrayList<Object> pendingObjects = new ArrayList<>();
    private ArrayList<UserStateListener> userStateListeners = new ArrayList<>();
    /** The server of the last init, and whether that init moved to another server than the one before. */
    private String domainUrl;
    private boolean serverSwitched;
    private ArrayList<ConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * Maps a long request's id to its listener; onResponse and sendLongRequest look listeners up
     * here, so an entry must exist before the request is sent.
     */
    private HashMap<String, SubscriptionListener> longRequestListeners = new HashMap<>();
    private UserIdListener userIdListener;
    /**
     * Flags live only in memory: getFeatureFlag reads an absent name as false, and cleanup clears
     * them all.
     */
    private Map<String, Boolean> featureFlags = new HashMap<>();
    /**
     * True between a completed init and cleanup; cleanup, initWithAnonymousUserId and the state
     * replay in addUserStateListener check it.
     */
    private boolean initialized = false;

    private boolean anonymousEnabled = false;

    private Context appContext;

    private MxCoreSdk coreSdk;

    private ConnectionState connectionState = ConnectionState.NONE;
    /**
     * Ids of the running subscriptions, each a random UUID made when subscribing; the unsubscribe
     * methods use them to stop the matching subscription.
     */
    private String userStateRequestId;
    private String connectionStateRequestId;
    private String groupStateRequestId;
    private String notificationRequestId;
    private String storageRequestId;
    private String cachePath;
    private NotificationListener notificationListener;
    private StorageListener storageListener;
    private GroupStateListener groupStateListener;
    /**
     * Null until the first subscribeUserState stores NONE or a reply sets a state; cleanup sets it
     * to NONE, not null.
     */
    private UserState userState;
    /**
     * Detail code that goes with userState; it is passed to user-state listeners beside the state
     * and is reset to 0 by every cleanup call, even one made before init.
     */
    private int userStateDetailCode = 0;
    private NetworkType networkType = NetworkType.WIFI;
    private MeetSegmentSource eventListener;
    private MeetLookup requestListener;
    public static boolean debugMode = false;
    /**
     * Registered once, on the first init that gets a context; each connectivity or Wi-Fi broadcast
     * recomputes the network type.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkType(context);
        }
    };

    @Override
    public boolean isAnonymousEnabled() {
        return anonymousEnabled;
    }

    @Override
    public void removeConnectionListener(ConnectionListener listener) {
        // A null listener is ignored, and removing one that was never added changes nothing.
        if (listener != null) {
            connectionListeners.remove(listener);
        }
    }

    @Override
    public void cancelRequest(String requestId) {
        // Only drops the core's response registration for this id, so later replies to it are not
        // delivered here; no request is sent to stop the work.
        Log.d(TAG, "cancelRequest: {}", requestId);
        if (coreSdk != null) {
            coreSdk.unregisterOnResponseListener(requestId);
        }
    }

    @Override
    public boolean getFeatureFlag(String flagName) {
        Boolean ret = featureFlags.get(flagName);
        // A flag that was never set reads as false, the same as one set to false.
        if (ret != null) {
            return ret.booleanValue();
        } else {
            return false;
        }
    }

    @Override
    public void onResponse(String body, String requestId) {
        JsonResponse rsp = new JsonResponse(body);
        SubscriptionListener listener = longRequestListeners.get(requestId);
        if (listener != null) {
            listener.onResponse(rsp, requestId);
        }
    }

    @Override
    public UserState getUserState() {
        return userState;
    }

    @Override
    public void updateDeviceToken(String accountId, String token, String vendor, String extra, String appId, ResponseCallback listener) {
        Log.d(TAG, "updateDeviceTokenWithAccount(), vendor=" + vendor + ", extra=" + extra + ", packageName=" + appId);
        // The command depends on the account: with a non-empty accountId the account form is used
        // and account_id is added; the five-argument overload passes "", so it always sends
        // UPDATE_DEVICE_TOKEN.
        JsonRequest req = new JsonRequest(!TextUtils.isEmpty(accountId) ? "UPDATE_DEVICE_TOKEN_BY_ACCOUNT" : "UPDATE_DEVICE_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(accountId)) {
            req.putData("account_id", accountId);
        }
        if (!TextUtils.isEmpty(vendor)) {
            req.putData("vendor", vendor);
        }
        // device_token is always put, while vendor, vendor_ext and app_id are left out when empty
        // or null.
        req.putData("device_token", token);
        if (!TextUtils.isEmpty(extra)) {
            req.putData("vendor_ext", extra);
        }
        if (!TextUtils.isEmpty(appId)) {
            req.putData("app_id", appId);
        }
        Log.d(TAG, "updateDeviceTokenWithAccount: req={}", req);
        sendRequest(req, listener);
    }

    @Override
    public boolean isOnline() {
        // True once a reply has reported a signed-in user, whether ONLINE or OFFLINE; NONE and a
        // null state give false.
        return userState == UserState.OFFLINE || userState == UserState.ONLINE;
    }

    @Override
    public void setFeatureFlag(String flagName, boolean enable) {
        featureFlags.put(flagName, Boolean.valueOf(enable));
    }

    private void checkMainThread() {
        // Enforced only when debugMode is true; in normal runs, calls from other threads go ahead
        // without a check.
        if (Looper.myLooper() != Looper.getMainLooper() && BinderSdkImpl.debugMode) {
            throw new RuntimeException("Running on non-main thread is not allowed!");
        }
    }

    @Override
    public void statisticUserEnterForeground() {
        Log.d(TAG, "statisticUserEnterForground() start");
        // The network type is refreshed before the request is made, so the stored type matches the
        // current connection.
        updateNetworkType(appContext);
        JsonRequest req = new JsonRequest("enter_foreground");
        req.setRequestId(UUID.randomUUID().toString());
        // Sent without a callback and the result ignored; with no core the call does nothing.
        if (coreSdk != null) {
            coreSdk.sendRequest(req, false);
        }
    }

    @Override
    public void setUserIdListener(UserIdListener listener) {
        userIdListener = listener;
    }

    @Override
    public void registerSubscribeListener(String requestId, SubscriptionListener listener) {
        Log.d(TAG, "registerSubscribeListener requestId=" + requestId + " listener=" + listener);
        // The first listener for an id is kept: a second registration with the same id is ignored,
        // not swapped in.
        if (longRequestListeners.get(requestId) == null) {
            longRequestListeners.put(requestId, listener);
        }
    }

    /** The proxy settings last given to reconnectWithProxy (null = no proxy), what reconnect() applies again. */
    private BinderSdkProxyConfig proxyConfig;

    @Override
    public void reconnect() {
        reconnectWithProxy(proxyConfig);
    }

    @Override
    public void reconnectWithProxy(BinderSdkProxyConfig config) {
        // The config is stored even when there is no core, so a later reconnect() after init
        // applies it.
        proxyConfig = config;
        if (coreSdk == null) {
            Log.w(TAG, "reconnectWithProxy: invalid core sdk");
            return;
        }
        if (config != null) {
            coreSdk.reconnectWithProxy(true, config.httpEnabled, config.socket5Enabled, config.httpsEnabled,
                    config.isSuccessed, config.tryCounts, config.proxy, config.port,
                    config.authentication, config.name, config.pass);
        } else {
            // A null config turns every proxy option off, with zero counts and empty host and
            // credentials.
            coreSdk.reconnectWithProxy(false, false, false, false, false, 0, "", 0, false, "", "");
        }
    }

    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup: mIsInitialized=" + initialized);
        // With debugMode on, calling from off the main thread throws before any state is touched.
        checkMainThread();

        // Cleared before the initialized check, so even a cleanup that returns early resets the
        // detail code.
        userStateDetailCode = 0;

        if (!initialized) {
            Log.w(TAG, "cleanup: SDK is invalid state!");
            return;
        }

        // The unsubscribe calls must come before coreSdk.cleanup and the nulling of coreSdk,
        // because the group, notification and storage ones send requests through the core and
        // every one of them checks or uses it.
        if (coreSdk != null) {
            unsubscribeNotification2();
            unsubscribeGroupState2();
            unsubscribeStorageStatus2();
            unsubscribeConnectionState();
            unsubscribeUserState();
            coreSdk.cleanup();
            coreSdk = null;
        }
        // domainUrl is not reset, so the next init compares its server with the one used before
        // this cleanup.
        userStateListeners.clear();
        connectionListeners.clear();
        longRequestListeners.clear();
        featureFlags.clear();
        // Stops network changes from reaching update(); init adds the observer again.
        NetworkMonitor.getInstance().deleteObserver(this);

        this.connectionState = ConnectionState.NONE;
        this.proxyState = ProxyState.NONE;
        this.errorType = ErrorType.NONE;
        this.userState = UserState.NONE;
        this.anonymousEnabled = false;

        initialized = false;

        FileUploadManager.INSTANCE.clearAll();
        Log.d(TAG, "cleanup: end");
    }

    @Override
    public ArrayList<String> getStringListProperty(String className, String key, String value) {
        // Each property getter returns a fixed default without a core: null for strings and lists,
        // 0 for int, -1 for long and false for boolean.
        if (coreSdk == null) {
            return null;
        }
        return coreSdk.getPropertyStringArrayValue(className, key, value);
    }

    @Override
    public String getStringProperty(String className, String key, String value) {
        if (coreSdk == null) {
            return null;
        }
        return coreSdk.getPropertyStringValue(className, key, value);
    }

    @Override
    public int getIntProperty(String className, String key, String value) {
        if (coreSdk == null) {
            return 0;
        }
        return coreSdk.getPropertyIntValue(className, key, value);
    }

    @Override
    public boolean isSilentMode(String boardId) {
        // A board the core does not know, or a missing core, reads as not silent.
        return getBooleanProperty(boardId, "", "is_silent");
    }

    @Override
    public void setRequestListener(MeetLookup requestListener) {
        this.requestListener = requestListener;
        // Stored for init as well, since init hands it to a core it creates; when a core exists it
        // is updated at once.
        if (coreSdk != null) {
            coreSdk.setKeyChainStore(requestListener);
        }
    }

    @Override
    public long getLongProperty(String className, String key, String value) {
        if (coreSdk == null) {
            return -1L;
        }
        return coreSdk.getPropertyLongValue(className, key, value);
    }

    @Override
    public void init(Context context, BinderSdkConfig config) {
        Log.d(TAG, "init: config=" + config);
        checkMainThread();
        // appContext is set only once; later inits keep the first context and do not register the
        // receiver again.
        if (appContext == null && context != null) {
            appContext = context;
            updateNetworkType(appContext);
            IntentFilter filter = new IntentFilter();
            filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
            appContext.registerReceiver(networkReceiver, filter);
        }

        // Reused across inits until cleanup drops it; the recurrence provider and key-chain store
        // set before init are attached here.
        if (coreSdk == null) {
            coreSdk = new MxBinderSdkCoreWrapper();
            coreSdk.setRecurrenceProvider(eventListener);
            coreSdk.setKeyChainStore(requestListener);
        }

        anonymousEnabled = config.enableAnonymous;
        // Example: the first init has domainUrl null, so serverSwitched is false; an init with the
        // same URL also gives false, and one with a different URL gives true. setDelegate reads
        // this flag.
        serverSwitched = domainUrl != null && !TextUtils.equals(domainUrl, config.domainUrl);
        domainUrl = config.domainUrl;
        Log.d(TAG, "init: mIsAnonymousEnabled={}", anonymousEnabled);

        boolean bRet = coreSdk.init(appContext, config);

        cachePath = config.cachePath;
        Log.d(TAG, "init: bRet=" + bRet);

        // Subscriptions are made after core.init, whatever bRet says, and initialized is set last,
        // so a user-state listener added meanwhile gets no replay.
        NetworkMonitor.getInstance().addObserver(this);
        subscribeConnectionState();
        subscribeUserState();
        subscribeGroupState2();
        subscribeStorageStatus2();
        // The notification subscription starts only when a listener is already set; otherwise
        // setNotificationListener starts it later.
        if (notificationListener != null) {
            subscribeNotification2();
        }
        initialized = true;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setEventListener(MeetSegmentSource eventListener) {
        // Kept for init, which hands it to a new core, and applied at once when a core exists.
        this.eventListener = eventListener;
        if (coreSdk != null) {
            coreSdk.setRecurrenceProvider(eventListener);
        }
    }

    @Override
    public boolean getBooleanProperty(String className, String key, String value) {
        if (coreSdk == null) {
            return false;
        }
        return coreSdk.getPropertyBoolValue(className, key, value);
    }

    @Override
    public void addUserStateListener(UserStateListener listener) {
        Log.d(TAG, "addUserStateListener: listener={}", listener);
        if (listener != null) {
            // Adding the same listener again does not duplicate it but still replays the current
            // state to it.
            if (!userStateListeners.contains(listener)) {
                userStateListeners.add(listener);
            }
            // Replay happens only after init and outside anonymous mode, matching the user-state
            // replies, which are ignored while anonymous.
            if (initialized && !anonymousEnabled) {
                listener.onUserStateChanged(userState, userStateDetailCode);
            } else {
                Log.d(TAG, "addUserStateListener: mIsInitialized={}, mIsAnonymousEnabled={}", initialized, anonymousEnabled);
            }
        }
    }

    /**
     * The client's delegate, set after each init: it hears the current state, as other listeners do. After a switch
     * to another server (another account of the device) the NONE that the new instance starts with is no sign-out of
     * the delegate's user: it is not replayed, and the delegate hears what the subscription reports.
     */
    @Override
    public void setDelegate(Delegate delegate) {
        // Cleanup sets userState to NONE, so after cleanup and an init with a new domainUrl this
        // branch is taken unless a reply has already set another state; the delegate is then added
        // without a replay.
        if (serverSwitched && userState == UserState.NONE && delegate != null && !userStateListeners.contains(delegate)) {
            userStateListeners.add(delegate);
        } else {
            addUserStateListener(delegate);
        }
    }

    @Override
    public void saveCacheToDisk2() {
        Log.d(TAG, "saveCacheToDisk() start");
        // Fire-and-forget like the other one-way commands: no callback is registered and nothing
        // is sent without a core.
        JsonRequest req = new JsonRequest("SAVE_CACHE");
        req.setRequestId(UUID.randomUUID().toString());
        if (coreSdk != null) {
            coreSdk.sendRequest(req, false);
        }
    }

    @Override
    public void removeUserStateListener(UserStateListener listener) {
        Log.d(TAG, "removeUserStateListener: listener={}", listener);
        if (listener != null) {
            userStateListeners.remove(listener);
        }
    }

    private void notifyConnectionListeners() {
        // Listeners are copied to an array first, so a listener that adds or removes listeners
        // during its callback does not change the list being iterated.
        if (connectionListeners == null || connectionListeners.isEmpty()) {
            return;
        }

        ConnectionListener[] list = connectionListeners.toArray(new ConnectionListener[0]);
        for (ConnectionListener listener : list) {
            // Every listener gets the same three values, read from the fields at call time.
            listener.onConnectionStateChanged(connectionState, proxyState, errorType);
        }
    }

    @Override
    public void updateDeviceToken(String token, String vendor, String extra, String appId, ResponseCallback listener) {
        updateDeviceToken("", token, vendor, extra, appId, listener);
    }

    private void notifyUserStateListeners() {
        if (userStateListeners == null || userStateListeners.isEmpty()) {
            return;
        }

        // Copied for the same reason as in notifyConnectionListeners; each listener gets the state
        // and detail code as they stand now.
        UserStateListener[] list = userStateListeners.toArray(new UserStateListener[0]);
        for (UserStateListener listener : list) {
            listener.onUserStateChanged(userState, userStateDetailCode);
        }
    }

    @Override
    public void setNotificationListener(NotificationListener listener) {
        // Only a non-null listener starts the subscription, and only once while
        // notificationRequestId is set; setting null leaves the subscription running but makes its
        // replies be dropped.
        notificationListener = listener;
        if (listener != null) {
            subscribeNotification2();
        }
    }

    @Override
    public void setStorageListener(StorageListener listener) {
        storageListener = listener;
    }

    @Override
    public JsonResponse sendRequest(JsonRequest request, ResponseCallback listener) {
        // Asynchronous form: the call returns the core's first result, and a finished result comes
        // back through the callback now or later through handleResponse.
        return sendRequestInternal(request, listener, false);
    }

    @Override
    public void setAppBackground2() {
        Log.d(TAG, "setAppBackground() start");
        JsonRequest req = new JsonRequest("app_background");
        req.setRequestId(UUID.randomUUID().toString());
        if (coreSdk != null) {
            coreSdk.sendRequest(req, false);
        }
    }

    @Override
    public JsonResponse sendRequestSync(JsonRequest request, ResponseCallback listener) {
        // Synchronous form: the core is asked to wait, so a finished result is usually delivered
        // to the callback before this returns.
        return sendRequestInternal(request, listener, true);
    }

    private JsonResponse sendRequestInternal(JsonRequest request, final ResponseCallback listener, boolean bIsSync) {
        checkMainThread();

        // With no core, the callback is never called and null is returned.
        if (coreSdk == null) {
            Log.e(TAG, "sendRequest->Invalid SDK!");
            return null;
        }

        Log.d(TAG, "sendRequest: request={}", request);

        // Create the listener for the request
        coreSdk.registerOnResponseListener(request.getRequestId(),
                (strBody, requestId) -> handleResponse(listener, request, strBody, requestId));

        // keep track
        FileUploadManager.INSTANCE.trackRequest(request);

        CoreSdkResult result = coreSdk.sendRequest(request, bIsSync);

        // The immediate result becomes a JsonResponse built from the core's status code and body,
        // which decides between the finished and pending paths.
        JsonResponse rsp = new JsonResponse(result.getCode().getCode(), result.getBody());

        if (rsp.isFinished()) {
            // On an immediate finish the registration is removed, so handleResponse is not
            // expected to deliver the result a second time.
            coreSdk.unregisterOnResponseListener(request.getRequestId());
            if (listener != null) {
                listener.onResponse(rsp, request.getRequestId());
            }
            FileUploadManager.INSTANCE.removeByRequestId(request.getRequestId());
        } else if (rsp.isPending() && listener != null) {
            // notify the progress listener if the request asks for it.
            if (request.isReportProgress()) {
                listener.onResponse(rsp, request.getRequestId());
            }
        }

        return rsp;
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public void setGroupStateListener(GroupStateListener listener) {
        groupStateListener = listener;
    }

    @Override
    public void sendLongRequest(JsonRequest request) {

        checkMainThread();
        if (this.coreSdk == null) {
            Log.e(TAG, "sendLongRequest invalid SDK or listener");
            return;
        }
        Log.v("###", "sendLongRequest: request={}", request);

        // Marks the request as a subscription before sending, whatever the caller set.
        request.setSubscribe(true);

        // This object is registered as the response handler, so every later reply goes through
        // onResponse and the longRequestListeners lookup.
        this.coreSdk.registerOnResponseListener(request.getRequestId(), this);

        CoreSdkResult result = this.coreSdk.sendRequest(request, false);

        // The listener must have been registered under this id before the call; otherwise the send
        // result is not reported.
        SubscriptionListener listener = longRequestListeners.get(request.getRequestId());
        if (listener != null) {
            listener.onRequestSent(new JsonResponse(result.getBody()), request.getRequestId());
        }
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // Only NetworkType values are acted on; each is passed to the core as its numeric value,
        // and is ignored when there is no core.
        if (arg1 instanceof NetworkType) {
            Log.d(TAG, "update(), network type: " + arg1);
            if (this.coreSdk != null) {
                NetworkType type = (NetworkType) arg1;
                this.coreSdk.setReachabilityNetworkStatus(type.getValue());
            }
        }
    }

    private void handleResponse(ResponseCallback listener, JsonRequest req, String strBody, String requestId) {

        Log.d(TAG, "sendRequest: response={}", strBody);
        JsonResponse rsp = new JsonResponse(strBody);
        // A finished reply ends the request: the registration and tracking entry are removed and
        // the callback runs once with the final response.
        if (rsp.isFinished()) {
            this.coreSdk.unregisterOnResponseListener(requestId);
            if (listener != null) {
                listener.onResponse(rsp, requestId);
            }
            // remove the cache item since it has been handled.
            FileUploadManager.INSTANCE.removeByRequestId(requestId);
        } else if (rsp.isPending() && listener != null) {
            // Pending replies are forwarded only for requests that report progress, as in
            // sendRequestInternal.
            if (req.isReportProgress()) {
                listener.onResponse(rsp, req.getRequestId());
            }
        }
    }

    @Override
    public String getCachePath() {
        // Without a cache root from init, an empty string is returned and no directory is made.
        if (cachePath == null) {
            Log.w(TAG, "root folder is null!");
            return "";
        }
        // Example: a cachePath of /data/c and userId u1 give /data/c/u1/tmp/; /data/c/ gives the
        // same path with no doubled separator; an empty or null userId uses anonymous instead of
        // u1.
        String uid = TextUtils.isEmpty(getUserId()) ? "anonymous" : getUserId();
        StringBuffer buf = new StringBuffer();
        buf.append(cachePath);
        if (!cachePath.endsWith(File.separator)) {
            buf.append(File.separator);
        }
        buf.append(uid);
        buf.append(File.separator);
        buf.append("tmp");
        buf.append(File.separator);

        File file = new File(buf.toString());
        // The directory is created when missing, so callers get a path that exists unless creating
        // it fails.
        if (!file.exists()) {
            file.mkdirs();
        }
        return buf.toString();
    }

    @Override
    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            if (!connectionListeners.contains(listener)) {
                connectionListeners.add(listener);
            }
            // Like user-state listeners, a new or repeated connection listener hears the current
            // state at once, here even before init.
            listener.onConnectionStateChanged(connectionState, proxyState, errorType);
        }
    }

    @Override
    public void uploadCrashReport2(String filePath) {
        // A null path is rejected with a warning; any other path is sent as is, without checking
        // that the file exists.
        if (filePath == null) {
            Log.w(TAG, "<filePath> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UPLOAD_CRASH_REPORT_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("crash_file", filePath);
        Log.d(TAG, "uploadCrashReport(), req=" + req);
        if (coreSdk != null) {
            coreSdk.sendRequest(req, false);
        }
    }

    @Override
    public void unregisterLongRequest(String requestId) {
        Log.d(TAG, "unregisterLongRequest requestId=" + requestId);
        if (coreSdk != null) {
            // Both the core registration and the local listener are removed only when a core
            // exists; with no core the map entry stays.
            coreSdk.unregisterOnResponseListener(requestId);
            longRequestListeners.remove(requestId);
        }

    }

    /**
     * Switches to the given anonymous user id, or disables anonymous mode when null is passed
     * while a user id is set. Has no effect before init.
     *
     * @param anonymousUserId
     */
    @Override
    public void initWithAnonymousUserId(String anonymousUserId) {
        Log.d(TAG, "initWithAnonymousUserId: userId={}, mIsInitialized={}", anonymousUserId, initialized);
        if (!initialized) {
            Log.w(TAG, "initWithAnonymousUserId: sdk core not initialized!");
            return;
        }

        // Example: with userId u1, passing null turns anonymous mode off and replays the current
        // state to listeners; passing a non-empty id turns it on and replaces userId; an empty
        // string, or null with no userId, changes nothing.
        if (!TextUtils.isEmpty(userId) && anonymousUserId == null) {
            Log.d(TAG, "initWithAnonymousUserId: disable anonymous");
            anonymousEnabled = false;
            notifyUserStateListeners();
        } else if (!TextUtils.isEmpty(anonymousUserId)) {
            anonymousEnabled = true;
            userId = anonymousUserId;
        }
    }

    private void updateNetworkType(Context ctx) {
        // NET_NO maps to NONE and NET_WIFI to WIFI; every other state counts as WAN. The result
        // goes to NetworkMonitor, not to the core directly.
        NetworkType type = NetworkType.WAN;
        NetworkState netstate = NetworkUtils.getNetworkState(ctx);
        switch (netstate) {
            case NET_NO:
                type = NetworkType.NONE;
                break;
            case NET_WIFI:
                type = NetworkType.WIFI;
                break;
            default:
                type = NetworkType.WAN;
                break;
        }
        NetworkMonitor.getInstance().setNetworkType(type);
    }

    private void subscribeConnectionState() {
        Log.d(TAG, "subscribeConnectionStates");
        JsonRequest req = new JsonRequest("SUBSCIBE_NETWORK_STATE");
        // A new id is made on each subscribe, so replies from an earlier subscription no longer
        // reach this listener.
        connectionStateRequestId = UUID.randomUUID().toString();
        req.setRequestId(connectionStateRequestId);
        req.setSubscribe(true);
        registerSubscribeListener(connectionStateRequestId, new SubscriptionListener() {

            @Override
            public void onRequestSent(JsonResponse response, String requestId) {
                // Do nothing here
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.w(TAG, "onResponse response=" + response);
                JsonWrapper wrapper = response.getData();
                String strState = wrapper.getString("state");
                int erroCode = wrapper.getInt("ERROR_CODE");
                int errorCodeType = wrapper.getInt("ERROR_CODE_TYPE");
                ConnectionState state = ConnectionState.NONE;
                ProxyState proxyState = ProxyState.NONE;
                ErrorType errorType = ErrorType.NONE;
                // A state string not listed leaves the connection state at NONE.
                switch (strState) {
                    case "NETWORK_STATE_DISCONNECTED":
                        state = ConnectionState.DISCONNECTED;
                        break;
                    case "NETWORK_STATE_CONNECTED":
                        state = ConnectionState.CONNECTED;
                        break;
                    case "NETWORK_STATE_RECONNECTING":
                        state = ConnectionState.RECONNECTING;
                        break;
                    case "NETWORK_STATE_CONNECTING":
                        state = ConnectionState.CONNECTING;
                        break;
                    default:
                        break;
                }
                connectionState = state;

                // Any ERROR_CODE not listed resets proxyState to NONE, so a later reply without a
                // proxy error clears an earlier one.
                switch (erroCode) {
                    case 9:
                        proxyState = ProxyState.PROXY_FAILED;
                        break;
                    case 13:
                        proxyState = ProxyState.PROXY_PASSWD;
                        break;
                    case 4:
                        proxyState = ProxyState.PROXY_DENIED;
                        break;
                    case 100:
                        proxyState = ProxyState.OTHER;
                        break;
                    default:
                        proxyState = ProxyState.NONE;
                        break;
                }
                BinderSdkImpl.this.proxyState = proxyState;

                // An unlisted ERROR_CODE_TYPE keeps the local NONE, so the stored errorType is
                // also reset on each reply.
                switch (errorCodeType) {
                    case 10:
                        errorType = ErrorType.ERROR_TYPE_APPLICATION;
                        break;
                    case 20:
                        errorType = ErrorType.ERROR_TYPE_NETWORK;
                        break;
                    case 30:
                        errorType = ErrorType.ERROR_TYPE_PROXY;
                        break;
                    case 40:
                        errorType = ErrorType.ERROR_TYPE_SYSTEM;
                        break;
                    case 50:
                        errorType = ErrorType.ERROR_TYPE_PROTOBUF;
                        break;
                    default:
                        break;
                }
                BinderSdkImpl.this.errorType = errorType;

                Log.w(TAG, "subscribeConnectionStates onReponse userState" + state);
                // Listeners are notified on every reply, even when the three values have not
                // changed.
                notifyConnectionListeners();
            }
        });
        sendLongRequest(req);
    }

    private void subscribeGroupState2() {
        Log.w(TAG, "subscribeGroupState()");
        JsonRequest req = new JsonRequest("SUBSCRIBE_GROUP_STATE");
        groupStateRequestId = UUID.randomUUID().toString();
        req.setRequestId(groupStateRequestId);
        req.setSubscribe(true);
        registerSubscribeListener(groupStateRequestId, new SubscriptionListener() {

            @Override
            public void onRequestSent(JsonResponse response, String requestId) {

            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Only successful replies with a body are passed on; failures and empty bodies are
                // dropped, as is everything while no group listener is set.
                if (response.isSuccess()) {
                    JsonWrapper body = response.getData();
                    if (body == null) {
                        return;
                    }
                    String orgId = body.getString("org_id");
                    String orgName = body.getString("org_name");
                    if (groupStateListener != null) {
                        groupStateListener.onGroupStateChanged(orgId, orgName);
                    }
                }
            }
        });
        sendLongRequest(req);
    }

    private void subscribeNotification2() {
        Log.w(TAG, "subscribeNotification()");

        // A non-empty id means a subscription is already running; a new one is refused until
        // unsubscribeNotification2 clears the id during cleanup.
        if (!TextUtils.isEmpty(notificationRequestId)) {
            Log.w(TAG, "Notification already subscribed, please clean up first!");
            return;
        }

        // Checked before the id is made, so without a core the id stays empty and a later call can
        // still subscribe.
        if (coreSdk == null) {
            Log.w(TAG, "subscribeNotification: invalid core sdk");
            return;
        }

        JsonRequest req = new JsonRequest("SUBSCIBE_GCM_PUSH_NOTIFICATION");
        notificationRequestId = UUID.randomUUID().toString();
        req.setRequestId(notificationRequestId);
        req.setSubscribe(true);
        registerSubscribeListener(notificationRequestId, new SubscriptionListener() {

            @Override
            public void onRequestSent(JsonResponse response, String requestId) {
                // Do nothing here
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // The listener is read when each reply arrives, so a reply that arrives with no
                // listener set is dropped, not kept for later.
                if (BinderSdkImpl.this.notificationListener == null) {
                    return;
                }
                JsonWrapper body = response.getData();
                if (body == null) {
                    return;
                }

                Bundle bundle = new Bundle();
                List<String> keys = body.keys();
                // Every key in the body is copied as a string, so the bundle holds only string
                // values whatever the original types.
                if (keys != null && keys.size() > 0) {
                    for (int i = 0; i < keys.size(); i++) {
                        String key = keys.get(i);
                        bundle.putString(key, body.getString(key));
                    }
                }

                Log.d(TAG, "onNotification(), payload = " + bundle);
                BinderSdkImpl.this.notificationListener.onNotification(bundle);
            }

        });
        sendLongRequest(req);
    }

    private void subscribeStorageStatus2() {
        Log.w(TAG, "subscribeStorageStatus()");
        JsonRequest req = new JsonRequest("SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
        storageRequestId = UUID.randomUUID().toString();
        req.setRequestId(storageRequestId);
        req.setSubscribe(true);
        registerSubscribeListener(storageRequestId, new SubscriptionListener() {

            @Override
            public void onRequestSent(JsonResponse response, String requestId) {
                // Do nothing here
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                ResponseStatus status = response.getStatus();
                // Only ERROR replies carry storage events; every other status is ignored.
                if (status != ResponseStatus.ERROR) {
                    return;
                }
                JsonWrapper body = response.getData();
                if (body == null) {
                    return;
                }

                String error = body.getString("error_type");
                int code = body.getInt("detail_code");
                String msg = body.getString("message");
                // The two limit errors are reported differently: the storage limit as code and
                // message, the monthly upload limit as a bundle that adds organisation details and
                // the current and maximum upload counts. Other error types are ignored.
                if ("EXCEET_CLOUD_STORAGE_LIMITATION".equals(error)) {
                    if (BinderSdkImpl.this.storageListener != null) {
                        BinderSdkImpl.this.storageListener.onStorageLimitExceeded(code, msg);
                    }
                } else if ("EXCEED_MONTHLY_UPLOAD_LIMITATION".equals(error)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("detail_code", code);
                    bundle.putString("message", msg);
                    bundle.putBoolean("is_org", body.getBoolean("is_org"));
                    bundle.putString("org_name", body.getString("org_name"));
                    bundle.putLong("monthly_upload_current", body.getLong("monthly_upload_current"));
                    bundle.putLong("monthly_upload_max", body.getLong("monthly_upload_max"));
                    if (BinderSdkImpl.this.storageListener != null) {
                        BinderSdkImpl.this.storageListener.onMonthlyUploadLimitExceeded(bundle);
                    }
                }
            }
        });

        sendLongRequest(req);
    }

    private void subscribeUserState() {
        Log.d(TAG, "subscribeUserState:");
        JsonRequest req = new JsonRequest("SUBSCRIBE_USER_STATE");
        userStateRequestId = UUID.randomUUID().toString();
        req.setRequestId(userStateRequestId);
        req.setSubscribe(true);
        registerSubscribeListener(userStateRequestId, new SubscriptionListener() {

            @Override
            public void onRequestSent(JsonResponse response, String strRequestId) {

            }

            @Override
            public void onResponse(JsonResponse response, String strRequestId) {

                JsonWrapper body = response.getData();
                String strUserState = body.getString("state");
                Log.d(TAG, "subscribeUserState: strUserState={}", strUserState);

                // The state string is read and logged before this check, but nothing is stored
                // while anonymous mode is on, not even userId.
                if (anonymousEnabled) {
                    Log.d(TAG, "subscribeUserState: ignore it for anonymous");
                    return;
                }

                UserState state = UserState.NONE;
                boolean bChanged = false;
                JsonWrapper jbody = response.getData();
                // The detail code is tracked only for states other than OFFLINE and only when the
                // key is present. Example: an ONLINE reply with detail_code 5 after 0 sets
                // bChanged, so listeners hear it even though the state stays ONLINE.
                if (!"USER_STATE_OFFLINE".equals(strUserState) && jbody.hasKey("detail_code")) {
                    int detalCode = jbody.getInt("detail_code");
                    if (detalCode != userStateDetailCode) {
                        userStateDetailCode = detalCode;
                        bChanged = true;
                    }
                }

                if ("USER_STATE_ONLINE".equals(strUserState)) {
                    state = UserState.ONLINE;
                    userId = jbody.getString("user_id");
                } else if ("USER_STATE_OFFLINE".equals(strUserState)) {
                    state = UserState.OFFLINE;
                    userId = jbody.getString("user_id");
                } else if ("USER_STATE_NONE".equals(strUserState)) {
                    String strUid = jbody.getString("user_id");
                    if (!StringUtils.isNullOrEmpty(strUid) && userIdListener != null) {
                        userIdListener.onUserIdCleared(strUid);
                    }
                    userId = null;
                }

                Log.d(TAG, "subscribeUserState: userState={}", state);

                // Listeners hear a change only when the state or detail code differs from what is
                // stored, so repeated identical replies produce no notifications.
                if (userState != state || bChanged) {
                    userState = state;
                    notifyUserStateListeners();
                }
            }
        });

        sendLongRequest(req);

        // Only the first subscribe, before any state is stored, finds null here; cleanup leaves
        // NONE, so later inits do not repeat this replay.
        if (userState == null) {
            // No state received yet: report NONE to the listeners
            userState = UserState.NONE;
            notifyUserStateListeners();
        }
    }

    private void unsubscribeConnectionState() {
        Log.d(TAG, "unsubscribeConnectionState: ");

        // Only the local registration is removed; unlike the group and notification ones, no
        // unsubscribe request is sent to the core.
        if (coreSdk != null && !TextUtils.isEmpty(connectionStateRequestId)) {
            coreSdk.unregisterOnResponseListener(connectionStateRequestId);
        }
    }

    private void unsubscribeGroupState2() {
        Log.w(TAG, "unsubscribeGroupState(), mGroupStateRequestId = " + groupStateRequestId);

        // The unsubscribe request reuses the subscription's own id, then the local listener is
        // dropped and the id cleared, so a second call does nothing.
        if (!TextUtils.isEmpty(groupStateRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_GROUP_STATE");
            req.setRequestId(groupStateRequestId);
            sendRequest(req, null);
            unregisterLongRequest(groupStateRequestId);
            groupStateRequestId = null;
        }
    }

    private void unsubscribeNotification2() {
        Log.w(TAG, "unsubscribeNotification(), mNotificationRequestId = " + notificationRequestId);

        if (!TextUtils.isEmpty(notificationRequestId)) {
            // Clearing the id afterwards is what lets subscribeNotification2 subscribe again after
            // a later init.
            JsonRequest req = new JsonRequest("UNSUBSCIBE_GCM_PUSH_NOTIFICATION");
            req.setRequestId(notificationRequestId);
            sendRequest(req, null);
            unregisterLongRequest(notificationRequestId);
            notificationRequestId = null;
        }
    }

    private void unsubscribeStorageStatus2() {
        Log.w(TAG, "unsubscribeStorageStatus(), mStorageRequestId = " + storageRequestId);

        if (!TextUtils.isEmpty(storageRequestId)) {
            // Only the unsubscribe request is sent and the id cleared; the local listener stays in
            // longRequestListeners until cleanup clears the map.
            JsonRequest req = new JsonRequest("UNSUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
            req.setRequestId(storageRequestId);
            sendRequest(req, null);
            storageRequestId = null;
        }
    }

    private void unsubscribeUserState() {
        Log.d(TAG, "unsubscribeUserState: mUserStateRequestId={}", userStateRequestId);

        // As with the connection state, only the core registration is removed and no request is
        // sent; the id is then cleared.
        if (coreSdk != null && !TextUtils.isEmpty(userStateRequestId)) {
            coreSdk.unregisterOnResponseListener(userStateRequestId);
            userStateRequestId = null;
        }
    }
}

package api;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import java.util.ArrayList;

import api.json.JsonRequest;
import api.json.JsonResponse;
import meet.lookup.MeetLookup;
import meet.lookup.MeetSegmentSource;

/**
 * The remote side of the app: the client of the core SDK (implemented by
 * binder.sdk.impl.BinderSdkImpl, obtained through app.update.TracerManager.getTracer()).
 */
public interface Remote {

    /**
     * Sends JSON requests to the core, keeps long (subscription) requests, reads the properties
     * the core holds for its objects, and reports the user, connection, group and storage states.
     */
    interface ApiClient {

        enum UserState {
            NONE,
            ONLINE,
            OFFLINE
        }

        enum ConnectionState {
            NONE,
            CONNECTED,
            DISCONNECTED,
            RECONNECTING,
            /** The first connection is being made. */
            CONNECTING
        }

        enum ProxyState {
            NONE,
            PROXY_FAILED,
            PROXY_PASSWD,
            PROXY_DENIED,
            OTHER
        }

        enum ErrorType {
            NONE,
            ERROR_TYPE_APPLICATION,
            ERROR_TYPE_NETWORK,
            ERROR_TYPE_PROXY,
            ERROR_TYPE_SYSTEM,
            ERROR_TYPE_PROTOBUF
        }

        /**
         * The value is the reachability status handed to the core.
         */
        enum NetworkType {
            NONE(0),
            WIFI(1),
            WAN(2);

            private final int value;

            NetworkType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * Receives the final response of a request (and its progress, when the request asks for
         * it).
         */
        interface ResponseCallback {
            void onResponse(JsonResponse response, String requestId);
        }

        /**
         * Listener of a long request: onRequestSent gets the result of the send, onResponse every
         * response the core pushes for the request id later.
         */
        interface SubscriptionListener {
            void onRequestSent(JsonResponse response, String requestId);

            void onResponse(JsonResponse response, String requestId);
        }

        interface UserStateListener {
            void onUserStateChanged(UserState state, int detailCode);
        }

        interface ConnectionListener {
            void onConnectionStateChanged(ConnectionState state, ProxyState proxyState, ErrorType errorType);
        }

        interface UserIdListener {
            void onUserIdCleared(String userId);
        }

        interface NotificationListener {
            void onNotification(Bundle payload);
        }

        interface StorageListener {
            void onStorageLimitExceeded(int detailCode, String message);

            void onMonthlyUploadLimitExceeded(Bundle info);
        }

        interface GroupStateListener {
            void onGroupStateChanged(String orgId, String orgName);
        }

        void init(Context context, BinderSdkConfig config);

        void initWithAnonymousUserId(String anonymousUserId);

        void cleanup();

        boolean isAnonymousEnabled();

        String getUserId();

        UserState getUserState();

        ConnectionState getConnectionState();

        boolean isOnline();

        String getCachePath();

        JsonResponse sendRequest(JsonRequest request, ResponseCallback listener);

        JsonResponse sendRequestSync(JsonRequest request, ResponseCallback listener);

        void sendLongRequest(JsonRequest request);

        void registerSubscribeListener(String requestId, SubscriptionListener listener);

        void unregisterLongRequest(String requestId);

        void cancelRequest(String requestId);

        String getStringProperty(String objectId, String itemId, String name);

        int getIntProperty(String objectId, String itemId, String name);

        long getLongProperty(String objectId, String itemId, String name);

        boolean getBooleanProperty(String objectId, String itemId, String name);

        ArrayList<String> getStringListProperty(String objectId, String itemId, String name);

        /**
         * Whether requests on the board go out silently, without notifying its members.
         */
        boolean isSilentMode(String boardId);

        boolean getFeatureFlag(String flagName);

        void setFeatureFlag(String flagName, boolean enable);

        /**
         * The server reports binder types (feature flag "binder_type"): then a chat's welcome
         * page is decided by its binder type rather than its flow timestamps (AndroidUtils).
         */
        default boolean isFlowTypeAvailable() {
            return getFeatureFlag("binder_type");
        }

        /** Branding is forced on, also offline and on large screens (feature flag "force_branding"). */
        default boolean isEnabled() {
            return getFeatureFlag("force_branding");
        }

        void addUserStateListener(UserStateListener listener);

        void removeUserStateListener(UserStateListener listener);

        void addConnectionListener(ConnectionListener listener);

        void removeConnectionListener(ConnectionListener listener);

        void setUserIdListener(UserIdListener listener);

        void setNotificationListener(NotificationListener listener);

        void setStorageListener(StorageListener listener);

        void setGroupStateListener(GroupStateListener listener);

        void setEventListener(MeetSegmentSource eventListener);

        void setRequestListener(MeetLookup requestListener);

        void reconnectWithProxy(BinderSdkProxyConfig config);

        /** Connects again with the current proxy settings (the last reconnectWithProxy ones). */
        void reconnect();

        void updateDeviceToken(String token, String vendor, String extra, String appId, ResponseCallback listener);

        void updateDeviceToken(String accountId, String token, String vendor, String extra, String appId, ResponseCallback listener);

        void statisticUserEnterForeground();

        void setAppBackground2();

        void saveCacheToDisk2();

        void uploadCrashReport2(String filePath);

        /**
         * The embedding client's delegate: it hears the user state (sign-out, back online) like any
         * UserStateListener.
         */
        interface Delegate extends UserStateListener {
        }

        /** A user is signed in (linked) to an account, online or not: a guest's anonymous user is not. */
        default boolean isConnected() {
            return isOnline() && !getBooleanProperty(getUserId(), "", "is_anonymous");
        }

        default void setDelegate(Delegate delegate) {
            addUserStateListener(delegate);
        }

        /** Registers the push token for one signed-in account (= updateDeviceToken with the account id). */
        default void registerAccountNotification(String accountId, String token, String vendor, String extra, String appId, ResponseCallback listener) {
            updateDeviceToken(accountId, token, vendor, extra, appId, listener);
        }

        /** Registers the push token for the current user (= updateDeviceToken). */
        default void registerNotification(String token, String vendor, String extra, String appId, ResponseCallback listener) {
            updateDeviceToken(token, vendor, extra, appId, listener);
        }

        // The names below are the ones most callers use for the calls above.

        default JsonResponse send(JsonRequest request, ResponseCallback listener) {
            return sendRequest(request, listener);
        }

        default JsonResponse request(JsonRequest request, ResponseCallback listener) {
            return sendRequest(request, listener);
        }

        default void subscribe(String requestId, SubscriptionListener listener) {
            registerSubscribeListener(requestId, listener);
        }

        default void addSubscriptionListener(String requestId, SubscriptionListener listener) {
            registerSubscribeListener(requestId, listener);
        }

        default void sendSubscribeRequest(JsonRequest request) {
            sendLongRequest(request);
        }

        default void unsubscribe(String requestId) {
            unregisterLongRequest(requestId);
        }

        default void removeSubscriptionListener(String requestId) {
            unregisterLongRequest(requestId);
        }

        default String getString(String objectId, String itemId, String name) {
            return getStringProperty(objectId, itemId, name);
        }

        default boolean getBoolean(String objectId, String itemId, String name) {
            return getBooleanProperty(objectId, itemId, name);
        }

        default long getLong(String objectId, String itemId, String name) {
            return getLongProperty(objectId, itemId, name);
        }
    }
}

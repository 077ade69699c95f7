/*
 * Sends notification requests for the session's user: remove one notification by id, remove all
 * notifications before a time, and record when notifications were last accessed. Each request gets
 * a random request id, and its response is logged and, where a callback is given, passed to it.
 * Listener registration is handed to a NotificationCache built from the same session, and shutdown
 * clears that cache.
 */
package app.collab;

import com.belrazo.util.Log;

import app.binder.Callback;
import app.model.UserNotification;
import api.json.JsonRequest;
import api.json.JsonResponse;

import java.util.Collections;
import java.util.UUID;
import api.Remote;

public final class UserNotificationManager {
    private static final String TAG = "UserNotificationManager";

    private final app.model.UserEntity store;
    private final Remote.ApiClient userSession;
    private final NotificationCache notificationSync;

    UserNotificationManager(Remote.ApiClient userSession, app.model.UserEntity store) {
        this.userSession = userSession;
        this.store = store;
        this.notificationSync = new NotificationCache(userSession);
    }

    private static void onAccessTimeUpdated(JsonResponse response, String requestId) {
        Log.d(TAG, "updateAccessedTime: response={}", response);
    }

    /**
     * A null callback means the response is only logged; on success onResult gets null, otherwise
     * onError gets the server's detail code and description. onDismissedAll follows the same
     * steps.
     */
    private static void onDismissed(Callback<Void> callback, JsonResponse response, String requestId) {
        Log.d(TAG, "dismiss: response={}", response);
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onResult(null);
            return;
        }
        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
    }

    private static void onDismissedAll(Callback<Void> callback, JsonResponse response, String requestId) {
        Log.d(TAG, "dismissAll: response={}", response);
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onResult(null);
            return;
        }
        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
    }

    void shutdown() {
        notificationSync.clear();
    }

    public void dismissNotification(UserNotification item, Callback<Void> callback) {
        final JsonRequest request = new JsonRequest("USER_REMOVE_NOTIFICATIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userSession.getUserId());
        // The single id is wrapped in a one-element collection under the same request name used
        // for removal by time.
        request.putData("notifications", Collections.singleton(item.getId()));
        userSession.request(request, (response, requestId) -> onDismissed(callback, response, requestId));
    }

    public void dismissNotificationsBefore(long time, Callback<Void> callback) {
        final JsonRequest request = new JsonRequest("USER_REMOVE_NOTIFICATIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userSession.getUserId());
        // Removes by time instead of by id, with the same request name as dismissNotification.
        request.putData("before_time", time);
        userSession.request(request, (response, requestId) -> onDismissedAll(callback, response, requestId));
    }

    public void addListener(RepositoryListener<UserNotification> listener) {
        notificationSync.addListener(listener);
    }

    public void removeListener(RepositoryListener<UserNotification> listener) {
        notificationSync.removeListener(listener);
    }

    public void updateAccessTime() {
        final JsonRequest request = new JsonRequest("UPDATE_ME");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userSession.getUserId());
        // Sends the current wall-clock time; there is no callback, and the response is only
        // logged.
        request.putData("notification_accessed_time", System.currentTimeMillis());
        Log.d(TAG, "updateActionAccessTime: req={}", request);
        userSession.request(request, (response, requestId) -> onAccessTimeUpdated(response, requestId));
    }
}

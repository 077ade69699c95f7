/*
 * Queries, updates and subscribes to contact presence through an ApiClient, turning JSON replies
 * into PresenceData lists with parseContacts. The two one-shot queries (all contacts, or given
 * ids) send a request and parse the "contacts" array in the response callback; a failed id query
 * falls back to a second, local-only query whose response is read straight from sendRequest.
 * Status and out-of-office changes both send UPDATE_USER_PRESENCE, but with different data fields.
 * All listeners share one server subscription: the first added listener opens it, removing the
 * last one or calling reset closes it, and each pushed update is sent to every registered
 * listener.
 */
package app.binder;

import androidx.collection.ArraySet;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

public class PresenceInteractorImpl implements PresenceInteractor {
    private static final String TAG = "PresenceInteractorImpl";
    private final ApiClient client;
    /**
     * The listener set; add reports whether the listener was new, which addListener relies on so a
     * duplicate cannot reopen the subscription.
     */
    private final Set<PresenceListener> callbacks = new ArraySet<>();
    /**
     * Id of the open SUBSCRIBE_USER_PRESENCE request, also used as its request id; null whenever
     * no subscription is open.
     */
    private String subscriptionId = null;

    public PresenceInteractorImpl(ApiClient client) {
        this.client = client;
    }

    @Override
    public void reset() {
        // Listeners are cleared before unsubscribing, so no push that is still in flight can reach
        // a listener the caller has dropped.
        callbacks.clear();

        if (TextUtils.isEmpty(subscriptionId)) {
            return;
        }

        client.unsubscribe(subscriptionId);
        subscriptionId = null;
    }

    @Override
    public void retrieveAllPresence(final ResultCallback2<List<PresenceData>> callback) {
        JsonRequest request = new JsonRequest("QUERY_ALL_CONTACTS_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());

        // The server is asked to filter by online and client; the reply is then filtered again
        // locally in onContactsQueried.
        request.putData("filter_online", true);
        request.putData("filter_client", true);

        Log.d(TAG, "queryContacts(), req={}", request);

        client.sendRequest(request, (response, callbackId) -> onContactsQueried(callback, response, callbackId));
    }

    private void onContactsQueried(final ResultCallback2 callback, JsonResponse response, String requestId) {
        Log.d(TAG, "queryContacts return " + response.getStatus());

        // A failed response stops here without calling the callback, so the caller receives
        // neither a result nor an error.
        if (!response.isSuccess()) {
            return;
        }

        if (callback == null) {
            return;
        }

        List<PresenceInteractor.PresenceData> contacts = parseContacts(response.getData());
        // An explicit Iterator is used so entries can be removed during the walk without a
        // ConcurrentModificationException; for example, statuses 100, 400 and 100 leave two
        // entries.
        Iterator<PresenceInteractor.PresenceData> it = contacts.iterator();
        while (it.hasNext()) {
            PresenceInteractor.PresenceData data = it.next();
            // keep online contacts only
            if (data.status != 100) {
                it.remove();
            }
        }
        callback.onResult(contacts);
    }

    @Override
    public void retrievePresenceByIds(final Collection<String> ids, final ResultCallback2<List<PresenceData>> callback) {
        // An empty id collection returns at once, with no request sent and no callback made.
        if (ids.isEmpty()) {
            return;
        }

        JsonRequest request = new JsonRequest("QUERY_USER_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(client.getUserId());
        request.putData("user_ids", ids);
        Log.d(TAG, "query(), req={}", request);

        client.sendRequest(request, (response, callbackId) -> onPresenceQueried(callback, ids, response, callbackId));
    }

    private void onPresenceQueried(final ResultCallback2 callback, Collection ids, JsonResponse response, String requestId) {
        Log.v(TAG, "query return " + response.toString());

        // On success the parsed list goes to the callback; any failure triggers the local-only
        // retry instead of reporting the error.
        if (response.isSuccess()) {
            List<PresenceData> contacts = parseContacts(response.getData());
            if (callback != null) {
                callback.onResult(contacts);
            }
        } else {
            queryFromLocal2(ids, callback);
        }
    }

    /**
     * Repeats the id query with "only_query_local" set, passing no response callback and using the
     * JsonResponse that sendRequest returns.
     */
    private void queryFromLocal2(Collection<String> ids, final ResultCallback2<List<PresenceData>> callback) {
        if (ids.isEmpty()) {
            return;
        }

        JsonRequest request = new JsonRequest("QUERY_USER_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(client.getUserId());
        request.putData("user_ids", ids);
        request.putData("only_query_local", Boolean.TRUE);

        Log.d(TAG, "queryFromLocal(), req={}", request);

        JsonResponse response = client.sendRequest(request, null);
        Log.d(TAG, "query return " + response);

        if (response != null && response.isSuccess()) {
            List<PresenceData> contacts = parseContacts(response.getData());
            if (callback != null) {
                callback.onResult(contacts);
            }
        } else {
            // A null response from sendRequest reports nothing, so the callback is not called on
            // that path.
            if (callback != null && response != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public void updatePresenceStatus(int status, String message, String disabledMessage, String disabledUserId, final ResultCallback2<Void> callback) {
        // The message, disabled message and disabled user id are packed into one MessageData,
        // whose JSON is sent as "presence_message" next to the numeric "presence_status".
        PresenceInteractor.MessageData presence = new PresenceInteractor.MessageData(message, -1, disabledMessage, disabledUserId);
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("UPDATE_USER_PRESENCE");
        request.setRequestId(requestId);

        request.setObjectId(client.getUserId());
        request.putData("presence_status", status);
        request.putData("presence_message", presence.toJson());

        Log.d(TAG, "update status: req={}", request);

        client.sendRequest(request, (response, callbackId) -> onStatusUpdated(callback, response, callbackId));
    }

    private static void onStatusUpdated(ResultCallback2 callback, JsonResponse response, String requestId) {
        Log.d(TAG, "update status: " + response.toString());

        if (callback != null) {
            if (response.isSuccess()) {
                callback.onResult(null);
            } else {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public void updatePresence(long oooStartTime, long oooEndTime, int status, String message, String backupUserId, long[] dateRange, ResultCallback2<Void> callback) {
        // Here the status travels inside the "ooo_message" JSON rather than as "presence_status",
        // together with the message.
        PresenceInteractor.MessageData oooData = new PresenceInteractor.MessageData(null, status, message, null);

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("UPDATE_USER_PRESENCE");
        request.setRequestId(requestId);

        request.setObjectId(client.getUserId());
        request.putData("ooo_start_time", oooStartTime);
        request.putData("ooo_end_time", oooEndTime);
        request.putData("ooo_message", oooData.toJson());
        request.putData("ooo_backup_user_id", backupUserId);

        // dateRange must hold at least two values: index 0 is sent as the start and index 1 as the
        // end. For example, {1000, 2000} becomes [{"ooo_start_time":1000,"ooo_end_time":2000}].
        JSONArray array = new JSONArray();
        try {
            JSONObject json = new JSONObject();
            json.put("ooo_start_time", dateRange[0]);
            json.put("ooo_end_time", dateRange[1]);
            array.put(0, json);
        } catch (JSONException e) {
            Log.w(TAG, "updateOOOData() build recurring date range json failed for {}", e.getMessage());
        }
        // If building the range JSON failed, the empty array is still sent.
        request.putData("ooo_repeated_range", array);

        Log.d(TAG, "update OOO: req={}", request);

        client.sendRequest(request, (response, callbackId) -> onOooUpdated(callback, response, callbackId));
    }

    private static void onOooUpdated(ResultCallback2 callback, JsonResponse response, String requestId) {
        Log.d(TAG, "update OOO " + response.toString());

        if (callback != null) {
            if (response.isSuccess()) {
                callback.onResult(null);
            } else {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public void addListener(final PresenceListener listener) {
        if (listener == null) {
            return;
        }

        // A listener that is already registered makes add return false, so adding it again changes
        // nothing.
        if (!callbacks.add(listener)) {
            return;
        }

        // subscribe only when the first listener is added
        if (callbacks.size() > 1) {
            return;
        }

        // Only the first listener reaches this point: after the first add the size is 1 and a
        // subscription opens; after the second it is 2 and the method returned above.
        subscriptionId = UUID.randomUUID().toString();
        // The subscription listener is registered before the long request is sent, so replies to
        // that request have a handler waiting.
        client.subscribe(subscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String callbackId) {
                Log.d(TAG, "onExecute={}", response);
            }

            @Override
            public void onResponse(JsonResponse response, String callbackId) {
                if (!response.isSuccess()) {
                    Log.d(TAG, "subscribe response " + response.getStatus());
                } else {
                    Log.d(TAG, "subscribe updated: " + response.rawJson);

                    List<PresenceData> contacts = parseContacts(response.getData());
                    for (PresenceListener callback : callbacks) {
                        // Each listener gets its own copy of the parsed list, so one listener
                        // changing its list does not affect the others.
                        callback.onPresenceChanged(new ArrayList<PresenceData>(contacts));
                    }
                }
            }
        });

        JsonRequest request = new JsonRequest("SUBSCRIBE_USER_PRESENCE");
        // Using subscriptionId as the request id ties this request to the listener registered
        // above and lets unsubscribe end it later.
        request.setRequestId(subscriptionId);
        request.setObjectId(client.getUserId());
        request.setSubscribe(true);

        Log.d(TAG, "subscribe(), request={}", request);
        client.sendLongRequest(request);
    }

    @Override
    public void removeListener(PresenceListener listener) {
        // Removing an unknown listener is harmless; the subscription is closed only once the set
        // is empty.
        callbacks.remove(listener);

        if (!callbacks.isEmpty()) {
            return;
        }

        // Guards the case where no subscription was ever opened or it was already closed by reset.
        if (TextUtils.isEmpty(subscriptionId)) {
            return;
        }

        client.unsubscribe(subscriptionId);
        subscriptionId = null;
    }

    /**
     * A null payload yields an empty list; otherwise each entry of "contacts" becomes one
     * PresenceData, in the order received.
     */
    private List<PresenceInteractor.PresenceData> parseContacts(JsonWrapper json) {
        List<PresenceInteractor.PresenceData> contacts = new ArrayList<>();
        if (json != null) {
            List<JsonWrapper> list = json.getObjectList("contacts");
            for (JsonWrapper one : list) {
                int presenceStatus = one.getInt("presence_status");
                // status 400 carries its message in "ooo_message"
                String messageJson = one.getString(presenceStatus == 400 ?
                        "ooo_message" : "presence_message");

                // The backup user is built from the signed-in user id and the "ooo_backup_user"
                // id, and is dropped (null) when the id is empty or that user is disabled.
                String oooBackupUserId = one.getString("ooo_backup_user");
                User backupUser;
                if (TextUtils.isEmpty(oooBackupUserId)) {
                    backupUser = null;
                } else {
                    backupUser = new User(client.getUserId(), oooBackupUserId);
                    if (backupUser.isDisabled()) {
                        backupUser = null;
                    }
                }

                // Only the first "ooo_repeated_range" entry is read; with none, both range times
                // stay 0. For example, [{start 10, end 20}, {start 30, end 40}] gives 10 and 20.
                List<JsonWrapper> ranges = one.getObjectList("ooo_repeated_range");
                long oooStartTime = 0;
                long oooEndTime = 0;
                if (!ranges.isEmpty()) {
                    oooStartTime = ranges.get(0).getLong("ooo_start_time");
                    oooEndTime = ranges.get(0).getLong("ooo_end_time");
                }

                // The top-level "ooo_start_time" and "ooo_end_time" are passed separately from the
                // first repeated-range times read above.
                PresenceInteractor.PresenceData contact = new PresenceInteractor.PresenceData(one.getString("user_id"),
                        presenceStatus,
                        one.getLong("ooo_start_time"),
                        one.getLong("ooo_end_time"),
                        messageJson,
                        one.getBoolean("is_customized"),
                        one.getLong("accessed_time"),
                        one.getBoolean("has_push_notification"),
                        one.getLong("updated_time"),
                        backupUser,
                        oooStartTime,
                        oooEndTime);
                contacts.add(contact);
            }
        }
        return contacts;
    }
}

/*
 * A singleton cache of capability limits, held in two maps: the signed-in user's own caps and
 * those of a meeting session's owner. clearData fills the user's map from a GET_USER_CAP response.
 * saveRecord either points the session map at the user's map or fills a fresh one from
 * GET_MEET_OWNER_USER_CAP, and deleteRecord is the remote form of saveRecord without a password.
 * readSetting and listKeys read the session map unless the scope is 1 or that map is empty. Both
 * fetch paths share handleUserCapResponse.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.update.TracerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

public class UserCapInteractorImpl implements SessionStore {
    private static final String TAG = UserCapInteractorImpl.class.getSimpleName();

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialization runs that creation once.
     */
    private static class SingletonHolder {
        public static final SessionStore instance = new UserCapInteractorImpl();
    }

    public static SessionStore getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The user's own caps. It is final, so the identity test in saveRecord's response handler
     * always compares against the same map.
     */
    private final Map<String, Object> defaultCaps = new HashMap<>();
    /**
     * After a local saveRecord this refers to the same object as defaultCaps, until a later remote
     * fetch gives it a separate map again.
     */
    private Map<String, Object> sessionCaps = new HashMap<>();

    /**
     * Taken from TracerManager in the constructor; every request uses it without a null check, so
     * it must be set for any fetch.
     */
    private ApiClient client;


    @Override
    public long readSetting(int storageScope, String key, long defaultValue) {
        Map caps;

        // Scope 1 always reads the user's own caps, never the session owner's.
        if (storageScope == 1 || sessionCaps.isEmpty()) {
            caps = defaultCaps;
        } else {
            caps = sessionCaps;
        }

        // Only Long values count. For example, after a response with allow_meet_voip true,
        // readSetting(0, "allow_meet_voip", -1) gives 1, while before any fetch both maps are
        // empty and it gives -1.
        Object cap = caps.get(key);

        if (cap instanceof Long) {
            return (Long)cap;
        }

        return defaultValue;
    }

    @Override
    public void clearData(ResultCallback2<Void> callback) {
        // Despite the name, this refetches the user's caps from the server into defaultCaps;
        // entries are overwritten, not removed first.
        JsonRequest req = new JsonRequest("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        Log.i(TAG, "fetchUserCap(), req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String objId) {
                handleUserCapResponse(response, defaultCaps, callback);
            }
        });
    }

    @Override
    public void saveRecord(String sessionKey, String password, boolean isLocal, ResultCallback2<Void> callback) {
        // An empty key is logged and dropped; the callback is not called.
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            return;
        }

        Log.i(TAG, "fetchSessionOwnerCap: useLocal={}", isLocal);
        if (isLocal) {
            // Local mode needs no request: session reads now see the user's caps, and the callback
            // fires at once on the calling thread.
            sessionCaps = defaultCaps;
            if (callback != null) {
                callback.onResult(null);
            }

            return;
        }

        JsonRequest req = new JsonRequest("GET_MEET_OWNER_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        req.putData("session_key", sessionKey);
        // The password is sent only when it is non-empty.
        if (!TextUtils.isEmpty(password)) {
            req.putData("password", password);
        }

        Log.i(TAG, "fetchSessionOwnerCap(), req={}", req);

        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String objectId) {
                // sessionCaps is read when the response arrives, not when the request is sent; if
                // it aliases defaultCaps, it gets its own map first so the user's caps stay intact.
                if (sessionCaps == defaultCaps) {
                    sessionCaps = new HashMap<>();
                }
                handleUserCapResponse(response, sessionCaps, callback);
            }
        });
    }

    @Override
    public List<String> listKeys(int storageScope, String key) {
        Map<String, Object> caps = null;

        // Same map choice as readSetting.
        if (storageScope == 1 || sessionCaps.isEmpty()) {
            caps = defaultCaps;
        } else {
            caps = sessionCaps;
        }

        Object value = caps.get(key);

        // The stored list is returned only when its first element is a String; a missing key, a
        // non-list or an empty list yields a new empty ArrayList. For example,
        // client_allowed_file_types stored as ["pdf"] comes back as that list.
        if (value instanceof List) {
            List list = (List) value;

            if (!list.isEmpty() && list.get(0) instanceof String) {
                return list;
            }
        }

        return new ArrayList<>(0);
    }

    @Override
    public void deleteRecord(String sessionKey, ResultCallback2<Void> callback) {
        // Same as a remote saveRecord with no password; nothing is removed locally.
        saveRecord(sessionKey, null, false, callback);
    }

    /**
     * Private, so getInstance is the only way to obtain the instance.
     */
    private UserCapInteractorImpl() {
        client = TracerManager.getTracer();
    }

    protected void handleUserCapResponse(JsonResponse response, Map<String, Object> caps, final ResultCallback2<Void> callback) {
        // On success the callback gets onResult(null) even when data or user_cap is missing and
        // nothing was stored. On failure it gets the error detail code and description, and the
        // map is left untouched.
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = response.getData();

            if (data != null) {
                JsonWrapper rc = data.getObject("user_cap");

                if (rc != null) {
                    // Writes 20 fixed keys into the given map in place. The five boolean caps
                    // become 1L or 0L so that readSetting, which returns only Long values, can
                    // read them; the file type list is stored as returned, for listKeys.
                    caps.put("board_history_max", rc.getLong("board_history_max"));
                    caps.put("allow_meet_voip", rc.getBoolean("allow_meet_voip") ? 1L : 0L);
                    caps.put("allow_meet_telephony", rc.getBoolean("allow_meet_telephony") ? 1L : 0L);
                    caps.put("team_members_max", rc.getLong("team_members_max"));
                    caps.put("user_boards_max", rc.getLong("user_boards_max"));
                    caps.put("board_users_max", rc.getLong("board_users_max"));
                    caps.put("board_pages_max", rc.getLong("board_pages_max"));
                    caps.put("session_users_max", rc.getLong("session_users_max"));
                    caps.put("user_cloud_max", rc.getLong("user_cloud_max"));
                    caps.put("monthly_upload_max", rc.getLong("monthly_upload_max"));
                    caps.put("monthly_upload_current", rc.getLong("monthly_upload_current"));
                    caps.put("monthly_upload_time_left", rc.getLong("monthly_upload_time_left"));
                    caps.put("client_max_body_size", rc.getLong("client_max_body_size"));
                    caps.put("meet_duration_max", rc.getLong("meet_duration_max"));
                    caps.put("allow_meet_recording", rc.getBoolean("allow_meet_recording") ? 1L : 0L);
                    caps.put("user_agent_max", rc.getLong("user_agent_max"));
                    caps.put("require_domain_suffix", rc.getBoolean("require_domain_suffix") ? 1L : 0L);
                    caps.put("group_boards_max", rc.getLong("group_boards_max"));
                    caps.put("client_allowed_file_types", rc.getStringList("client_allowed_file_types"));
                    caps.put("allow_board_archive", rc.getBoolean("allow_board_archive") ? 1L : 0L);
                }
            }

            if (callback != null) {
                callback.onResult(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }
}

/*
 * Tracks online presence for the signed-in user and for other users, and manages a list of
 * presence templates stored as a profile tag. Presence requests go through a
 * PresenceInteractorImpl built from the ApiClient; pushed changes arrive in statusCallback, which
 * hands the user's own entry to presence listeners and the whole batch to batch listeners. Tag
 * events from MyProfile arrive in templateEventListener, which re-parses the template tag and
 * notifies template listeners. The connected flag, set at construction and by
 * onNetworkStateChanged, decides whether the fixed offline selfStatus is used for the user's own
 * entry instead of server data. dispose detaches both callbacks and empties the three listener
 * sets.
 */
package app.collab;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.Remote.ApiClient;

import app.binder.MyProfile;
import app.binder.PresenceInteractor;
import app.binder.PresenceInteractor.PresenceData;
import app.binder.PresenceInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.Tag;
import app.model.User;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PresenceManager {

    private static final String TAG = "PresenceManager";

    private final String userId;

    //是否时联网状态
    private boolean connected;

    private final PresenceInteractor presenceService;
    /**
     * Fixed record reported as the user's own presence while offline; it is built once and never
     * refreshed.
     */
    private final PresenceInteractor.PresenceData selfStatus;

    private final MyProfile sessionService;

    /**
     * ArraySet membership means registering the same listener twice keeps a single entry and a
     * single notification.
     */
    private final Set<PresenceListener> presenceListeners = new ArraySet<>();
    private final Set<PresenceUpdateListener> batchListeners = new ArraySet<>();
    private final Set<TemplateListener> templateListeners = new ArraySet<>();

    /**
     * The statusCallback and templateEventListener fields are assigned by their initializers
     * before this body runs, so both are non-null when registered here.
     */
    PresenceManager(ApiClient client, MyProfile sessionService) {
        userId = client.getUserId();
        connected = client.getConnectionState() == ApiClient.ConnectionState.CONNECTED;
        //离线时使用的自己的presence
        selfStatus = new PresenceInteractor.PresenceData(userId, 300, 0L, 0L, "", false, 0L, false, 0L, null, 0L, 0L);

        presenceService = new PresenceInteractorImpl(client);
        // 接收presence变更回调
        presenceService.addListener(statusCallback);

        this.sessionService = sessionService;
        this.sessionService.addTagListener(templateEventListener);
    }

    /**
     * The flag is stored before anything else so the queryPresence call below sees the new state;
     * with no presence listeners nothing is queried or sent.
     */
    void onNetworkStateChanged(boolean connected) {
        Log.d(TAG, "onNetworkStateUpdated: " + connected);
        this.connected = connected;

        // No listener
        if (presenceListeners.isEmpty()) {
            return;
        }

        if (connected) {
            //重新获取自己的presence
            queryPresence(new User(userId, null), new ResultCallback2<PresenceData>() {
                @Override
                public void onResult(PresenceData data) {
                    sessionService.getPermissions().setSortOrder(data.status);
                    for (PresenceListener listener : presenceListeners) {
                        listener.onPresenceChanged(data);
                    }
                }

                @Override
                public void onError(int code, String message) {

                }
            });
        } else {
            // 网络断开 通知
            for (PresenceListener listener : presenceListeners) {
                listener.onPresenceChanged(selfStatus);
            }
        }
    }

    /**
     * Detaches from both services before clearing the listener sets, and also resets the presence
     * service.
     */
    void dispose() {
        presenceService.removeListener(statusCallback);
        presenceService.reset();

        sessionService.removeTagListener(templateEventListener);

        presenceListeners.clear();
        batchListeners.clear();
        templateListeners.clear();

    }

    public void addTemplateListener(TemplateListener listener) {
        templateListeners.add(listener);
    }

    public void addBatchListener(PresenceUpdateListener listener) {
        batchListeners.add(listener);
    }

    public void addPresenceListener(PresenceListener listener) {
        presenceListeners.add(listener);
    }

    /**
     * Sends zero start and end times, status -1, empty title and description, and a two-element
     * zero days array.
     */
    public void resetSelfPresence(ResultCallback2<Void> callback) {
        presenceService.updatePresence(0, 0, -1, "", "", new long[2], callback);
    }

    //更新自己的状态
    public void updateSelfPresence(long startTime, long endTime, int status, String title, String description, long[] days, ResultCallback2<Void> callback) {
        presenceService.updatePresence(startTime, endTime, status, title, description, days, callback);
    }

    public void removeTemplateListener(TemplateListener listener) {
        templateListeners.remove(listener);
    }

    public void removeBatchListener(PresenceUpdateListener listener) {
        batchListeners.remove(listener);
    }

    public void removePresenceListener(PresenceListener listener) {
        presenceListeners.remove(listener);
    }

    /**
     * Reads the template tag from the profile; without one an empty list is returned, and
     * malformed JSON yields whatever entries parsed before the error.
     */
    public List<PresenceStatus> getPresenceTemplates() {
        Tag templateTag = findTemplateMessage();
        if (templateTag != null) {
            return PresenceStatus.fromJson(templateTag.getValue());
        }
        return new ArrayList<>();
    }

    /**
     * With a callback, an offline query for the user's own id is answered synchronously with
     * selfStatus and no request is made; with a null callback the request is still sent with a
     * null callback.
     */
    public void queryPresence(User user, final ResultCallback2<PresenceData> callback) {
        ResultCallback2<List<PresenceData>> internalCB;
        if (null != callback) {
            if (!connected && TextUtils.equals(userId, user.getUserId())) {
                callback.onResult(selfStatus);
                return;
            }

            internalCB = new ResultCallback2<List<PresenceData>>() {
                @Override
                public void onResult(List<PresenceData> datas) {
                    // Only the first result is passed on; an empty result is just logged, so the
                    // caller's callback never fires in that case.
                    if (datas.isEmpty()) {
                        Log.w(TAG, "User({}) presence status query result empty!", user.getUserId());
                    } else {
                        PresenceData data = datas.get(0);
                        Log.d(TAG, "User({}) presence status query result: {}", user.getUserId(), data);
                        callback.onResult(datas.get(0));
                    }


                }

                @Override
                public void onError(int code, String message) {
                    callback.onError(code, message);
                }
            };
        } else {
            internalCB = null;
        }

        presenceService.retrievePresenceByIds(Collections.singletonList(user.getUserId()), internalCB);
    }

    //查询管理的用户在线信息
    public <T extends User> void queryUsersPresence(final List<T> users, final ResultCallback2<List<PresenceData>> callback) {
        Log.d(TAG, "query, users size = {}", users.size());
        final Map<String, User> usersById = new HashMap<>();
        for (T user : users) {
            if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                usersById.put(user.getUserId(), user);
            }
        }

        presenceService.retrievePresenceByIds(usersById.keySet(), new ResultCallback2<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onResult(List<PresenceData> datas) {
                usersById.clear();
                if (datas.isEmpty()) {
                    Log.w(TAG, "Users({}) presence status query result empty!", users);
                } else {
                    if (null != callback) {
                        callback.onResult(datas);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if (null != callback) {
                    callback.onError(code, message);
                }
            }
        });

    }

    //更新用户的在线信息
    //从接口看出，可传入多个用户来进行查询用户在线信息来实现批量更新
    /** The org of the signed-in user. */
    public app.model.GroupObject getOrg() {
        return MepCoreManager.getInstance().getUserManager().getGroup();
    }

    /** Queries the users' presence and updates them with it: updateUserPresence. */
    public <T extends User> void queryUserPresence(List<T> users, final ResultCallback2<Void> callback) {
        updateUserPresence(users, callback);
    }

    /**
     * The id map lets each returned entry be matched back to the caller's User object so its sort
     * order and presence data can be written onto it; users are updated in place and the callback
     * receives null once all entries are applied.
     */
    public <T extends User> void updateUserPresence(List<T> users, final ResultCallback2<Void> callback) {
        Log.d(TAG, "query, users size = {}", users.size());
        final Map<String, User> usersById = new HashMap<>();
        for (T user : users) {
            if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                usersById.put(user.getUserId(), user);
            }
        }

        //获取 用户的在线信息 并且更新
        presenceService.retrievePresenceByIds(usersById.keySet(), new ResultCallback2<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onResult(List<PresenceData> datas) {
                //更新 用户信息！！！！！！
                for (PresenceData data : datas) {
                    User user = usersById.get(data.userId);
                    // Entries for ids that were not asked about are ignored.
                    if (user == null) {
                        continue;
                    }

                    // connected is read when the response arrives, not when the request was sent,
                    // so a disconnect in between still gives the user's own entry selfStatus.
                    if (!connected && TextUtils.equals(userId, user.getUserId())) {
                        user.setSortOrder(selfStatus.status);
                        user.setPendingListener(selfStatus);
                        continue;
                    }
                    user.setSortOrder(data.status);
                    user.setPendingListener(data);
                }
                usersById.clear();

                if (null != callback) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (null != callback) {
                    callback.onError(code, message);
                }
            }
        });

    }

    public void fetchAllPresence(ResultCallback2<List<PresenceInteractor.PresenceData>> callback) {
        presenceService.retrieveAllPresence(callback);
    }

    /**
     * The first existing tag with the template key is updated in place, so a second tag with that
     * key is only created when none exists yet.
     */
    public void updateTemplates(List<PresenceStatus> list, ResultCallback2<Void> callback) {
        Tag tag = findTemplateMessage();
        String value = PresenceStatus.toJson(list);
        if (tag != null) {
            sessionService.updateTagValue(tag, value, callback);
        } else {
            sessionService.createTag("MXPRESENCE_TEMPLATES", value, callback);
        }
    }

    public void updateStatus(int status, String message, String message1, String message2, ResultCallback2<Void> callback) {
        presenceService.updatePresenceStatus(status, message, message1, message2, callback);
    }

    /**
     * Only the first item carrying the user's own id reaches presence listeners and updates the
     * session sort order; batch listeners always get the whole list, own entry included.
     */
    private final PresenceInteractor.PresenceListener statusCallback = new PresenceInteractor.PresenceListener() {
        @Override
        public void onPresenceChanged(List<PresenceInteractor.PresenceData> items) {
            for (PresenceInteractor.PresenceData item : items) {
                //当前我（自己）的在线状态变更
                if (item.userId.equals(userId)) {
                    Log.d(TAG, "Self presence status updated: " + item);
                    sessionService.getPermissions().setSortOrder(item.status);

                    for (PresenceListener listener : presenceListeners) {
                        listener.onPresenceChanged(item);
                    }
                    break;
                }
            }

            for (PresenceUpdateListener listener : batchListeners) {
                listener.onPresenceUpdated(items);
            }
        }
    };

    /**
     * All three events ignore tags with any other key; on removal the removed tag's own value is
     * parsed and passed on, so listeners receive the templates that tag held.
     */
    private final MyProfile.TagListener templateEventListener = new MyProfile.TagListener() {
        private void notifyListeners(List<PresenceStatus> statusList) {
            for (TemplateListener listener : templateListeners) {
                listener.onTemplatesChanged(statusList);
            }
        }

        @Override
        public void onTagUpdated(Tag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }
            notifyListeners(PresenceStatus.fromJson(tag.getValue()));
        }

        @Override
        public void onTagAdded(Tag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }
            notifyListeners(PresenceStatus.fromJson(tag.getValue()));
        }

        @Override
        public void onTagRemoved(Tag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }
            notifyListeners(PresenceStatus.fromJson(tag.getValue()));
        }
    };

    //查找保存presence模板的tag
    private Tag findTemplateMessage() {
        List<Tag> tags = sessionService.getTags();
        for (Tag tag : tags) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return tag;
            }
        }
        return null;
    }

    public interface PresenceUpdateListener {
        void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> items);
    }

    public interface PresenceListener {
        void onPresenceChanged(PresenceInteractor.PresenceData data);
    }

    public interface TemplateListener {
        void onTemplatesChanged(List<PresenceStatus> templates);
    }

    /**
     * Immutable template entry; equals and hashCode cover status, title and description, so
     * entries compare by value in lists and sets.
     */
    public static final class PresenceStatus {
        public final int status;
        public final String title;
        public final String description;

        public PresenceStatus(int status, String title, String description) {
            this.status = status;
            this.title = title;
            this.description = description;
        }

        /**
         * A null or empty description is left out of the object, e.g. (1,"Busy","") and
         * (2,"Away","Lunch") become
         * [{"status":1,"title":"Busy"},{"status":2,"title":"Away","description":"Lunch"}]. A
         * JSONException stops the loop and returns the array built so far.
         */
        private static String toJson(List<PresenceStatus> list) {
            JSONArray result = new JSONArray();
            try {
                for (PresenceStatus status : list) {
                    JSONObject object = new JSONObject();
                    object.put("status", status.status);
                    object.put("title", status.title);
                    if (!TextUtils.isEmpty(status.description)) {
                        object.put("description", status.description);
                    }
                    result.put(object);
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
            return result.toString();
        }

        /**
         * Entries missing status or title are skipped, and optString turns an absent description
         * into "", so an entry saved with a null description reads back with "" and no longer
         * equals the original.
         */
        private static List<PresenceStatus> fromJson(String json) {
            List<PresenceStatus> result = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    if (!item.has("status") || !item.has("title")) {
                        continue;
                    }

                    result.add(new PresenceStatus(item.getInt("status"), item.getString("title"), item.optString("description")));
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
            return result;
        }

        public boolean isBadRequest() {
            return status == 400;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            //class是相等的
            if (null != obj && PresenceStatus.class == obj.getClass()) {
                PresenceStatus temp = (PresenceStatus) obj;
                return status == temp.status && Objects.equals(this.title, temp.title) && Objects.equals(this.description, temp.description);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(status, title, description);
        }
    }
}

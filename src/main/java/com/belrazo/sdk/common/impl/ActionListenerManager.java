/*
 * Keeps one process-wide registry of controller and listener objects, keyed by a business id
 * joined with a tag string, so code holding only a chat or meet id can reach the object registered
 * for it. Callers get the shared instance from getInstance and then register, look up and drop
 * entries. Each of those calls builds the same key, so the id and tag must match exactly.
 */
package com.belrazo.sdk.common.impl;

import android.text.TextUtils;

import app.util.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

public final class ActionListenerManager {

    /**
     * Created lazily under the class lock in getInstance and never reset.
     */
    private static ActionListenerManager instance;
    /**
     * A concurrent map, so puts and lookups from different threads need no extra locking here.
     */
    private ConcurrentHashMap<String, Object> objects;

    public final static String TAG_MEET_INFO_CONTROLLER = "MeetInfoController";
    public final static String TAG_MEET_SESSION_CONTROLLER = "MeetSessionController";
    public final static String TAG_MEET_JOIN_LISTENER = "MeetJoinListener";
    public final static String TAG_MEET_VIEW_LISTENER = "MeetViewListener";
    public final static String TAG_MEET_EDIT_LISTENER = "MeetEditListener";
    public final static String TAG_CALL_TAP_LISTENER = "CallTapListener";
    public final static String TAG_MEET_RING_CONTROLLER = "MeetRingController";
    public final static String TAG_MEET_SESSION = "MeetSession";
    public final static String TAG_CHAT_CONTROLLER = "ChatController";
    /**
     * Has the same value as TAG_MEET_SESSION_CONTROLLER, so both tags address one shared entry.
     */
    public final static String TAG_MEET_CONTROLLER = "MeetSessionController";

    public final static String TAG_CHAT_SETTINGS_CONTROLLER = "ChatSettingsController";
    public final static String TAG_USER_PROFILE_CONTROLLER = "UserProfileController";
    public final static String TAG_CHAT_SEARCH_CONTROLLER = "ChatSearchController";
    public final static String TAG_GLOBAL_SEARCH_CONTROLLER = "GlobalSearchController";
    public final static String TAG_MENTIONS_CONTROLLER = "MentionsController";
    public final static String TAG_MYFAVORITES_CONTROLLER = "MyFavoritesController";
    public final static String TAG_TODO_CONTROLLER = "TodoController";
    public final static String TAG_MY_TODOS_CONTROLLER = "MyTodosController";
    public final static String TAG_CONTACT_CONTROLLER = "ContactController";

    private ActionListenerManager() {
        if (objects == null) {
            objects = new ConcurrentHashMap<>();
        }
    }

    /**
     * Joins the parts with no separator and reads null as empty: id "abc" and tag "ChatController"
     * give "abcChatController", and a null id gives just "ChatController".
     */
    private String buildKey(String id, String tag) {
        return StringUtils.nullToEmpty(id) + StringUtils.nullToEmpty(tag);
    }

    public static ActionListenerManager getInstance() {
        synchronized (ActionListenerManager.class) {
            if (instance == null) {
                instance = new ActionListenerManager();
            }
            return instance;
        }
    }

    public Object getObject(String bizId, String tag) {
        String key = buildKey(bizId, tag);
        // Returns null when nothing is registered under the key.
        if (objects.containsKey(key)) {
            return objects.get(key);
        }
        return null;
    }

    public void putObject(String bizId, String tag, Object object) {
        String key = buildKey(bizId, tag);
        // Skips the put when both parts are null or empty, or when the object is null; a later put
        // with the same key replaces the earlier object.
        if (!TextUtils.isEmpty(key) && object != null) {
            objects.put(key, object);
        }
    }

    public void removeObject(String bizId, String tag) {
        String key = buildKey(bizId, tag);
        // Removing a key that is absent does nothing.
        if (objects.containsKey(key)) {
            objects.remove(key);
        }
    }
}

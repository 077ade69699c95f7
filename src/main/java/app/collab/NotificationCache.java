/*
 * Caches the user's notifications in one map by id and serves them to the repository base. The
 * subscribe request asks for the "user_notifications" list, parseItems extracts it from the reply,
 * toObjects rebuilds the map from a full snapshot and categorizeChanges applies ADD, UPDATE and
 * DELETE records, reporting each into added, changed or removed.
 */
package app.collab;

import android.text.TextUtils;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonWrapper;
import app.model.UserNotification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

class NotificationCache extends ObjectRepository<UserNotification> {

    private final HashMap<String, UserNotification> notificationsById =
            new HashMap<String, UserNotification>();

    NotificationCache(ApiClient client) {
        super(client);
        TAG = NotificationCache.class.getSimpleName();
    }

    /**
     * Records with a missing or empty "id" give null and are skipped by both callers.
     */
    private static UserNotification parseNotification(JsonWrapper obj, String userId) {
        String id = obj.getString("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        return new UserNotification(userId, id);
    }

    @Override
    protected void reset() {
        clearCache();
    }

    @Override
    protected JsonRequest createSubscribeRequest() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setObjectId(client.getUserId());
        req.putData("property", "user_notifications");
        return req;
    }

    @Override
    protected Collection<UserNotification> getCachedItems() {
        // A copy, so the caller cannot alter the map through it.
        return new ArrayList<UserNotification>(notificationsById.values());
    }

    @Override
    protected Collection<JsonWrapper> parseItems(JsonWrapper root) {
        Collection<JsonWrapper> items =
                root == null ? null : root.getObjectList("user_notifications");
        // A null root or an absent list yields an empty list instead of null.
        return items == null ? Collections.<JsonWrapper>emptyList() : items;
    }

    @Override
    protected Collection<UserNotification> toObjects(Collection<JsonWrapper> arr) {
        // Clearing first makes a snapshot replace the cache; repeated ids collapse to the last
        // record, so three records with ids "a", "b", "a" return two objects.
        clearCache();

        for (JsonWrapper obj : arr) {
            UserNotification notification = parseNotification(obj, client.getUserId());
            if (notification == null) {
                continue;
            }

            notificationsById.put(notification.getId(), notification);
        }

        return new ArrayList<UserNotification>(notificationsById.values());
    }

    private void clearCache() {
        notificationsById.clear();
    }

    @Override
    protected void categorizeChanges(Collection<JsonWrapper> arr, Collection<UserNotification> added,
            Collection<UserNotification> changed, Collection<UserNotification> removed) {
        for (JsonWrapper obj : arr) {
            UserNotification notification = parseNotification(obj, client.getUserId());
            if (notification == null) {
                continue;
            }

            String id = notification.getId();
            UserNotification oldEntity = notificationsById.get(id);

            final String op = obj.getString("operation");
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                // A known id is reported with the stored object and the map keeps it; the newly
                // parsed record is dropped.
                if (oldEntity == null) {
                    notificationsById.put(id, notification);
                    added.add(notification);
                } else {
                    changed.add(oldEntity);
                }
            } else if ("DELETE".equals(op)) {
                // A DELETE for an id not in the map changes nothing and reports nothing; other
                // operation values are ignored.
                if (oldEntity != null) {
                    notificationsById.remove(id);
                    removed.add(oldEntity);
                }
            }
        }
    }

}

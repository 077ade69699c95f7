package standin.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in core: the notifications the server records for a user from what other requests did (an
 * action assigned to him: TRAM; his being invited to a workspace: BIRMM, Boards' BOARD_INVITE; his being
 * added to a team: GIM, Core.addTeam), kept as items of the user's "user_notifications"
 * list in the form the activity list reads (NotificationCache, UserNotification): the push's "aps"
 * ({alert: {loc_key, loc_args}}) and "request" ({object: the board or group it is about}) as JSON text,
 * with their created_time. The user marks them read by his notification_accessed_time (UPDATE_ME) and
 * dismisses them one by one or all before a time (USER_REMOVE_NOTIFICATIONS).
 */
final class Notifications {

    private Notifications() {
    }

    static void install(Core c) {
        c.handlers.put("USER_REMOVE_NOTIFICATIONS", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            if (me == null || !me.id.equals(c.userId)) {
                r.fail(401, "not signed in");
                return;
            }
            JSONArray ids = r.data.optJSONArray("notifications");
            long before = r.data.optLong("before_time", 0);
            for (Store.Item n : me.list("user_notifications")) {
                if (ids != null ? Session.contains(ids, n.id) : Store.asLong(n.props.get("created_time")) <= before) {
                    c.store.removeItem(me, n.id);
                    c.changed(me, n, "DELETE");
                }
            }
            r.done(null);
        });
    }

    /** Records a notification for the user: its kind (loc_key), its texts (loc_args) and what it is about. */
    static void record(Core c, Store.Obj user, String locKey, JSONArray locArgs, JSONObject about) {
        Store.Item n = c.store.addItem(user, "user_notifications", c.store.newId("UN"));
        n.put("aps", Core.obj("alert", Core.obj("loc_key", locKey, "loc_args", locArgs)).toString())
                .put("request", Core.obj("object", about).toString()).put("created_time", System.currentTimeMillis());
        c.changed(user, n, "ADD");
    }
}

/*
 * Maps notification keys to integer notification ids. An in-memory map sits in front of the
 * private "notifications" SharedPreferences file.
 */
package app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationIdCache {
    static Map<String, Integer> idCache = new HashMap<>();
    static Map<Integer, List<String>> keysByNotificationId = new HashMap<>();

    /**
     * Checks the in-memory map first, then the preferences file. Only a found id is cached, so a
     * key stored nowhere returns -1 and is read from preferences again on every call.
     */
    public static int getNotificationId(Context context, String key) {
        if (idCache.containsKey(key)) {
            return idCache.get(key);
        } else {
            int id = loadNotificationId(context, key);
            if (id != -1) {
                idCache.put(key, id);
                return id;
            }
        }
        return -1;
    }

    private static int loadNotificationId(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);

        return settings.getInt(key, -1);
    }

}

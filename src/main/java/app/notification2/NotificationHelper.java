/*
 * Cancels a notification whose id NotificationIdCache holds under a string key, either a tag or an
 * account domain. cancelNotification resolves everything through the application context, while
 * cancelNotifications uses the caller's context.
 */
package app.notification2;

import app.core2.ApplicationDelegate;
import app.notification.NotificationIdCache;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper {

    public static void init() {

    }


    public static void cancelNotification(String tag) {
        int notificationId = NotificationIdCache.getNotificationId(ApplicationDelegate.getContext(), tag);
        // A cached id of -1 means none was stored, so nothing is cancelled.
        if (notificationId != -1) {
            NotificationManager notificationManager = (NotificationManager) ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }

    }

    /**
     * Clears the notification shown for an account (its domain is the cache key) that was logged
     * out or removed.
     */
    public static void cancelNotifications(Context context, String domain) {
        // The domain is the lookup key; an unknown domain returns -1 and leaves notifications
        // untouched.
        int notificationId = NotificationIdCache.getNotificationId(context, domain);
        if (notificationId != -1) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

}

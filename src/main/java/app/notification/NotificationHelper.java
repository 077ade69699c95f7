/*
 * Keeps a single NotificationHelper that tracks the opened binder, the selected binder and whether
 * the app is in the foreground. Binder repository changes come in through binderListener, which
 * cancels or re-checks each binder's notification based on its unread count. Foreground changes
 * come in through foregroundListener, which flips the foreground flag. Both cancel paths depend on
 * an API-level check: per-binder checks run only on API 23 or higher, and cancelAllNotifications
 * acts only below it. Every notification operation returns at once while notificationManager is
 * null.
 */
package app.notification;

import android.app.NotificationManager;
import android.os.Build;
import android.text.TextUtils;

import app.collab.RepositoryListener;
import app.model.UserBinder;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Objects;

public final class NotificationHelper {
    private static final String logTag = "a";
    private final static NotificationHelper instance = new NotificationHelper();
    private NotificationManager notificationManager;
    private boolean foreground;
    private String binderId, selectedBinderId;

    private NotificationHelper() {
    }

    static String getLogTag() {
        return logTag;
    }

    public static NotificationHelper getInstance() {
        return instance;
    }

    public void cancelBinderNotification(String id) {
        // Passing Long.MAX_VALUE as the time means the check treats the binder's notification as
        // older than any access time.
        checkActiveNotification(id, Long.MAX_VALUE);
    }

    public void checkActiveNotification(String id, long time) {
        // getActiveNotifications exists only from API 23, so older devices, an empty id or a
        // missing manager all return without doing anything.
        if (TextUtils.isEmpty(id) || notificationManager == null || Build.VERSION.SDK_INT < 23) {
            return;
        }

        notificationManager.getActiveNotifications();
    }

    public void cancelAllNotifications() {
        if (notificationManager == null) {
            return;
        }

        // On API 23 and higher this returns early, so cancelAll only runs on older devices.
        if (Build.VERSION.SDK_INT >= 23) {
            return;
        }
        notificationManager.cancelAll();
    }

    public void onBinderClosed(String binderId) {
    }

    public void onBinderLeft(String binderId) {
    }

    public void onBinderOpened(String binderId) {
        this.binderId = binderId;
        Log.d(logTag, "opened binder id, " + this.binderId);
    }

    public void setSelectedBinderId(String binderId) {
        // An unchanged id, including null replaced by null, since Objects.equals treats two nulls
        // as equal, leaves the field as it is.
        if (Objects.equals(selectedBinderId, binderId)) {
            return;
        }
        selectedBinderId = binderId;
    }

    /**
     * Decides per binder when the repository updates or deletes items; load and create events are
     * ignored.
     */
    private final RepositoryListener<UserBinder> binderListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> items) {
        }

        @Override
        public void onItemsCreated(Collection<UserBinder> items) {

        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {
            for (UserBinder binder : items) {
                // No unread feeds means the binder's notification is cancelled; otherwise the
                // check is made against the binder's last accessed time.
                if (binder.getFeedUnreadCount() == 0) {
                    NotificationHelper.this.cancelBinderNotification(binder.getBoardId());
                } else {
                    NotificationHelper.this.checkActiveNotification(binder.getBoardId(), binder.getAccessedTime());
                }
            }
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
            for (UserBinder binder : items) {
                NotificationHelper.this.cancelBinderNotification(binder.getBoardId());
            }
        }
    };

    /**
     * Keeps the foreground flag in step with the app's visibility, logging each change.
     */
    private final Foreground.Listener foregroundListener = new Foreground.Listener() {
        @Override
        public void onBecameForeground() {
            Log.d(NotificationHelper.getLogTag(), "onBecameForeground: ");

            foreground = true;
        }

        @Override
        public void onBecameBackground() {
            Log.d(NotificationHelper.getLogTag(), "onBecameBackground: ");

            foreground = false;
        }
    };

}

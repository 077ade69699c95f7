package compat;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/** Notification channels (API 26 and up). */
public final class NotificationChannels {

    private NotificationChannels() {
    }

    /** A channel with this id, user-visible name and importance (NotificationManager.IMPORTANCE_*). */
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

/*
 * Registers an Android notification channel whose name and optional description come from string
 * resources. Below API 26 it does nothing.
 */
package app.notification3;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

@SuppressLint("InlinedApi")
public final class NotificationChannelHelper {
  public static void createChannel(Context context, String channelId, int channelNameResourceId, int channelDescriptionResourceId, int importance) {
    // NotificationChannel and createNotificationChannel exist only from API 26, so older devices
    // return before touching them.
    if (android.os.Build.VERSION.SDK_INT < 26) {
      return;
    }
    // Fails at once with NullPointerException if the service lookup yields null.
    NotificationManager notificationManager =
        java.util.Objects.requireNonNull((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    NoOpHelper.ensureLoaded();
    NotificationChannel notificationChannel =
        new NotificationChannel(channelId, context.getString(channelNameResourceId), importance);
    // A description resource id of 0 means no description, and the channel gets only a name and
    // importance.
    if (channelDescriptionResourceId != 0) {
      notificationChannel.setDescription(context.getString(channelDescriptionResourceId));
    }
    notificationManager.createNotificationChannel(notificationChannel);
  }
}

/*
 * Runs screen capture as a foreground service. Each start command posts an ongoing notification
 * and then builds a MediaProjection from the permission result carried in the intent. Clients bind
 * to the service to get this instance through LocalBinder, and then read the projection with
 * getMediaProjection2. Destroying the service removes the foreground notification.
 */
package com.belrazo.binder.ui.meet;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.core2.ApplicationDelegate;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * The service for screen capture.
 */
public class ScreenShareService extends Service {
    /**
     * Stays null until a start command arrives with an intent; each later command that carries an
     * intent replaces it.
     */
    private MediaProjection mediaProjection;

    public class LocalBinder extends Binder {

        public ScreenShareService getService() {
            return ScreenShareService.this;
        }
    }

    private void startForegroundNotification() {
        String CHANNEL_ID = ApplicationDelegate.getPackageName2() + "$meet";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        Intent notificationIntent = new Intent();
        int requestCode = 0;
        int flags = 0;
        // Android 12 and later reject a PendingIntent that has no mutability flag, and
        // FLAG_IMMUTABLE exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, requestCode, notificationIntent, flags);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        builder.setContentIntent(pendingIntent)
                .setLargeIcon(bitmap)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.mx_notification_small_icon)
                .setColor(getResources().getColor(R.color.mxNotificationColor))
                .setContentText(getString(R.string.screen_is_sharing))
                .setWhen(System.currentTimeMillis());

        // Casting the millisecond time to int keeps its low 32 bits, so the id differs from one
        // call to the next.
        int notificationId = (int) System.currentTimeMillis();
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        startForeground(notificationId, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Log.i("ScreenShareService", "onCreate()");
        super.onCreate();
    }

    @TargetApi(21)
    @Override
    public void onDestroy() {
        Log.i("ScreenShareService", "onDestroy()");
        super.onDestroy();
        // stopForeground(true) also removes the notification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("ScreenShareService", "onStartCommand() intent={}", intent);
        // The notification is posted before getMediaProjection is called, because recent Android
        // versions require a running foreground service for media projection.
        startForegroundNotification();
        // A null intent, which START_STICKY delivers when the system recreates the service, still
        // posts the notification but leaves the projection unchanged.
        if (intent != null) {
            // The starter must put the permission result into the intent under the extras
            // result_code and data.
            int resultCode = intent.getIntExtra("result_code", -1);
            Intent data = intent.getParcelableExtra("data");
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        }
        return START_STICKY;
    }

    public MediaProjection getMediaProjection2() {
        return mediaProjection;
    }
}

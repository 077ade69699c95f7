package com.belrazo.binder.ui.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.belrazo.util.Log;

public class WakefulAlarmReceiver extends BroadcastReceiver {
    private static final String logTag = WakefulAlarmReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static void setWakefulAlarm(Context context) {
        if (context == null) {
            return;
        }
        Log.i(logTag, "setWakefulAlarm");

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent();
        intentAlarm.setAction("belrazo.intent.action.ACTION_WAKEUP_DEVICE");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 9999, intentAlarm, flags);
        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000L, alarmPendingIntent);
    }

    public static class WakeNotifyService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onCreate() {
            Log.i(logTag, "WakeNotifyService->onCreate");
            super.onCreate();
        }

        @Override
        public void onDestroy() {
            Log.i(logTag, "WakeNotifyService->onDestroy");
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i(logTag, "WakeNotifyService->onStartCommand");
            Intent intent1 = new Intent(this, WakeInnerService.class);
            startService(intent1);

            startForeground(-1001, new Notification());

            return START_STICKY;
        }
    }

    public static class WakeInnerService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onCreate() {
            Log.i(logTag, "InnerService -> onCreate");
            super.onCreate();
        }

        @Override
        public void onDestroy() {
            Log.i(logTag, "InnerService -> onDestroy");
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i(logTag, "InnerService -> onStartCommand");

            startForeground(-1001, new Notification());
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}

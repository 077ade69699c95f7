package com.belrazo.binder.ui.notification;

import app.endpoint.EndpointConfig;
import app.core2.ApplicationDelegate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

public class MXRemoteNotificationService extends Service {
    private static final String logTag = MXRemoteNotificationService.class.getSimpleName();

    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    private final IRemoteNotificationService.RemoteNotificationStub remoteConnection = new IRemoteNotificationService.RemoteNotificationStub() {

        @Override
        public void onServiceConnected(IBinder service) {
            remoteBinder = service;
            try {
                remoteBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(logTag, "binderDied()");
            if (remoteBinder != null) {
                remoteBinder.unlinkToDeath(deathRecipient, 0);
                remoteBinder = null;
            }
        }
    };
    private IBinder remoteBinder = null;
    private WifiManager.WifiLock wifiLock = null;

    private void startSdk() {
        // copy the last user and global database from the old cache path
        copyUserDatabases();

        if (!TextUtils.isEmpty(baseDomain) || !TextUtils.isEmpty(httpsDomain) || !TextUtils.isEmpty(wssDomain)) {
            EndpointConfig config = null;
            if (!TextUtils.isEmpty(baseDomain)) {
                config = new EndpointConfig(baseDomain);
            } else {
                config = new EndpointConfig(httpsDomain, wssDomain);
            }
            BinderSdkManager.getInstance().initSdk(this, config);
        } else {
            // no domains given, use the default server factory
            BinderSdkManager.getInstance().initSdk(this, ApplicationDelegate.getInstance().getBizServerFactory());
        }
    }

    private void copyUserDatabases() {
        String cachePath = BinderSdkManager.getCachePath();
        if (!TextUtils.isEmpty(cachePath) && cachePath.length() >= 7) {
            File oldCachePath = new File(cachePath.substring(0, cachePath.length() - 7)); // ends with: .remote
            File oldLastUserFile = new File(oldCachePath, "lastuser.pb");
            File oldGlobalDBFile = new File(oldCachePath, "global.db");
            File newCachePath = new File(cachePath);
            File newLastUserFile = new File(newCachePath, "lastuser.pb");
            File newGlobalDBFile = new File(newCachePath, "global.db");
            try {
                if (oldLastUserFile.exists()) {
                    FileUtilsCompat.copyFile(oldLastUserFile, newLastUserFile);
                }
                if (oldGlobalDBFile.exists()) {
                    FileUtilsCompat.copyFile(oldGlobalDBFile, newGlobalDBFile);
                }
            } catch (Exception e) {
                Log.w(logTag, "copy last user failed!", e);
            }
        }
    }

    private static NotificationCompat.Builder buildForegroundNotification(Context context) {
        String pkg = ApplicationDelegate.getInstance().getPackageName();
        NotificationCompat.Builder b = new
                NotificationCompat.Builder(context, pkg).setPriority(-1).setCategory("service").setSound(null);
        return b;
    }

    private void releaseSdk() {
        Log.d(logTag, "releaseSDK");
        BinderSdkManager.getInstance().cleanup();

        File cachePath = new File(BinderSdkManager.getCachePath());
        try {
            if (cachePath.exists()) {
                FileUtilsCompat.forceDelete(cachePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseWifiLock() {
        Log.d(logTag, "Releasing wifi lock");
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    private void acquireWifiLock() {
        Log.d(logTag, "Taking wifi lock");
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock("Acmeware_Notification_Service");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return remoteConnection;
    }

    @Override
    public void onCreate() {
        Log.i(logTag, "onCreate");
        super.onCreate();

        Log.setLogLevel(400);

        // wifi lock
        acquireWifiLock();

        // make sure the device will be waked to recv push
        WakefulAlarmReceiver.setWakefulAlarm(this);

        BinderSdkManager.getInstance().attachContext(this);

        // start the inner service and run in the foreground
        NotificationCompat.Builder builder = buildForegroundNotification(this);
        startService(new Intent(this, InnerService.class));
        startForeground(-1000, builder.build());

        // start SDK
        startSdk();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();

        stopForeground(true);
        // release wifi lock
        releaseWifiLock();

        // release SDK
        releaseSdk();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "onStartCommand");
        if (intent != null) {
            if (intent.hasExtra("belrazo.push.intentservice")) {
                MXPushBaseIntentService.setPushIntentService(intent.getStringExtra("belrazo.push.intentservice"));
            }
            if (intent.hasExtra("belrazo.push.base_domain")) {
                baseDomain = intent.getStringExtra("belrazo.push.base_domain");
            }
            if (intent.hasExtra("belrazo.push.https_domain")) {
                httpsDomain = intent.getStringExtra("belrazo.push.https_domain");
            }
            if (intent.hasExtra("belrazo.push.wss_domain")) {
                wssDomain = intent.getStringExtra("belrazo.push.wss_domain");
            }
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    public static class InnerService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i(logTag, "InnerService -> onStartCommand");
            NotificationCompat.Builder builder = buildForegroundNotification(this);
            startForeground(-1000, builder.build());

            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}

package com.belrazo.mepwl.magisk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The root check that SplashActivity binds to. It runs in an isolated process started from the app
 * zygote (AppZygote has loaded the magisk_detector library there) and answers, through the native
 * detector, with Magisk's daemon pid, its version and its state; any value above 0 means rooted.
 */
public class RemoteService extends Service {

    private final IRemoteService.RemoteServiceStub binder = new IRemoteService.RemoteServiceStub() {
        @Override
        public int getPid() {
            return nativeGetPid();
        }

        @Override
        public int getVersion() {
            return nativeGetVersion();
        }

        @Override
        public int getState() {
            return nativeGetState();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static native int nativeGetPid();

    private static native int nativeGetVersion();

    private static native int nativeGetState();
}

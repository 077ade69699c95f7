package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared threads: the main thread's handler, and a pool for network work.
 */
public final class AppExecutors {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService NETWORK_IO = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "app-network-io");
        t.setDaemon(true);
        return t;
    });

    private AppExecutors() {
    }

    public static Handler mainHandler() {
        return MAIN;
    }

    public static ExecutorService networkIO() {
        return NETWORK_IO;
    }
}

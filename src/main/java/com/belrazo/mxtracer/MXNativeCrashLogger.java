package com.belrazo.mxtracer;

import android.content.Context;

import com.belrazo.util.Log;

/**
 * Catches crashes of the native libraries: the vendor's native handler writes a minidump
 * ("*.dmp") and a crash.log into the given folder, which ApplicationDelegate uploads on the next
 * start. Without the native library (as on the host) nothing is installed and only the folder is
 * remembered.
 */
public final class MXNativeCrashLogger {
    private static final String TAG = "MXNativeCrashLogger";
    private static String dumpFolder;
    private static boolean installed;

    private MXNativeCrashLogger() {
    }

    public static synchronized void initializeLogger(Context context, String folder) {
        dumpFolder = folder;
        if (installed) {
            return;
        }
        try {
            System.loadLibrary("mxtracer");
            nativeInstallHandler(folder);
            installed = true;
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "initializeLogger: no native crash handler, folder={}", folder);
        }
    }

    private static native void nativeInstallHandler(String dumpFolder);
}

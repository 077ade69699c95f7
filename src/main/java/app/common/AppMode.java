package app.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.update.TracerManager;

/**
 * How this build of the app was made.
 */
public final class AppMode {

    private AppMode() {
    }

    /** A debuggable (test) build; store builds are not. */
    public static boolean isTestBuild() {
        Context context = TracerManager.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

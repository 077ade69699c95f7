/*
 * Holds one process-wide API client in a static field and creates it lazily, together with a
 * static Context and log tag that callers set. Creating the client also registers a native log
 * listener that routes Info, Warn and Error messages to Log.d, Log.w and Log.e. Other levels match
 * no case and are dropped. getTracer reads the field without locking and takes the lock only while
 * the field is still null.
 */
package app.update;

import android.content.Context;

import binder.sdk.impl.BinderSdkImpl;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import api.Remote;
import com.belrazo.util.Log;

public class TracerManager {
    /**
     * Volatile, so the unlocked read in getTracer sees a fully built client that another thread
     * published.
     */
    private static volatile Remote.ApiClient tracer;
    private static String logTag;
    private static Context context;

    public static Remote.ApiClient createTracer() {
        // Locks the same class object as getTracer, and Java locks are reentrant, so the call from
        // inside getTracer's synchronized block does not block. A direct call always builds a new
        // client and overwrites the stored one.
        synchronized (Remote.ApiClient.class) {
            BinderSdkImpl newTracer = new BinderSdkImpl();
            MXTracer.setNativeLogListener(new OnNativeLogListener() {
                @Override
                public void onOutputLocalLog(String s, MXLogLevel mxLogLevel, String s1) {
                    switch (mxLogLevel) {
                        case Info:
                            Log.d(s, s1);
                            break;
                        case Warn:
                            Log.w(s, s1);
                            break;
                        case Error:
                            Log.e(s, s1);
                            break;
                    }
                }
            });
            tracer = newTracer;
            return newTracer;
        }
    }

    /**
     * The null check is repeated inside the lock, so only one tracer is created on first use.
     */
    public static Remote.ApiClient getTracer() {
        if (tracer == null) {
            synchronized (Remote.ApiClient.class) {
                if (tracer == null) {
                    tracer = createTracer();
                }
            }
        }
        return tracer;
    }

    public static Context getContext() {
        return context;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static void setContext(Context context) {
        TracerManager.context = context;
    }

    public static void setLogTag(String tag) {
        logTag = tag;
    }
}

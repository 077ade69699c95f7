/*
 * Moves five long values from any thread onto the main thread: postMessage queues a Runnable on a
 * Handler bound to the main Looper, which calls onPostMessage and then the native onUIPostMessage
 * with the values in the same order.
 */
package com.belrazo.isdk.network;

import android.os.Handler;
import android.os.Looper;

public class JniUiThreadUtil {
    private final Handler mHandler;

    public JniUiThreadUtil() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    void onPostMessage(long msg, long param0, long param1, long param2, long param3) {
        onUIPostMessage(msg, param0, param1, param2, param3);
    }

    /**
     * The parameters are final so the anonymous Runnable can capture them.
     */
    public void postMessage(final long msg, final long param0, final long param1, final long param2,
                            final long param3) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPostMessage(msg, param0, param1, param2, param3);
            }
        });
    }

    private native void onUIPostMessage(long cppMsgNo, long cppParam0, long cppParam1,
                                        long cppParam2, long cppParam3);
}

/*
 * Repeating main-thread timer that calls the native nativeOnTimer with the stored pointer every
 * mDelayMillis. startTimer replaces any running runnable with a new one, and stopTimer removes it.
 * The runnable posts itself again only while it is still the current one.
 */
package com.belrazo.isdk.network;

import android.os.Handler;
import android.os.Looper;

public class JniUiTimer extends Handler {

    private long mNativePointer;

    private TimerRunnable mTimerRun;
    private int mDelayMillis;

    /**
     * Associates this handler with the Looper for the main thread and keeps
     * the given native pointer.
     */
    public JniUiTimer(long nativePointer) {
        super(Looper.getMainLooper());
        mNativePointer = nativePointer;
    }

    public void startTimer(int delayMillis) {
        if (mTimerRun != null) {
            stopTimer();
        }
        mDelayMillis = delayMillis;
        if (mTimerRun == null) {
            mTimerRun = new TimerRunnable();
        }
        postDelayed(mTimerRun, delayMillis);
    }

    public void stopTimer() {
        removeCallbacks(mTimerRun);
        mTimerRun = null;
    }

    private native void nativeOnTimer(long cppPointer);

    private class TimerRunnable implements Runnable {
        @Override
        public void run() {
            nativeOnTimer(mNativePointer);
            // A stopped or restarted timer has cleared or replaced mTimerRun, so this old runnable
            // stops posting itself again.
            if (mTimerRun == this) {
                postDelayed(this, mDelayMillis);
            }
        }
    }
}

package com.belrazo.mxds;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating timer on the main looper (the Java side of the screen-share engine's UI timer, as
 * com.belrazo.isdk.network.JniUiTimer is the core's): startTimer ticks the listener every
 * interval until stopTimer. A restart replaces the previous listener and interval.
 */
public class MXUITimer {

    /** Receives the ticks, on the main thread. */
    public interface OnTimerListener {
        void onTimer();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnTimerListener listener;
    private long intervalMillis;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Reposted before the listener runs, so a listener that stops the timer removes this
            // next tick again.
            handler.postDelayed(this, intervalMillis);
            OnTimerListener l = listener;
            if (l != null) {
                l.onTimer();
            }
        }
    };

    /** Ticks the listener every intervalMillis (the first tick one interval from now). */
    public void startTimer(OnTimerListener listener, long intervalMillis) {
        stopTimer();
        this.listener = listener;
        this.intervalMillis = Math.max(1, intervalMillis);
        running = true;
        handler.postDelayed(tick, this.intervalMillis);
    }

    /** No more ticks until the next startTimer. */
    public void stopTimer() {
        running = false;
        handler.removeCallbacks(tick);
        listener = null;
    }

    public boolean isRunning() {
        return running;
    }
}

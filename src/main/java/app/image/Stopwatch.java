/*
 * Measures elapsed time from a start mark taken from SystemClock.elapsedRealtime and reports it to
 * one listener as whole hours, minutes and seconds. The running flag is the requested state and
 * ticking is the state of the Handler loop. updateTicker brings the two in line: it either starts
 * a self-rescheduling message with code 2, which recomputes and reports the time every second, or
 * removes that message. start and stop never move the start mark, so after a stop and a new start
 * the count resumes from the original mark.
 */
package app.image;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class Stopwatch {
    private Object[] formatArgs = new Object[1];
    private StringBuilder labelBuilder;
    private StringBuilder timeBuilder = new StringBuilder(8);
    private String label;
    private boolean running;
    private boolean ticking;
    private long startTime;
    private long hours;
    private long minutes;
    private long seconds;
    private OnTickListener listener;

    public static Stopwatch newInstance() {
        return new Stopwatch();
    }

    private Stopwatch() {
        setLabel(null);
        resetStart();
    }

    public interface OnTickListener {
        void onTick(long hours, long minutes, long seconds);
    }

    /**
     * Each tick reschedules itself only while ticking is set, so clearing ticking and calling
     * removeMessages ends the loop.
     */
    private Handler tickHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (ticking) {
				updateElapsed(SystemClock.elapsedRealtime());
				sendMessageDelayed(Message.obtain(this, 2), 1000);
			}
		}

	};

    /**
     * Splits whole seconds into hours, minutes and seconds; 3725 seconds gives 1 hour, and the
     * remaining 125 give 2 minutes and 5 seconds.
     */
    private void updateTime(long time) {
        hours = 0;
        minutes = 0;
        seconds = 0;
        if (time >= 3600) {
            hours = time / 3600;
            time -= hours * 3600;
        }
        if (time >= 60) {
            minutes = time / 60;
            time -= minutes * 60;
        }
        seconds = time;
        if (listener != null) {
            listener.onTick(hours, minutes, seconds);
        }
    }

    private void resetStart() {
        startTime = SystemClock.elapsedRealtime();
        updateElapsed(startTime);
    }

    private void updateTicker() {
        if (running != ticking) {
            if (running) {
                updateElapsed(SystemClock.elapsedRealtime());
                tickHandler.sendMessageDelayed(Message.obtain(tickHandler, 2), 1000);
            } else {
                tickHandler.removeMessages(2);
            }
            ticking = running;
        }
    }

    private synchronized void updateElapsed(long timestamp) {
        long interval = timestamp - startTime;
        updateTime(interval / 1000);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Moves the start mark to now, which reports zero, then stops the ticker, so the display stays
     * at zero until start is called.
     */
    public void restart(){
        setStartTime(SystemClock.elapsedRealtime());
        stop();
    }

    public void setStartTime(long time) {
        startTime = time;
        updateElapsed(SystemClock.elapsedRealtime());
    }

    public void setLabel(String format) {
        label = format;
        if (label != null && labelBuilder == null) {
            labelBuilder = new StringBuilder(label.length() * 2);
        }
    }

    /**
     * A new listener receives the current values at once, without waiting for the next tick.
     */
    public void setListener(OnTickListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onTick(hours, minutes, seconds);
        }
    }

    public void start() {
        running = true;
        updateTicker();
    }

    public void stop() {
        running = false;
        updateTicker();
    }
}

package app.common;

import android.os.Handler;
import android.os.Looper;

import app.collab.MepCoreManager;

import com.belrazo.util.Log;

/**
 * Sends a request that may come before the connection to the server is up (a link opened while
 * the app starts): {@link #sendRequest()} runs at once when connected, else once the connection
 * comes up; if it does not come up within the wait, {@link #onTimeout()} runs instead. Either runs
 * once, on the main thread.
 */
public abstract class EarlyRequestSender {

    private static final String TAG = "EarlyRequestSender";

    /** How long a request waits for the connection. */
    private static final long WAIT_MILLIS = 30_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::timeout;
    private final MepCoreManager.ConnectionListener listener = connected -> {
        if (connected) {
            handler.post(this::connected);
        }
    };
    private boolean waiting;

    /** Sends the request now, or once connected. */
    public void send() {
        MepCoreManager core = MepCoreManager.getInstance();
        if (core.isConnected()) {
            sendRequest();
            return;
        }
        Log.d(TAG, "send: not connected, waiting up to {} ms", WAIT_MILLIS);
        waiting = true;
        core.addConnectionListener(listener);
        handler.postDelayed(timeout, WAIT_MILLIS);
    }

    /** The request itself; runs once connected. */
    protected abstract void sendRequest();

    /** The connection did not come up in time; the request is dropped. */
    protected void onTimeout() {
        Log.w(TAG, "onTimeout: request dropped");
    }

    private void connected() {
        if (stopWaiting()) {
            sendRequest();
        }
    }

    private void timeout() {
        if (stopWaiting()) {
            onTimeout();
        }
    }

    private boolean stopWaiting() {
        if (!waiting) {
            return false;
        }
        waiting = false;
        handler.removeCallbacks(timeout);
        MepCoreManager.getInstance().removeConnectionListener(listener);
        return true;
    }
}

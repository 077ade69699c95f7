package decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the QR scanner after five minutes without a scan, so the camera does not run on; each
 * activity restarts the count, shutdown stops it.
 */
public final class InactivityTimer {

    private static final long DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public InactivityTimer(Activity activity) {
        this.finisher = activity::finish;
        onActivity();
    }

    public void onActivity() {
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, DELAY_MS);
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}

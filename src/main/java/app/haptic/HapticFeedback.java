/*
 * Plays a short vibration on request when the app holds the vibrate permission and the system
 * haptic feedback setting is on. start gets the vibrator, reads the setting and registers an
 * observer that refreshes the cached flag whenever the setting changes. stop drops the vibrator
 * and unregisters the observer. Calls to vibrate before start do nothing, because the vibrator is
 * still null.
 */
package app.haptic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

public class HapticFeedback {
    private final Context context;
    private final ContentObserver settingObserver;
    private Vibrator vibrator;
    /**
     * Volatile because the observer writes it on the thread that delivers change notifications,
     * while vibrate reads it on the caller's thread.
     */
    private volatile boolean hapticEnabled;
    private long lastVibrateTime;

    public HapticFeedback(Context context) {
        this.context = context;
        this.settingObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                hapticEnabled = isHapticEnabled(HapticFeedback.this.context);
            }
        };
    }

    private static boolean isHapticEnabled(Context context) {
        // A missing setting reads as 0, so haptics count as off unless the value is exactly 1.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
    }

    private boolean hasVibratePermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.VIBRATE,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public void start() {
        if (hasVibratePermission(context)) {
            this.vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        }

        this.hapticEnabled = isHapticEnabled(context);

        Uri hapticUri = Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED);

        context.getContentResolver()
                .registerContentObserver(hapticUri, false, settingObserver);
    }

    public void stop() {
        this.vibrator = null;

        context.getContentResolver().unregisterContentObserver(settingObserver);
    }

    public void vibrate() {
        if (vibrator != null && hapticEnabled) {
            long now = SystemClock.uptimeMillis();
            // Allows at most one 50 ms pulse per 125 ms of uptime; calls at 0, 100 and 130 ms
            // vibrate only at 0 and 130.
            if (now - lastVibrateTime >= 125) {
                vibrator.vibrate(50);
                lastVibrateTime = now;
            }
        }
    }
}

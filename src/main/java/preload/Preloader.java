package preload;

import android.content.Context;

import com.belrazo.util.Log;

import app.core2.ApplicationDelegate;
import app.image.SharedPrefsUtil;

/**
 * Loads, off the main thread, the app's preference store that the launch screens read (stored
 * domain, privacy-policy consent, register link), so their first reads do not wait on disk.
 */
public class Preloader {
    private static final String TAG = "Preloader";
    private static final Preloader INSTANCE = new Preloader();

    private boolean started;

    public static Preloader getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        final Context context = ApplicationDelegate.getContext();
        new Thread(() -> {
            boolean hasDomain = SharedPrefsUtil.hasKey(context, "key_pref_app_base_domain");
            Log.d(TAG, "preferences loaded, stored domain={}", hasDomain);
        }, "Preloader").start();
    }
}

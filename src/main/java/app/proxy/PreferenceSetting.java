/*
 * Reads and writes string values in one private SharedPreferences file through a single lazily
 * created instance. Each call looks the file up again through the stored Context. Without a
 * Context, reads return the default value and writes are dropped after an error log.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.util.Log;

/**
 * Thin wrapper over the private SharedPreferences file "belrazo_meet_cfg". setContext must be
 * called first.
 */
public class PreferenceSetting {
    private static PreferenceSetting instance = null;
    private static final String TAG = PreferenceSetting.class.getSimpleName();
    private Context context;

    /**
     * Every caller gets the same instance, so one setContext call serves all of them.
     */
    public static PreferenceSetting getInstance() {
        if (instance == null) {
            instance = new PreferenceSetting();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getString(String key, String defaultValue) {
        if (context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }

        // The file is fetched on each call instead of being cached, so a later setContext takes
        // effect at once.
        SharedPreferences pref = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (pref != null) {
            return pref.getString(key, defaultValue);
        }

        return defaultValue;
    }

    public void putString(String key, String value) {
        if (context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ped = pref.edit();
            ped.putString(key, value);

            // apply writes to disk in the background, while getString sees the new value
            // immediately.
            ped.apply();
        }
    }
}

package app.config;

import android.content.Context;
import android.content.res.Resources;

import com.belrazo.util.Log;

import app.update.TracerManager;

/**
 * The app's feature switches: the R.bool flags the build ships (read from the resources of the
 * context given to init, the application's), and the named flags the SDK session holds.
 */
public final class FeatureFlags {

    private static final String TAG = "FeatureFlags";
    private static final FeatureFlags INSTANCE = new FeatureFlags();

    private volatile Context context;

    private FeatureFlags() {
    }

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    public static FeatureFlags get() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The value of the R.bool flag; false before init or for an id that is no bool.
     */
    public boolean getBoolean(int boolResId) {
        Context ctx = context;
        if (ctx == null) {
            Log.w(TAG, "getBoolean: not initialized, flag={}", boolResId);
            return false;
        }
        try {
            return ctx.getResources().getBoolean(boolResId);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "getBoolean: no such flag {}", boolResId);
            return false;
        }
    }

    public boolean isEnabled(int boolResId) {
        return getBoolean(boolResId);
    }

    public boolean isFlagEnabled(int boolResId) {
        return getBoolean(boolResId);
    }

    /**
     * A flag the SDK session holds by name (false when never set).
     */
    public static boolean isEnabled(String flagName) {
        return TracerManager.getTracer().getFeatureFlag(flagName);
    }
}

package app.perm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

/**
 * The notification permission (Android 13 and later) asked for when the app is opened through a
 * link. A signed-in (linked) user is asked whenever the app's notifications are off, as the
 * dashboard does; before sign-in the user is asked once, the first time a link opens the app.
 * The answer arrives in the activity's onRequestPermissionsResult under {@link #REQUEST_CODE}.
 */
public final class PermissionRequestHelper {
    private static final String TAG = "PermissionRequestHelper";

    /** PermissionHelper's request code for the notification permission. */
    public static final int REQUEST_CODE = 20300;

    private static final String PREFS = "permission_request_helper";
    private static final String KEY_ASKED = "notifications_asked";

    private PermissionRequestHelper() {
    }

    public static boolean shouldRequestForLinked(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !AndroidUtils.areNotificationsEnabled(context, context.getPackageName());
    }

    public static void requestForLinked(Activity activity) {
        Log.d(TAG, "requestForLinked: ");
        requestNotifications(activity);
    }

    public static boolean shouldRequest(Context context) {
        return shouldRequestForLinked(context) && !prefs(context).getBoolean(KEY_ASKED, false);
    }

    public static void request(Activity activity) {
        Log.d(TAG, "request: ");
        prefs(activity).edit().putBoolean(KEY_ASKED, true).apply();
        requestNotifications(activity);
    }

    private static void requestNotifications(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

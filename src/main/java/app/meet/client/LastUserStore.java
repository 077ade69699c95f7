package app.meet.client;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value lives in the "last_user" preferences file, opened in private mode (0).
 */
class LastUserStore {
    /**
     * Clear the stored information of the last user.
     *
     * @param context The context of application.
     */
    public static void clearLastUser(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("last_user", 0).edit();
        // Removes all keys in the file, not only the three domains written by saveLastUser.
        editor.clear();
        // commit writes synchronously and blocks the calling thread until the write finishes.
        editor.commit();
    }

    /**
     * Save the information of the last user.
     *
     * @param context The context of application.
     * @param baseDomain The base domain.
     * @param httpsDomain The HTTPS domain.
     * @param wssDomain The WebSocket domain.
     */
    public static void saveLastUser(Context context, String baseDomain, String httpsDomain, String wssDomain)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("last_user", 0).edit();
        editor.putString("base_domain", baseDomain);
        editor.putString("https_domain", httpsDomain);
        editor.putString("wss_domain", wssDomain);
        // All three domains are written in one commit, so readers never see a partial set.
        editor.commit();
    }
}

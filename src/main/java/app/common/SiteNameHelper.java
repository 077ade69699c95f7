package app.common;

import android.app.Activity;
import android.content.Context;

import app.config.FeatureFlags;
import app.update.TracerManager;

/**
 * The "site name" onboarding: the user types the name of the organisation's portal instead of its
 * URL; and the help entry of the onboarding page.
 */
public final class SiteNameHelper {

    private SiteNameHelper() {
    }

    /**
     * True when this build offers the site-name page (bool resource enable_site_name, looked up by
     * name so builds without it have the feature off; FeatureFlags may override it).
     */
    public static boolean isSiteNameEnabled() {
        Context context = TracerManager.getContext();
        if (context == null) {
            return false;
        }
        int id = context.getResources().getIdentifier("enable_site_name", "bool", context.getPackageName());
        return id != 0 && FeatureFlags.getInstance().getBoolean(id);
    }

    /**
     * The help link of the onboarding page (string resource login_help_url): "true" means the
     * built-in contact form, any other non-empty value is a web page, empty means no help entry.
     */
    public static String getHelpUrl(Activity activity) {
        if (activity == null) {
            return "";
        }
        int id = activity.getResources().getIdentifier("login_help_url", "string", activity.getPackageName());
        return id == 0 ? "" : activity.getString(id);
    }
}

/*
 * Detects an incoming view intent that is not one of the app's own links and forwards its URI to a
 * binder picker. The URI is stored on the application delegate, and the picker activity is started
 * for a result with the caller's request code.
 */
package app.binder.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.core2.ApplicationDelegate;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;

import java.util.Arrays;

public class ShareIntentHandler {
    private static boolean isViewIntent(Intent intent) {
        // The do/while(false) block lets each missing piece break out to the action check; only
        // the two app schemes return early.
        do {
            Uri uri = intent.getData();
            if (uri == null) {
                break;
            }
            // exclude deep links and SSO login callbacks
            String scheme = uri.getScheme();
            if (scheme == null) {
                break;
            }
            if ("belrazo".equals(scheme)
                    || scheme.equals("belrazo-sso-login")) {
                return false;
            }
        } while (false);
        // ignore "main" action
        final String action = intent.getAction();
        return Intent.ACTION_VIEW.equals(action);
    }

    public static void handleViewIntent(Activity activity, int requestCode, Intent i) {
        if (isViewIntent(i)) {
            // check for single stream
            Uri fileUrl = i.getData();
            if (fileUrl != null) {
                // Only the single data URI is passed on, as a one-item list.
                ApplicationDelegate.getInstance().setSharedUris(Arrays.asList(fileUrl));
                UIDeviceHelper.startStackActivityForResult(activity, requestCode,
                        Navigator.getActivityClass(8),
                        BinderSelectFragment.class.getName(), null);
            }
        }
    }
}

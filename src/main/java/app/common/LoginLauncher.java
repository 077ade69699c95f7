package app.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import app.actionitem.AppEntry;
import app.model.OrgConfig;
import app.task.PendingTask;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import theme.ThemeColors;

/**
 * Opens the login page of an org (after a session expired or an account was switched), and the
 * "powered by" logo that several pages show with the page it leads to.
 */
public final class LoginLauncher {

    private static final String TAG = "LoginLauncher";

    private LoginLauncher() {
    }

    /**
     * Opens the login page of {@code domain}; the pending task (if any) runs once logged in. The
     * login page has one flow for new and returning users, so isNewUserFlow changes nothing.
     */
    public static void startLogin(Activity context, String domain, OrgConfig loginOptions,
                                  PendingTask pendingTask, Boolean isNewUserFlow) {
        startLoginWithEmail(context, domain, loginOptions, null, null, pendingTask, isNewUserFlow);
    }

    /** Like {@link #startLogin}, with the account's email or phone number filled in. */
    public static void startLoginWithEmail(Activity context, String domain, OrgConfig loginOptions,
                                           String email, String phone, PendingTask pendingTask,
                                           Boolean isNewUserFlow) {
        if (context == null) {
            Log.w(TAG, "startLogin: no activity");
            return;
        }
        Log.d(TAG, "startLogin: domain={}, newUserFlow={}", domain, isNewUserFlow);
        Intent intent = OnBoardingActivity.createLoginIntent(context, domain, loginOptions, email, phone, false);
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask);
        }
        context.startActivity(intent);
    }

    /**
     * The toolbar's info button of a page shown before sign-in (business card, invitation): the
     * info icon in the toolbar's icon colour (no org branding is loaded for {@code domain} yet).
     * The caller sets the click (openInfo).
     */
    public static void initInfoButton(ImageView button, Activity activity, String domain) {
        if (button == null || activity == null) {
            return;
        }
        button.setImageResource(R.drawable.universal_samples_ic_info);
        button.setColorFilter(ThemeColors.getColor(activity, com.google.android.material.R.attr.colorOnSurface, 0xFF212121));
        button.setContentDescription(activity.getString(R.string.Info));
    }

    /** Shows the "powered by" logo. */
    public static void loadPoweredByLogo(ImageView view, Context context) {
        if (view != null) {
            view.setImageResource(R.drawable.belrazo_logo_white);
        }
    }

    /**
     * The "powered by" logo was tapped: opens the maker's page (string powered_by_url), in the
     * app's browser when {@code inApp} (signed-in pages), else in the device's browser.
     */
    public static void launch(Context context, boolean inApp) {
        if (context == null) {
            return;
        }
        String url = context.getString(R.string.powered_by_url);
        if (inApp) {
            AppEntry entry = new AppEntry();
            entry.setIdentity("default");
            entry.setType(1);
            entry.setUrl(url);
            context.startActivity(BrowserActivity.getStartIntent(context, entry));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "launch: no browser for {}", url);
        }
    }

    // The pages call launch under these names too.

    public static void launchLogin(Context context, boolean inApp) {
        launch(context, inApp);
    }

    public static void openInfo(Context context, boolean inApp) {
        launch(context, inApp);
    }
}

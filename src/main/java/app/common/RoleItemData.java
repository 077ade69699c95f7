package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.model.OrgConfig;
import app.model.SsoOption;
import app.task.PendingTask;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

/**
 * Opens the login pages to add an org account: the add-account activity (Navigator code 23,
 * registered in multi-org mode) when there is one, else the onboarding activity. The intents carry
 * the same extras as OnBoardingActivity's login intents.
 */
public final class RoleItemData {

    private static final String TAG = "RoleItemData";

    private RoleItemData() {
    }

    /** The login page of the add-account flow, with no domain yet. */
    public static Intent createIntent(Context context) {
        return createLoginIntent(context, null, null, null, null, false, false, null, false);
    }

    /** The onboarding of a linked SDK client: the org's login page, with its SSO option. */
    public static void launchOnboarding(Context context, String domain, OrgConfig orgConfig,
                                        PendingTask pendingTask, SsoOption ssoOption) {
        Intent intent = createLoginIntent(context, domain, orgConfig, null, null, false, true, ssoOption, false);
        start(context, intent, pendingTask);
    }

    /**
     * Opens the login page of {@code domain} to add (or log in again to) its account, with the
     * email or phone number filled in; the pending task runs once logged in.
     */
    public static void startAddAccount(Activity activity, String domain, OrgConfig orgConfig,
                                       String email, String phone, PendingTask pendingTask,
                                       boolean backToLastActivity) {
        startAddAccountFlow(activity, domain, orgConfig, email, phone, pendingTask, false, backToLastActivity);
    }

    /** Like {@link #startAddAccount}, with the back-stack flags of OnBoardingActivity's login intent. */
    public static void startAddAccountFlow(Context context, String domain, OrgConfig orgConfig,
                                           String email, String phone, PendingTask pendingTask,
                                           boolean noPopBackStack, boolean backToLastActivity) {
        Log.d(TAG, "startAddAccountFlow: domain={}, backToLastActivity={}", domain, backToLastActivity);
        Intent intent = createLoginIntent(context, domain, orgConfig, email, phone, noPopBackStack,
                backToLastActivity, null, false);
        start(context, intent, pendingTask);
    }

    /** A login link (SSO result, magic link...) handed to the add-account flow. */
    public static void openLoginUri(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return;
        }
        Intent intent = OnBoardingActivity.createUriIntent(activity, uri);
        intent.setClass(activity, loginActivityClass());
        activity.startActivity(intent);
    }

    private static Intent createLoginIntent(Context context, String domain, OrgConfig orgConfig,
                                            String email, String phone, boolean noPopBackStack,
                                            boolean backToLastActivity, SsoOption ssoOption,
                                            boolean showInputDomainPage) {
        Intent intent = OnBoardingActivity.createLoginIntentWithOptions(context, domain, orgConfig,
                email, phone, noPopBackStack, backToLastActivity, ssoOption, showInputDomainPage);
        intent.setClass(context, loginActivityClass());
        return intent;
    }

    private static void start(Context context, Intent intent, PendingTask pendingTask) {
        if (context == null) {
            Log.w(TAG, "start: no context");
            return;
        }
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Class<?> loginActivityClass() {
        try {
            return Navigator.getActivityClass(23);
        } catch (IllegalArgumentException e) {
            return OnBoardingActivity.class;
        }
    }
}

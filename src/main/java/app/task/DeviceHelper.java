/*
 * Static helpers for account switching, link building and classification, pending link handling
 * and account dialogs. Invite and link flows go through MEPClientInternal.checkSwitchAccount and
 * then AccountManager.switchAccount2, and turn the outcome into calls on the caller's callback.
 * Link building and host checks rest on the domain suffix read from a string resource. On
 * universal builds they also use an alternate suffix. That suffix and the universal flag are both
 * cached in static fields on first use, so the first value read stays for the life of the process.
 * The logged-out and session-expired dialogs appear on the given or top activity, and each button
 * press reaches the caller's listener after this class's own handling.
 */
package app.task;

import app.core2.ApplicationDelegate;

import app.meet.client.MEPClientInternal;

import app.common.InviteLinkHandler;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.util.Log;

import java.util.Locale;
import java.util.Objects;

import app.binder.ResultCallback2;

import app.common.LoginLauncher;

import app.collab.MepCoreManager;

import app.model.AccountEntity;

import app.meet.client.MEPClient;

import app.activity.ActivityProvider;

import app.session.SessionHolder;

import com.belrazo.binder.ui.util.AndroidUtils;

public final class DeviceHelper {
    private static final String TAG = "d";
    /**
     * Filled lazily by isTablet or isTabletFor from AndroidUtils.isSiteNameEnabled. Null means not
     * yet read; once set it is never read again, so later contexts have no effect.
     */
    private static Boolean universalEnabled;
    /**
     * Cached result of getDomainSuffix. Null means not yet read. An empty string means the
     * resource was absent, and it is kept, so the lookup is not retried.
     */
    private static String domainSuffix;

    /**
     * Receives the result of switching to an invited account.
     */
    public static class LinkCallback {
        public void onSuccess() {
            throw null;
        }

        public void onConflict() {
            throw null;
        }

        public void onTimeout() {
            throw null;
        }

        public void onError(int errorCode, String errMessage) {
            throw null;
        }

        /**
         * The only callback method here with an empty body, so a subclass that ignores
         * cancellation need not override it.
         */
        public void onCancel() {
        }
    }

    /**
     * Lets the user confirm switching to the invited account, then switches to the account they
     * selected while a snackbar shows. callback may be null; then the outcome is dropped, but the
     * snackbar is still dismissed on error.
     */
    public static void acceptInvite(Context context, final AccountEntity account, final LinkCallback callback) {
        MEPClientInternal.checkSwitchAccount(context, account, new MEPClientInternal.SwitchCallback() {
            @Override
            public void onAccountSelected(AccountEntity selectedAccount) {
                // Only the error path below dismisses this snackbar.
                final Snackbar snackbar = AccountManager.getInstance().showSwitchingSnackbar(context);
                AccountManager.getInstance().switchAccount2(selectedAccount, false, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        if (callback == null)
                            return;

                        callback.onSuccess();
                    }

                    @Override
                    public void onError(int errorCode, String errorDescription) {
                        // Dismissing before the null check makes the snackbar go away even when no
                        // callback was given.
                        if (null != snackbar && snackbar.isShown()) {
                            snackbar.dismiss();
                        }

                        if (callback == null)
                            return;

                        // Error codes are routed: 408 goes to onTimeout, 2085 to onConflict, and
                        // any other code to onError with its description unchanged.
                        if (errorCode == 408) {
                            callback.onTimeout();
                        } else if (errorCode == 2085) {
                            callback.onConflict();
                        } else {
                            callback.onError(errorCode, errorDescription);
                        }
                    }
                });
            }

            // The user declined the switch, so no snackbar was shown and only onCancel is called.
            @Override
            public void onCancel() {
                if (callback == null)
                    return;

                callback.onCancel();
            }
        });
    }

    /**
     * Build binder link on the specified domain
     *
     * @param domain      domain to use
     * @param binderId    id of binder to join
     * @param binderToken token of this binder
     * @param viewToken   view token of this binder
     * @return binder link on the specified domain
     */
    public static String buildBinderLink(String domain, String binderId, String binderToken, String viewToken, boolean isTablet) {
        return String.format(Locale.getDefault(),
                isTablet ? "https://%s/universal/applink/binder?action=view&id=%s&token=%s&viewToken=%s&universal=true" : "https://%s/applink/binder?action=view&id=%s&token=%s&viewToken=%s",
                domain, binderId, binderToken, viewToken);
    }

    /**
     * Build meet link on the specified domain
     *
     * @param domain      domain to use
     * @param sessionCode meet session code
     * @return meet link on the specified domain
     */
    public static String buildMeetLink(String domain, String sessionCode, boolean isTablet) {
        return String.format(Locale.getDefault(),
                isTablet ? "https://%s/universal/meet?action=join&sessioncode=%s&universal=true" : "https://%s/meet?action=join&sessioncode=%s",
                domain, sessionCode);
    }

    /**
     * Build meet link on current domain.
     *
     * @param sessionCode meet session code
     * @return meet link on current domain
     */
    public static String buildMeetLinkOnDomain(String sessionCode, boolean isTablet) {
        // Uses the session's full domain (getDomain), not the base domain that isCurrentDomain
        // compares.
        SessionHolder sessionHolder = SessionHolder.getInstance();
        return buildMeetLink(sessionHolder.getDomain(), sessionCode, isTablet);
    }

    /**
     * Looks up the string resource named moxo_domain_suffix by name at run time, so a build
     * without it gets an empty suffix rather than a missing-resource failure.
     */
    public static String getDomainSuffix(Context context) {
        if (domainSuffix == null) {
            // getIdentifier returns 0 when the app's package has no string resource of that name.
            int suffixResId = context.getResources().getIdentifier("moxo_domain_suffix", "string", context.getPackageName());
            if (suffixResId != 0) {
                domainSuffix = context.getResources().getString(suffixResId);
            } else {
                domainSuffix = "";
            }
        }
        return domainSuffix;
    }

    /**
     * A production build: its domain suffix is not one of the test servers' (".alpha." /
     * ".beta."). Test builds let the configured beta accounts log in on the beta server.
     */
    public static boolean isProduction() {
        // Without a context the suffix counts as empty, which is treated as production. Example:
        // ".beta.example" gives false, while ".example" or "" gives true.
        Context context = ApplicationDelegate.getContext();
        String suffix = context != null ? getDomainSuffix(context) : "";
        return !(suffix.startsWith(".alpha.") || suffix.startsWith(".beta."));
    }

    // Alternate domain suffix, only used when universal links are enabled
    public static String getAlternateDomainSuffix(Context context) {
        // Only the exact suffix ".alpha.example" on a universal build has an alternate. Every
        // other case returns "", which isOwnDomainHost and isAppDomainHost read as having no
        // alternate.
        if ((isTablet() && ".alpha.example".equals(getDomainSuffix(context)))) {
            return ".beta.example";
        }
        return "";
    }

    // Handle pending link
    public static void handleLink(final Activity activity, PendingTask link) {
        Log.d(TAG, "handleLink... link = {}", link);

        if (null == link) {
            return;
        }

        // A link may carry both a URI and a token in its title. Each is handled on its own, so one
        // link can trigger both a deep-link callback and a join.
        Uri deepLink = link.getUri();
        String token = link.getTitle();

        if (null != deepLink) {
            MEPClientInternal.DeepLinkHandler listener = MEPClientInternal.getDeepLinkHandler();
            Log.d(TAG, "handleLink... listener = {}", listener);
            // With no registered deep-link handler the URI is dropped without any further action.
            if (listener != null) {
                listener.onDeepLink(activity, deepLink);
            }
        }

        // A non-empty title is taken as an invite token. Only a successful join acts, opening the
        // joined binder's chat; the start, already-member, request-sent and failure outcomes are
        // ignored.
        if (!TextUtils.isEmpty(token)) {
            InviteLinkHandler.JoinListener listener = new InviteLinkHandler.JoinListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onAlreadyMember() {

                }

                @Override
                public void onRequestSent() {

                }

                @Override
                public void onSuccess(String binderId) {
                    MEPClient.openChat(binderId, 0L, null);
                }

                @Override
                public void onFailure(int error) {
                }
            };
            InviteLinkHandler.joinByToken(token, listener);
        }
    }

    /**
     * Multi-org mode with accounts already signed in on this device: an existing account for a
     * domain is offered a switch instead of linking the new sign-in directly.
     */
    public static boolean isAccountSwitchEnabled() {
        // True only with a context, multi-org mode, and a non-empty account list from
        // AccountManager, which is what hasBinders tests.
        Context context = ApplicationDelegate.getContext();
        return context != null && AndroidUtils.isMultiOrgMode(context) && hasBinders();
    }

    /** The app keeps several accounts (multi-org mode): sign-ins first check the domain's logged-out state. */
    public static boolean supportsMultiAccount(Context context) {
        return context != null && AndroidUtils.isMultiOrgMode(context);
    }

    public static boolean isMultiAccountMode() {
        return supportsMultiAccount(ApplicationDelegate.getContext());
    }

    /** The domain (or its alias) is the one of the signed-in session. */
    public static boolean isCurrentDomain(String domain) {
        // Example: base domain "acme.example" matches "ACME.example" directly, because this first
        // comparison ignores case. An alias is resolved through the stored accounts instead, and
        // matches only when its account's domain equals the current account's domain exactly.
        String current = SessionHolder.getInstance().getBaseDomain();
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(current)) {
            return false;
        }
        if (domain.equalsIgnoreCase(current)) {
            return true;
        }
        AccountEntity account = AccountManager.getInstance().findAccountByDomainOrAlias(domain);
        AccountEntity currentAccount = AccountManager.getInstance().getCurrentAccount();
        return account != null && currentAccount != null
                && TextUtils.equals(account.getDomain(), currentAccount.getDomain());
    }

    /** An invitation link in a multi-org app shows the business card rather than the onboarding. */
    public static boolean useBusinessCard() {
        Context context = ApplicationDelegate.getContext();
        // Read from the enable_business_card boolean resource; false when no context is available.
        return context != null && context.getResources().getBoolean(R.bool.enable_business_card);
    }

    /** The account a link waits to be switched to (showAccountDialog); null once it is handled. */
    private static Object pendingDismiss;

    /**
     * Written only here. showAccountDialog sets it before offering the switch and clears it when
     * the switch fails or is cancelled, so it stays set after a successful switch.
     */
    public static void setPendingDismiss(Object pending) {
        pendingDismiss = pending;
    }

    /** Where a login hand-off that did not finish came from (e.g. "signup"); null once handled. */
    private static String pendingSource;

    public static void setPendingSource(String source) {
        pendingSource = source;
    }

    /**
     * What showAccountDialog found for a link that belongs to another account: onPrimary = the
     * account is on this device but logged out, onSecondary = it is not on this device yet,
     * onDismiss = switched to it (replay the link), onCancel = the user stayed, onError = no account.
     */
    public interface AccountDialogCallback {
        void onPrimary();

        void onSecondary();

        void onCancel();

        void onDismiss();

        void onError(int errorCode, String message);
    }

    /**
     * Resolves the link's account against the stored accounts and their login state, then picks
     * one callback. A null account gives onError(404), no stored match by domain or alias gives
     * onSecondary, and a logged-out stored account gives onPrimary; otherwise a switch is offered.
     * callback must be non-null, because every path calls it without a check.
     */
    public static void showAccountDialog(Activity activity, AccountEntity account, AccountDialogCallback callback) {
        if (account == null) {
            // Reported synchronously, before any lookup.
            callback.onError(404, "no account");
            return;
        }
        AccountEntity stored = AccountManager.getInstance().findAccountByDomainOrAlias(account.getDomain());
        if (stored == null) {
            callback.onSecondary();
            return;
        }
        AccountManager.getInstance().queryAccountStatus2(stored, new ResultCallback2<AccountEntity>() {
            @Override
            public void onResult(AccountEntity result) {
                // The decision uses the login state in the query result rather than the state of
                // the stored entity.
                if (result.getLoginStatus() == AccountEntity.LoginState.LOGGED_OUT) {
                    callback.onPrimary();
                    return;
                }
                // Recorded before the switch prompt opens; the error and cancel branches below
                // clear it again.
                setPendingDismiss(result);
                MEPClientInternal.checkSwitchAccount(activity, result, new MEPClientInternal.SwitchCallback() {
                    @Override
                    public void onAccountSelected(AccountEntity selected) {
                        AccountManager.getInstance().switchAccount2(selected, false, new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void v) {
                                // The main window is opened before the caller learns, through
                                // onDismiss, that the switch completed.
                                MEPClientInternal.openMainWindow(activity);
                                callback.onDismiss();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                setPendingDismiss(null);
                                callback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        setPendingDismiss(null);
                        callback.onCancel();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed status query is forwarded unchanged; pendingDismiss has not been set on
                // this path.
                callback.onError(errorCode, message);
            }
        });
    }

    /** The account-logged-out dialog on the top activity; BUTTON_NEUTRAL = log in again, BUTTON_NEGATIVE = dismiss. */
    public static void showAccountChoice(AccountEntity account, DialogInterface.OnClickListener listener) {
        // With no top activity no dialog is shown, and listener is never called.
        Activity activity = ActivityProvider.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        // The title uses the account's active badge number as its format argument.
        String title = activity.getString(R.string.Brand_Name_account_logged_out, account.getActiveBadgeNumber());
        // The dialog is not cancelable, so back or an outside tap does not close it. listener
        // receives every button press and must check which.
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(R.string.Please_log_in_to_continue_Contact_Support_if_you_feel_this_is_in_error)
                .setNeutralButton(R.string.Log_In, listener)
                .setNegativeButton(R.string.Dismiss, listener)
                .setCancelable(false)
                .show();
    }

    /** Asks to switch to the account on the top activity; BUTTON_POSITIVE = switch. */
    public static void showSwitchConfirmation(AccountEntity account, DialogInterface.OnClickListener listener) {
        // As in showAccountChoice, no top activity means no dialog and no listener call.
        Activity activity = ActivityProvider.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        // The message is the account's active badge number; both buttons share listener, and the
        // dialog cannot be cancelled.
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(R.string.title_switch_account)
                .setMessage(account.getActiveBadgeNumber())
                .setPositiveButton(R.string.OK, listener)
                .setNegativeButton(R.string.Cancel, listener)
                .setCancelable(false)
                .show();
    }

    public static boolean hasBinders() {
        // True when the account list from AccountManager is non-empty.
        return !AccountManager.getInstance().getAccountList().isEmpty();
    }

    public static boolean isTablet() {
        // Shares the universalEnabled cache with isTabletFor, so whichever runs first fixes the
        // answer for both. This variant reads ApplicationDelegate's context.
        if (universalEnabled == null) {
            universalEnabled = AndroidUtils.isSiteNameEnabled(ApplicationDelegate.getContext());
        }
        return universalEnabled;
    }

    @Deprecated
    public static boolean isTabletFor(Context context) {
        // If isTablet already filled the cache, the context passed here is ignored.
        if (universalEnabled == null) {
            universalEnabled = AndroidUtils.isSiteNameEnabled(context);
        }
        return universalEnabled;
    }

    public static boolean isOrgJoinUri(Uri uri) {
        // Example: "/universal/orgjoin" loses its 10-character "/universal" prefix and matches.
        // "/orgjoin/" and "/orgjoin/x" do not, because the rest must equal "/orgjoin" exactly. A
        // null or empty path returns false.
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            // strip /universal
            if (path.startsWith("/universal")) {
                path = path.substring(10);
            }

            return "/orgjoin".equals(path);
        }
        return false;
    }

    public static boolean isLoginUri(Uri uri) {
        if (DeviceHelper.isOrgJoinUri(uri)) {
            // Requires action=login and a non-empty access_token on an orgjoin path; any other
            // action or a missing token gives false.
            String action = uri.getQueryParameter("action");
            String accessToken = uri.getQueryParameter("access_token");
            return "login".equals(action) && !TextUtils.isEmpty(accessToken);
        }
        return false;
    }

    public static boolean isOwnDomainHost(String host) {
        SessionHolder sessionHolder = SessionHolder.getInstance();
        String currentDomain = sessionHolder.getDomain();
        String appDomainSuffix = DeviceHelper.getDomainSuffix(ApplicationDelegate.getContext());
        String altDomainSuffix = DeviceHelper.getAlternateDomainSuffix(ApplicationDelegate.getContext());

        // A null or empty host is never own-domain. An exact, case-sensitive match with the
        // session's domain always is.
        if (!TextUtils.isEmpty(host)) {
            if (host.equals(currentDomain)) {
                return true;
            }
        } else {
            return false;
        }

        // only if there is an alternate domain suffix
        if (!TextUtils.isEmpty(altDomainSuffix)) {
            String altDomain = null;

            // handle particular domains first
            if (host.equals("alpha.alpha.example")) {
                altDomain = "beta.beta.example";
            } else if (host.equals("beta.beta.example")) {
                altDomain = "alpha.alpha.example";
            } else if (host.endsWith(appDomainSuffix)) {
                altDomain = host.replace(appDomainSuffix, altDomainSuffix);
            } else if (host.endsWith(altDomainSuffix)) {
                altDomain = host.replace(altDomainSuffix, appDomainSuffix);
            }

            // A host with neither suffix leaves altDomain null, and Objects.equals compares it
            // without a null check on either side.
            return Objects.equals(currentDomain, altDomain);
        }
        return false;
    }

    // host belongs to the current site
    public static boolean isOwnDomainUri(Uri uri) {
        final String host = uri.getHost();
        return isOwnDomainHost(host);
    }

    // host belongs to the app's domain
    public static boolean isAppDomainUri(Context context, Uri uri) {
        final String host = uri.getHost();
        return isAppDomainHost(context, host);
    }

    public static boolean isAppDomainHost(Context context, String host) {
        String appDomainSuffix = DeviceHelper.getDomainSuffix(context);
        String altDomainSuffix = DeviceHelper.getAlternateDomainSuffix(context);

        // A suffix is only tested when non-empty, because endsWith("") is true for every host.
        // Example: with suffix ".alpha.example", host "acme.alpha.example" gives true and
        // "acme.example" gives false.
        return !TextUtils.isEmpty(host) && (!TextUtils.isEmpty(appDomainSuffix) && host.endsWith(appDomainSuffix) || !TextUtils.isEmpty(altDomainSuffix) && host.endsWith(altDomainSuffix));
    }

    private static void onSessionExpiredClick(AccountEntity account, Activity activity, DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        // The account is deleted first, whichever button was pressed. No completion callback is
        // passed, so the steps below do not wait on its result.
        AccountManager.getInstance().deleteAccount2(account, null);

        // Log In restarts sign-in on the account's domain (as MEPClientInternal's session-expired
        // dialog does). Dismiss shows the logged-out snackbar. Any other button only deletes and forwards.
        if (which == DialogInterface.BUTTON_POSITIVE) { // Log In
            LoginLauncher.startLogin(activity, account.getDomain(), null, null, false);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) { // Dismiss
            AccountManager.getInstance().showLoggedOutSnackbar(activity, account);
        }

        // The caller's listener, if any, is told last, after this method's own handling.
        if (null != listener) {
            listener.onClick(dialog, which);
        }
    }

    /**
     * Unlike onSessionExpiredClick, this keeps the account. Only Dismiss adds the logged-out
     * snackbar, and every press is forwarded.
     */
    private static void onSessionExpiredDismiss(Activity activity, AccountEntity account, DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) { // Dismiss
            AccountManager.getInstance().showLoggedOutSnackbar(activity, account);
        }

        if (null != listener) {
            listener.onClick(dialog, which);
        }
    }

    public static void showUnauthorizedDialog(Activity activity, AccountEntity account, DialogInterface.OnClickListener listener) {
        // A null activity shows nothing and never calls the listener;
        // showUnauthorizedDialogOnTopActivity relies on this when there is no top activity.
        if (null == activity) {
            return;
        }

        DialogInterface.OnClickListener dlgListener = (dialog, which) -> onSessionExpiredClick(account, activity, listener, dialog, which);
        // The same wrapper fills all three listener slots, so every button deletes the account
        // before doing its own action.
        AccountManager.getInstance().showAccountLoggedOutDialog(activity, account, dlgListener, dlgListener, dlgListener, null);
    }

    public static void showUnauthorizedDialogOnTopActivity(AccountEntity account, DialogInterface.OnClickListener listener) {
        ActivityProvider app = ActivityProvider.getInstance();
        final Activity activity = app.getTopActivity();
        showUnauthorizedDialog(activity, account, listener);
    }

    public static void showSessionExpiredDialog(Activity activity, AccountEntity account, DialogInterface.OnClickListener listener) {
        if (null == activity) {
            return;
        }

        // Wraps listener so a Dismiss press also shows the logged-out snackbar; this dialog does
        // not delete the account.
        DialogInterface.OnClickListener dlgListener = (dialog, which) -> onSessionExpiredDismiss(activity, account, listener, dialog, which);
        // The title is formatted with the account's active badge number, and both buttons use the
        // same wrapper.
        String title = ApplicationDelegate.getFormattedString(R.string.Brand_name_session_expired, account.getActiveBadgeNumber());
        String msg = ApplicationDelegate.getString2(R.string.To_continue_please_log_in_again);
        AndroidUtils.showTitleMessageDialog(activity, title, msg,
                R.string.Log_In, dlgListener, R.string.Dismiss, dlgListener);
    }

    public static void showSessionExpiredDialogOnTopActivity(AccountEntity account, DialogInterface.OnClickListener listener) {
        ActivityProvider app = ActivityProvider.getInstance();
        final Activity activity = app.getTopActivity();
        showSessionExpiredDialog(activity, account, listener);
    }

    public static void openMainScreen(String source) {
        Context context = ApplicationDelegate.getContext();

        Intent intent;
        // Dashboard mode picks DashboardActivity, otherwise MainActivity; both get source as their
        // tag.
        if (MepCoreManager.getInstance().getBoardManager().isDashboardMode()) {
            intent = DashboardActivity.createIntentWithTag(context, source);
        } else {
            intent = MainActivity.createIntentWithTag(context, source);
        }

        // CLEAR_TASK only takes effect together with NEW_TASK, and combined they replace the
        // current task so back does not return to earlier screens. NEW_TASK is also what Android
        // requires to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

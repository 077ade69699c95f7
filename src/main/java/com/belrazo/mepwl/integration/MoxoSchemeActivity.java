/*
 * Entry activity for incoming intents: shared content (SEND or SEND_MULTIPLE), links in the app's
 * custom URL scheme, and https links that pass isValidLink. onCreate posts handleIntent, and
 * onNewIntent reruns it with the new intent. handleIntent routes by action and finishes the
 * activity unless a later callback (permission result, unlink, share result) will end it. Shared
 * streams pass through a storage permission request, PermissionCallback and StreamCopyTask before
 * handleSendAction, while custom-scheme links are routed by their action parameter in
 * handleMoxoScheme. The static helpers start login, signup or error screens from whatever activity
 * ActivityProvider reports as current, and do nothing when there is none.
 */
package com.belrazo.mepwl.integration;

import app.account.InvalidResetLinkFragment;
import app.activity.ActivityProvider;
import app.binder.share.ShareIntentHandler2;
import app.common.MeetUiUtil;
import app.common.RoleItemData;
import app.core2.ApplicationDelegate;
import app.events2.EventBus;
import app.image.Action;
import app.image.ActionQueue;
import app.image.AppManager;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.model.AccountEntity;
import app.model.BizGroupMember;
import app.model.OrgConfig;
import app.events3.Callback;
import parcel.ParcelUtils;
import app.perm.PermissionRequestHelper;
import app.session.SessionHolder;
import app.signup.SignupData;
import app.task.DeviceHelper;
import app.task.PendingTask;
import app.workspace.BaseWorkspaceActivity;
import app.workspace.ProjectViewModel;

import api.json.JsonResponse;
import api.json.JsonWrapper;

import permission.PermissionHelper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.talmelor.central.auth.AuthResult;
import com.talmelor.central.auth.OAuthEvent;
import com.talmelor.central.auth.OAuthViewModel;
import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.login.AutomaticLoginFragment;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import invalidlink.DomainErrorFragment;
import invalidlink.ExpiredLinkFragment;
import invalidlink.InvalidLinkFragment;

import java.util.ArrayList;
import java.util.List;

public class MoxoSchemeActivity extends AppCompatActivity {

    private static final String TAG = "MoxoSchemeActivity";
    /**
     * Created with this activity at field initialization. handleIntent asks it for request code
     * 20220 before handling shared streams, and onRequestPermissionsResult hands results back so
     * it can call the PermissionCallback.
     */
    private PermissionHelper<AppCompatActivity> permissionRequester = PermissionHelper.newHelperWithFinish(this, true);

    /**
     * When DeviceHelper.isTablet() is true, the check is isAppDomainUri with this context;
     * otherwise it is isOwnDomainUri on the Uri alone. A false result makes handleIntent skip the
     * link and just finish.
     */
    private boolean isValidLink(@NonNull Uri data) {
        if (DeviceHelper.isTablet()) {
            return DeviceHelper.isAppDomainUri(this, data);
        } else {
            return DeviceHelper.isOwnDomainUri(data);
        }
    }

    /**
     * Starts the add-account flow for the uri's host from the current activity, not from this one,
     * with a PendingTask(100) carrying the whole uri.
     */
    static void openUriInActivity(Uri uri, OrgConfig config, boolean isPrivate) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        PendingTask task = new PendingTask(100);
        task.setUri(uri);
        RoleItemData.startAddAccount(activityContext, uri.getHost(), config, null, null, task, isPrivate);
    }

    /**
     * Same add-account start, but the PendingTask carries sessionKey as its title instead of a
     * uri, and the error name, message and isSSO flag are passed through.
     */
    public static void navigateWithPendingData(String domain, OrgConfig config, String errorName, String errorMsg, String sessionKey, boolean isSSO) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        PendingTask task = new PendingTask(100);
        task.setTitle(sessionKey);
        RoleItemData.startAddAccount(activityContext, domain, config, errorName, errorMsg, task, isSSO);
    }

    /**
     * Like openUriInActivity, but for an explicit domain with error name and message, and the
     * task's uri is loginUri.
     */
    public static void navigateToAddAccount(String domain, OrgConfig config, String errorName, String errorMsg, boolean isPrivate, Uri loginUri) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }

        Log.i(TAG, "navigateToAddAccount: uri={}", loginUri);

        PendingTask task = new PendingTask(100);
        task.setUri(loginUri);
        RoleItemData.startAddAccount(activityContext, domain, config, errorName, errorMsg, task, isPrivate);
    }

    /**
     * Shows ExpiredLinkFragment full screen over the current activity, with arguments built from
     * host and link.
     */
    static void showChatPage(String host, String link) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        Navigator.navigateToFullscreenFragment(activityContext, ExpiredLinkFragment.class, ExpiredLinkFragment.newArgs(host, link));
    }

    /**
     * Used for login links when the client is already linked or the add-account screen is on top.
     * RoleItemData.openLoginUri receives the decoded uri.
     */
    private void handleDeepLink(@NonNull Uri uri) {
        RoleItemData.openLoginUri(this, uri);
    }

    /**
     * Shows DomainErrorFragment full screen with link as its argument, while the next two helpers
     * show their fragments with no arguments.
     */
    static void showPendingPage(String link) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        Navigator.navigateToFullscreenFragment(activityContext, DomainErrorFragment.class, DomainErrorFragment.newArgs(link));
    }

    static void showHomePage() {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        Navigator.navigateToFullscreenFragment(activityContext, InvalidResetLinkFragment.class, null);
    }

    static void showInboxPage() {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        Navigator.navigateToFullscreenFragment(activityContext, InvalidLinkFragment.class, null);
    }

    /**
     * Opens the onboarding login screen for the uri's host with no error, and attaches a
     * PendingTask(100) holding the uri under the pending_task extra.
     */
    static void openOnBoardingWithTask(Uri uri, OrgConfig orgConfig) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        Intent intent = OnBoardingActivity.createLoginIntent(activityContext, uri.getHost(), orgConfig, null, null, false);
        PendingTask task = new PendingTask(100);
        task.setUri(uri);
        intent.putExtra("pending_task", task);
        activityContext.startActivity(intent);
    }

    /**
     * Starts onboarding from this activity with the link itself. Login links in handleMoxoScheme
     * pass the original, still-encoded uri here.
     */
    private void launchOnBoarding(Uri uri) {
        this.startActivity(OnBoardingActivity.createUriIntent(this, uri));
    }

    /**
     * The pending task is attached only when uri is non-null, so a null uri opens plain login for
     * the domain.
     */
    public static void navigateToLogin(String domain, OrgConfig config, Uri uri, String errorName, String errorMsg) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        Log.i(TAG, "navigateToLogin: uri={}", uri);
        Intent intent = OnBoardingActivity.createLoginIntent(activityContext, domain, config, errorName, errorMsg, false);
        if (uri != null) {
            PendingTask task = new PendingTask(100);
            task.setUri(uri);
            intent.putExtra("pending_task", task);
        }

        activityContext.startActivity(intent);
    }

    /**
     * The pending task is attached only for a non-empty title, which it carries instead of a uri.
     * A null or empty title opens plain login.
     */
    public static void navigateToOnBoarding(String domain, OrgConfig config, String errorName, String errorMsg, String title) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        Intent intent = OnBoardingActivity.createLoginIntent(activityContext, domain, config, errorName, errorMsg, false);
        if (!TextUtils.isEmpty(title)) {
            PendingTask task = new PendingTask(100);
            task.setTitle(title);
            intent.putExtra("pending_task", task);
        }

        activityContext.startActivity(intent);
    }

    /**
     * Hands host and link to SetNewPasswordActivity, started from the current activity.
     */
    static void navigateToSetPassword(String host, String link) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }

        SetNewPasswordActivity.start(activityContext, host, link);

    }

    /**
     * Starts signup with domain stored as the SignupData full name and terms not accepted. A
     * PendingTask(100, uri) is passed only for a non-null uri, and no role is given.
     */
    static void navigateToBinderInvite(String domain, OrgConfig config, Uri uri) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        SignupData signupData = new SignupData();
        signupData.setFullName(domain);
        signupData.setTermsAccepted(false);

        activityContext.startActivity(OnBoardingActivity.createSignupIntent(activityContext, config, signupData, null, uri != null ? new PendingTask(100, uri) : null));
    }

    /**
     * Signup variant with signup type 200: errorName becomes the organization and errorMsg the
     * referral code, role is passed on, and back_to_last_activity is set only when needBackAction
     * is true.
     */
    public static void navigateToInvite(String domain, OrgConfig config, String errorName, BizGroupMember role, String errorMsg, Uri uri, boolean needBackAction) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        SignupData signupData = new SignupData();
        signupData.setFullName(domain);
        signupData.setSignupType(200);
        signupData.setOrganization(errorName);
        signupData.setReferralCode(errorMsg);

        Intent intent = OnBoardingActivity.createSignupIntent(activityContext, config, signupData, role, uri != null ? new PendingTask(100, uri) : null);
        if (needBackAction) {
            intent.putExtra("back_to_last_activity", true);
        }
        activityContext.startActivity(intent);
    }

    /**
     * ViewModelProvider(activity) returns that chat activity's own ChatViewModel. Its stored login
     * uri decides, in processLoginUri, between automatic login and onboarding, and the call
     * returns true either way.
     */
    private boolean handleChatActivityLogin(@NonNull OpenChat.ChatActivity activity, @NonNull Uri uri) {
        ChatViewModel viewModel = new ViewModelProvider(activity).get(ChatViewModel.class);
        Log.d(TAG, "handleChatActivityLogin: activity={}, loginUri={}", activity, viewModel.getLoginUri());
        return processLoginUri(viewModel.getLoginUri(), uri);
    }

    /**
     * finish starts true and is cleared only where something else ends the activity. Share intents
     * wait for the permission result or handleSendAction, and a custom-scheme link keeps the
     * activity open when handleMoxoScheme returns false.
     */
    private void handleIntent() {
        boolean finish = true;
        Intent intent = this.getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if ("android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action)) {
                finish = false;
                // SEND carries one stream Uri and SEND_MULTIPLE a list. Both are collected here so
                // that an intent with no streams skips the permission request.
                List<Uri> streams = new ArrayList<>();
                if ("android.intent.action.SEND".equals(action)) {
                    final Uri stream = intent.getParcelableExtra("android.intent.extra.STREAM");
                    if (stream != null) {
                        streams.add(stream);
                    }
                } else {
                    final ArrayList<Uri> sharedStreams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                    if (sharedStreams != null && !sharedStreams.isEmpty()) {
                        streams.addAll(sharedStreams);
                    }
                }
                // Only intents with at least one stream ask for permission. The callback later
                // calls handleSendAction, after copying the streams on newer API levels.
                boolean needRequestStoragePerm = !streams.isEmpty();
                Log.i(TAG, "handleIntent: needRequestStoragePerm={}", needRequestStoragePerm);
                if (needRequestStoragePerm && this.permissionRequester != null) {
                    this.permissionRequester.requestByCode(this, 20220, new PermissionCallback(this, streams, intent));
                } else {
                    this.handleSendAction(intent);
                }
            } else if ("android.intent.action.VIEW".equals(action)) {
                final Uri data = intent.getData();
                if (data != null) {
                    String scheme = data.getScheme();
                    // The custom scheme is compared without regard to case. A VIEW intent with no
                    // data, or with another scheme, just finishes.
                    if (MEPClientInternal.getCustomUrlScheme().equalsIgnoreCase(scheme)) {
                        finish = handleMoxoScheme(data);
                    } else if ("https".equalsIgnoreCase(scheme)) {

                        // A valid https link is not opened here: the action waits in ActionQueue
                        // for an activity that can start it, and this activity still finishes
                        // right away.
                        if (isValidLink(data)) {
                            ActionQueue.getInstance().enqueue(new Action() {
                                // The link's fragment needs a FragmentActivity: a link tapped while the
                                // splash (a plain Activity) shows the privacy page waits for the next one.
                                @Override
                                public boolean canStart(Activity activity) {
                                    return activity instanceof FragmentActivity;
                                }

                                @Override
                                public void run(Activity activity) {
                                    HandleDeepLinkFragment.show(activity, data);
                                }
                            });
                            // Permission prompts are requested only for https links that pass
                            // isValidLink. requestPermissionsIfNeeded picks the linked or unlinked
                            // set.
                            this.requestPermissionsIfNeeded();
                        }
                    }
                }
            }
        }
        if (finish) {
            this.finish();
        }
    }

    /**
     * 此为自定义scheme uri 的跳转方法
     */
    private boolean handleMoxoScheme(Uri uri) {
        boolean handled = true;
        Log.d(TAG, "handleMoxoScheme(), encodedUri={}", uri);
        // The whole string is decoded once before parsing, so a query that arrived encoded as a
        // unit, such as ?action%3Dlogin, parses to action=login.
        Uri decodedUri = Uri.parse(Uri.decode(uri.toString()));

        String action = decodedUri.getQueryParameter("action");
        // For login links, a return of true lets handleIntent finish now. The linked non-tablet
        // case returns false because the unlink callback finishes the activity itself.
        if ("login".equalsIgnoreCase(action)) {
            // The order matters. An existing link or add-account screen handles the decoded uri in
            // place. An onboarding screen on top, or anywhere in the stack, gets a fresh
            // onboarding start. Only after that are chat and workspace activities tried.
            if (DeviceHelper.isTablet()) {
                if (MEPClient.isLinked()) {
                    handleDeepLink(decodedUri);
                    return true;
                }
                Activity activity = AppManager.getInstance().getTopActivity();
                if (activity instanceof AddAccountActivity) {
                    handleDeepLink(decodedUri);
                    return true;
                }
                if (activity instanceof OnBoardingActivity) {
                    launchOnBoarding(uri);
                    return true;
                }
                Activity loginActivity = AppManager.getInstance().findActivity(OnBoardingActivity.class);
                if (loginActivity != null) {
                    launchOnBoarding(uri);
                    return true;
                }
                // handled is false only when no chat or workspace activity is found, because
                // processLoginUri returns true whenever it runs. Onboarding is the fallback, and
                // true is returned either way.
                handled = handleSpecialActivityLogin(activity, uri);
                Log.d(TAG, "handleMoxoScheme: handleSpecialActivityLogin() returns {}", handled);
                if (!handled) {
                    launchOnBoarding(uri);
                }
                return true;

            } else {
                if (!MEPClient.isLinked()) {
                    Activity activity = AppManager.getInstance().getTopActivity();
                    handled = handleSpecialActivityLogin(activity, uri);
                    Log.d(TAG, "handleMoxoScheme: handleSpecialActivityLogin() returns ", handled);
                    if (!handled) {
                        launchOnBoarding(uri);
                    }
                    return true;
                } else {
                    // A linked client is unlinked first. Onboarding starts and the activity
                    // finishes whether unlink succeeds or fails, and returning false stops
                    // handleIntent from finishing before that callback.
                    MEPClient.unlink(new Callback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            launchOnBoarding(uri);
                            MoxoSchemeActivity.this.finish();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            launchOnBoarding(uri);
                            MoxoSchemeActivity.this.finish();
                        }
                    });
                    return false;
                }
            }
        } else if ("register".equalsIgnoreCase(action)) {
            // register opens onboarding with the decoded uri, whatever the link state.
            this.startActivity(OnBoardingActivity.createUriIntent(this, decodedUri));
            return true;
        } else {
            // Only success=true with a non-empty result whose JSON reports success and carries
            // data posts an OAuthEvent and returns true. Every other case reaches the final return
            // false, so handleIntent does not finish the activity.
            if ("google_calendar".equalsIgnoreCase(action)) {
                Log.d(TAG, "handleMoxoScheme: log in with google calendar");
                String ret = decodedUri.getQueryParameter("success");
                if ("true".equals(ret)) {
                    // success is read from the decoded uri, but result is read from the original
                    // one.
                    ret = uri.getQueryParameter("result");
                    Log.d(TAG, "handleMoxoScheme: result={}", ret);
                    if (!TextUtils.isEmpty(ret)) {
                        JsonResponse response = new JsonResponse(ret);
                        if (response.isSuccess() && response.getData() != null) {
                            JsonWrapper wrapper = response.getData();
                            // AuthResult gets the calendar service, the auth id, the access and
                            // refresh tokens, an empty string and the login account, all read from
                            // the response data. EventBus then delivers the event to OAuthEvent
                            // subscribers.
                            AuthResult authResult = new AuthResult(OAuthViewModel.SERVICE_GOOGLE_CALENDAR, wrapper.getString(OAuthViewModel.EXTRA_AUTH_ID), wrapper.getString(OAuthViewModel.EXTRA_ACCESS_TOKEN), wrapper.getString(OAuthViewModel.EXTRA_REFRESH_TOKEN), "", wrapper.getString(OAuthViewModel.EXTRA_LOGIN_ACCOUNT));
                            OAuthEvent event = new OAuthEvent(authResult);
                            EventBus.getInstance().post(event);
                            return true;
                        }
                    }
                }
            } else if ("outlook_calendar".equalsIgnoreCase(action)) {
                Log.d(TAG, "handleMoxoScheme: log in with outlook calendar");
                String ret = decodedUri.getQueryParameter("success");
                if ("true".equals(ret)) {
                    ret = uri.getQueryParameter("result");
                    Log.d(TAG, "handleMoxoScheme: result={}", ret);
                    if (!TextUtils.isEmpty(ret)) {
                        JsonResponse response = new JsonResponse(ret);
                        if (response.isSuccess() && response.getData() != null) {
                            JsonWrapper wrapper = response.getData();
                            AuthResult authResult = new AuthResult(OAuthViewModel.SERVICE_OUTLOOK_CALENDAR, wrapper.getString(OAuthViewModel.EXTRA_AUTH_ID), wrapper.getString(OAuthViewModel.EXTRA_ACCESS_TOKEN), wrapper.getString(OAuthViewModel.EXTRA_REFRESH_TOKEN), "", wrapper.getString(OAuthViewModel.EXTRA_LOGIN_ACCOUNT));
                            OAuthEvent event = new OAuthEvent(authResult);
                            EventBus.getInstance().post(event);
                            return true;
                        }
                    }
                }
            } else {
                // For a missing or unrecognized action nothing is done, and true lets handleIntent
                // finish.
                return true;
            }
            return false;
        }
    }

    /**
     * Opens TransactionDetailActivity for the domain from the current activity, with link used as
     * the transaction id.
     */
    static void navigateToTransaction(String domain, String link) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        Log.i(TAG, "navigateToTransaction: transactionId={}", link);
        activityContext.startActivity(TransactionDetailActivity.createIntent(activityContext, domain, link));
    }

    /**
     * Workspace counterpart of handleChatActivityLogin, reading the login uri from the activity's
     * ProjectViewModel.
     */
    private boolean handleProjectActivityLogin(@NonNull BaseWorkspaceActivity activity, @NonNull Uri uri) {
        ProjectViewModel viewModel = new ViewModelProvider(activity).get(ProjectViewModel.class);
        Log.d(TAG, "handleProjectActivityLogin: activity={}, loginUri={}", activity, viewModel.getLoginUri());
        return processLoginUri(viewModel.getLoginUri(), uri);
    }

    /**
     * Linked and unlinked states have separate checks and requests in PermissionRequestHelper, and
     * nothing is requested when the matching check is false.
     */
    private void requestPermissionsIfNeeded() {
        if (MEPClient.isLinked()) {
            if (PermissionRequestHelper.shouldRequestForLinked(this)) {
                PermissionRequestHelper.requestForLinked(this);
            }
        } else if (PermissionRequestHelper.shouldRequest(this)) {
            PermissionRequestHelper.request(this);
        }

    }

    /**
     * With a login uri, a queued action shows AutomaticLoginFragment for the incoming uri. A
     * non-empty backUri query parameter on the login uri becomes a PendingTask(100) passed to that
     * fragment. Without a login uri, onboarding starts. The method returns true in both cases.
     */
    private boolean processLoginUri(@Nullable final Uri loginUri, @NonNull final Uri uri) {
        Log.d(TAG, "processLoginUri: loginUri={}", loginUri);
        if (loginUri != null) {
            ActionQueue.getInstance().enqueue(new Action() {
                @Override
                public void run(Activity activity) {
                    String backUri = loginUri.getQueryParameter("backUri");
                    Log.d(TAG, "processLoginUri: backUri={}", backUri);
                    PendingTask task = null;
                    if (!TextUtils.isEmpty(backUri)) {
                        task = new PendingTask(100);
                        task.setUri(Uri.parse(backUri));
                    }

                    AutomaticLoginFragment.show(activity, uri, task, true);
                }
            });
        } else {
            this.launchOnBoarding(uri);
        }
        return true;
    }

    /**
     * handleSendAction calls this when sharing cannot go ahead without login, and the onboarding
     * intent carries the share task.
     */
    private void showLoginPage(PendingTask mPendingTask) {
        Log.d(TAG, "showLoginPage: ");
        this.startActivity(OnBoardingActivity.createPendingTaskIntent(this, mPendingTask));
    }

    /**
     * When isTablet() is true, the message is a plural string with quantity 1 formatted with
     * msgStr; otherwise a fixed message is used and msgStr is ignored. The same listener serves
     * Yes and No, so it must tell the buttons apart by its which argument.
     */
    public static void showConfirmDialog(String msgStr, final DialogInterface.OnClickListener listener) {
        Activity activityContext = ActivityProvider.getInstance().getCurrentActivity();
        if (activityContext == null) {
            return;
        }
        String title;
        String message;
        if (DeviceHelper.isTablet()) {
            message = ApplicationDelegate.getQuantityString2(R.plurals.msg_login_with_existing_account, 1, msgStr);
        } else {
            message = ApplicationDelegate.getString2(R.string.msg_return_login_account);
        }
        title = ApplicationDelegate.getString2(R.string.title_switch_account);
        AndroidUtils.showTitleMessageButtonsDialog(activityContext, title, message, ApplicationDelegate.getString2(R.string.Yes), listener, ApplicationDelegate.getString2(R.string.No), listener, false);
    }

    /**
     * When linked, share handling starts 100 ms later on the main looper, and onActivityResult
     * finishes the activity once it returns. When not linked, the activity finishes here after
     * either a session-timeout check or a login screen carrying a PendingTask(200) that holds the
     * share intent.
     */
    final void handleSendAction(Intent intent) {
        Log.d(TAG, "handleSendAction()");

        PendingTask task = new PendingTask(200);
        task.setIntent(intent);

        if (MEPClient.isLinked()) {
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Request code 9 must match the check in onActivityResult.
                    ShareIntentHandler2.handleShareIntent(MoxoSchemeActivity.this, 9, intent);
                }
            }, 100L);
        } else if (DeviceHelper.isTablet()) {
            Log.d(TAG, "handleSendAction: not linked in M0 case");
            // Only a timed-out session for the current domain is examined further; otherwise login
            // opens at once.
            boolean sessionTimedOut = AccountManager.isSessionTimedOut(SessionHolder.getInstance().getDomain());
            if (sessionTimedOut) {
                // success becomes false only when getIntent() is non-null and no account with a
                // non-empty user id matches the session domain.
                boolean success = true;
                Intent currentIntent = this.getIntent();
                if (currentIntent != null) {
                    AccountEntity accountEntity = AccountManager.getInstance().findAccountByDomain(SessionHolder.getInstance().getDomain());
                    if (accountEntity != null && !TextUtils.isEmpty(accountEntity.getUserId())) {
                        Log.d(TAG, "handleSendAction: valid account");
                        // The user id goes into this activity's own intent, which is the one
                        // forceCheckSessionTimeout receives.
                        currentIntent.putExtra("user_id", accountEntity.getUserId());
                        success = true;
                    } else {
                        success = false;
                    }
                }

                Log.d(TAG, "handleSendAction: success={}", success);
                if (success) {
                    MeetUiUtil.forceCheckSessionTimeout(currentIntent);
                } else {
                    this.showLoginPage(task);
                }

            } else {
                this.showLoginPage(task);
            }
            this.finish();
        } else {
            this.showLoginPage(task);
            this.finish();
        }

    }

    /**
     * 处理一些特殊的Activity返回登录页
     * {@link OpenChat.ChatActivity},
     * {@link BaseWorkspaceActivity}
     */
    private boolean handleSpecialActivityLogin(Activity activity, Uri uri) {
        // The top activity is checked first, then the stack in the order chat, internal project,
        // client project, so an open chat takes priority over a workspace. False means none of
        // them was found.
        if (activity instanceof OpenChat.ChatActivity) {
            return handleChatActivityLogin((OpenChat.ChatActivity) activity, uri);
        }
        if (activity instanceof BaseWorkspaceActivity) {
            return handleProjectActivityLogin((BaseWorkspaceActivity) activity, uri);
        }

        Activity openActivity = AppManager.getInstance().findActivity(OpenChat.ChatActivity.class);
        if (openActivity != null) {
            return handleChatActivityLogin((OpenChat.ChatActivity) openActivity, uri);
        }


        Activity workspace = AppManager.getInstance().findActivity(InternalProjectActivity.class);
        if (workspace != null) {
            return handleProjectActivityLogin((BaseWorkspaceActivity) workspace, uri);
        }

        Activity clientWorkspace = AppManager.getInstance().findActivity(ClientProjectActivity.class);
        if (clientWorkspace != null) {
            return handleProjectActivityLogin((BaseWorkspaceActivity) clientWorkspace, uri);
        }
        return false;
    }

    /**
     * *************************************************************************
     * <p/>
     * Android.Activity Methods in alphabetical order
     * <p/>
     * **************************************************************************
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9 is the request code given to ShareIntentHandler2 in handleSendAction. The activity
        // finishes whatever the result, after opening the chosen chat with the share text when the
        // result is OK and names a binder.
        if (requestCode == 9) {
            if (resultCode == RESULT_OK && data != null) {
                String openInText = data.getStringExtra("extra_open_in_share_text");
                UserBinderVO openInBinder = (UserBinderVO) ParcelUtils.unwrap(data.getParcelableExtra("extra_open_in_binder"));
                if (openInBinder != null) {
                    OpenChat.ChatActivity.startChatActivity(this, OpenChat.ChatActivity.getStartIntentForShare(this, openInBinder, openInText));
                }
            }

            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_moxo_scheme);

        // The domain is initialized before handleIntent. handleIntent is posted to this thread's
        // Handler, so it runs after onCreate returns.
        MEPClientInternal.initializeDomain();
        (new Handler()).post(this::handleIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress HUD only if this activity owns it, such as the spinner
        // PermissionCallback shows while streams are copied.
        ProgressHudManager.dismissIfOwner(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that getIntent() in handleIntent sees the new intent. Here
        // handleIntent runs at once instead of being posted.
        this.setIntent(intent);
        this.handleIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing zero for both animations turns off the exit transition.
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding lets the helper match request code 20220 and call the PermissionCallback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.permissionRequester != null) {
            this.permissionRequester.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }
}

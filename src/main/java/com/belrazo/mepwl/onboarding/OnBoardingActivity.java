/*
 * Hosts the sign-in, sign-up, invitation and verification-code screens as fragments stacked in one
 * container, and picks the first screen from the launching intent. The static factory methods
 * build intents whose "page" extra and other extras are read back by handleIntent, both in
 * onCreate and in onNewIntent. Each show method adds its fragment under a tag that is also its
 * back-stack name and records a previous-page tag. The back-press callback uses that tag to pop to
 * an earlier screen or finish the activity. A back-stack listener keeps the status-bar icon colour
 * in step with the visible fragment, and the static stayOnLoginPage flag tracks whether this
 * activity is alive.
 */
package com.belrazo.mepwl.onboarding;

import app.common.AppInfo;

import app.common.MeetLinkHandler;

import app.core2.ApplicationDelegate;

import app.meet.client.MEPClient;

import app.meet.client.MEPClientInternal;

import app.mvp.MxActivity;

import app.mvp.BaseActivity;

import app.mvp.BaseFragment;

import app.livechat.MEPClientDelegate;

import app.events3.EventHandler;

import app.onboarding.OnBoardingHelper;

import app.task.DeviceHelper;

import app.task.PendingTask;

import app.model.BizGroupMember;

import app.model.OrgConfig;

import app.model.SsoOption;

import app.model2.PortalAccount;

import app.collab.MepCoreManager;

import com.belrazo.binder.ui.common.Navigator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.invitation.BusinessCardFragment;
import com.belrazo.mepwl.login.AccountLoginFragment;
import com.belrazo.mepwl.login.GlobalLoginFragment;
import com.belrazo.mepwl.login.InputPortalUrlFragment;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.LoginHost;
import com.belrazo.mepwl.login.LoginKt;
import com.belrazo.mepwl.login.LoginUriListener;
import com.belrazo.mepwl.login.PortalListFragment;
import com.belrazo.mepwl.login.SamlSsoLoginFragment;
import com.belrazo.mepwl.login.SingleOrgLoginFragment;
import com.belrazo.mepwl.onboarding.invitation.UnlockingFragment;
import com.belrazo.mepwl.twofa.VerifyCodeFragment;
import com.belrazo.util.Log;

import app.signup.ConfirmSignupFragment;
import app.signup.ExistingUserSignupPromptFragment;
import app.signup.InvalidUserSignupPromptFragment;
import app.signup.NewUserSignupFragment;
import app.signup.PendingUserSignupFragment;
import app.signup.PendingUserSignupPromptFragment;
import app.signup.SignupData;
import app.signup.VerifySignupVerificationCodeFragment;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingActivity extends BaseActivity implements LoginHost {

    /**
     * Container view that holds every fragment; each "current fragment" lookup in this class
     * queries it with findFragmentById.
     */
    private static final int FRAGMENT_ID = R.id.fragment_container;

    /**
     * Static, so it is shared by all instances: it is set true at the end of onCreate and cleared
     * only when a finishing instance is destroyed.
     */
    private static boolean stayOnLoginPage = false;

    private static final String TAG = "OnBoardingActivity";

    private static final String FRAGMENT_TAG_UNLOCKING = "UnlockingFragment";
    /**
     * Used as a value of the PAGE extra rather than as an extra key, and also as the page string
     * that handleIntent compares against.
     */
    private static final String ARG_PAGE_VERIFICATION_CODE = "arg_page_verification_code";

   /*
   Extra key and values that select the page to show.
    */
    private static final String PAGE = "page";
    private static final String LOGIN = "login";
    private static final String SIGN_UP = "signup";
    private static final String BUSINESS_CARD = "business_card";

    /**
     * Carries only a data URI and an optional origin tag, with no PAGE extra, so handleIntent
     * skips every page branch and goes straight to the URI step. "from_tag" is passed on to the
     * unlocking fragment's arguments.
     */
    public static Intent createDataIntent(Context context, @Nullable Uri data,
                                          @Nullable String fromTag) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        intent.setData(data);
        if (fromTag != null) {
            intent.putExtra("from_tag", fromTag);
        }
        return intent;
    }

    /**
     * Sets no PAGE extra and no data, so handleIntent treats this intent like a plain launch and
     * returns after finding no URI.
     */
    public static Intent createPendingTaskIntent(Context context, PendingTask pendingTask) {
        Intent i = new Intent();
        i.setClass(context, OnBoardingActivity.class);
        if (pendingTask != null) {
            i.putExtra("pending_task", pendingTask);
        }
        return i;
    }

    public static Intent createBusinessCardIntent(Context context,
            String domain,
            String token,
            BizGroupMember sender,
            boolean isQrCode) {
        Intent i = new Intent(context, OnBoardingActivity.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK. The
        // same check appears in every factory below that can be called with the Application.
        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.putExtra(PAGE, BUSINESS_CARD);
        i.putExtra("domain", domain);
        i.putExtra("qr_token", token);
        if (sender != null) {
            // Only the sender's two ids are sent; handleIntent rebuilds a BizGroupMember from
            // them, and only when both are non-empty.
            i.putExtra("object_id", sender.getObjectId());
            i.putExtra("item_id", sender.getId());
        }
        i.putExtra("is_qr_code", isQrCode);
        // Always true here, so opening a business card first clears every back-stack entry already
        // in this activity.
        i.putExtra("pop_back_stack", true);
        return i;
    }

    public static Intent createLoginIntent(Context context, String domain, OrgConfig org,
            String email, String phone, boolean noPopBackStack) {
        return createLoginIntentWithOptions(context, domain, org, email, phone,
                noPopBackStack, false, null, false);
    }

    /**
     * Empty domain, email or phone values are left out entirely, so handleIntent reads them as
     * null. For example, a tablet intent with domain "" takes the no-domain branch.
     */
    public static Intent createLoginIntentWithOptions(Context context, String domain,
            OrgConfig org, String email, String phone, boolean noPopBackStack,
            boolean backToLastActivity, SsoOption ssoOption, boolean showInputDomainPage) {
        Intent i = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.putExtra(PAGE, LOGIN);
        if (!TextUtils.isEmpty(domain)) {
            i.putExtra("domain", domain);
        }
        if (org != null) {
            i.putExtra("org", org);
        }
        if (!TextUtils.isEmpty(email)) {
            i.putExtra("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            i.putExtra("phone", phone);
        }

        if (ssoOption != null) {
            i.putExtra("sso_option", ssoOption);
        }

        // The org is sent twice: once whole under "org" and once as its id under "org_id".
        if (org != null) {
            i.putExtra("org_id", org.getOrgId());
        }
        // The flag is inverted: noPopBackStack=false becomes pop_back_stack=true, which makes
        // handleIntent clear the back stack before showing the login page.
        i.putExtra("pop_back_stack", !noPopBackStack);
        i.putExtra("back_to_last_activity", backToLastActivity);
        i.putExtra("show_input_domain_page", showInputDomainPage);
        return i;
    }

    /**
     * Targets the activity class that Navigator returns for this id, not necessarily this class.
     * CLEAR_TOP and CLEAR_TASK drop the existing task, and "arg_from_logout" stops
     * showUnlockingFragment from asking the unlocking fragment to handle fingerprint.
     */
    public static Intent createLogoutIntent(Context context, boolean fromLogout) {
        Intent i = new Intent(context, Navigator.getActivityClass(26));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("arg_from_logout", fromLogout);
        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    /**
     * Sets no "back_to_last_activity" extra, so handleIntent gives the signup page the
     * activity-level previous tag only when MEPClient is linked. A non-null sender picks the
     * pending-user signup screen instead of the new-user one.
     */
    public static Intent createSignupIntent(Context context, OrgConfig org, SignupData signinData,
                                            BizGroupMember sender,
                                            PendingTask pendingTask) {
        Intent i = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (org != null) {
            i.putExtra("org", org);
        }
        if (signinData != null) {
            i.putExtra("signup_data", signinData);
        }
        if (sender != null) {
            i.putExtra("group_member", sender);
        }
        if (pendingTask != null) {
            i.putExtra("pending_task", pendingTask);
        }
        i.putExtra(PAGE, SIGN_UP);
        return i;
    }

    /**
     * Both flags are false, so the existing fragment stack stays and the verification screen is
     * pushed on top of it.
     */
    public static Intent createVerificationCodeIntent(Context context, LoginData loginData) {
        Intent i = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle b = new Bundle();
        b.putParcelable("login_data", loginData);
        i.putExtras(b);
        i.putExtra(PAGE, ARG_PAGE_VERIFICATION_CODE);
        i.putExtra("back_to_last_activity", false);
        i.putExtra("pop_back_stack", false);
        return i;
    }

    /**
     * Reads the PAGE extra and shows the matching screen. The login, signup and business-card
     * branches return early. Only the verification-code page, or a missing or unknown page, goes
     * on to the URI step.
     */
    private void handleIntent(Intent intent) {
        // Popping with a null name and INCLUSIVE removes every back-stack entry. Fragments added
        // without a back-stack entry, such as the unlocking fragment, stay in place.
        if (intent.getBooleanExtra("pop_back_stack", false)) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        String page = intent.getStringExtra(PAGE);
        boolean backToLastActivity = false;
        if (LOGIN.equals(page)) {
            String domain = intent.getStringExtra("domain");
            OrgConfig org = intent.getParcelableExtra("org");
            // Converts the optional SSO option into an integer state. The branches below use only
            // the values 1 to 4 and treat any other value as "no SAML".
            int samlSSOType = OnBoardingHelper.getSiteNameState(intent.getParcelableExtra("sso_option"));
            boolean isPasswordFreeEnabled = AndroidUtils.isPasswordFreeEnabled();
            boolean isGoogleSignInEnabled;
            boolean isAppleSignInEnabled;

            // On tablets the Google and Apple flags come from the org passed in the intent, and
            // are false when no org was sent. On phones they come from the current user's group.
            if (DeviceHelper.isTablet()) {
                isGoogleSignInEnabled = (org != null && org.isEnabled());
                isAppleSignInEnabled = (org != null && org.isVerified());
            } else {
                isGoogleSignInEnabled = MepCoreManager.getInstance().getUserManager()
                        .getGroup().isGoogleSignInEnabled();
                isAppleSignInEnabled = MepCoreManager.getInstance().getUserManager()
                        .getGroup().isAppleSignInEnabled();
            }

            backToLastActivity = intent.getBooleanExtra("back_to_last_activity", false);
            // The marker "previous_page_tag_activity" makes the back-press callback finish the
            // activity instead of popping to another fragment.
            String previousPageTag = backToLastActivity ? "previous_page_tag_activity" : null;

            boolean showInputPortalUrlPage = intent.getBooleanExtra("show_input_domain_page",
                    false);
            Log.d(TAG,
                    "show login page, domain={}, isPasswordFreeEnabled={}, isGoogleSignInEnabled"
                            + "={}, isAppleSignInEnabled={}, backToLastActivity ={}, "
                            + "previousPageTag={}, showInputPortalUrlPage={}, samlSSOType={}",
                    domain, isPasswordFreeEnabled,
                    isGoogleSignInEnabled, isAppleSignInEnabled,
                    backToLastActivity, previousPageTag, showInputPortalUrlPage, samlSSOType);

            if (!DeviceHelper.isTablet()) {
                // nothing is shown here for SAML SSO types 1 to 4
                if (samlSSOType != 1 && samlSSOType != 2 && samlSSOType != 3 && samlSSOType != 4) {
                    if (isPasswordFreeEnabled
                            && (isGoogleSignInEnabled || isAppleSignInEnabled)) {
                        showSingleOrgLogin(intent.getExtras(), previousPageTag);
                    } else {
                        // On phones the account login always gets a null previous tag, even when
                        // backToLastActivity is true, so back press there uses the default
                        // back-stack behaviour.
                        showAccountLogin(intent.getExtras(), null);
                    }
                }
            } else {
                // Example on a tablet: domain "acme", no input-page flag, SSO state 0,
                // password-free on and the org enabled leads to showSingleOrgLogin. The same
                // intent with SSO state 2 leads to showSamlSsoLogin.
                if (TextUtils.isEmpty(domain)) {
                    if (isPasswordFreeEnabled) {
                        showGlobalLogin(intent.getExtras(), false);
                    } else {
                        showInputPortalUrl(intent.getExtras(), previousPageTag);
                    }
                } else {
                    if (showInputPortalUrlPage) {
                        showInputPortalUrl(intent.getExtras(), previousPageTag);
                    } else {
                        if (samlSSOType == 1 || samlSSOType == 2) {
                            showSamlSsoLogin(intent.getExtras(), previousPageTag);
                        } else if (samlSSOType == 3) {
                        } else if (samlSSOType == 4) {
                            showSamlSsoLogin(intent.getExtras(), previousPageTag);
                        } else {
                            if (isPasswordFreeEnabled
                                    && (isGoogleSignInEnabled || isAppleSignInEnabled)) {
                                showSingleOrgLogin(intent.getExtras(), previousPageTag);
                            } else {
                                showAccountLogin(intent.getExtras(), previousPageTag);
                            }
                        }
                    }
                }
            }
            return;
        } else if (SIGN_UP.equals(page)) {
            Log.d(TAG, "show signup page");
            backToLastActivity = intent.getBooleanExtra("back_to_last_activity", false);
            Log.d(TAG, "handleIntent: backToLastActivity={}", backToLastActivity);
            // If the client is linked, back press on the signup screen always finishes the
            // activity, whatever the intent says.
            String previousPageTag = backToLastActivity || MEPClient.isLinked()
                    ? "previous_page_tag_activity" : null;
            SignupData data = intent.getParcelableExtra("signup_data");
            BizGroupMember sender = intent.getParcelableExtra("group_member");
            if (sender == null) {
                showNewUserSignupFragment(intent.getExtras(), data, previousPageTag);
            } else {
                showPendingUserSignupFragment(intent.getExtras(), data, sender,
                        previousPageTag);
            }
            return;
        } else if (BUSINESS_CARD.equals(page)) {
            String domain = intent.getStringExtra("domain");
            String token = intent.getStringExtra("qr_token");
            String objectId = intent.getStringExtra("object_id");
            String itemId = intent.getStringExtra("item_id");
            boolean isQrCode = intent.getBooleanExtra("is_qr_code", false);
            // A sender is rebuilt only when both ids are present, so a business-card intent built
            // with a null sender passes null on.
            BizGroupMember sender = (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) ? new BizGroupMember(objectId, itemId) : null;
            showInvitationFragment(domain, token, sender, isQrCode);
            return;
        } else if (ARG_PAGE_VERIFICATION_CODE.equals(page)) {
            // This branch does not return, so after the verification screen is queued, execution
            // goes on to the URI handling below.
            showVerifyLoginCode(null, 200, intent.getExtras().getParcelable("login_data"), null);
        }

        Uri uri = intent.getData();
        Log.d(TAG, "handleIntent(), data={}", uri);
        if (uri == null) {
            return;
        }

        // Only "login" and "register" actions, compared without case, are forwarded. Any other
        // action, or no action at all, is ignored.
        String action = uri.getQueryParameter("action");
        if ("login".equalsIgnoreCase(action) || "register".equalsIgnoreCase(action)) {
            Fragment f = getSupportFragmentManager().findFragmentById(FRAGMENT_ID);
            // The URI goes to whatever fragment is currently in the container, and only if it
            // implements LoginUriListener. Otherwise it is dropped after a warning.
            if (f instanceof LoginUriListener) {
                ((LoginUriListener) f).handleLoginUri(uri);
            } else {
                Log.w(TAG, "unable to continue login flow, can not find fragment");
            }
        }
    }

    /**
     * Static read of the shared flag, so callers can ask without holding an instance. It is false
     * before any onCreate has finished and after a finishing instance is destroyed.
     */
    public static boolean isStayOnLoginPage() {
        Log.i(TAG, "isStayOnLoginPage: isStayOnLoginPage={}", stayOnLoginPage);
        return stayOnLoginPage;
    }

    /**
     * Runs after every back-stack change, so the status-bar icon colour follows whichever fragment
     * is now in the container.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Fragment f = getSupportFragmentManager().findFragmentById(FRAGMENT_ID);
            var window = getWindow();
            var insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
            boolean isAppearanceLightStatusBars = insetsController.isAppearanceLightStatusBars();
            Log.d(TAG, "current isAppearanceLightStatusBars={}, fragment={}", isAppearanceLightStatusBars, f);

            // setAppearanceLightStatusBars(false) gives light status-bar icons. The unlocking
            // fragment asks for them only when it has both a dark theme and a background image;
            // otherwise the current setting is kept.
            if (f instanceof UnlockingFragment) {
                var unlockingFragment = (UnlockingFragment) f;
                var isDarkBackground = !unlockingFragment.isWhiteTheme();
                var isFullScreen = unlockingFragment.hasBackgroundImage();
                if (isDarkBackground && isFullScreen) {
                    insetsController.setAppearanceLightStatusBars(false);
                }
            } else {
                // For every other fragment, icons are set from the app theme: light icons for a
                // dark theme, dark icons otherwise. The setter is called only when the current
                // value differs.
                if (AndroidUtils.isDarkTheme(OnBoardingActivity.this)) {
                    if (isAppearanceLightStatusBars) {
                        // dark theme, white text and icons
                        insetsController.setAppearanceLightStatusBars(false);
                    }
                } else {
                    if (!isAppearanceLightStatusBars) {
                        // white theme, dark text and icons
                        insetsController.setAppearanceLightStatusBars(true);
                    }
                }
            }
        }
    };

    /**
     * Enabled from the start and registered in onCreate, so it sees every back press before the
     * default handling does.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Fragment f = getSupportFragmentManager().findFragmentById(FRAGMENT_ID);
            Log.v(TAG, "handleOnBackPressed(), current fragment={}", f);
            // The visible fragment gets the first chance; if it reports the press as handled,
            // nothing else happens.
            if (f instanceof MxActivity.BackPressHandler
                    && ((MxActivity.BackPressHandler) f).handleBackPress()) {
                return;
            }

            String previousPageTag = null;
            if (f instanceof BaseFragment) {
                previousPageTag = ((BaseFragment) f).getPreviousPageTag();
                Log.v(TAG, "handleOnBackPressed(), previousPageTag={}", previousPageTag);
                // The activity-level marker ends the whole onboarding activity instead of changing
                // fragments.
                if ("previous_page_tag_activity".equals(previousPageTag)) {
                    finish();
                    return;
                }

                // Any other previous tag is a back-stack name, because each show method uses its
                // fragment tag as the back-stack name.
                if (previousPageTag != null) {
                    navigateToFragment(previousPageTag);
                    return;
                }
            }

            // Disabling this callback before dispatching again lets the default handling run,
            // which pops the fragment back stack or finishes the activity, without recursing into
            // this method. It is re-enabled right after so the next press comes here again.
            backPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            backPressedCallback.setEnabled(true);
        }
    };

    /**
     * Passing flag 0 pops every entry above the named one and leaves the named entry on top. If
     * the name is not on the stack, nothing is popped.
     */
    private void navigateToFragment(@NonNull String tag) {
        Log.d(TAG, "navigateToFragment(), tag={}", tag);
        FragmentManager mgr = getSupportFragmentManager();
        mgr.popBackStack(tag, 0);
    }

    /**
     * Acts only for intents that AppInfo marks as coming from the splash screen, and only when
     * MeetLinkHandler is not already processing a link. It then hands this activity to the client
     * delegate's meet-link listener, if one is set.
     */
    private void handleDeepLinkOnResume(Context context) {
        if (!AppInfo.isFromSplash(getIntent())) {
            return;
        }
        if (MeetLinkHandler.getInstance().isProcessing()) {
            return;
        }
        EventHandler<Activity> meetLinkDetectedListener = ((MEPClientDelegate) MEPClient.getClientDelegate()).getMeetLinkDetectedListener();
        if (meetLinkDetectedListener != null) {
            meetLinkDetectedListener.accept(this);
        }
    }

    private void showInvitationFragment(@Nullable String domain,
                                        @Nullable String vctoken, @Nullable BizGroupMember sender,
                                        boolean isQrCode) {
        FragmentManager fm = getSupportFragmentManager();
        BusinessCardFragment fragment
                = BusinessCardFragment.newInstance(domain, vctoken, sender, isQrCode);
        // Adds over the current screen with slide-from-bottom animations for both entering and
        // popping. The back-stack entry has no name, so it cannot be a navigateToFragment target.
        fm.beginTransaction()
                .setCustomAnimations(
                        R.anim.bottom_slide_in,
                        R.anim.bottom_slide_out,
                        R.anim.bottom_slide_in,
                        R.anim.bottom_slide_out)
                .add(FRAGMENT_ID, fragment, BusinessCardFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Adds the unlocking fragment at most once, matched by tag. It is committed without a
     * back-stack entry, so back-stack pops never remove it.
     */
    private void showUnlockingFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(FRAGMENT_TAG_UNLOCKING) == null) {
            UnlockingFragment fragment = new UnlockingFragment();
            // Fingerprint handling is requested only for a plain launch: no data URI and not
            // arriving from logout. A deep-link or logout intent gives the fragment no arguments
            // at all.
            if (getIntent() != null && getIntent().getData() == null
                    && !getIntent().getBooleanExtra("arg_from_logout", false)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_handle_fingerprint", true);
                if (getIntent().getStringExtra("from_tag") != null) {
                    bundle.putString("from_tag",
                            getIntent().getStringExtra("from_tag"));
                }
                fragment.setArguments(bundle);
            }
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(FRAGMENT_ID, fragment, FRAGMENT_TAG_UNLOCKING);
            transaction.commit();
        }
    }

    /**
     * Returns the visible fragment's own page tag. A newly added screen stores this as its
     * previous tag, so back press returns to the screen it was opened from. It returns null when
     * the container is empty or holds a non-BaseFragment.
     */
    private String getCurrentPageTag() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(FRAGMENT_ID);
        if (fragment instanceof BaseFragment) {
            return ((BaseFragment) fragment).getPageTag();
        }
        return null;
    }

    public static Intent createUriIntent(Context context, Uri uri) {
        return createDataIntent(context, uri, null);
    }

    @Override
    public void showSamlSsoLogin(Bundle extras, String previousPageTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction;
        // Adds the SAML screen only when no fragment has this tag. If one already exists, the call
        // does nothing and does not bring it to the top.
        Fragment f = fragmentManager.findFragmentByTag("M0SAMLSSOLoginFragment");
        if (f == null) {
            f = SamlSsoLoginFragment.newInstance(extras);
            ((SamlSsoLoginFragment) f).setPreviousPageTag(previousPageTag);
            transaction = fragmentManager.beginTransaction();
            transaction.add(FRAGMENT_ID, f, "M0SAMLSSOLoginFragment");
            transaction.addToBackStack("M0SAMLSSOLoginFragment");
            // Allows state loss, so the transaction still goes through when called after the
            // activity state has been saved; the account and single-org login screens commit the
            // same way.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * A cancelled login opens the existing-user sign-up prompt, which returns to the current
     * screen on back press. A second call while the prompt exists is ignored.
     */
    @Override
    public void onLoginCancelled(SignupData data) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("ExistingUserSignupPromptFragment");
        if (f == null) {
            f = ExistingUserSignupPromptFragment.newInstance(data);
            ((BaseFragment) f).setPreviousPageTag(getCurrentPageTag());
            fm.beginTransaction()
                    .add(FRAGMENT_ID, f, "ExistingUserSignupPromptFragment")
                    .addToBackStack("ExistingUserSignupPromptFragment")
                    .commit();
        }
    }

    @Override
    public void showVerifySignupCode(Bundle extras, int verificationType, LoginData loginData, SignupData signUpData) {
        Log.d(TAG, "showVerifySignupVerificationCodeFragment()");
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("VerifySignupVerificationCodeFragment");
        // Unlike the other show methods, this one always builds a new fragment. Any earlier
        // instance is removed in the same transaction, so only one verification screen carries
        // this tag.
        FragmentTransaction ft = fm.beginTransaction();
        if (f != null) {
            ft.remove(f);
        }
        f = VerifySignupVerificationCodeFragment.newInstance(verificationType, loginData, signUpData, extras);
        ((BaseFragment) f).setPreviousPageTag(getCurrentPageTag());
        ((BaseFragment) f).setSingleInstance(true);
        ft.add(FRAGMENT_ID, f, "VerifySignupVerificationCodeFragment")
                .addToBackStack("VerifySignupVerificationCodeFragment")
                .commit();
    }

    @Override
    public void showGlobalLogin(Bundle extras, boolean removeEmail) {
        Log.d(TAG, "showGlobalLoginFragment()");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment f = fragmentManager.findFragmentByTag("GlobalLoginFragment");
        if (f == null) {
            f = GlobalLoginFragment.newInstance(extras);
            ((BaseFragment) f).setPreviousPageTag(getCurrentPageTag());
            transaction.add(FRAGMENT_ID, f, "GlobalLoginFragment");
            transaction.addToBackStack("GlobalLoginFragment");
            transaction.commit();
        } else {
            navigateToFragment("GlobalLoginFragment");
            if (removeEmail) {
                ((GlobalLoginFragment) f).clearEmailText();
            }
        }
    }

    @Override
    public void showPortalList(Bundle bundle, LoginData loginData, List<PortalAccount> portalAccounts) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("PortalListFragment");
        if (f == null) {
            // The accounts are copied into a new ArrayList before they go to the fragment.
            f = PortalListFragment.newInstance(loginData, new ArrayList<>(portalAccounts), bundle);
            ((BaseFragment) f).setPreviousPageTag(getCurrentPageTag());
            fm.beginTransaction()
                    .add(FRAGMENT_ID, f, "PortalListFragment")
                    .addToBackStack("PortalListFragment")
                    .commit();
        }
    }

    /**
     * A skipped sign-up opens the invalid-user prompt, using the same add-once pattern as
     * onLoginCancelled.
     */
    @Override
    public void onSkip(SignupData data) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("InvalidUserSignupPromptFragment");
        if (f == null) {
            f = InvalidUserSignupPromptFragment.newInstance(data);
            ((BaseFragment) f).setPreviousPageTag(getCurrentPageTag());
            fm.beginTransaction()
                    .add(FRAGMENT_ID, f, "InvalidUserSignupPromptFragment")
                    .addToBackStack("InvalidUserSignupPromptFragment")
                    .commit();
        }
    }

    @Override
    public void showAccountLogin(Bundle extras, String previousPageTag) {
        Log.d(TAG, "showAccountLoginFragment()");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment f = fragmentManager.findFragmentByTag("AccountLoginFragment");
        if (f == null) {
            f = AccountLoginFragment.newInstance(extras);
            ((BaseFragment) f).setPreviousPageTag(previousPageTag);
            transaction.add(FRAGMENT_ID, f, "AccountLoginFragment");
            transaction.addToBackStack("AccountLoginFragment");
            transaction.commitAllowingStateLoss();
        } else {
            navigateToFragment("AccountLoginFragment");
        }
    }

    @Override
    protected boolean isLoginFlowActivity() {
        return true;
    }

    @Override
    public void showInputPortalUrl(Bundle extras, String previousPageTag) {
        Log.d(TAG, "showInputPortalUrlFragment(), previousPageTag={}", previousPageTag);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment f = fragmentManager.findFragmentByTag("InputPortalUrlFragment");
        if (f == null) {
            f = InputPortalUrlFragment.newInstance(extras);
            ((BaseFragment) f).setPreviousPageTag(previousPageTag);
            transaction.add(FRAGMENT_ID, f, "InputPortalUrlFragment");
            transaction.addToBackStack("InputPortalUrlFragment");
            transaction.commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void openUri(Uri uri) {
        LoginKt.showSamlSsoPage(this, uri);
    }

    @Override
    public void showSingleOrgLogin(Bundle extras, String previousPageTag) {
        Log.d(TAG, "showSingleOrgLoginFragment()");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment f = fragmentManager.findFragmentByTag("SingleOrgLoginFragment");
        if (f == null) {
            f = SingleOrgLoginFragment.newInstance(extras);
            ((BaseFragment) f).setPreviousPageTag(previousPageTag);
            transaction.add(FRAGMENT_ID, f, "SingleOrgLoginFragment");
            transaction.addToBackStack("SingleOrgLoginFragment");
            transaction.commitAllowingStateLoss();
        } else {
            navigateToFragment("SingleOrgLoginFragment");
        }
    }

    @Override
    public void forwardActivityResult(int requestCode, int resultCode, Bundle data) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(FRAGMENT_ID);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adds the new-user signup screen once. A repeat call while it exists leaves the stack
     * unchanged.
     */
    public void showNewUserSignupFragment(Bundle extras, SignupData signupData,
                                          String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("NewUserSignupFragment");
        if (f == null) {
            f = NewUserSignupFragment.newInstance(signupData, extras);
            ((BaseFragment) f).setPreviousPageTag(previousPageTag);
            fm.beginTransaction()
                    .add(FRAGMENT_ID, f, "NewUserSignupFragment")
                    .addToBackStack("NewUserSignupFragment")
                    .commit();
        }
    }

    /**
     * The pending-user variant also carries the inviting sender; it uses the same add-once rule.
     */
    public void showPendingUserSignupFragment(Bundle extras, SignupData signinData,
                                              BizGroupMember sender, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("PendingUserSignupFragment");
        if (f == null) {
            f = PendingUserSignupFragment.newInstance(signinData, sender, extras);
            ((BaseFragment) f).setPreviousPageTag(previousPageTag);
            fm.beginTransaction()
                    .add(FRAGMENT_ID, f, "PendingUserSignupFragment")
                    .addToBackStack("PendingUserSignupFragment")
                    .commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws the content behind the system bars, which is why the back-stack listener manages
        // the status-bar icon colour itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.setContentView(R.layout.activity_login);

        if (AndroidUtils.isPhoneLayout(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Registered before any fragment is added, so the first transactions already trigger the
        // status-bar update.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        final Intent i = getIntent();
        // Domain setup runs before any fragment is created, including the unlocking fragment.
        MEPClientInternal.initializeDomain();

        // The unlocking screen is added first, only when the client is not linked, so it lies
        // under whatever page handleIntent shows.
        if (!MEPClient.isLinked()) {
            showUnlockingFragment();
        }

        if (i != null) {
            handleIntent(i);
        }
        // Set only after the initial intent has been handled, and the back callback is registered
        // after that.
        stayOnLoginPage = true;
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    protected void onDestroy() {
        // Cleared only when the activity is really finishing, so a destroy for a configuration
        // change keeps the flag true.
        if (isFinishing()) {
            stayOnLoginPage = false;
        }
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // Replacing the stored intent makes later getIntent() calls, in showUnlockingFragment and
        // handleDeepLinkOnResume, see this intent instead of the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so the delegate does not keep this activity as current while it is in
        // the background; onResume sets it back.
        ApplicationDelegate.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        // Set before the deep-link check so that any listener it triggers already finds this
        // activity registered as current.
        ApplicationDelegate.setCurrentActivity(this);
        handleDeepLinkOnResume(this);
        super.onResume();
    }

    @Override
    public void showVerifyLoginCode(Bundle extras, int verificationType, LoginData loginData, SignupData signUpData) {
        Log.d(TAG, "showVerifyVerificationCodeFragment()");
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("VerifyVerificationCodeFragment");
        FragmentTransaction ft = fm.beginTransaction();
        if (f != null) {
            ft.remove(f);
        }
        // The 200 passed from handleIntent reaches the fragment unchanged as the verification
        // type. Any previous instance is removed in the same transaction, as in
        // showVerifySignupCode.
        f = VerifyCodeFragment.newInstance(verificationType, loginData, signUpData, extras);
        ((BaseFragment) f).setPreviousPageTag(getCurrentPageTag());
        ((BaseFragment) f).setSingleInstance(true);
        ft.add(FRAGMENT_ID, f, "VerifyVerificationCodeFragment")
                .addToBackStack("VerifyVerificationCodeFragment")
                .commit();
    }

    @Override
    public void showConfirmSignup(Bundle extras, SignupData signupData, BizGroupMember sender,
                                  String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("ConfirmSignupFragment");
        if (f == null) {
            f = ConfirmSignupFragment.newInstance(signupData, sender, extras);
            ((BaseFragment) f).setPreviousPageTag(previousPageTag);
            fm.beginTransaction()
                    .add(FRAGMENT_ID, f, "ConfirmSignupFragment")
                    .addToBackStack("ConfirmSignupFragment")
                    .commit();
        }
    }

    @Override
    public void onSignupCompleted(SignupData signupData, BizGroupMember sender) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag("PendingUserSignupPromptFragment");
        if (f == null) {
            f = PendingUserSignupPromptFragment.newInstance(signupData, sender);
            ((BaseFragment) f).setPreviousPageTag(getCurrentPageTag());
            fragmentManager.beginTransaction()
                    .add(FRAGMENT_ID, f, "PendingUserSignupPromptFragment")
                    .addToBackStack("PendingUserSignupPromptFragment")
                    .commit();
        }
    }
}

/*
 * Drives an add-account login screen and falls back to the parent login flow whenever
 * MeetSdkHelper reports no existing accounts. Credentials, SSO tokens and domain checks feed
 * AccountViewModel.addAccount. The add-account observer then either finishes a login made during a
 * meet or asks the view model to switch to the new account. The switch observer stores that
 * account and completes the login. jumpToMain posts at most one pending task from the host intent
 * to run once MainActivity or DashboardActivity is present, launches the account, and finishes the
 * host.
 */
package com.belrazo.mepwl.login;

import android.app.Activity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import app.model.SsoOption;
import com.belrazo.binder.model.entity.UserAccount;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.AppResources;
import dialog.AlertDialogBuilder;
import com.belrazo.binder.ui.meet.MeetSessionManager;
import com.belrazo.binder.ui.util.ActivityAction;
import com.belrazo.binder.ui.util.ActivityDispatcher;
import com.belrazo.binder.ui.util.InputValidator;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.mepsdk.MeetFlowHelper;
import com.belrazo.mepsdk.MeetSdkHelper;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.AccountViewModel;
import com.belrazo.mepsdk.account.AddAccountState;
import com.belrazo.mepsdk.account.LoadingActivity;
import com.belrazo.mepsdk.data.Resource;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.meet.MeetHelper;
import com.belrazo.util.Log;

import core.handler.applink.NetworkUtil;
import state.InstanceStateHelper;

public class AddAccountFragment extends BaseLoginFragment {
    /**
     * Obtained from the host activity in onCreate, so fragments of the same activity share this
     * instance and its LiveData state.
     */
    private AccountViewModel mAccountViewModel;
    /**
     * Set only by the switch observer on success; jumpToMain uses it to choose between
     * LoadingActivity and a plain launch of the main screen.
     */
    private UserAccount mAccount;
    /**
     * Cleared before logging out from the dialog and again when jumpToMain runs outside a meet.
     */
    boolean mIsAccountSwitched;
    /**
     * Handles add-account results. Completion during a meet reports the login straight to the base
     * class; otherwise it chains into switchAccount, whose result arrives at
     * mSwitchAccountObserver. Failure code 1 offers a logout, and every other code shows an error.
     */
    private final Observer<AddAccountState> mAddAccountObserver = state -> {
        if (state != null) {
            Resource.Status status = state.getStatus();
            Log.d("AddAccountFragment", "addAccountObserver: state={}", status);
            if (status == Resource.Status.REQUESTING) {
                showProgress();
            } else if (status == Resource.Status.COMPLETED) {
                hideProgress();
                UserAccount account = state.getData();
                // No account switch happens while a meet is running; the user id and name are
                // reported when the state carries them, and the view model state is cleared
                // afterwards.
                if (MeetSessionManager.isMeetInProgress()) {
                    if (state.hasUserInfo()) {
                        super.onLoginCompleted(state.getUserId(), state.getUserName());
                    } else {
                        super.onLoginFinished(true);
                    }
                    mAccountViewModel.clearState();
                } else {
                    // Outside a meet the new account must become current before the login can
                    // finish.
                    mAccountViewModel.switchAccount(account, false);
                }
            } else if (status == Resource.Status.FAILED) {
                hideProgress();
                int errorCode = state.getErrorCode();
                if (errorCode == 1) {
                    showAlreadyLoggedInDialog();
                } else {
                    // The second argument is true only when phone mode is on and PhoneLoginConfig
                    // is enabled; phone mode with the config disabled passes false. This is the
                    // same rule as isLoggingWithSms in performLogin.
                    showLoginError(errorCode, !mPresenter.isPhoneMode() || !PhoneLoginConfig.isEnabled() ? false : true);
                }
            }
        }
    };
    /**
     * Handles the switch that the add-account observer starts; a failure closes the host without
     * going on to jumpToMain.
     */
    private final Observer<Resource<UserAccount>> mSwitchAccountObserver = resource -> {
        if (resource != null) {
            Resource.Status status = resource.getStatus();
            Log.d("AddAccountFragment", "switchAccountObserver: state={}", status);
            if (status == Resource.Status.REQUESTING) {
                showProgress();
            } else if (status == Resource.Status.COMPLETED) {
                hideProgress();
                mAccount = resource.getData();
                // The switch result holds only the account, so the user id and name come from the
                // add-account LiveData's current value. If that value was cleared or lacks user
                // info, a plain finished login is reported instead.
                AddAccountState addAccountState = mAccountViewModel.getAddAccountLiveData().getValue();
                if (addAccountState != null && addAccountState.hasUserInfo()) {
                    super.onLoginCompleted(addAccountState.getUserId(), addAccountState.getUserName());
                } else {
                    super.onLoginFinished(true);
                }
                mAccountViewModel.clearState();
            } else if (status == Resource.Status.FAILED) {
                hideProgress();
                if (getHostActivity() != null) {
                    // Account switching failed, close the host activity.
                    getHostActivity().setResult(Activity.RESULT_OK, null);
                    getHostActivity().finish();
                }
            }
        }
    };


    /**
     * Strings are stored only when non-empty, and bundles and the option only when non-null, so
     * the fragment sees absent keys rather than empty values. session_expired is always stored and
     * is read back in onViewCreated.
     */
    public static AddAccountFragment newInstance(String domain, String email, String phone,
             Bundle appLink, Bundle meetingBuundle, boolean sessionExpired, SsoOption ssoOption,
             String orgId) {
        AddAccountFragment fragment = new AddAccountFragment();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            Log.d("AddAccountFragment", "newInstance: domain not empty");
            bundle.putString("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            bundle.putString("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            bundle.putString("phone", phone);
        }
        if (appLink != null) {
            bundle.putBundle("app_link", appLink);
        }
        if (meetingBuundle != null) {
            bundle.putBundle("meeting_link_bundle", meetingBuundle);
        }
        bundle.putBoolean("session_expired", sessionExpired);
        if (ssoOption != null) {
            bundle.putParcelable("sso_option", ssoOption);
        }
        if (!TextUtils.isEmpty(orgId)) {
            bundle.putString("org_id", orgId);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Log Out calls the presenter's logout for the current domain with a LogoutCallback bound to
     * this fragment and does nothing if there is no presenter; Cancel only dismisses.
     */
    private void showAlreadyLoggedInDialog() {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getContext());
        alertDialogBuilder.setTitle(R.string.You_are_already_logged_in).
                setMessage(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account).
                setPositiveButton(R.string.Log_Out, (dialog, which) -> {
                    if (this.mPresenter != null) {
                        mIsAccountSwitched = false;
                        this.mPresenter.logout(getDomain(), new LogoutCallback(this));
                    }
                }).
                setNegativeButton(R.string.Cancel, null);
        AlertDialog dialog = alertDialogBuilder.show();
        // setForceDarkAllowed exists only from API level 29 (Q), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).
                    setForceDarkAllowed(false);
        }
    }

    @Override
    public void checkDomainSuccess() {
        Log.d("AddAccountFragment", "checkDomainSuccess: ");
        // A set org id skips the canAddAccount check entirely; without one, a domain the view
        // model refuses leads to the logout dialog instead of the base flow.
        if (!TextUtils.isEmpty(mOrgId) || mAccountViewModel.canAddAccount(getDomain())) {
            super.checkDomainSuccess();
        } else {
            showAlreadyLoggedInDialog();
        }
    }

    /**
     * With accounts present, loginFrom 200 goes through loginWithToken and 300 adds the account
     * with a true flag. 100 and any unknown value add it with false.
     */
    @Override
    public void authSuccess(String clientId, String accessToken, int loginFrom) {
        if (!MeetSdkHelper.hasAccounts()) {
            Log.d("AddAccountFragment", "authSuccess: no accounts, use legacy login flow.");
            super.authSuccess(clientId, accessToken, loginFrom);
            return;
        }

        if (!ViewUtils.checkPrerequisites(getContext(), () -> authSuccess(clientId, accessToken, loginFrom))) {
            // not ready yet; the callback reruns this call
            return;
        }

        // Set before dispatch so the base class treats the following results as part of an active
        // login.
        mIsLoggingIn = true;
        switch (loginFrom) {
            case 200:
                // clientId lands in the orgId parameter and accessToken in idp, so with accounts
                // this becomes addAccountWithToken(domain, clientId, accessToken).
                loginWithToken(clientId, null, accessToken);
                break;
            case 300:
                mAccountViewModel.addAccount(getDomain(), clientId, accessToken, true);
                break;
            case 100:
            default:
                mAccountViewModel.addAccount(getDomain(), clientId, accessToken, false);
                break;
        }
    }

    /**
     * In a meet only RESULT_OK is set. Otherwise the pending task is picked in priority order:
     * next_task_intent, next_task_uri, app_link, then the meeting bundle. It is posted to
     * ActivityDispatcher to run in MainActivity or DashboardActivity, and then the account or the
     * main screen is launched.
     */
    @Override
    public void jumpToMain() {
        Activity parentActivity = getHostActivity();
        Log.d("AddAccountFragment", "jumpToMain: mAccount={}, parentActivity={}", mAccount,
                parentActivity);
        if (MeetSessionManager.isMeetInProgress()) {
            Log.d("AddAccountFragment", "jumpToMain: meet in progress");
            if (parentActivity != null) {
                parentActivity.setResult(Activity.RESULT_OK, null);
            }
        } else {
            mIsAccountSwitched = false;

            // check the next task intent
            Intent intent = parentActivity != null ? parentActivity.getIntent() : null;
            // A meeting bundle in the host intent replaces the one held by the fragment, but it is
            // used only when none of the three higher-priority extras is present.
            if (intent != null && intent.hasExtra("meeting_link_bundle")) {
                mMeetingBundle = intent.getBundleExtra("meeting_link_bundle");
            }

            Log.d("AddAccountFragment", "jumpToMain: intent={}", intent);
            if (intent != null && intent.hasExtra("next_task_intent")) {
                Intent nextTaskIntent = intent.getParcelableExtra("next_task_intent");
                Log.d("AddAccountFragment", "jumpToMain: will execute next intent");
                ActivityDispatcher.getInstance().post(new ActivityAction() {
                    @Override
                    public boolean matches(Activity activity) {
                        return activity instanceof MainActivity || activity instanceof DashboardActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        Log.d("AddAccountFragment", "run: activity={}, nextIntent={}", activity
                                , nextTaskIntent);
                        activity.startActivity(nextTaskIntent);
                    }
                });
            } else if (intent != null && intent.hasExtra("next_task_uri")) {
                // The URI is routed through MoxoSchemeActivity as an ACTION_VIEW intent without
                // animation once a matching activity exists.
                Uri nextTaskUri = intent.getParcelableExtra("next_task_uri");
                ActivityDispatcher.getInstance().post(new ActivityAction() {
                    @Override
                    public boolean matches(Activity activity) {
                        return activity instanceof MainActivity || activity instanceof DashboardActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        Intent intent1 = MoxoSchemeActivity.createIntent(activity, nextTaskUri, false);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent1.setAction(Intent.ACTION_VIEW);
                        activity.startActivity(intent1);
                    }
                });
            } else if (intent != null && intent.hasExtra("app_link")) {
                Bundle linkBundle = intent.getBundleExtra("app_link");
                ActivityDispatcher.getInstance().post(new ActivityAction() {
                    @Override
                    public boolean matches(Activity activity) {
                        return activity instanceof MainActivity || activity instanceof DashboardActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        NetworkUtil.handleAppLink(linkBundle);
                    }
                });
            } else if (mMeetingBundle != null) {
                // Works on a copy so that adding show_meeting_details leaves the stored bundle
                // untouched. The field is nulled so a later call does not show the details a
                // second time.
                Bundle meetingBundle = new Bundle();
                meetingBundle.putAll(mMeetingBundle);
                meetingBundle.putBoolean("show_meeting_details", true);
                mMeetingBundle = null;
                ActivityDispatcher.getInstance().post(new ActivityAction() {
                    @Override
                    public boolean matches(Activity activity) {
                        return activity instanceof MainActivity || activity instanceof DashboardActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        MeetHelper.showMeetDetails(activity, meetingBundle);
                    }
                });
            }

            // check current account
            if (mAccount != null) {
                // The pending task is cleared before LoadingActivity receives the account. The
                // application context stands in when there is no host activity, so the launch
                // still happens.
                mAccount.setPendingTask(null);
                LoadingActivity.start(parentActivity != null ? parentActivity : AppResources.getAppContext(),
                        mAccount);
            } else {
                MeetFlowHelper.launchMain(parentActivity != null ? parentActivity : AppResources.getAppContext());
            }
        }
        // Runs in both branches, so during a meet the host closes right after its result is set.
        if (parentActivity != null) {
            parentActivity.finish();
        }
    }

    @Override
    public boolean isLoginAllowed() {
        return super.isLoginAllowed();
    }

    /**
     * Ignores resultCode and result and always shows error 3000 with the SMS flag off.
     */
    @Override
    public void onLoginError(int resultCode, String result) {
        super.showLoginError(3000, false);
    }

    /**
     * After notifying the presenter, looks for a stored account for the domain. If one exists, its
     * status is queried asynchronously, and query errors go to onLoginError.
     */
    @Override
    protected void performContinue() {
        if (!ViewUtils.checkPrerequisites(getContext(), () -> performContinue())) {
            // not ready yet; the callback reruns this call
            return;
        }

        if (this.mPresenter != null) {
            this.mPresenter.onContinue(getDomain());
        }

        final UserAccount account = AccountManager.getInstance().findAccount(getDomain());
        Log.d("AddAccountFragment", "performContinue: acct={}", account);
        if (account != null) {
            AccountManager.getInstance().queryAccountStatus(getDomain(), new ResultCallback<UserAccount>() {
                @Override
                public void onCompleted(UserAccount acct) {
                    Log.d("AddAccountFragment", "queryAccountStatus(), account={}, state={}",
                            acct, (acct != null ? acct.getState() : null));
                    if (acct != null && acct.getState() == UserAccount.State.LOGGED_OUT) {
                        // Proceed with the login workflow.
                        AddAccountFragment.super.checkDomainSuccess();
                    } else {
                        // Any other state, including a null account from the query, takes the
                        // normal continue path.
                        AddAccountFragment.super.performContinue();
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    onLoginError(errorCode, msg);
                }
            });
        } else {
            super.performContinue();
        }
    }

    /**
     * Uses the legacy flow when no accounts exist. Otherwise it checks the domain, then adds the
     * account by E.164 phone number in SMS mode or by the typed account name, with the password in
     * both cases.
     */
    @Override
    protected void performLogin() {
        if (!MeetSdkHelper.hasAccounts()) {
            Log.d("AddAccountFragment", "performLogin: no accounts, use legacy login flow.");
            super.performLogin();
            return;
        }

        if (!ViewUtils.checkPrerequisites(getContext(), () -> performLogin())) {
            // not ready yet; the callback reruns this call
            return;
        }

        // hide keyboard
        ViewUtils.hideSoftKeyboard(getHostActivity(), getView());
        String domain = getDomain();
        boolean isLoggingWithSms = mPresenter.isPhoneMode() && PhoneLoginConfig.isEnabled();
        // An empty domain passes this check; a non-empty one must match Patterns.WEB_URL, so a
        // value such as "my domain" with a space shows error 3000.
        if (!TextUtils.isEmpty(domain) && !Patterns.WEB_URL.matcher(domain).matches()) {
            showLoginError(3000, isLoggingWithSms);
            return;
        }

        String pwd = mPasswordEdit.getText().toString();
        if (isLoggingWithSms) {
            String e164Number = mPhoneEdit.getE164Number();
            mAccountViewModel.addAccount(domain, e164Number, pwd, true);
        } else {
            String account = mAccountEdit.getText().toString();
            if (!TextUtils.isEmpty(account)) {
                account = account.replaceAll(" ", "");
            }
            // An invalid account shows error 1234 and stops before the view model is called.
            if (!InputValidator.isValidAccount(account)) {
                showLoginError(1234, false);
                return;
            }
            mAccountViewModel.addAccount(domain, account, pwd, false);
        }
    }

    @Override
    protected void loginWithToken(String orgId, String samlResponse, String idp) {
        if (!MeetSdkHelper.hasAccounts()) {
            super.loginWithToken(orgId, samlResponse, idp);
        } else {
            // The accounts branch passes orgId and idp but drops samlResponse.
            mAccountViewModel.addAccountWithToken(getDomain(), orgId, idp);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("AddAccountFragment", "onCreate: ");
        // The view model must exist before the observers are attached in onStart.
        mAccountViewModel = ViewModelProviders.of(getHostActivity()).get(AccountViewModel.class);
        InstanceStateHelper.restore(this, bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        InstanceStateHelper.save(this, bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observers are attached on start and detached on stop, so results are handled only
        // while the fragment is started.
        mAccountViewModel.getAddAccountLiveData().observe(this, mAddAccountObserver);
        mAccountViewModel.getSwitchAccountLiveData().observe(this, mSwitchAccountObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // removeObservers(this) drops every observer bound to this fragment as lifecycle owner,
        // not just the two added in onStart.
        mAccountViewModel.getAddAccountLiveData().removeObservers(this);
        mAccountViewModel.getSwitchAccountLiveData().removeObservers(this);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        boolean isSessionExpired = false;
        Bundle args = getArguments();
        if(args != null) {
            isSessionExpired = args.getBoolean("session_expired");
        }
        // Reauthentication starts only when the fragment was created for an expired session and
        // the auth helper can reauthenticate for mOrgId; this fragment receives its callbacks.
        if(mAuthHelper != null && isSessionExpired && mAuthHelper.canReauthenticate(mOrgId)) {
            mAuthHelper.reauthenticate(getHostActivity(), mOrgId, this);
        }
    }
}

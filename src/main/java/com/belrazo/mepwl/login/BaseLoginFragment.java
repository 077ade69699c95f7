package com.belrazo.mepwl.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.account.AccountOperationState;
import com.belrazo.mepsdk.account.MultiAccountViewModel;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.biometric.FingerprintHelper;
import app.chatdata.Resource;
import app.chatdata.TodoDetailState;
import app.chatdata.TodoListState;
import app.common.ActionTypes;
import app.core2.ApplicationDelegate;
import app.image.ViewModelFactory;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.model.AccountEntity;
import app.model.BizGroupMember;
import app.mvp.BaseFragment;
import app.signup.SignupData;
import dialog.AlertDialogBuilder;

/**
 * Base of the login and sign-up pages. It holds the page's LoginData, runs the login request that
 * matches its login type through LoginViewModel, and turns the view model's results into the hooks
 * that the pages override (errors, verification code sent, account switched...). A completed login
 * opens the main window.
 */
public abstract class BaseLoginFragment extends BaseFragment implements LoginUriListener {
    private static final String TAG = "BaseLoginFragment";

    private final LoginData loginData = new LoginData(100);
    private LoginViewModel loginViewModel;
    private MultiAccountViewModel sdkAccountViewModel;
    protected FingerprintHelper biometricPromptHelper;
    /**
     * The last login request, kept so an error dialog can offer to send it again.
     */
    private Runnable currentRequest;
    private boolean loginByBiometric;
    /**
     * Set once a login has been handed on to the main window, so a second report of the same
     * result does not open it twice; every new request clears it.
     */
    private boolean loginCompleted;
    private boolean rememberDevice = true;

    public String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * The org domain the page logs in to: the "domain" argument, else the one in loginData.
     */
    protected String getDomain() {
        Bundle args = getArguments();
        String domain = args != null ? args.getString("domain") : null;
        return TextUtils.isEmpty(domain) ? loginData.getDomain() : domain;
    }

    public LoginData getLoginData() {
        return loginData;
    }

    public LoginViewModel getLoginViewModel() {
        if (loginViewModel == null) {
            loginViewModel = new ViewModelProvider(this, new LoginViewModelFactory()).get(LoginViewModel.class);
        }
        return loginViewModel;
    }

    public MultiAccountViewModel getSdkAccountViewModel() {
        if (sdkAccountViewModel == null) {
            sdkAccountViewModel = new ViewModelProvider(requireActivity(),
                    ViewModelFactory.Companion.getOrCreateInstance(requireActivity().getApplication()))
                    .get(MultiAccountViewModel.class);
        }
        return sdkAccountViewModel;
    }

    /**
     * The app's own portal host ("app" plus the app domain), used to look up the orgs of a user
     * before any org is chosen.
     */
    protected String getAppDomainPrefix() {
        return "app" + getString(R.string.app_domain);
    }

    public static boolean isAppDomainEnabled() {
        return !TextUtils.isEmpty(ApplicationDelegate.getContext().getString(R.string.app_domain));
    }

    /**
     * True while the login in progress was started from the fingerprint prompt.
     */
    protected boolean isLoginByBiometric() {
        return loginByBiometric;
    }

    protected Runnable getCurrentRequest() {
        return currentRequest;
    }

    protected void clearCurrentRequest() {
        currentRequest = null;
    }

    protected LifecycleOwner getBindingLifecycleOwner() {
        return getViewLifecycleOwner();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        biometricPromptHelper = new FingerprintHelper(requireActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindObservers();
    }

    /**
     * Observes the login results for as long as getBindingLifecycleOwner() lives.
     */
    protected void bindObservers() {
        LifecycleOwner owner = getBindingLifecycleOwner();
        LoginViewModel vm = getLoginViewModel();
        vm.getLoginResult().observe(owner, result -> {
            if (result == null) {
                return;
            }
            switch (result.getStatus()) {
                case REQUESTING:
                    showSignInLoading();
                    break;
                case COMPLETED:
                    dismissLoading();
                    onLoginCompleted(result.getData(), loginData);
                    break;
                case FAILED:
                    dismissLoading();
                    if (result.getCode() == 2087) {
                        promptSecondFactor(result.getMessage());
                    } else {
                        showLoginError2(loginData.getNextStep(), result.getCode());
                    }
                    break;
                default:
                    dismissLoading();
                    break;
            }
        });
        vm.getVerificationCodeResult().observe(owner, state -> {
            if (state == null) {
                return;
            }
            switch (state.getStatus()) {
                case REQUESTING:
                    showLoadingDialog();
                    break;
                case COMPLETED:
                    dismissLoading();
                    onLoginStateChanged(loginData, state);
                    break;
                case FAILED:
                    dismissLoading();
                    onLoginError(state.getCode());
                    break;
                default:
                    dismissLoading();
                    break;
            }
        });
        vm.getLoginAccountsResult().observe(owner, state -> {
            if (state == null) {
                return;
            }
            switch (state.getStatus()) {
                case REQUESTING:
                    showLoadingDialog();
                    break;
                case COMPLETED:
                    dismissLoading();
                    onLoginCompleted(null, loginData);
                    break;
                case FAILED:
                    dismissLoading();
                    onDomainsFound(new ArrayList<>(state.getValidators().keySet()), state.getCode());
                    break;
                default:
                    dismissLoading();
                    break;
            }
        });
        vm.getAccountListResult().observe(owner, result -> {
            if (result == null) {
                return;
            }
            if (result.getStatus() == Resource.ResourceStatus.REQUESTING) {
                showLoadingDialog();
            } else {
                dismissLoading();
                if (result.getStatus() == Resource.ResourceStatus.COMPLETED) {
                    onLogoutAccountsSuccess(result.getData());
                }
            }
        });
        getSdkAccountViewModel().getRemovalLiveData().observe(owner, state -> {
            if (state != null) {
                onAccountOperationState(state, state.getAccount());
            }
        });
    }

    /**
     * Sends the login request that matches loginData's type: 100 password (email or phone), 300
     * access token, 400 one-time code, 500 Google and 600 Apple ID token.
     */
    protected void performLogin(LoginData data) {
        final LoginData request = data;
        currentRequest = () -> performLogin(request);
        loginCompleted = false;
        String domain = request.getDomain();
        Log.d(getLogTag(), "performLogin(), domain={}, loginType={}", domain, request.getLoginType());
        LoginViewModel vm = getLoginViewModel();
        switch (request.getLoginType()) {
            case 100:
                if (!TextUtils.isEmpty(request.getPhone())) {
                    vm.loginWithPhoneNumber(domain, request.getPhone(), request.getRegion(),
                            requireContext().getPackageName(), null, rememberDevice,
                            request.getVerificationCode(), request.getCountryCode());
                } else {
                    vm.loginWithEmail(domain, request.getEmail(), request.getRegion(),
                            requireContext().getPackageName(), null, rememberDevice,
                            request.getVerificationCode(), request.getCountryCode());
                }
                break;
            case 300:
                // A login link's user token comes in ssoUrl (OrgJoinLinkHandler), the others' in accessToken.
                vm.loginWithAccessToken(domain, TextUtils.isEmpty(request.getAccessToken()) ? request.getSsoUrl() : request.getAccessToken());
                break;
            case 400:
                vm.loginWithVerificationCode(domain, request.getEmail(), request.getPhone(),
                        request.getVerificationCode());
                break;
            case 500:
                vm.loginWithGoogleJwt(domain, request.getPasscode());
                break;
            case 600:
                vm.loginWithAppleJwt(domain, request.getSessionKey());
                break;
            default:
                Log.w(getLogTag(), "performLogin(), unknown login type {}", request.getLoginType());
                break;
        }
    }

    /**
     * Returns true when a login to the domain may start now. A linked single-org client must log
     * out of its current org first: the user is asked, and the listener hears the answer.
     */
    protected boolean checkDomainBeforeLogin(String domain, DialogInterface.OnClickListener listener) {
        if (!MEPClient.isLinked() || AndroidUtils.isMultiOrgMode(requireContext())
                || TextUtils.equals(domain, ApplicationDelegate.getInstance().getDomain())) {
            return true;
        }
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.warning)
                .setMessage(R.string.log_out_before_another_org)
                .setPositiveButton(R.string.OK, listener)
                .setCancelable(false)
                .show();
        return false;
    }

    /**
     * The one-time code of loginData (kept in companyName by the code page) was accepted for this
     * member: log in with it, or add the org as another account when the app is already linked.
     */
    protected void verifyMemberBeforeLoginOrAddAccount(BizGroupMember member, LoginData data) {
        verifyMemberBeforeLoginOrAddAccount(member, data, rememberDevice);
    }

    /**
     * trustDevice: the user said this is their own device, so it is remembered for the next login.
     */
    protected void verifyMemberBeforeLoginOrAddAccount(BizGroupMember member, LoginData data, boolean trustDevice) {
        if (member == null || member.isDisabled()) {
            showLoginError2(data.getNextStep(), 2081);
            return;
        }
        rememberDevice = trustDevice;
        if (TextUtils.isEmpty(data.getVerificationCode())) {
            data.setVerificationCode(data.getCompanyName());
        }
        if (MEPClient.isLinked() && data.getLoginType() != 100) {
            getLoginViewModel().loginAccounts(Collections.singletonList(data.getDomain()), data);
        } else {
            performLogin(data);
        }
    }

    /**
     * The login went through: any pending task is queued and the main window opens.
     */
    protected void onLoginCompleted(Object result, LoginData data) {
        if (loginCompleted) {
            return;
        }
        loginCompleted = true;
        clearCurrentRequest();
        Log.i(getLogTag(), "onLoginCompleted(), domain={}", data.getDomain());
        showMainPage(false, true, result);
    }

    protected void showMainPage(boolean refresh, boolean finishOthers, Object account) {
        LoginKt.resumePendingNavigation(getArguments());
        Activity activity = getHostActivity();
        MEPClientInternal.openMainWindowWithOptions(activity, refresh, finishOthers);
        if (finishOthers && activity != null) {
            activity.finish();
        }
    }

    /**
     * The sign-up page for a new user (groupMember null) or for a pending member.
     */
    protected void navigateToSignup(SignupData signupData, BizGroupMember groupMember) {
        Activity activity = getHostActivity();
        if (activity instanceof LoginHost) {
            ((LoginHost) activity).showConfirmSignup(getArguments(), signupData, groupMember, getPageTag());
        }
    }

    /**
     * Where the identity provider sends the browser back to: this app's scheme with
     * action=login and the service used.
     */
    protected Uri buildSocialLoginUri(int loginType) {
        String service = loginType == 500 ? "google" : loginType == 600 ? "apple" : "";
        String host = isAppDomainEnabled() ? getAppDomainPrefix() : getDomain();
        String target = MEPClientInternal.getCustomUrlScheme() + "://" + host + "?action=login&service=" + service;
        return Uri.parse("https://auth.sso.example/oauth2/authorize").buildUpon()
                .appendPath(service)
                .appendQueryParameter("client", "android")
                .appendQueryParameter("target", target)
                .build();
    }

    /**
     * The SAML login page of an org's identity provider; the org redirects back to this app's
     * scheme with action=login and an access token.
     */
    protected Uri buildSsoLoginUri(String domain, String orgId, String idpId, Uri taskUri) {
        Uri.Builder builder = Uri.parse("https://" + domain + "/sso/login").buildUpon();
        if (!TextUtils.isEmpty(orgId)) {
            builder.appendQueryParameter("orgid", orgId);
        }
        if (!TextUtils.isEmpty(idpId)) {
            builder.appendQueryParameter("idpid", idpId);
        }
        builder.appendQueryParameter("target", buildLoginTarget(domain, taskUri));
        return builder.build();
    }

    private static String buildLoginTarget(String domain, Uri taskUri) {
        Uri.Builder target = Uri.parse(MEPClientInternal.getCustomUrlScheme() + "://" + domain).buildUpon()
                .appendQueryParameter("action", "login");
        if (taskUri != null) {
            target.appendQueryParameter("task", taskUri.toString());
        }
        return target.build().toString();
    }

    @Override
    public void handleLoginUri(Uri uri) {
        onSsoLoginResult(uri);
    }

    /**
     * A login URI from the browser: an SSO access token, or a Google or Apple ID token. Without
     * an org yet, the orgs of the ID token's user are looked up first.
     */
    public void onSsoLoginResult(Uri uri) {
        Uri decoded = Uri.parse(Uri.decode(uri.toString()));
        Log.d(getLogTag(), "onSsoLoginResult(), host={}", decoded.getHost());
        String accessToken = decoded.getQueryParameter("access_token");
        if (!TextUtils.isEmpty(accessToken)) {
            loginData.setLoginType(300);
            loginData.setDomain(decoded.getHost());
            loginData.setAccessToken(accessToken);
            performLogin(loginData);
            return;
        }
        if (!"true".equalsIgnoreCase(decoded.getQueryParameter("success"))) {
            return;
        }
        String result = decoded.getQueryParameter("result");
        if (result == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(result).optJSONObject("data");
            if (data == null) {
                return;
            }
            String token = data.optString("id_token");
            String email = new JSONObject(ActionTypes.decodePayload(token)).optString("email");
            boolean google = "google".equals(decoded.getQueryParameter("service"));
            loginData.setLoginType(google ? 500 : 600);
            loginData.setEmail(email);
            if (google) {
                loginData.setPasscode(token);
            } else {
                loginData.setSessionKey(token);
            }
            if (TextUtils.isEmpty(loginData.getDomain())) {
                if (google) {
                    getLoginViewModel().lookupOrgsByGoogleJwt(getAppDomainPrefix(), token, null);
                } else {
                    getLoginViewModel().lookupOrgsByAppleJwt(getAppDomainPrefix(), token, null);
                }
            } else {
                performLogin(loginData);
            }
        } catch (Exception e) {
            Log.w(getLogTag(), "onSsoLoginResult(), invalid result", e);
        }
    }

    protected void showSignInLoading() {
        showLoadingDialog();
    }

    protected void showLoadingDialog() {
        if (isAdded()) {
            ProgressHudManager.showSpinner(getActivity());
        }
    }

    protected void dismissLoading() {
        ProgressHudManager.dismissIfOwner(getContext());
    }

    /**
     * A verification code was sent for loginData.
     */
    protected void onLoginStateChanged(LoginData loginData, TodoDetailState<Void> dataState) {
    }

    /**
     * Asking for a verification code failed.
     */
    protected void onLoginError(int errorCode) {
        showLoginError2(loginData.getNextStep(), errorCode);
    }

    /**
     * An account of this device was logged out, deleted or switched away from.
     */
    protected void onAccountOperationState(AccountOperationState operationState, AccountEntity account) {
    }

    protected void onTwoFactorPrompt(LoginData loginData, String loginId, String email, String phone) {
    }

    /**
     * The server wants a second factor for this login (error 2087, whose payload twoFactorHandler
     * passes on as the message): it names the user and the email and phone number a code can go to.
     */
    private void promptSecondFactor(String error) {
        try {
            JSONObject e = new JSONObject(error);
            onTwoFactorPrompt(loginData, e.optString("user_id"), e.optString("email", null),
                    e.optString("phone_number", null));
        } catch (JSONException ex) {
            showLoginError2(loginData.getNextStep(), 2087);
        }
    }

    /**
     * Some of the domains to log in to already have an account on this device (errorCode 1).
     */
    protected void onDomainsFound(List<String> domains, int errorCode) {
        showLoginError2(loginData.getNextStep(), errorCode);
    }

    protected void onLogoutAccountsSuccess(List<AccountEntity> accountList) {
    }

    public void showLoginError2(int accountType, int errorCode) {
        Log.w(getLogTag(), "showLoginError2(), accountType={}, errorCode={}", accountType, errorCode);
        if (!isAdded()) {
            return;
        }
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.failed_login)
                .setMessage(R.string.login_error_default_message)
                .setPositiveButton(R.string.OK, null)
                .show();
        clearCurrentRequest();
    }

    /**
     * Answers the fingerprint prompt: the credentials stored for the domain log the user in.
     */
    protected class LoginResultCallback implements FingerprintHelper.FingerprintCallback {
        private final boolean loginOnSuccess;
        private final boolean showError;
        private final Runnable onFailure;

        public LoginResultCallback(boolean loginOnSuccess, boolean showError, Runnable onFailure) {
            this.loginOnSuccess = loginOnSuccess;
            this.showError = showError;
            this.onFailure = onFailure;
        }

        @Override
        public void onSuccess(String domain, String email, String password, int fallbackType) {
            if (!loginOnSuccess) {
                return;
            }
            loginByBiometric = true;
            loginData.setLoginType(100);
            loginData.setDomain(domain);
            if (email != null && email.startsWith("+")) {
                loginData.setPhone(email);
                loginData.setEmail(null);
            } else {
                loginData.setEmail(email);
                loginData.setPhone(null);
            }
            loginData.setRegion(password);
            performLogin(loginData);
        }

        @Override
        public void onFailure() {
            loginByBiometric = false;
            if (showError) {
                showLoginError2(loginData.getNextStep(), 401);
            }
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }
}

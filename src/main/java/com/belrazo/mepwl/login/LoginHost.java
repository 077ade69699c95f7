package com.belrazo.mepwl.login;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import app.model.BizGroupMember;
import app.model2.PortalAccount;
import app.signup.SignupData;

/**
 * The activity that hosts the login and sign-up pages (OnBoardingActivity). The pages ask it to
 * show the next page; previousPageTag is the back-stack name that back returns to.
 */
public interface LoginHost {

    void showAccountLogin(Bundle extras, String previousPageTag);

    void showSingleOrgLogin(Bundle extras, String previousPageTag);

    void showSamlSsoLogin(Bundle extras, String previousPageTag);

    void showInputPortalUrl(Bundle extras, String previousPageTag);

    void showGlobalLogin(Bundle extras, boolean removeEmail);

    void showPortalList(Bundle bundle, LoginData loginData, List<PortalAccount> portalAccounts);

    void showVerifyLoginCode(Bundle extras, int verificationType, LoginData loginData, SignupData signUpData);

    void showVerifySignupCode(Bundle extras, int verificationType, LoginData loginData, SignupData signUpData);

    void showConfirmSignup(Bundle extras, SignupData signupData, BizGroupMember sender, String previousPageTag);

    void onSignupCompleted(SignupData signupData, BizGroupMember sender);

    void onLoginCancelled(SignupData data);

    void onSkip(SignupData data);

    void openUri(Uri uri);

    void forwardActivityResult(int requestCode, int resultCode, Bundle data);
}

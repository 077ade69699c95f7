package app.account;

import app.model.BizGroupMember;
import app.mvp.MxView;

import java.util.List;

/**
 * Screen callbacks driven by sign-up: switching input steps, region and contact pickers, a retry
 * delay in seconds, terms, email suggestions, success and a route to login.
 */
public interface SignUpView extends MxView {
    void showRegionPicker();
    void showEmailInput();
    void showPhoneInput();
    void showPasswordInput();
    void showRetryDelay(int seconds);
    void showSignUpSuccess();
    void showNextStep();
    void showTermsDialog();
    void showSuggestions(List<String> emails);
    void showContactPicker(String email, BizGroupMember bizGroupMember);
    void showLoginScreen();
}

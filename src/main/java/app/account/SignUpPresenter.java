package app.account;

import app.mvp.Presenter;

/**
 * Contract for the sign-up presenter: terms acceptance, submitting name with email or phone,
 * verifying the code, checking account availability, and error handling.
 */
public interface SignUpPresenter extends Presenter<SignUpView, Void> {
    boolean hasAcceptedTerms();
    void signUp(String firstName, String lastName, String email, String countryCode, String phoneNumber);
    void submitVerificationCode(String account, String password, String verificationCode);
    void checkAccountAvailable(String account);
    void handleSignUpError(int errorCode);
}

/*
 * Contract for the forgot-password presenter: it exposes the account settings, the organization's
 * phone sign-up flags, and a request that sends a reset verification code.
 */
package app.account;

import app.mvp.Presenter;
import app.model.UserEntity;

public interface ForgotPasswordPresenter extends Presenter<ForgotPasswordView, Void> {
    UserEntity getAccountConfig();
    boolean isPhoneSignUpPrimary();
    boolean isPhoneNumberSignUpEnabled();
    void fetchVerificationCode(String email, String phoneNumber);
}

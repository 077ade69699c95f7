package app.account;

import app.mvp.Presenter;

/**
 * Contract for the reset-password presenter: server validation, the password rule lookup, and
 * resetting the password by verification code or by link token.
 */
public interface ResetPasswordPresenter extends Presenter<ResetPasswordView, Void> {
    void validateServerAddress(String origin);
    void resetPasswordByCode(String countryCode, String account, boolean useSms, String verificationCode, String newPassword);
    void getPasswordRule(String account);
    void resetPasswordByToken(String token, String code, String newPassword);
}

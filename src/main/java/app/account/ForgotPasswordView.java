package app.account;

import app.mvp.MxView;

/**
 * Screen that shows where a reset code went, or why sending it failed.
 */
public interface ForgotPasswordView extends MxView {
    /**
     * isPhoneNum tells whether contact is a phone number or an email address.
     */
    void showVerificationCode(String contact, boolean isPhoneNum);
    void showVerificationError(int code);
}

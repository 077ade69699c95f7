/*
 * Presenter contract for the edit screen: request a verification code, then submit the new value.
 */
package app.profile;

import app.mvp.Presenter;

public interface EditEmailPresenter extends Presenter<EditEmailView, Void> {

    void fetchVerificationCode(String email, String phone);

    void updateEmail(String email, String verificationKey);

    void updateEmailWithPassword(String email, String verificationKey);
}

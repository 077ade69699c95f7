/*
 * Presenter contract for the reset form: one call that starts a reset request.
 */
package app.forgotpassword;

import app.mvp.Presenter;

public interface ForgotPasswordPresenter extends Presenter<ForgotPasswordView, Void> {
    void requestPasswordReset(String domain, String username, String firstName, String lastName);
}

/*
 * Callbacks the reset presenter uses: loading on and off, success, and an error dialog.
 */
package app.forgotpassword;

import app.mvp.MxView;

public interface ForgotPasswordView extends MxView {
    void showErrorDialog();

    void showResetSuccess();

    void hideLoading();

    void showLoading();
}

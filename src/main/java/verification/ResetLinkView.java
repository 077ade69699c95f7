/*
 * Callbacks through which the presenter reports a sent code, the domain's phone settings, or an
 * error.
 */
package verification;

import app.mvp.MxView;

interface ResetLinkView extends MxView {

    void onVerificationCodeSent(String domain, String account, boolean isPhoneNumber);

    void updateSwitch(boolean isPhoneNumbersSupport, boolean isPhonePrimary);

    void showError(int errorCode, String error);
}

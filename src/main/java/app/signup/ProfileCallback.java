/*
 * Finishes the leave-account flow that starts when the fragment unlinks the client. On success it
 * opens onboarding for the fragment's current domain with the captured phone, email and QR token.
 * On failure it shows the fragment's generic error alert.
 */
package app.signup;

import app.events3.Callback;
import app.model.OrgConfig;

import com.belrazo.mepwl.integration.MoxoSchemeActivity;

class ProfileCallback implements Callback<Void> {

    final SignUpFragment fragment;
    final OrgConfig config;
    final String phoneNumber;
    final String email;
    final String qrToken;

    ProfileCallback(SignUpFragment fragment, OrgConfig config, String phoneNumber, String email, String qrToken) {
        this.fragment = fragment;
        this.config = config;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.qrToken = qrToken;
    }

    @Override
    public void onSuccess(Void aVoid) {
        SignUpFragment fragment = this.fragment;
        MoxoSchemeActivity.navigateToOnBoarding(fragment.domain, config, phoneNumber, email, qrToken);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        fragment.showError();
    }
}

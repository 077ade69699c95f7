/*
 * Continues sign-up after a stored account has been logged out, using the domain, org config,
 * phone, email and QR token captured when the switch was confirmed. When another account was
 * removed, both removal callbacks call navigateWithPendingData with a final false. When no account
 * is left, it goes to onboarding instead. On an error, the fragment shows its generic alert.
 */
package app.signup;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;

import app.model.AccountEntity;
import app.model.OrgConfig;

class AccountCallback implements AccountManager.AccountSwitchListener {

    /**
     * Only the fragment's domain field is read, and only when a callback fires, so the navigation
     * uses whatever domain the fragment holds at that moment.
     */
    final SignUpFragment fragment;
    final OrgConfig config;
    final String phoneNumber;
    final String email;
    final String qrToken;

    AccountCallback(SignUpFragment fragment, OrgConfig config, String phoneNumber, String email, String qrToken) {
        this.fragment = fragment;
        this.config = config;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.qrToken = qrToken;
    }

    @Override
    public void onLoggedOut(AccountEntity old, AccountEntity n) {
        // Both this and the next removal handler hand over the same data; only onNoAccountLeft
        // differs in where it goes.
        SignUpFragment fragment = this.fragment;
        MoxoSchemeActivity.navigateWithPendingData(fragment.domain, config, phoneNumber, email, qrToken, false);
    }

    @Override
    public void onOtherAccountDeleted(AccountEntity removed) {
        SignUpFragment fragment = this.fragment;
        MoxoSchemeActivity.navigateWithPendingData(fragment.domain, config, phoneNumber, email, qrToken, false);

    }

    @Override
    public void onNoAccountLeft(AccountEntity removed) {
        SignUpFragment fragment = this.fragment;
        MoxoSchemeActivity.navigateToOnBoarding(fragment.domain, config, phoneNumber, email, qrToken);
    }

    @Override
    public void onError(int errorCode, String msg) {
        fragment.showError();
    }
}

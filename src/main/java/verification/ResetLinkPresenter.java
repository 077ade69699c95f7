/*
 * Presenter contract for requesting a reset code by email or phone and reading the domain's phone
 * sign-up settings.
 */
package verification;

import app.mvp.Presenter;

interface ResetLinkPresenter extends Presenter<ResetLinkView, Void> {

    void fetchVerificationCode(String domain, String email, String e164);

    void fetchDomainInfo(String domain);

    boolean isPhoneAllowed();

    boolean isPhonePrimary();
}

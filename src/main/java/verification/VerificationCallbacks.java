/*
 * Implemented by the hosting activity; the verification screens check for it with instanceof and
 * hand it the verified domain, account or member, and code.
 */
package verification;

import app.model.BizGroupMember;

public interface VerificationCallbacks {
    void onObjectVerified(String domain, BizGroupMember member, boolean phoneNum, String verificationCode);

    void onAccountVerified(String domain, String account, boolean phoneNum, boolean existing);

    void onAccountVerifiedWithCode(String domain, String account, boolean phoneNum, String verificationCode, String twoFA);
}

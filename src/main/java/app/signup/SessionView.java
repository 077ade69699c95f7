/*
 * Screen operations the sign-up presenter calls back into: progress and error states, code entry,
 * the join result, and dialogs built from getActivity.
 */
package app.signup;

import android.app.Activity;

import api.json.JsonWrapper;

import app.model.BizGroupMember;
import app.mvp.MxView;

public interface SessionView extends MxView {
    void showResendButton();

    /**
     * verifyCode passes 100 for error 400, 200 for error 2070, and 0 for any other error.
     */
    void showCodeError(int reason);

    /**
     * Receives a Runnable that reruns the failed request unchanged.
     */
    void retryAfterDelay(Runnable retry);

    void showCountdown();

    void showCancelled();

    void showLocked(boolean b);

    void showRateLimit();

    void showPasswordRules(JsonWrapper jsonWrapper);

    Activity getActivity();

    void showPendingApproval();

    void showAlternative(String s, String s1);

    /**
     * True after an account is added and switched to, false after a direct link with the token.
     */
    void setJoined(boolean b);

    void showAlreadyMember();

    void resetVerifyCode();

    void showMember(BizGroupMember bizGroupMember);

    void showRequestSent();

    void showError();

    void showVerifyStep();
}

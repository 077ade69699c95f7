/*
 * Contract between the sign-up screen and its presenter: in the implementation shown, the flag
 * getters read the current group, and the void methods send or check a verification code or submit
 * a registration. Their results reach the screen only through SessionView callbacks.
 */
package app.signup;

import app.model.GroupObject;
import app.mvp.Presenter;

public interface SessionPresenter extends Presenter<SessionView, Void> {
    boolean isPhoneSignUpEnabled();

    boolean isEmailMode();

    boolean isPhoneSignUpPrimary();

    boolean isNameEditable();

    String getDisplayName();

    void startEmailSignIn(String s);

    void resendInvitation();

    void setEmail(String s);

    void startPhoneSignIn(String s);

    void submitPhone(String s, String first, String last, String title, String country, String pass);

    void verifyCode(String s);

    void submitEmailRequest(String s, String s1, String s2, String s3, String s4, String s5);

    void loadPasswordRules(String domain);

    boolean isPasswordShowButtonEnabled();

    void submitWithCode(String s, String s1, String s2, String s3, String s4, String s5, String s6);

    GroupObject getUser();

    boolean isLoggedIn();
}

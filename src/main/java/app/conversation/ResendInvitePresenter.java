/*
 * Declares the presenter calls the resend screen needs: which channels are enabled, and submitting
 * the invite.
 */
package app.conversation;

import app.mvp.Presenter;

public interface ResendInvitePresenter extends Presenter<ResendInviteView, Object> {
    boolean isPhoneInviteEnabled();

    boolean isEmailInviteEnabled();

    void submitInvite(boolean phoneSelected, String email, String phoneNumber);
}

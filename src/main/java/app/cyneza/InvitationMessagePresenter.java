/*
 * Package-private presenter contract that stores the invitation message sent to new clients.
 */
package app.cyneza;

import app.mvp.Presenter;

interface InvitationMessagePresenter extends Presenter<InvitationMessageView, Void> {
    void saveInvitationMessage(String message);
}

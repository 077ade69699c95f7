/*
 * View contract that receives the stored invitation message for display.
 */
package app.cyneza;

import app.mvp.MxView;

interface InvitationMessageView extends MxView {
    void showInvitationMessage(String message);
}

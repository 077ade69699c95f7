/*
 * Declares the callbacks a resend-invite presenter drives: show the invitee, report in-use or send
 * errors, and finish.
 */
package app.conversation;

import app.mvp.MxView;

import app.model.Board;
import app.model.BizGroupMember;
import app.model.UserRelation;

public interface ResendInviteView extends MxView {
    void finishWithResult(boolean success);

    void showEmailInUse(BizGroupMember bizGroupMember);

    void showInviteeInfo(Board board, UserRelation userRelation);

    void showInviteError(int errorCode);

    void showPhoneInUse(BizGroupMember bizGroupMember);
}

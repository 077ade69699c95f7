/*
 * Screen callbacks a members presenter drives: list updates with a display count, invite
 * confirmation, member changes, and error dialogs with retry.
 */
package app.conversation;

import android.content.DialogInterface;

import app.model.BoardUserGroup;
import app.model.User;
import app.mvp.MxView;

import java.util.List;

public interface ConversationMembersView extends MxView {
    void showMembers(List<BoardUserGroup> members, int count);

    void showInviteSentMessage();

    void onMembersChanged(List<? extends User> members);

    void showErrorDialog(int reason, DialogInterface.OnClickListener click);

}

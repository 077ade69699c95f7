package app.conversation;

import android.content.DialogInterface;
import android.view.View;

import app.mvp.MxView;

import app.model.BoardUserGroup;
import app.model.Board;
import app.model.User;
import app.model.UserBinder;

import java.util.List;

/**
 * View contract for the contact invite screen; the presenter drives progress, selection, list
 * content and dialogs through these calls.
 */
public interface ContactInviteView extends MxView {
    void setPendingClientVisible(boolean visible);

    void updatePinSwitch(boolean primaryEnabled, boolean secondaryEnabled);

    void updateMuteSettings();

    void showInviteSent();

    void updateShareWorkspaceVisibility();

    void showJoinRequests(List<BoardUserGroup> users);

    void openResendInvite(View view);

    void updatePendingProgress(UserBinder userBinder, boolean selected);

    void showRequestResult(int count);

    void showArchiveResult();

    void updateArchiveButton(boolean enable);

    /**
     * Passes the members and the guests, each with its count, so the view can redraw both lists
     * in one call.
     */
    void updateMemberView(List<BoardUserGroup> users, int memberCount, List<BoardUserGroup> guestUsers, int guestCount);

    void updateDuplicateButton();

    void notifyMembersChanged(List<? extends User> users);

    void showBookmarkCount(int resId);

    void requestReload();

    void updateActivateButton(Board b);

    void updateAbstractView();

    void setHasOptions(boolean isNormalRole);

    /**
     * retryListener is run when the dialog's positive button is tapped.
     */
    void showNetworkErrorDialog(int errorCode, DialogInterface.OnClickListener retryListener);

    void updateLeaveDeleteButtons();

    void showActivateError(int resId, String filterText);

    void updateBotsView(List<BoardUserGroup> users, int size);

    void copyInvitationText(String link);

    /** The binder options (notification / archive) were saved. */
    void onOptionsUpdated();

    /** A member was removed while the workspace's ownership is delegated: tell the user. */
    void showOwnerDelegateNotice();
}

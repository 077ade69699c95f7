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
    void setProgressVisible(boolean visible);

    void setButtonsEnabled(boolean primaryEnabled, boolean secondaryEnabled);

    void showEmptyView();

    void hideKeyboard();

    void showContacts();

    void showUsers(List<BoardUserGroup> users);

    void showAnchorView(View view);

    void onUserSelected(UserBinder userBinder, boolean selected);

    void setMaxCount(int count);

    void dismissDialog();

    void setSearchEnabled(boolean enable);

    /**
     * Passes both the full and the selected groups, along with counts, so the view can redraw
     * selection state in one call.
     */
    void updateSelection(List<BoardUserGroup> all, int selected, List<BoardUserGroup> selectedContacts, int selectedNum);

    void clearSelection();

    void showBinders(List<? extends User> users);

    void setTitleRes(int resId);

    void showLoading();

    void showBinder(Board b);

    void finishView();

    void setHasOptions(boolean isNormalRole);

    /**
     * cancelListener is run when the options dialog is cancelled.
     */
    void showOptionsDialog(int titleId, DialogInterface.OnClickListener cancelListener);

    void refreshList();

    void showMessage(int resId, String filterText);

    void addUsers(List<BoardUserGroup> users, int size);

    void showTitle(String title);

    /** The binder options (notification / archive) were saved. */
    void onOptionsUpdated();

    /** A member was removed while the workspace's ownership is delegated: tell the user. */
    void showOwnerDelegateNotice();
}

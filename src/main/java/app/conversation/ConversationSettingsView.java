/*
 * Screen callbacks for a conversation settings view. They cover progress, the member list and
 * count, search bar and results, empty states, removal confirmation and assignee warnings, guest
 * mode, selection, errors and closing.
 */
package app.conversation;

import app.binder.PresenceInteractor;
import app.model.Board;
import app.model.BoardUserGroup;
import app.mvp.MxView;

import java.util.List;

public interface ConversationSettingsView extends MxView {
    void showProgress();

    void showMemberProfile(BoardUserGroup member);

    void dismissProgress();

    void showMemberList(List<BoardUserGroup> members, Board board);

    void showAddMemberDialog();

    void showEmptyView();

    void hideEmptyView();

    void showConfirmRemove();

    void showAssigneeWarning();

    void refreshMemberList();

    void showError(String message);

    void showInviteSent();

    void finishScreen();

    void showMemberCount();

    void showSearchResults(List<BoardUserGroup> results);

    void hideKeyboard();

    void showSearchBar();

    void hideSearchBar();

    void setGuestMode(boolean guest);

    void clearSelection();

    void closeView();

    void showNoMembers();

    /**
     * Takes the presence data defined by PresenceInteractor for editing members.
     */
    void showEditMembers(PresenceInteractor.PresenceData data);

}

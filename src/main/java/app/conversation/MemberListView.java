package app.conversation;

import android.view.View;

import app.image.FormFieldState;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.mvp.Presenter;

import java.util.List;
import java.util.Map;

/**
 * Contract for a member list screen, combining display actions, permission checks and selection
 * state.
 */
public interface MemberListView extends Presenter<ContactInviteView, UserBinder> {
    void updateOptions(boolean canAdd, boolean canEdit, boolean visible);

    void showTooltip(View anchor, String message);

    boolean isEmptyOrHidden();

    boolean hasPendingMembers();

    void setInviteEnabled(boolean visible);

    int getMemberCount();

    boolean isOwner();

    boolean isLoading();

    void showMembers(List<BoardUserGroup> members);

    boolean isRefreshing();

    void resendInvitation(View view);

    void declineRequest(BoardUserGroup member);

    boolean canInviteMembers();

    boolean isBinderLoaded();

    void dismissDialog();

    boolean isBoardOwner();

    /**
     * Same name as the presenter method, which deletes the given member from the binder.
     */
    void transferOwnership(BoardUserGroup selected);

    boolean canEditMembers();

    void removeMember2(BoardUserGroup member);

    Map<String, FormFieldState> getRoleMap();

    boolean isSearchVisible();

    int getSelectedCount();

    /**
     * Paired with getSelectedCount; callers keep the count in step with the current selection.
     */
    void setSelectedCount(int count);

    boolean canRemoveMembers();

    boolean isTeamEnabled();

    Board getBinderDetail();

    String getEmail();

    String getTitle();

    List<BoardUserGroup> getDisplayMembers();

    void showEmptyState();

    boolean isMemberOfTeam();

    void setRefreshing(boolean v);

    void refreshView();

    boolean canEditBinder();

    void setVisible(boolean visible);

    void approveRequest(BoardUserGroup member);

    boolean canShowTeams();

    boolean isEnabled();

    /** The member count the join-request approval is checked against. */
    int getMaxMemberCount();

    /** Whether the conversation may be duplicated (C10). */
    boolean canDuplicate();

    /** Whether the current user may leave the conversation. */
    boolean canLeave();

    /** Whether the current user may delete the conversation. */
    boolean canDelete();

    /** Whether the bookmarks entry is offered. */
    boolean canShowBookmarks();

    /** Whether the conversation's e-mail address entry is offered. */
    boolean canShowEmail();

    /** Whether a client sees the notification settings (the org lets clients change them). */
    boolean isViewer2();
}

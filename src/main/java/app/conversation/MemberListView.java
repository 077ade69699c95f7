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
    void updateOptions(boolean renew, boolean resync, boolean inactive);

    void reactivateSocialConnection(View anchor, String reason);

    boolean isEmptyOrHidden();

    boolean isDirectChat();

    void setFavorite(boolean favorite);

    int getMemberCount();

    boolean isOwner();

    boolean isLoading();

    void queryPresence(List<BoardUserGroup> members);

    boolean isRefreshing();

    void resendInvitation(View view);

    void declineRequest(BoardUserGroup member);

    boolean canInviteMembers();

    boolean isBinderLoaded();

    void copyInvitation();

    boolean isBoardOwner();

    /**
     * Same name as the presenter method, which deletes the given member from the binder.
     */
    void transferOwnership(BoardUserGroup selected);

    boolean canEditMembers();

    void removeMember(BoardUserGroup member);

    Map<String, FormFieldState> getRoleMap();

    boolean isSearchVisible();

    int getNotificationLevel();

    /**
     * Paired with getNotificationLevel.
     */
    void setNotificationLevel(int level);

    boolean canRemoveMembers();

    boolean isTeamEnabled();

    Board getBinderDetail();

    String getEmail();

    String getTitle();

    List<BoardUserGroup> getDisplayMembers();

    void leaveBinder();

    boolean canShowClientNotificationSettings();

    void activateBinder(boolean v);

    void deleteBinder();

    boolean canEditBinder();

    void setVisible(boolean visible);

    void approveRequest(BoardUserGroup member);

    boolean isClientUser();

    boolean isSocialChannel();

    /** The member count the join-request approval is checked against. */
    int getMaxMemberCount();

    /** Whether the conversation may be duplicated. */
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
    boolean isClientNotificationSettingsEnabled();
}

/*
 * Presenter contract used by the members fragment. Presence states are kept in a map that the
 * fragment reads by member effective id. Presence is queried for the users currently on screen,
 * and add or manage rights come from the loaded board.
 */
package app.conversation;

import app.image.FormFieldState;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserBinder;

import java.util.List;
import java.util.Map;

public interface ConversationMembersPresenter extends app.mvp.Presenter<ConversationMembersView, UserBinder> {
    boolean isMemberListLoaded();

    void setAssignee(BoardUserGroup member);

    Map<String, FormFieldState> getPresenceMap();

    Board getBinderQuery();

    List<BoardUserGroup> getSelectedMembers();

    <T extends User> void queryPresence(List<T> members);

    void setGuest(boolean guest);

    boolean canAddMembers();

    void removeMember(BoardUserGroup member);

}

/*
 * Declares a presenter bound to a MemberSearchView that pushes member entries, a board member's
 * role and the empty state.
 */
package app.actionitem;

import app.mvp.Presenter;
import app.model.UserBinder;
import app.model.UserRelation;

import java.util.List;

public interface BoardMemberView extends Presenter<MemberSearchView, Void> {
    void showMembers(List<BinderEntry> entries);

    void showMemberRole(UserBinder userBinder, UserRelation userRelation);

    void setEmptyState(boolean isEmpty);
}

/*
 * Presenter contract for a member list that pages and searches by keyword.
 */
package app.team.contract;

import app.mvp.Presenter;

public interface MembersPresenter extends Presenter<MembersView, Void> {

    void loadMore(boolean isSearch);

    void search(String keyword);

}

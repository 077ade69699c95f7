/*
 * View callbacks for the project list: showing, adding, removing and refreshing binders, showing
 * local and remote search results, and scheduling a delayed search.
 */
package app.actionitem;

import app.mvp.MxView;

import app.model.UserBinder;

import java.util.List;

public interface ProjectListView extends MxView {

    void showItems(List<UserBinder> binders);

    void showSearchResults(List<UserBinder> binders, List<UserBinder> remoteBinders);

    void scheduleSearch();

    void appendItems(List<UserBinder> binders);

    void showMoreSearchResults(List<UserBinder> binders);

    void refreshItems(List<UserBinder> binders);
}

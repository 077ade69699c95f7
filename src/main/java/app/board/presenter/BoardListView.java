/*
 * Declares the calls BoardListPresenter makes on its view: full binder and feed lists when the
 * view is attached, then incremental adds, removals and updates.
 */
package app.board.presenter;

import app.actionitem.ActionItem;
import app.model.Feed2;
import app.model.UserBinder;
import app.mvp.MxView;

import java.util.Collection;
import java.util.List;

public interface BoardListView extends MxView {
    void showBinders(List<UserBinder> binders);

    void addFeeds(List<Feed2> feeds);

    void removeFeedItems(List<ActionItem> feeds);

    void updateFeedItems(List<ActionItem> feed);

    void addBinders(Collection<UserBinder> items);

    void removeBinders(Collection<UserBinder> items);

    void setFeedItems(List<ActionItem> feeds);
}

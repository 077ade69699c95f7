package app.action;

import app.mvp.MxView;

import app.model.Activity2;
import app.model.Bot;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.File2;
import app.model.Board;

import java.util.List;

/**
 * Screen contract for the action flow; the presenter drives what is shown.
 */
public interface FlowView extends MxView {
    void showFeedItems(List<Feed2> items);

    void showContent();

    void showFeedRow(Activity2 row);

    void showBaseObject(EntityBase baseObject);

    void showSessionState(File2 sessionState);

    void showQuery(Board query);

    void showTagsAndPages(List<String> tags, List<BoardUserGroup> users);

    void showFilters(List<BoardUserGroup> filters);

    void showReconnectingIfNeeded();

    void hideReconnectingView();

    void setRefreshing(boolean show);

    void onRefreshComplete();

    void setLoadingVisible(boolean isVisible);

    void showEmptyState();

    void hideLoading();

    void scrollToTop();

    void clearSelection();

    void switchToFullScreen2();

    void showTitle(String title);

    /**
     * Receives only newly added feeds, in contrast to showFeeds.
     */
    void showAddedItems(List<Feed2> addedFeeds);

    void showFeeds(List<Feed2> feeds);

    /** The binder's members, offered for @mentions. */
    void showMembers(List<BoardUserGroup> members);

    /** Feeds newly added to the conversation, appended at the end. */
    void showNewFeeds(List<Feed2> posts);

    /** Files added to a binder from this screen. */
    void showAddedItems(String binderId, List<File2> files);

    void showNotes(List<Bot> notes);

    void showPages(List<BoardUserGroup> pages);

    /**
     * Appends to the feeds already shown rather than replacing them.
     */
    void appendFeeds(List<Feed2> feed2s);

    void onClose();

    /**
     * Takes the error code together with a message for display.
     */
    void showError(int errorCode, String message);

    /** The item was bookmarked (added) or the bookmark removed. */
    void showPinMessage(boolean added);
}

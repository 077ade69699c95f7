/*
 * Presenter contract for the timeline list, bound to a TimelineHost view. It covers edits to the
 * list of MeetWrapper items, and selection counts and per-id selection state. It also covers
 * filters, mode and mode preferences, and keyword search with paging. The header, empty view and
 * summary display are part of it too.
 */
package app.chat.list;

import app.mvp.Presenter;

import com.belrazo.mepsdk.timeline.ChatWrapper;
import com.belrazo.mepsdk.timeline.MeetWrapper;

public interface TimelineView extends Presenter<TimelineHost, Void> {

    void setVisible(boolean visible);

    int getSelectedCount();

    void refreshList();

    void insertItem(MeetWrapper item);

    void updateItem(MeetWrapper item);

    void deleteItem(MeetWrapper item);

    void removeItem(MeetWrapper item);

    void setItemTimestamp(MeetWrapper item, long timestamp);

    void setFilter(FilterData filter);

    FilterData getFilter();

    void setItemLimit(int limit);

    /**
     * Selection is set by item id, not by MeetWrapper instance.
     */
    void updateItemState(String id, boolean selected);

    void clearItems();

    void setModePrefs(FilterPrefs prefs);

    void setSectionNames(SectionNames group);

    void showHeader(ChatWrapper caller);

    void hideEmptyView();

    void showEmptyView();

    void search(String keyword, boolean loadMore);

    int getMode();

    void setMode(int mode);

    void startMeet(MeetWrapper item);

    void loadMore();

    void loadMoreTitleMatches();

    void loadMoreMemberMatches();

    void refreshSummary();
}

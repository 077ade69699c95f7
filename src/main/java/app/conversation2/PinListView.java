/*
 * Calls a bookmark list presenter makes to replace, extend or shrink the shown references, and to
 * report a removed bookmark.
 */
package app.conversation2;

import app.mvp.MxView;

import app.model.FeedReference;

import java.util.Collection;
import java.util.List;

public interface PinListView extends MxView {
    void appendItems(Collection<FeedReference> items);

    void setItems(List<FeedReference> items);

    void removeItems(Collection<FeedReference> items);

    void onItemsRemoved(Collection<FeedReference> items);

    void onBookmarkRemoved();
}

/*
 * Bookmark list presenter, set up with a String, that removes bookmarks by type and id.
 */
package app.conversation2;

import app.mvp.Presenter;

public interface PinListPresenter extends Presenter<PinListView, String> {
    void removeBookmark(String type, String id);
}

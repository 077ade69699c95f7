/*
 * Presenter contract bound to OverviewFilesView, with a selected index plus load, load-more and
 * reload operations.
 */
package app.overview;

import app.mvp.Presenter;

public interface OverviewFilterView extends Presenter<OverviewFilesView, Void> {

    int getSelectedIndex();

    void setSelectedIndex(int index);

    void loadSelectedFiles();

    void loadMore();

    void reload();
}

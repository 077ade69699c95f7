/*
 * Presenter contract for the add-file sheet. It provides SortKey entries, can attach either a
 * FileImportView or an EntriesListener, and bindView just forwards to attachView.
 */
package app.addfile;

import app.mvp.Presenter;
import app.feed.model.SortKey;

import java.util.List;

public interface FileImportPresenter extends Presenter<FileImportView, String> {

    List<SortKey> getEntries();

    void attachView(EntriesListener view);

    /**
     * Attaches the add-file sheet (the same as attachView(FileImportView)).
     */
    default void bindView(FileImportView view) {
        attachView(view);
    }

    interface EntriesListener {
        void onEntriesLoaded(List<SortKey> entries);
    }
}

/*
 * Presenter for the entry-visibility screen, which can also persist the user's chosen visibility.
 */
package app.addfile;

import androidx.annotation.NonNull;

import app.mvp.Presenter;

import app.core2.MarkerInterface;

import java.util.List;

import app.feed.model.SortKey;

public interface RepositoriesPresenter extends Presenter<RepositoriesView, MarkerInterface> {

    void saveEntries(@NonNull List<SortKey> entries);
}

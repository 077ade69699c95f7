/*
 * Keeps the entry list for the visibility screen and writes visibility choices to the "apps"
 * preferences.
 */
package app.addfile;

import android.content.Context;

import app.core2.MarkerInterface;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;

import java.util.List;

import app.addfile.AddFileHelper.IdStore;

import app.feed.model.SortKey;

class RepositoriesPresenterImpl implements RepositoriesPresenter {

    private final Context context;
    private RepositoriesView view;
    private List<SortKey> entries;


    public RepositoriesPresenterImpl(@NonNull Context context, @NonNull List<SortKey> entries) {
        this.context = context;
        this.entries = entries;
    }

    @Override
    public void saveEntries(@NonNull List<SortKey> entries) {
        // The same preferences file FileImportPresenterImpl listens to, so saving here can trigger
        // its rebuild.
        SharedPreferences prefs = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
        // Starts from the stored ids so entries not in this list keep their saved visibility; ids
        // in the list are overwritten.
        SparseBooleanArray ids = IdStore.loadIds(prefs);
        for (SortKey wrapper : entries) {
            ids.put(wrapper.getRangeCode(), wrapper.isVisible());
        }
        IdStore.saveIds(prefs, ids);
        // Keeps the saved list so a later attachView shows what was saved.
        this.entries = entries;
    }

    /**
     * The entries come with the constructor; there is nothing else to set.
     */
    @Override
    public void setData(MarkerInterface data) {
    }

    @Override
    public void detachView() {
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void attachView(RepositoriesView view) {
        this.view = view;
        if (view != null) {
            // Pushes the list right away; a null view only clears the reference.
            view.setListItems(entries);
        }
    }
}

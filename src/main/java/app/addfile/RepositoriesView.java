/*
 * Contract for the screen that shows entries with visibility switches.
 */
package app.addfile;

import androidx.annotation.NonNull;

import app.mvp.MxView;

import java.util.List;

import app.feed.model.SortKey;

public interface RepositoriesView extends MxView {

    void setListItems(@NonNull List<SortKey> list);
}

/*
 * View contract that receives the shown add-file entries from the presenter.
 */
package app.addfile;

import androidx.annotation.NonNull;

import app.mvp.MxView;

import java.util.List;

import app.feed.model.SortKey;

public interface FileImportView extends MxView {

    void setListItems(@NonNull List<SortKey> entries);
}

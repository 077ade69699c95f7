/*
 * Contract the picker fragment uses to give its presenter a binder, choose which folder to list,
 * and send the checked items back.
 */
package app.selectfiles;

import app.mvp.Presenter;

import android.os.Bundle;

import app.files.PageItem;
import app.model.Board;
import app.model.Folder;

import java.util.List;

public interface SelectFilesPresenter extends Presenter<SelectFilesView, Board> {
    void initialize(Board boardModel, boolean enableLegacyFolders, boolean showSignFolders);

    void setCurrentFolder(Folder folder);

    void sendSelection(List<PageItem> selectedItems, Bundle bundle);
}

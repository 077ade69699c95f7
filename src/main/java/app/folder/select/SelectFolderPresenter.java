/*
 * Calls the folder picker makes on its presenter: change folder, create a folder, return the
 * chosen destination.
 */
package app.folder.select;

import app.model.Board;
import app.model.Folder;
import app.model.UserBinder;
import app.mvp.Presenter;

import android.os.Bundle;

public interface SelectFolderPresenter extends Presenter<SelectFolderView, Board> {
    void finishWithResult(UserBinder binder, Bundle args);

    void createFolder(String name);

    void setCurrentFolder(Folder folder);
}

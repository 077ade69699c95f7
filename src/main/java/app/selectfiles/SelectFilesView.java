/*
 * Lets the presenter pass one folder's subfolders and files to the picker screen.
 */
package app.selectfiles;

import app.mvp.MxView;

import app.model.File2;
import app.model.Folder;

import java.util.List;

public interface SelectFilesView extends MxView {
    void showFoldersAndFiles(List<Folder> folders, List<File2> inPageList);
}

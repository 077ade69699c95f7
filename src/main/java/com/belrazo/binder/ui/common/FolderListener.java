package com.belrazo.binder.ui.common;

import app.model.Folder;

import java.util.List;

/**
 * Folder events of the folder a {@link FolderManager} has open. The names are those its
 * implementers (FilesPresenter, SelectFilesPresenterImpl) carry; what each one reports is said
 * below.
 */
public interface FolderListener {

    /**
     * Sub-folders of the open folder were created (also the first listing of the folder).
     */
    void onFoldersRemoved(List<? extends Folder> folders);

    /**
     * Sub-folders of the open folder were updated (renamed...).
     */
    void onFoldersRefreshed(List<? extends Folder> folders);

    /**
     * Sub-folders of the open folder were deleted.
     */
    void onFoldersLoaded(List<? extends Folder> folders);

    /**
     * The open folder itself was deleted; the listener goes back to its parent.
     */
    void onFolderAdded(Folder deletedFolder);

    /**
     * The order of the files in the open folder changed.
     */
    void onFolderDeleted(Folder folder);
}

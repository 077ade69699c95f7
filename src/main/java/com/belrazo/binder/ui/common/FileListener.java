package com.belrazo.binder.ui.common;

import app.model.File2;

import java.util.List;

/**
 * File events of the folder a {@link FolderManager} has open. The names are those its
 * implementers (FilesPresenter, SelectFilesPresenterImpl) carry; what each one reports is said
 * below.
 */
public interface FileListener {

    /**
     * Files were added to the open folder (also the first listing of the folder).
     */
    void onFilesAdded(List<? extends File2> files);

    /**
     * Files of the open folder were updated (renamed, uploaded further, converted...).
     */
    void onFilesLoaded(List<? extends File2> files);

    /**
     * Files were deleted from the open folder.
     */
    void onFilesRemoved(List<? extends File2> files);
}

package app.files;

import android.content.Context;

import app.model.BinderPage;
import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.model.Resource;
import app.model.SignatureFile;
import app.mvp.Presenter;

import java.util.List;

/**
 * What the Files tab (FilesFragment) asks of its presenter. FilesPresenter implements it through
 * {@link FileListView}, whose methods carry the presenter's names.
 */
public interface FileListPresenter extends Presenter<FileListPresenterView, Board> {

    void openFolder(Folder folder);

    /**
     * Back to the parent of the open folder.
     */
    void navigateUp();

    void createFolder(String name);

    void renameFolder(Folder folder, String name);

    void deleteFolder(Folder folder);

    /**
     * Shares a public link to the folder.
     */
    void shareFolder(Folder folder);

    void renameFile(File2 file, String name);

    void deleteFiles(List<File2> files);

    void cancelUpload(File2 file);

    void shareFile(File2 file);

    /**
     * Downloads the files, then hands them to the share sheet.
     */
    void shareFiles(List<File2> files, Context context);

    /**
     * Shares the downloaded pages as a link (first page), or the file at path.
     */
    void shareFilesFromList(String path, List<BinderPage> selectedPages, boolean keepOriginal);

    /**
     * Shares the file's public view link (the download callbacks' binder-link case).
     */
    void fetchPublicViewUrlForShare(String binderFolderOwner, Resource resource, File2 file);

    void prepareCopy(List<File2> files);

    void prepareMove(List<File2> files);

    boolean canCopyToOtherBinders();

    /**
     * Pins (or unpins) the file; type is "file" or "signature".
     */
    void toggleBookmark(String type, String id, boolean pin);

    void declineSign(SignatureFile file, String reason);

    /**
     * The user left selection mode.
     */
    void onSelectionCleared();

    // FilesPresenter answers these through FileListView: canWrite = isEditable, isReadOnly =
    // isSocialChannel, isLegacyAction = isShareAllowed, getBinderRole = hasBoardOwnerDelegate.

    boolean canWrite();

    boolean isReadOnly();

    boolean isLegacyAction();

    /**
     * The forSign flag of ContentPermissions for the open content.
     */
    boolean getBinderRole();
}

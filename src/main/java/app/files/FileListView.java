/*
 * Names the presenter-side operations that FilesPresenter implements. It gives each
 * FileListPresenter call the fragment makes a default that forwards to one of these names, so the
 * presenter writes only this set and the fragment only the other. Presenter's setData also arrives
 * here and hands the board to initBinder. No default keeps state or alters arguments, and apart
 * from toggleBookmark each default passes its arguments in the same order.
 */
package app.files;

import android.content.Context;

import app.model.BinderPage;
import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.model.Resource;
import app.model.SignatureFile;

import java.util.List;

/**
 * The Files tab presenter's own names (FilesPresenter implements them); the screen's names of
 * {@link FileListPresenter} hand on to them.
 */
public interface FileListView extends FileListPresenter {

    void initBinder(Board binder);

    void setCurrentFolder(Folder folder);

    void reloadCurrentFolder();

    void openParentFolder();

    /**
     * Creates the folder (a local binder is synced to the server first).
     */
    void syncLocalBoard(String folderName);

    void renameFolder2(Folder folder, String name);

    void deleteFolder2(Folder folder);

    void requestPublicViewUrl2(Folder folder);

    void renameFile2(File2 file, String name);

    void deleteFiles2(List<File2> files);

    void cancelUploadingFile2(File2 file);

    void shareFileFromList(File2 file);

    void downloadFiles(List<File2> files, Context context);

    /**
     * This method and fetchPublicViewUrlForShare repeat FileListPresenter's exact signatures, so
     * one presenter method answers both interfaces and neither has a forwarding default.
     */
    void shareFilesFromList(String path, List<BinderPage> selectedPages, boolean keepOriginal);

    void fetchPublicViewUrlForShare(String binderFolderOwner, Resource resource, File2 file);

    void setPendingCopyFiles(List<File2> files);

    void setPendingMoveFiles(List<File2> files);

    boolean isCopyMoveToOtherBinderAllowed();

    void updatePinStatus(String objectId, String restPath, boolean pinned);

    void declineSignature(SignatureFile file, String message);

    boolean isShareAllowed();

    boolean isEditable();

    boolean hasBoardOwnerDelegate();

    boolean isSocialChannel();

    // The four switches under the fragment's names (the older copy of the Files tab,
    // com.belrazo.binder.ui.files.FilesFragment, calls isShareEnabled where this one calls
    // isLegacyAction, and isEditable for canWrite).

    @Override
    default boolean canWrite() {
        return isEditable();
    }

    @Override
    default boolean isReadOnly() {
        return isSocialChannel();
    }

    @Override
    default boolean isLegacyAction() {
        return isShareAllowed();
    }

    @Override
    default boolean getBinderRole() {
        return hasBoardOwnerDelegate();
    }

    @Override
    default void setData(Board binder) {
        // setData can be overridden here with a Board parameter because FileListPresenter gives
        // Presenter Board as its type argument.
        initBinder(binder);
    }

    @Override
    default void openFolder(Folder folder) {
        setCurrentFolder(folder);
    }

    @Override
    default void navigateUp() {
        openParentFolder();
    }

    @Override
    default void createFolder(String name) {
        syncLocalBoard(name);
    }

    @Override
    default void renameFolder(Folder folder, String name) {
        renameFolder2(folder, name);
    }

    @Override
    default void deleteFolder(Folder folder) {
        deleteFolder2(folder);
    }

    @Override
    default void shareFolder(Folder folder) {
        requestPublicViewUrl2(folder);
    }

    @Override
    default void renameFile(File2 file, String name) {
        renameFile2(file, name);
    }

    @Override
    default void deleteFiles(List<File2> files) {
        deleteFiles2(files);
    }

    @Override
    default void cancelUpload(File2 file) {
        cancelUploadingFile2(file);
    }

    @Override
    default void shareFile(File2 file) {
        shareFileFromList(file);
    }

    @Override
    default void shareFiles(List<File2> files, Context context) {
        // shareFiles only starts the downloads; the share sheet is reached from within
        // downloadFiles, not from this default.
        downloadFiles(files, context);
    }

    @Override
    default void prepareCopy(List<File2> files) {
        // prepareCopy and prepareMove only hand the files on as pending, and nothing in these
        // defaults copies or moves them.
        setPendingCopyFiles(files);
    }

    @Override
    default void prepareMove(List<File2> files) {
        setPendingMoveFiles(files);
    }

    @Override
    default boolean canCopyToOtherBinders() {
        return isCopyMoveToOtherBinderAllowed();
    }

    @Override
    default void toggleBookmark(String type, String id, boolean pin) {
        // The arguments are reordered: the id becomes objectId and the type ("file" or
        // "signature") goes in as restPath, so callers of updatePinStatus put the id first.
        updatePinStatus(id, type, pin);
    }

    @Override
    default void declineSign(SignatureFile file, String reason) {
        declineSignature(file, reason);
    }

    @Override
    default void onSelectionCleared() {
        // Leaving selection mode is answered by reloading the open folder; nothing in the
        // presenter is cleared from here.
        reloadCurrentFolder();
    }
}

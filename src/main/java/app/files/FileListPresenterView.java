/*
 * Defines the Files screen's callbacks as abstract methods that the fragment implements. A default
 * method pairs each presenter-side name with one of them, so the presenter can call showItems,
 * addFiles, setPinStatus and the rest while the fragment writes only the on... versions. Three
 * defaults override inherited listener methods, so those listener events land in the same
 * callbacks. No default keeps state or changes its arguments, and each forwards to exactly one
 * abstract method.
 */
package app.files;

import app.model.BoardUserGroup;
import app.model.Bot;
import app.model.File2;
import app.model.Folder;
import app.model.UserBinder;
import app.mvp.MxView;

import java.io.File;
import java.util.List;

/**
 * The Files tab as its presenter (FilesPresenter) drives it. The screen (FilesFragment) implements
 * the abstract methods; the presenter's own names for them are the defaults that hand on.
 */
public interface FileListPresenterView extends MxView, ActionListener, PageListener {

    void onContentLoaded(List<Folder> folders, List<File2> files);

    void onFilesAdded(List<? extends File2> files);

    void onFilesUpdated(List<? extends File2> files);

    void onFilesDeleted(List<? extends File2> files);

    void onFoldersAdded(List<? extends Folder> folders);

    void onFoldersUpdated(List<? extends Folder> folders);

    void onFoldersDeleted(List<? extends Folder> folders);

    /**
     * The open folder changed (null = root): back button, title.
     */
    void onCurrentFolderChanged(Folder folder);

    void onFolderChanged(Folder folder, Folder nextFolder);

    /**
     * Tiles or list for the folder (e-sign folders are always a list).
     */
    void applyViewMode(Folder folder);

    void setBottomBarVisible(boolean visible);

    /**
     * Leaves multi-select: the selection bar hides and the presenter drops its selection.
     */
    void exitSelectionMode();

    void onCopySuccess(UserBinder destBinder);

    void onCopyFailed();

    void onMoveSuccess(UserBinder binder);

    void onMoveFailed();

    void onDownloadLinkReady(String url, String name, File2 file);

    <T> void onCustomAction(T source, int errorCode, String message);

    void onMenuAction(int errorCode, String message);

    void onFileDeleted();

    void onFolderNotEmpty();

    void hideAddFilePanel();

    void refreshList();

    void refreshPermissions();

    void onTeamsLoaded(List<Bot> bots);

    void onMembersLoaded(List<BoardUserGroup> members);

    void onBookmarkChanged(boolean bookmarked);

    void shareFilesByEmail(List<File> files);

    void showRetryToast();

    void showProgress();

    void hideProgress();

    /**
     * A loading indicator uses the same progress callback; no default is paired with hiding, so
     * hideProgress is called directly.
     */
    default void showLoading() {
        showProgress();
    }

    // the presenter's names

    default void showItems(List<Folder> folders, List<File2> files) {
        // A full redraw gets folders and files as separate lists, while the add, update and remove
        // pairs below carry only the changed items.
        onContentLoaded(folders, files);
    }

    default void addFiles(List<? extends File2> files) {
        onFilesAdded(files);
    }

    default void updateFiles(List<? extends File2> files) {
        onFilesUpdated(files);
    }

    default void removeFiles(List<? extends File2> files) {
        onFilesDeleted(files);
    }

    default void addFolders(List<? extends Folder> folders) {
        onFoldersAdded(folders);
    }

    default void updateFolders(List<? extends Folder> folders) {
        onFoldersUpdated(folders);
    }

    default void removeFolders(List<? extends Folder> folders) {
        onFoldersDeleted(folders);
    }

    default void showCurrentFolder(Folder folder) {
        onCurrentFolderChanged(folder);
    }

    /**
     * This overloads the one-folder onCurrentFolderChanged. A two-argument call reaches
     * onFolderChanged with the previous and next folder, while showCurrentFolder reaches the
     * abstract one-argument version.
     */
    default void onCurrentFolderChanged(Folder from, Folder to) {
        onFolderChanged(from, to);
    }

    default void setHeaderFolder(Folder folder) {
        applyViewMode(folder);
    }

    /**
     * The enabled flag maps straight to bottom-bar visibility, so false hides the bar.
     */
    default void setUploadEnabled(boolean enabled) {
        setBottomBarVisible(enabled);
    }

    default void onFilesCopied(UserBinder binder) {
        onCopySuccess(binder);
    }

    default void onFilesMoved(UserBinder binder) {
        onMoveSuccess(binder);
    }

    @Override
    default void onFileSelected(String url, String name, File2 file) {
        // This overrides an inherited listener method, so a ready download link from that listener
        // reaches onDownloadLinkReady with url, name and file unchanged.
        onDownloadLinkReady(url, name, file);
    }

    @Override
    default <T> void onItemAction(T item, int errorCode, String message) {
        // T is fixed for each call, and onCustomAction receives the item as that same T, together
        // with the same code and message.
        onCustomAction(item, errorCode, message);
    }

    @Override
    default void onPageSelected2(int errorCode, String message) {
        // This carries no page, only an error code and message, and onMenuAction receives them.
        onMenuAction(errorCode, message);
    }

    default void onItemNotFound() {
        // The screen is told that a missing item is a deleted file.
        onFileDeleted();
    }

    default void showFolderNotEmpty() {
        onFolderNotEmpty();
    }

    default void refreshFileOrder() {
        refreshList();
    }

    default void refreshView() {
        refreshPermissions();
    }

    default void setBots(List<Bot> bots) {
        onTeamsLoaded(bots);
    }

    default void setMembers(List<BoardUserGroup> members) {
        onMembersLoaded(members);
    }

    default void setPinStatus(boolean pinned) {
        onBookmarkChanged(pinned);
    }

    default void showError() {
        showRetryToast();
    }
}

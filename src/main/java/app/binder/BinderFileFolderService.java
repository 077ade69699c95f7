package app.binder;

import android.annotation.SuppressLint;

import app.model.Board;
import app.model.BinderPage;
import app.model.File2;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.UserBinder;

import java.util.List;

import app.copy.CopyManager;
import app.copy.CopyItem;

/**
 * Interact with the binder files, folders and pages.
 */
public interface BinderFileFolderService {
    /**
     * Subscribes to the binder.
     *
     * @param binder the binder to subscribe
     */
    void subscribe(final Board binder, final FolderListener folderListener, final SignatureListener signatureListener);

    /**
     * Opens the binder with the given listeners.
     */
    void openBinder(final Board binder, boolean changed, final FolderListener folderListener,
                           final SignatureListener signatureListener);

    /**
     * Loads the signature files.
     */
    void loadSignatures(ResultCallback2<List<SignatureFile>> listener);

    /**
     * Distinct from loadSignatures above. The difference is not visible from this interface.
     */
    void listSignatures(ResultCallback2<List<SignatureFile>> listener);

    /**
     * Creates the folder.
     *
     * @param name the folder name
     * @param parent the parent folder
     */
    void createFolder(String name, Folder parent, ResultCallback2<Folder> listener);

    /**
     * Gets the folder's sub folders.
     *
     * @param folder the folder to list content
     */
    void listFolders(Folder folder, ResultCallback2<List<Folder>> listener);


    /**
     * Gets the folder's files.
     *
     * @param folder the folder to list content
     */
    void listFiles(Folder folder, ResultCallback2<List<File2>> listener);

    void addPages(List<BinderPage> pages, String name, Folder folder, ResultCallback2<Void> listener);

    /**
     * Takes a list of file owner IDs plus notify and overwrite flags. The copying list passes
     * CopyItem entries to the upload.
     */
    void uploadFiles(List<File2> files, String name, Folder folder, List<String> ownerIds, boolean notify, boolean overwrite, List<CopyItem> copying, ResultCallback2<List<File2>> listener);

    void rearrangePages(List<File2> files, List<BinderPage> pages, ResultCallback listener);

    void openFolder(Folder folder, ResultCallback listener);

    void openFile(File2 file, ResultCallback listener);

    void deleteFile(File2 file, ResultCallback2<Void> listener);

    /**
     * Deletes several files with one callback, which fires once for the whole batch.
     */
    void deleteFiles3(List<File2> files, ResultCallback2<Void> listener);

    /**
     * Locks the folder.
     */
    void lockFolder(Folder folder, boolean locked, ResultCallback2<Void> listener);

    /**
     * Renames the folder.
     */
    void renameFolder(Folder folder, String name, ResultCallback2<Void> listener);

    /**
     * Checks the name for the specified folder.
     *
     * @param name the name to check
     * @param folder the parent folder of the name
     */
    void checkName(String name, Folder folder, ResultCallback2<Boolean> listener);

    /**
     * Moves the files to the target folder.
     */
    void moveFiles2(List<File2> files, UserBinder owner, Folder target, List<String> name, ResultCallback2<Void> listener);

    void reorderFiles(List<File2> files, UserBinder owner, Folder target, ResultCallback2<List<File2>> listener);

    /**
     * Hands the error state of the given copy manager to the service.
     */
    void reportError(CopyManager manager);

    void renameFile3(File2 file2, String newName, ResultCallback2<Void> listener);

    void clear();

    /** The host's copy hook for this service (= reportError). */
    default void setGeotagCustomListener(CopyManager manager) {
        reportError(manager);
    }

    default void cleanup() {
        clear();
    }

    /**
     * Folder events extend file events, so a folder listener also has to handle every file and
     * page callback.
     */
    interface FolderListener extends FileListener {
        /**
         * The lint suppression on these abstract methods has no effect on the declaration itself.
         */
        @SuppressLint("LongLogTag")
        void onFoldersCreated(List<Folder> data);

        @SuppressLint("LongLogTag")
        void onFoldersUpdated(List<Folder> data);

        @SuppressLint("LongLogTag")
        void onFoldersDeleted(List<Folder> data);
    }

    interface FileListener {
        void onFilesCreated(List<File2> data);

        void onFilesUpdated(List<File2> data);

        void onFilesDeleted(List<File2> data);

        /**
         * Reports the folder whose file order changed instead of a list of files.
         */
        void onFolderUpdated(Folder data);

        void onPagesCreated(List<BinderPage> data);

        void onPagesUpdated(List<BinderPage> data);

        void onPagesDeleted(List<BinderPage> data);

        /**
         * Takes no arguments, so the listener has to reload the page order itself.
         */
        void onOrderChanged();
    }

    /**
     * Callbacks for signature file changes.
     */
    interface SignatureListener {
        /**
         * Called when the signature files are created.
         *
         * @param data signature files created
         */
        void onSignaturesCreated(List<SignatureFile> data);

        /**
         * Called when the signature files are updated.
         *
         * @param data signature files updated
         */
        void onSignaturesUpdated(List<SignatureFile> data);

        /**
         * Called when the signature files are deleted.
         *
         * @param data signature files deleted
         */
        void onSignaturesDeleted(List<SignatureFile> data);
    }
}

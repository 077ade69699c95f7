/*
 * Static fallbacks that a FileListener's file and folder callbacks can call. Each writes one debug
 * line under the OnFileListener tag and changes nothing; the list handlers log only how many items
 * arrived.
 */
package interactor;

import app.binder.BinderFileFolderService;
import app.model.Folder;

import com.belrazo.util.Log;

import java.util.List;

/**
 * Logging-only handlers for {@link BinderFileFolderService.FileListener} callbacks a listener does
 * not act on (like app.binder.BinderCallbackLogs for binder events).
 */
public final class FileListenerDefaults {
    private static final String TAG = "OnFileListener";

    /**
     * Has only static methods, so no instance is ever made.
     */
    private FileListenerDefaults() {
    }

    public static void onFilesCreated(BinderFileFolderService.FileListener listener, List<?> files) {
        // A null list logs as a count of 0, so callers may pass the callback's list as is.
        Log.d(TAG, "onFilesCreated: count={}", files == null ? 0 : files.size());
    }

    public static void onFilesUpdated(BinderFileFolderService.FileListener listener, List<?> files) {
        Log.d(TAG, "onFilesUpdated: count={}", files == null ? 0 : files.size());
    }

    public static void onFilesDeleted(BinderFileFolderService.FileListener listener, List<?> files) {
        Log.d(TAG, "onFilesDeleted: count={}", files == null ? 0 : files.size());
    }

    /**
     * The order of the files changed.
     */
    public static void onFilesReset(BinderFileFolderService.FileListener listener) {
        // Takes no list, so only the event name is logged.
        Log.d(TAG, "onFilesReset: ");
    }

    /**
     * Folder events log the same way as file events: the item count, or 0 for null.
     */
    public static void onFoldersCreated(BinderFileFolderService.FileListener listener, List<?> items) {
        Log.d(TAG, "onFoldersCreated: count={}", items == null ? 0 : items.size());
    }

    public static void onFoldersUpdated(BinderFileFolderService.FileListener listener, List<?> items) {
        Log.d(TAG, "onFoldersUpdated: count={}", items == null ? 0 : items.size());
    }

    public static void onFoldersDeleted(BinderFileFolderService.FileListener listener, List<?> items) {
        Log.d(TAG, "onFoldersDeleted: count={}", items == null ? 0 : items.size());
    }

    public static void onCurrentFolderChanged(BinderFileFolderService.FileListener listener, Folder folder) {
        // Logs the folder itself rather than a count.
        Log.d(TAG, "onCurrentFolderChanged: folder={}", folder);
    }
}

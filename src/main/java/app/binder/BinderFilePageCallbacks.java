/*
 * Static methods for the file, page and order events of a BinderFileFolderService.FileListener.
 * Each writes one fixed debug line through Log.d under the tag OnBinderFilePageCallback. The
 * logged text puts a Binder prefix on the event name, so log searches must use that text rather
 * than the method name.
 */
package app.binder;

import com.belrazo.util.Log;

import java.util.List;

import app.model.Folder;

public final class BinderFilePageCallbacks {

    public static void onFilesCreated(final BinderFileFolderService.FileListener listener, List data) {
        Log.d("OnBinderFilePageCallback", "onBinderFilesCreated: ");
    }

    public static void onFilesUpdated(final BinderFileFolderService.FileListener listener, List data) {
        Log.d("OnBinderFilePageCallback", "onBinderFilesUpdated: ");
    }

    public static void onFilesDeleted(final BinderFileFolderService.FileListener listener, List data) {
        Log.d("OnBinderFilePageCallback", "onBinderFilesDeleted: ");
    }

    /**
     * The file order event carries the Folder whose order changed instead of a list.
     */
    public static void onFileOrderUpdated(final BinderFileFolderService.FileListener listener, Folder folder) {
        Log.d("OnBinderFilePageCallback", "onBinderFileOrderUpdated: ");
    }

    public static void onPagesCreated(final BinderFileFolderService.FileListener listener, List data) {
        Log.d("OnBinderFilePageCallback", "onBinderPagesCreated: ");
    }

    public static void onPagesUpdated(final BinderFileFolderService.FileListener listener, List data) {
        Log.d("OnBinderFilePageCallback", "onBinderPagesUpdated: ");
    }

    public static void onPagesDeleted(final BinderFileFolderService.FileListener listener, List data) {
        Log.d("OnBinderFilePageCallback", "onBinderPagesDeleted: ");
    }

    /**
     * The page order event passes only the listener, with no data.
     */
    public static void onPageOrderUpdated(final BinderFileFolderService.FileListener listener) {
        Log.d("OnBinderFilePageCallback", "onBinderPageOrderUpdated: ");
    }

}

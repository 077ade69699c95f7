/*
 * Static methods for folder created, updated and deleted events; each writes one fixed debug line
 * through Log.d.
 */
package app.binder;

import android.annotation.SuppressLint;

import com.belrazo.util.Log;

import java.util.List;

public final class BinderFolderCallbacks {

    /**
     * The tag OnBinderFileFolderCallback has 26 characters, over the 23-character limit checked by
     * Android lint's LongLogTag rule, hence the suppression on each method.
     */
    @SuppressLint("LongLogTag")
    public static void onFoldersCreated(final BinderFileFolderService.FolderListener listener, List data) {
        Log.d("OnBinderFileFolderCallback", "onBinderFoldersCreated: ");
    }

    @SuppressLint("LongLogTag")
    public static void onFoldersUpdated(final BinderFileFolderService.FolderListener listener, List data) {
        Log.d("OnBinderFileFolderCallback", "onBinderFoldersUpdated: ");
    }

    @SuppressLint("LongLogTag")
    public static void onFoldersDeleted(final BinderFileFolderService.FolderListener listener, List data) {
        Log.d("OnBinderFileFolderCallback", "onBinderFoldersDeleted: ");
    }
}

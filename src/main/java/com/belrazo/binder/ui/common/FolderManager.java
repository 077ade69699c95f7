package com.belrazo.binder.ui.common;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.ResultCallback2;
import app.model.BinderPage;
import app.model.Board;
import app.model.File2;
import app.model.Folder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the content of one open folder of a binder (its sub-folders and its files, by id) and
 * tells a {@link FolderListener} and a {@link FileListener} what changes there. Opening another
 * folder lists it again (a live subscription: later changes arrive as events); reopening the
 * folder already open keeps what is known.
 * Also names binder folders as the file list shows them ({@link #folderTitle}).
 */
public final class FolderManager {
    private static final String TAG = "FolderManager";

    private final BinderFileFolderService service;
    private final FileListener fileListener;
    private final FolderListener folderListener;
    private final boolean enableLegacyFolders;
    private final boolean showSignFolders;
    private final Map<String, Folder> folderMap = new LinkedHashMap<>();
    private final Map<String, File2> fileMap = new LinkedHashMap<>();
    private final FolderLoader folderLoader = new FolderLoader();
    private Folder openFolder;
    private boolean opened;

    /**
     * @param enableLegacyFolders list the legacy e-mail (type 10) and attachments (type 20) folders
     * @param showSignFolders     list the e-sign folders (type 30)
     */
    public FolderManager(Board binder, FileListener fileListener, FolderListener folderListener,
                         boolean enableLegacyFolders, boolean showSignFolders) {
        this.fileListener = fileListener;
        this.folderListener = folderListener;
        this.enableLegacyFolders = enableLegacyFolders;
        this.showSignFolders = showSignFolders;
        this.service = new BinderFileFolderInteractorImpl();
        this.service.subscribe(binder, new ServiceListener(), null);
    }

    /**
     * Opens the folder (null = the binder's root). The maps hold what is known of it at once; the
     * listing (and later changes) reach the listeners.
     */
    public void openFolder(Folder folder) {
        if (opened && sameFolder(folder, openFolder)) {
            return;
        }
        opened = true;
        openFolder = folder;
        folderMap.clear();
        fileMap.clear();
        service.listFolders(folder, new ResultCallback2<List<Folder>>() {
            @Override
            public void onResult(List<Folder> folders) {
                if (!sameFolder(folder, openFolder)) {
                    return;
                }
                List<Folder> shown = putFolders(folders);
                if (folderListener != null && !shown.isEmpty()) {
                    folderListener.onFoldersRemoved(shown);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "listFolders: errorCode={}, message={}", errorCode, message);
            }
        });
        service.listFiles(folder, new ResultCallback2<List<File2>>() {
            @Override
            public void onResult(List<File2> files) {
                if (!sameFolder(folder, openFolder)) {
                    return;
                }
                List<File2> added = putFiles(files);
                if (fileListener != null && !added.isEmpty()) {
                    fileListener.onFilesAdded(added);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "listFiles: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    public Folder getOpenFolder() {
        return openFolder;
    }

    /**
     * The sub-folders of the open folder, by id, in listing order.
     */
    public Map<String, Folder> getFolderMap() {
        return folderMap;
    }

    /**
     * The files of the open folder, by id, in listing order.
     */
    public Map<String, File2> getFileMap() {
        return fileMap;
    }

    public FolderLoader getFolderLoader() {
        return folderLoader;
    }

    /**
     * Stops the subscriptions; the manager is not used afterwards.
     */
    public void cleanup() {
        service.clear();
        folderMap.clear();
        fileMap.clear();
        opened = false;
        openFolder = null;
    }

    /**
     * Folder work that is not about the open folder's content.
     */
    public final class FolderLoader {

        /**
         * Creates the folder named name in parent and hands it back (to be opened).
         */
        public void loadFolder(String name, Folder parent, ResultCallback2<Folder> callback) {
            if (TextUtils.isEmpty(name)) {
                if (callback != null) {
                    callback.onError(400, "The folder name must not be empty");
                }
                return;
            }
            service.createFolder(name, parent, callback);
        }

        /**
         * Cancels the upload of the file: the partly uploaded file is removed from the binder.
         */
        public void cancelUpload(File2 file, ResultCallback2<Void> callback) {
            if (file == null) {
                return;
            }
            service.deleteFile(file, callback);
        }
    }

    private boolean isShown(Folder folder) {
        if (folder == null) {
            return false;
        }
        int type = folder.getFolderType();
        if (type == Folder.FOLDER_TYPE_ESIGN) {
            return showSignFolders;
        }
        if (type == 10 || type == 20) {
            return enableLegacyFolders;
        }
        return true;
    }

    private List<Folder> putFolders(List<Folder> folders) {
        List<Folder> shown = new ArrayList<>();
        if (folders != null) {
            for (Folder folder : folders) {
                if (isShown(folder) && folder.getId() != null) {
                    folderMap.put(folder.getId(), folder);
                    shown.add(folder);
                }
            }
        }
        return shown;
    }

    private List<File2> putFiles(List<File2> files) {
        List<File2> put = new ArrayList<>();
        if (files != null) {
            for (File2 file : files) {
                if (file != null && file.getId() != null) {
                    fileMap.put(file.getId(), file);
                    put.add(file);
                }
            }
        }
        return put;
    }

    private static boolean sameFolder(Folder a, Folder b) {
        if (a == null || b == null) {
            return a == b;
        }
        return TextUtils.equals(a.getId(), b.getId());
    }

    /**
     * The binder's change events, applied to the open folder's maps and handed on.
     */
    private class ServiceListener implements BinderFileFolderService.FolderListener {

        @Override
        public void onFoldersCreated(List<Folder> folders) {
            List<Folder> shown = putFolders(folders);
            if (folderListener != null && !shown.isEmpty()) {
                folderListener.onFoldersRemoved(shown);
            }
        }

        @Override
        public void onFoldersUpdated(List<Folder> folders) {
            List<Folder> shown = putFolders(folders);
            if (folderListener != null && !shown.isEmpty()) {
                folderListener.onFoldersRefreshed(shown);
            }
        }

        @Override
        public void onFoldersDeleted(List<Folder> folders) {
            if (folders == null) {
                return;
            }
            List<Folder> removed = new ArrayList<>();
            for (Folder folder : folders) {
                if (folder == null) {
                    continue;
                }
                if (openFolder != null && sameFolder(folder, openFolder)) {
                    Folder deleted = openFolder;
                    if (folderListener != null) {
                        folderListener.onFolderAdded(deleted);
                    }
                    return;
                }
                if (folderMap.remove(folder.getId()) != null) {
                    removed.add(folder);
                }
            }
            if (folderListener != null && !removed.isEmpty()) {
                folderListener.onFoldersLoaded(removed);
            }
        }

        @Override
        public void onFolderUpdated(Folder folder) {
            if (folder != null && folderMap.containsKey(folder.getId())) {
                onFoldersUpdated(Collections.singletonList(folder));
            }
        }

        @Override
        public void onFilesCreated(List<File2> files) {
            List<File2> added = putFiles(files);
            if (fileListener != null && !added.isEmpty()) {
                fileListener.onFilesAdded(added);
            }
        }

        @Override
        public void onFilesUpdated(List<File2> files) {
            List<File2> updated = putFiles(files);
            if (fileListener != null && !updated.isEmpty()) {
                fileListener.onFilesLoaded(updated);
            }
        }

        @Override
        public void onFilesDeleted(List<File2> files) {
            if (files == null) {
                return;
            }
            List<File2> removed = new ArrayList<>();
            for (File2 file : files) {
                if (file != null && fileMap.remove(file.getId()) != null) {
                    removed.add(file);
                }
            }
            if (fileListener != null && !removed.isEmpty()) {
                fileListener.onFilesRemoved(removed);
            }
        }

        @Override
        public void onOrderChanged() {
            if (folderListener != null) {
                folderListener.onFolderDeleted(openFolder);
            }
        }

        @Override
        public void onPagesCreated(List<BinderPage> pages) {
        }

        @Override
        public void onPagesUpdated(List<BinderPage> pages) {
        }

        @Override
        public void onPagesDeleted(List<BinderPage> pages) {
        }
    }

    /**
     * The folder's title: the emails folder (type 10) by its fixed label, others by their name.
     */
    public static String folderTitle(Context context, Folder folder) {
        if (folder == null) {
            return "";
        }
        if (folder.getType() == 10) {
            return context.getString(R.string.Emails_Folder);
        }
        String name = folder.getName();
        return TextUtils.isEmpty(name) ? "" : name;
    }
}

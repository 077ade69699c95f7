/*
 * Loads a binder's folders and files for the picker and passes them to the view. initialize must
 * run before attachView: it creates the BinderInteractor and a FolderManager that reports back
 * through this class's folder and file listener methods. attachView registers binder callbacks and
 * fetches the binder. The up-to-date callback and each folder or file event call reloadItems,
 * which reopens the current folder and sends its contents to the view; detachView releases the
 * data source and loader.
 */
package app.selectfiles;

import app.mvp.BasePresenter;

import android.os.Bundle;

import com.belrazo.binder.ui.common.FolderManager;
import com.belrazo.binder.ui.common.FileListener;
import com.belrazo.binder.ui.common.FolderListener;
import com.belrazo.util.Log;

import app.events2.Payload;
import app.files.PageItem;

import app.model.BoardUserGroup;
import app.model.Board;
import app.model.File2;
import app.model.Folder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.binder.BinderCallbackLogs;
import app.binder.BinderInteractor;
import app.binder.BinderService;

import org.greenrobot.eventbus.EventBus;

public class SelectFilesPresenterImpl extends BasePresenter<SelectFilesView, Board>
        implements SelectFilesPresenter, FileListener, FolderListener {

    private static final String TAG = "e";
    private String binderId;
    private BinderService folderLoader;

    private FolderManager dataSource;
    private Folder currentFolder = null;

    @Override
    public void attachView(SelectFilesView view) {
        super.attachView(view);
        Log.d(TAG, "onViewCreate: ");

        // Only onUpToDate reloads the list; every other callback just logs through
        // BinderCallbackLogs.
        folderLoader.setBinderCallbacks(new BinderService.BinderEventListener() {
            @Override
            public void onBinderUpdated() {
                BinderCallbackLogs.onBinderThumbnailUpdated(this);
            }

            @Override
            public void onBinderDeleted() {
                BinderCallbackLogs.onBinderDeleted(this);
            }

            @Override
            public void onBinderLoaded() {
                BinderCallbackLogs.onBinderSessionsUpdated(this);
            }

            @Override
            public void onUpToDateFailed(int errorCode, String message) {
                BinderCallbackLogs.onBinderLoadFailed(this, errorCode, message);
            }

            @Override
            public void onLoadFailed(int errorCode, String message) {
                BinderCallbackLogs.onBinderUpToDateFailed(this, errorCode, message);
            }

            @Override
            public void onSyncFinished() {
                BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
            }

            @Override
            public void onSessionsUpdated() {
                BinderCallbackLogs.onBinderRSVPUpdated(this);
            }

            @Override
            public void onMembersCreated(List list) {
                BinderCallbackLogs.onBinderMembersCreated(this, list);
            }

            @Override
            public void onMemberTyping(BoardUserGroup member, long timestamp) {
                BinderCallbackLogs.onBinderMemberTyping(this, member, timestamp);
            }

            @Override
            public void onItemsRemoved(List list) {
                BinderCallbackLogs.onBinderMembersUpdated(this, list);
            }

            @Override
            public void onItemsAdded(List list) {
                BinderCallbackLogs.onBinderMembersDeleted(this, list);
            }

            @Override
            public void onThumbnailUpdated() {
                BinderCallbackLogs.onBinderUpToDate(this);
            }

            @Override
            public void onPermissionChanged(int permission) {
                BinderCallbackLogs.onBaseObjectContentEdited(this, permission);
            }

            @Override
            public void onError2(int errorCode, String message) {
                BinderCallbackLogs.onBinderLoadError(this, errorCode, message);
            }

            @Override
            public void onUpToDate(boolean isUpToDate) {
                reloadItems();
            }

            @Override
            public void onSyncStarted() {
                BinderCallbackLogs.onBinderUpdated(this);
            }

            @Override
            public void onItemUpdated(BinderService.ItemState state) {
                BinderCallbackLogs.onUserEnterBinder(this, state);
            }
        });

        // The fetch starts after the callbacks are set, so they are in place before any result
        // arrives.
        folderLoader.fetchBinderById(binderId, null);
    }


    /**
     * Does nothing when no view is attached. The floating view is shown around openFolder on the
     * data source, and then its folder and file maps are read. An empty folder of type 30 sends
     * the picker back to the root through setCurrentFolder(null), which reloads again; at the root
     * currentFolder is null, so this happens only once.
     */
    private void reloadItems() {
        Log.d(TAG, "getFoldersAndFiles");
        SelectFilesView view = this.view;
        if (view != null) {
            view.ensureFloatView();
            dataSource.openFolder(currentFolder);
            this.view.hideFloatingView();

            if (currentFolder != null && currentFolder.getFolderType() == 30 && dataSource.getFileMap().isEmpty()) {
                setCurrentFolder(null);
            } else {
                this.view.showFoldersAndFiles(new ArrayList<>(dataSource.getFolderMap().values()), filterItems(dataSource.getFileMap().values()));
            }

        }
    }

    /**
     * Inside a folder of type 20, files with an original signature are left out; in other folders
     * every file passes. Either way a new list is returned.
     */
    private List<File2> filterItems(Collection<File2> files) {
        if (currentFolder != null && currentFolder.getFolderType() == 20) {
            List<File2> filtered = new ArrayList<File2>();
            for (File2 file : files) {
                if (file.hasOriginalSignature()) {
                    continue;
                }
                filtered.add(file);
            }
            return filtered;
        }
        return new ArrayList<>(files);
    }


    @Override
    public void onFoldersLoaded(List<? extends Folder> folders) {
        reloadItems();
    }

    @Override
    public void onFoldersRemoved(List<? extends Folder> folders) {
        reloadItems();
    }

    @Override
    public void onFoldersRefreshed(List<? extends Folder> folders) {
        reloadItems();
    }

    @Override
    public void onFolderAdded(Folder folder) {
        reloadItems();
    }

    @Override
    public void onFolderDeleted(Folder folder) {
        reloadItems();

    }


    @Override
    public void onFilesLoaded(List<? extends File2> binderPages) {
        reloadItems();

    }

    @Override
    public void onFilesAdded(List<? extends File2> pageList) {
        reloadItems();
    }

    @Override
    public void onFilesRemoved(List<? extends File2> pageList) {
        reloadItems();
    }

    /**
     * Cleans up the data source, disconnects the loader, and sets both to null, so initialize must
     * run again before a later attachView.
     */
    @Override
    public void detachView() {
        super.detachView();

        Log.d(TAG, "cleanup: ");

        if (this.dataSource != null) {
            this.dataSource.cleanup();
            this.dataSource = null;
        }
        if (folderLoader != null) {
            folderLoader.disconnect();
            folderLoader = null;
        }
        currentFolder = null;
        binderId = null;
    }

    /**
     * boardModel must be non-null. Only its id is kept here for fetching, while the FolderManager
     * receives the whole model along with this presenter as file and folder listener.
     */
    @Override
    public void initialize(Board boardModel, boolean enableLegacyFolders, boolean showSignFolders) {
        Log.d(TAG, "initialize: enableLegacyFolders={}, showSignFolders={}", enableLegacyFolders, showSignFolders);
        this.folderLoader = new BinderInteractor();
        this.binderId = boardModel.getObjectId();
        this.dataSource = new FolderManager(boardModel, this, this, enableLegacyFolders, showSignFolders);
    }

    /**
     * The binder with the default folders: legacy folders listed, e-sign folders not.
     */
    @Override
    public void setData(Board boardModel) {
        initialize(boardModel, true, false);
    }

    /**
     * Reloads at once for the new folder; null stands for the root.
     */
    @Override
    public void setCurrentFolder(Folder folder) {
        this.currentFolder = folder;
        reloadItems();
    }

    /**
     * The bundle supplies action_id (0 if missing, per Bundle.getInt) and is attached as both the
     * target and the extras of the event posted on the default EventBus.
     */
    @Override
    public void sendSelection(List<PageItem> selectedItems, Bundle bundle) {
        Payload event = new Payload(selectedItems, bundle.getInt("action_id"));
        event.setTarget(bundle);
        event.setExtras(bundle);
        EventBus.getDefault().post(event);
    }
}

/*
 * Lists a binder's folders, and with showFiles also each folder's files, for a folder picker, then
 * posts the chosen folder as a Payload on the EventBus. setData must run before attachView: it
 * creates the folder service that every load and create call goes through, and without it they
 * return without doing anything. currentFolder is shared by navigation, loading and the final
 * result. Every async answer is checked against currentFolder before it reaches the view. When the
 * service is cleared depends on lazyUnloadBoard: on detach, or only after the result is posted.
 */
package app.folder.select;

import android.os.Bundle;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.ResultCallback2;
import app.events2.Payload;
import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.model.UserBinder;
import app.mvp.BasePresenter;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import parcel.ParcelUtils;

/**
 * Loads the folders (and, for saving, the files) of the target binder for the folder picker, lets
 * the user open folders and create one, and hands the chosen folder to whoever started the copy,
 * move or save: a {@link Payload} of the action id (args "action_id") carrying the target binder
 * and, in its extras, the caller's args plus the chosen folder ("BinderFolderVO"; none = root).
 */
public class SelectFolderPresenterImpl extends BasePresenter<SelectFolderView, Board> implements SelectFolderPresenter {
    private static final String TAG = "SelectFolderPresenter";

    /**
     * Keep the binder subscribed until the result is delivered (the receiver still works on it).
     */
    private final boolean lazyUnloadBoard;
    /**
     * Show the files of each folder too (saving); copy and move list folders only.
     */
    private final boolean showFiles;
    private Board binder;
    private BinderFileFolderService folderService;
    private Folder currentFolder;

    public SelectFolderPresenterImpl(boolean lazyUnloadBoard, boolean showFiles) {
        this.lazyUnloadBoard = lazyUnloadBoard;
        this.showFiles = showFiles;
    }

    @Override
    public void setData(Board board) {
        // Any previous service is cleared before it is replaced, so switching boards drops the old
        // subscription instead of leaving two live.
        this.binder = board;
        if (folderService != null) {
            folderService.clear();
        }
        folderService = new BinderFileFolderInteractorImpl();
        folderService.subscribe(board, null, null);
    }

    @Override
    public void attachView(SelectFolderView view) {
        super.attachView(view);
        view.showCurrentFolder(currentFolder);
        // The first attach shows the root, since currentFolder starts null; a later attach, for
        // example after rotation, shows the same folder and lists it again.
        loadContent();
    }

    @Override
    public void setCurrentFolder(Folder folder) {
        // The old folder is kept so the view gets both ends of the move; either end may be null,
        // which means the root.
        Folder from = currentFolder;
        currentFolder = folder;
        if (view != null) {
            view.onFolderChanged(from, folder);
            view.showCurrentFolder(folder);
        }
        loadContent();
    }

    /**
     * Lists the sub-folders of the open folder, then its files when they are shown.
     */
    private void loadContent() {
        if (folderService == null) {
            return;
        }
        // The folder is captured so callbacks can compare it with currentFolder by reference. If
        // the user opens A and then B before A's list arrives, A's answer is dropped.
        final Folder folder = currentFolder;
        if (view != null) {
            view.ensureFloatView();
        }
        folderService.listFolders(folder, new ResultCallback2<List<Folder>>() {
            @Override
            public void onResult(final List<Folder> folders) {
                if (folder != currentFolder) {
                    return; // the user moved on meanwhile
                }
                // The service may have been released while listFolders was pending, so it is
                // checked before the second call.
                if (!showFiles || folderService == null) {
                    showContent(folders, null);
                    return;
                }
                folderService.listFiles(folder, new ResultCallback2<List<File2>>() {
                    @Override
                    public void onResult(List<File2> files) {
                        if (folder == currentFolder) {
                            showContent(folders, files);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // If listing files fails, the folders are still shown, with files left
                        // null.
                        Log.w(TAG, "listFiles: errorCode={}, message={}", errorCode, message);
                        if (folder == currentFolder) {
                            showContent(folders, null);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "listFolders: errorCode={}, message={}", errorCode, message);
                // If listing folders fails, an empty list is shown so the progress view does not
                // stay up.
                if (view != null && folder == currentFolder) {
                    view.hideFloatingView();
                    view.showContent(Collections.<Folder>emptyList(), null);
                }
            }
        });
    }

    private void showContent(List<Folder> folders, List<File2> files) {
        if (view != null) {
            view.hideFloatingView();
            // A null folder list becomes an empty one; files stay null when the picker lists
            // folders only.
            view.showContent(folders != null ? folders : new ArrayList<Folder>(), files);
        }
    }

    @Override
    public void createFolder(String name) {
        if (folderService == null) {
            return;
        }
        if (view != null) {
            view.ensureFloatView();
        }
        // The new folder goes into the open folder and is added to the screen as it is, without
        // listing the folder again.
        folderService.createFolder(name, currentFolder, new ResultCallback2<Folder>() {
            @Override
            public void onResult(Folder folder) {
                if (view != null) {
                    view.hideFloatingView();
                    if (folder != null) {
                        view.showFolders(Collections.singletonList(folder));
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "createFolder: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideFloatingView();
                    view.showToast(message);
                }
            }
        });
    }

    @Override
    public void finishWithResult(UserBinder binder, Bundle args) {
        if (binder == null) {
            Log.w(TAG, "finishWithResult: no target binder");
            return;
        }
        // The caller's args are copied into a new Bundle so the extras can be added without
        // touching them. At the root, the BinderFolderVO key is left unset.
        Bundle extras = args != null ? new Bundle(args) : new Bundle();
        if (currentFolder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(currentFolder);
            extras.putParcelable(BinderFolderVO.NAME, ParcelUtils.wrap(folderVO));
        }
        // The action id is read from the copied args; Bundle.getInt gives 0 when "action_id" is
        // missing.
        Payload payload = new Payload(binder, extras.getInt("action_id"));
        payload.setExtras(extras);
        payload.setTarget(extras);
        EventBus.getDefault().post(payload);
        // With lazyUnloadBoard, the service outlives detachView and is cleared here, once the
        // payload has been posted, or else in destroy.
        if (lazyUnloadBoard) {
            release();
        }
    }

    @Override
    public void detachView() {
        super.detachView();
        if (!lazyUnloadBoard) {
            release();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Calling release twice does no harm, because it nulls the service after clearing it.
        release();
    }

    private void release() {
        if (folderService != null) {
            folderService.clear();
            folderService = null;
        }
    }
}

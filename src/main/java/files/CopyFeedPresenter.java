/*
 * Presenter for a single file's detail screen. It lists the file's parent folder, reacts to file
 * and page changes that touch that file, opens the file's original resource, and copies the file
 * to another binder. A copy arrives as a bus event of type 119 whose bundle holds action_module 4,
 * the values FileDetailsFragment.copyToBinder sets. handleCopyEvent unpacks the target binder and
 * folder, and copyFeedResource uploads the file there. baseObject is the file being shown.
 */
package files;

import parcel.ParcelHelper;
import android.os.Bundle;
import android.text.TextUtils;

import app.action.BaseFilePresenter;
import app.binder.ResultCallback;
import app.binder.ResultCallback2;
import app.events2.Payload;
import app.image.FileListUtils;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.Resource;
import app.model.UserBinder;

import org.greenrobot.eventbus.Subscribe;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.config.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

public class CopyFeedPresenter extends BaseFilePresenter<File2> {
    public static final String TAG46 = "d";
    /**
     * Original resource of the last successful bindItem load; it stays null until a load succeeds.
     */
    private Resource lastOriginal = null;


    /**
     * Runs only after onSubscribeEvent has matched type 119. Only module 4 is handled, the target
     * folder is optional, and a missing binder in the event data ends the copy.
     */
    private void handleCopyEvent(Payload event) {
        Bundle bundle = event.getExtras();
        int module = bundle.getInt("action_module");
        if (module != 4) {
            return;
        }
        BinderFolderVO folderVO = (BinderFolderVO) ParcelHelper.ParcelUtils.unwrap(bundle.getParcelable("BinderFolderVO"));
        Folder folder = folderVO != null ? folderVO.toBinderFolder() : null;
        UserBinder binder = (UserBinder) event.getData();
        if (binder == null) {
            return;
        }
        if (baseObject != null) {
            copyFeedResource(
                    (File2) baseObject,
                    binder,
                    folder,
                    bundle.getStringArrayList("arg_file_list"));
        }
    }

    /**
     * Copies one file by uploading it to the target board. The file is wrapped in a one-element
     * list, the floating view is shown first, and both the result and the error callback hide it
     * again.
     */
    private void copyFeedResource(File2 file, UserBinder binder, Folder folder, List<String> fileNames) {
        List<File2> files = new ArrayList<>();
        files.add(file);
        ensureFloatView();
        // The enable_suppress_feed_for_copy_file feature flag is passed to uploadFiles as its
        // copyToOneToOne argument.
        final boolean copyToOneToOne = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
        // fileNames comes from the bundle's arg_file_list and may be null. FileListUtils builds
        // the final name list from it and the files.
        List<String> list = FileListUtils.buildFileNames(files, fileNames);
        if (presenter != null) {
            presenter.uploadFiles(files, binder.getBoardId(), folder, list, copyToOneToOne, false, null, new ResultCallback2<List<File2>>() {
                @Override
                public void onResult(List<File2> newFiles) {
                    hideFloatingView();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG46, "copyFeedResource errorCode = {}, message = {}", errorCode, errorMsg);
                    hideFloatingView();
                }
            });
        }
    }

    @Override
    public void onFoldersCreated(List<Folder> folders) {

    }

    /**
     * Scrolls the view to the top if any created file has the same ID as the shown file. The break
     * stops the loop after the first match.
     */
    @Override
    public void onFilesCreated(List<File2> files) {
        Log.i(TAG46, "onBinderFilesUpdated");
        for (File2 f : files) {
            if (!TextUtils.equals(f.getId(), baseObject.getId())) {
                continue;
            }
            if (view != null) {
                view.scrollToTop();
            }
            break;
        }
    }

    @Override
    public void onFilesDeleted(List<File2> files) {
        Log.i(TAG46, "onBinderFilesCreated");
    }

    @Override
    public void onOrderChanged() {

    }

    @Override
    public void onPagesCreated(List<BinderPage> pages) {
        Log.i(TAG46, "onBinderPagesCreated");
    }

    /**
     * Scrolls to the top when a deleted page belongs to the shown file, matched by the ID of the
     * page's file.
     */
    @Override
    public void onPagesDeleted(List<BinderPage> pages) {
        Log.i(TAG46, "onBinderPagesUpdated");
        for (BinderPage fp : pages) {
            EntityBase eb = fp.getFile();
            // A page with no file is skipped, and later pages are still checked.
            if (eb == null) {
                continue;
            }
            if (!TextUtils.equals(eb.getId(), baseObject.getId())) {
                continue;
            }
            if (view != null) {
                view.scrollToTop();
            }
            break;
        }
    }

    /**
     * Clears the view's selection when the shown file itself is among the updated files.
     */
    @Override
    public void onFilesUpdated(List<File2> files) {
        Log.i(TAG46, "onBinderFilesDeleted");
        for (File2 f : files) {
            if (!TextUtils.equals(f.getId(), baseObject.getId())) {
                continue;
            }
            if (view != null) {
                view.clearSelection();
            }
            break;
        }
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {

    }

    /**
     * After base setup, lists the files in the shown file's parent folder. With no base object,
     * only a warning is logged and nothing is listed.
     */
    @Override
    public void initPresenter() {
        super.initPresenter();
        if (baseObject != null) {
            Folder folder = baseObject.getParent();
            presenter.listFiles(folder, null);
        } else {
            Log.w(TAG46, "subscribeFileCallback: no base object!");
        }
    }

    @Override
    public void onBinderLoaded() {

    }

    /**
     * Opens a file through its original resource. loadBinderView resolves a URL, name and type,
     * and view.openFile receives them after the floating view is hidden. A file without an
     * original resource opens its first page instead, and a null file is only logged.
     */
    @Override
    public void bindItem(File2 file) {
        if (file == null) {
            Log.w(TAG46, "< file> cannot be null!");
            return;
        }
        final Resource resource = file.getOriginalResource();
        if (resource == null) {
            Log.w(TAG46, "No original resource found!");
            openFile(file.getFirstPage());
            return;
        }
        // The floating view is shown before the asynchronous load and hidden in both callback
        // branches.
        if (view != null) {
            view.ensureFloatView();
        }
        binderInteractor.loadBinderView(resource, new ResultCallback() {
            @Override
            public void onSuccess(String url, String name, String type) {
                if (view != null) {
                    view.hideFloatingView();
                    view.openFile(file, url, name, type);
                }
                lastOriginal = resource;
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showError2(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Clears the selection when an updated page belongs to the shown file.
     */
    @Override
    public void onPagesUpdated(List<BinderPage> pages) {
        Log.i(TAG46, "onBinderPagesDeleted");
        for (BinderPage fp : pages) {
            EntityBase eb = fp.getFile();
            // As in onPagesDeleted, a page with no file is skipped.
            if (eb == null) {
                continue;
            }
            if (!TextUtils.equals(eb.getId(), baseObject.getId())) {
                continue;
            }
            if (view != null) {
                view.clearSelection();
            }
            break;
        }
    }

    /**
     * Copy events are handled before the base class sees them. Every event, including type 119,
     * still reaches super.onSubscribeEvent.
     */
    @Subscribe
    @Override
    public void onSubscribeEvent(Payload event) {
        if (event.getType() == 119) {
            handleCopyEvent(event);
        }
        super.onSubscribeEvent(event);
    }

    @Override
    public void onPermissionChanged(int permission) {

    }

    @Override
    public void onFolderUpdated(Folder folder) {
        Log.i(TAG46, "onBinderFileOrderUpdated");
    }

    @Override
    public void onFoldersDeleted(List<Folder> folders) {

    }
}

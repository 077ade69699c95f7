/*
 * Base presenter for a file details screen inside a binder; subclasses show their entity through
 * bindItem. Once the superclass reports the binder up to date, it creates a
 * BinderFileFolderService and subscribes itself as that service's folder listener; detachView
 * clears the service again. deleteFile and openFile therefore need to run between those two calls.
 * Each folder, file and page change the service reports is passed, with this presenter, to static
 * helpers in BinderFolderCallbacks or BinderFilePageCallbacks. Sharing builds a view link through
 * the flow service, or hands pages to PagerPresenter and FilesPresenter.
 */
package app.action;

import app.image.BinderUtil;
import com.belrazo.binder.ui.util.UIDeviceHelper;

import app.core2.ApplicationDelegate;

import app.events2.Payload;

import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.Resource;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderFilePageCallbacks;
import app.binder.BinderFolderCallbacks;
import app.binder.ResultCallback;
import app.binder.ResultCallback2;

import org.greenrobot.eventbus.Subscribe;

import app.files.FilesPresenter;
import app.files.PageElementsDataProvider;
import app.files.PageElementsSource;
import app.files.PageListener;

import app.livechat.MEPClientDelegate;

import com.belrazo.binder.ui.chat.ChatRequestCallback;
import com.belrazo.binder.ui.pageview.PagerPresenter;
import com.belrazo.util.Log;

import files.FileDetailsView;

import java.util.Arrays;
import java.util.List;

public abstract class BaseFilePresenter<T extends EntityBase> extends AbsFlowDetailsPresenter<FileDetailsView, T> implements BinderFileFolderService.FolderListener, PageElementsSource {

    protected final static String TAG = "a";

    /**
     * Null until onUpToDate and again after detachView; deleteFile and openFile dereference it, so
     * they rely on it being set.
     */
    protected BinderFileFolderService presenter;

    public abstract void bindItem(T item);

    @Override
    public void onFoldersCreated(List<Folder> folders) {
        BinderFolderCallbacks.onFoldersCreated(this, folders);
    }

    @Override
    public void onFilesCreated(List<File2> files) {
        BinderFilePageCallbacks.onFilesCreated(this, files);
    }

    @Override
    public void onFilesDeleted(List<File2> files) {
        BinderFilePageCallbacks.onFilesDeleted(this, files);
    }

    @Override
    public void onOrderChanged() {
        // A change of order is reported as a page order update.
        BinderFilePageCallbacks.onPageOrderUpdated(this);
    }

    /**
     * Deleting a file is kept to the binder's owner and admins (FileDetailsFragment.canDelete) when
     * the binder has owner delegation on (BinderUtil.isBoardOwnerDelegated); otherwise the file's
     * creator may delete it.
     */
    public boolean isRestrictedToOwner() {
        return BinderUtil.isBoardOwnerDelegated(binder);
    }

    /**
     * Always returns false after clearing what the UI still shows (the progress HUD, the last
     * toast), so callers go on with their own error handling.
     */
    public boolean handleError(int errCode, String errMsg) {
        UIDeviceHelper.reset();
        return false;
    }

    @Override
    public void onPagesCreated(List<BinderPage> pages) {
        BinderFilePageCallbacks.onPagesCreated(this, pages);
    }

    @Override
    public void onPagesDeleted(List<BinderPage> pages) {
        BinderFilePageCallbacks.onPagesDeleted(this, pages);
    }

    @Override
    public void onFilesUpdated(List<File2> files) {
        BinderFilePageCallbacks.onFilesUpdated(this, files);
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {
        BinderFolderCallbacks.onFoldersUpdated(this, folders);
    }

    @Override
    public void onUpToDate(boolean isFullSynced) {
        super.onUpToDate(isFullSynced);
        // The service is created here, after the base class handles the sync result, and each call
        // creates a fresh one.
        initPresenter();
    }

    public void initPresenter() {
        this.presenter = new BinderFileFolderInteractorImpl();
        // Registers this presenter as the listener for the change callbacks above.
        presenter.subscribe(binder, this, null);
        presenter.reportError(MEPClientDelegate.getGeotagCustomListener());
    }

    @Override
    public void detachView() {
        super.detachView();
        // After this the service field is null, so deleteFile and openFile must not be reached on
        // a detached presenter.
        if (presenter != null) {
            presenter.clear();
            presenter = null;
        }
    }

    public void deleteFile(File2 itemToDelete) {
        if (itemToDelete == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        // The service deletes a list, so the single file is wrapped; the outcome is only logged
        // here.
        List<File2> toDelete = Arrays.asList(itemToDelete);

        presenter.deleteFiles3(toDelete, new ResultCallback2<Void>() {
            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "deleteFile(), errorCode={}, message={}", i, s);
            }

            @Override
            public void onResult(Void result) {
                Log.e(TAG, "deleteFile(), success!");
            }
        });
    }

    public void shareViewUrl(final String url, final Resource item) {
        if (item == null) {
            return;
        }
        final String title = item.getFullName();
        // Without a flow service the method does nothing, and the view gets no callback.
        if (flowService != null) {
            if (view != null) {
                // The floating view shown here is hidden again on both success and failure.
                view.ensureFloatView();
            }

            flowService.openFile(item.getResourceFile(), new ResultCallback() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);

                    // The link is the domain, "/board/", the binder object id and the given url,
                    // followed by the token part of the download URL, if any. For example, a download URL
                    // ending in "?id=1&t=abc" adds "&t=abc".
                    String host = ApplicationDelegate.getInstance().getDomain();
                    String secretURL = host + "/board/" + binder.getObjectId() + url;
                    // When the download URL has no "&t=", the link carries no token part.
                    int index = downloadUrl.lastIndexOf("&t=");

                    if (index >= 0) {
                        secretURL += downloadUrl.substring(index, downloadUrl.length());
                    }

                    if (view != null) {
                        view.onFileSelected(secretURL, title, item.getResourceFile());
                        view.hideFloatingView();
                    }
                }

                @Override
                public void onFailure(int errCode, String errMsg) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errCode, errMsg);
                    if (view != null) {
                        view.onPageSelected2(errCode, errMsg);
                        view.hideFloatingView();
                    }

                }
            });
        }
    }

    public boolean canHandleUrl(String meetSecureId, String url, String pageId) {
        // The base class handles no URL and returns false for any input; subclasses can override
        // it.
        return false;
    }

    protected void openFile(BinderPage page) {
        // The view is cast to ChatRequestCallback, so the attached view must implement it.
        PagerPresenter.sharePage(presenter, page, view, (ChatRequestCallback) view);
    }

    /**
     * Shares the given pages to the target.
     */
    public void sendToBoard(String sendToId, List<BinderPage> files, boolean sendViewUrl) {
        // The view is cast to PageListener, so the attached view must implement it.
        FilesPresenter.shareFilesAsLink(sendToId, files, sendViewUrl, binder, view, (PageListener) view);
    }

    @Override
    public void onFolderUpdated(Folder folder) {
        // A single folder update goes to the file order helper, not to the folder helpers.
        BinderFilePageCallbacks.onFileOrderUpdated(this, folder);
    }

    @Override
    public void onFoldersDeleted(List<Folder> folders) {
        BinderFolderCallbacks.onFoldersDeleted(this, folders);

    }

    /**
     * Get list of elements for the page.
     */
    @Override
    public List getPageElements(BinderPage page) {
        // The provider receives this presenter as the page source along with the page.
        return PageElementsDataProvider.loadPageElements(this, page);
    }

    @Override
    public void onPagesUpdated(List<BinderPage> pages) {
        BinderFilePageCallbacks.onPagesUpdated(this, pages);
    }

    @Override
    @SuppressWarnings("unused")
    @Subscribe
    public void onSubscribeEvent(Payload ev) {
        // The @Subscribe annotation is repeated on the override so EventBus delivers Payload
        // events here; the handling itself stays in the superclass.
        super.onSubscribeEvent(ev);
    }
}

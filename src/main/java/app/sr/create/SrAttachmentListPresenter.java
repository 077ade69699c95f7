/*
 * Loads the files of one service request and forwards them to an SrListView. setData must come
 * first: it stores the request, creates the binder and file/folder interactors, and subscribes to
 * file events for the request's board. attachView then registers for binder events and loads the
 * request content. Each time the binder reports it is up to date, the full file list is fetched
 * and replaces the view's list; created files are appended, updated files are shown again, and
 * other events go to FileListenerDefaults. detachView disconnects and drops both interactors,
 * destroy clears the view, and every view call is guarded against a null view.
 */
package app.sr.create;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.model.Board;
import app.model.BinderPage;
import app.model.File2;
import app.model.Folder;
import app.model.UserBinder;

import interactor.FileListenerDefaults;

import java.util.List;

public class SrAttachmentListPresenter implements SrListPresenter, BinderService.BinderEventListener, BinderFileFolderService.FolderListener {
    private SrListView view;
    private UserBinder serviceRequest;
    private BinderService srRepository;
    private BinderFileFolderService attachmentRepository;
    private Board boardFilter;

    @Override
    public void attachView(SrListView mvpView) {
        this.view = mvpView;
        // Callbacks are registered before loadContent, so an up-to-date event raised during
        // loading reaches this presenter.
        srRepository.setBinderCallbacks(this);
        srRepository.loadContent(serviceRequest, null);
    }

    @Override
    public void detachView() {
        // Fields are set to null after release, so a second detachView call does nothing.
        if (srRepository != null) {
            srRepository.disconnect();
            srRepository = null;
        }
        if (attachmentRepository != null) {
            attachmentRepository.clear();
            attachmentRepository = null;
        }
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public void setData(UserBinder data) {
        this.serviceRequest = data;
        boardFilter = new Board();
        // The filter Board carries only the request's board id, which limits the subscription to
        // that board's files.
        boardFilter.setObjectId(serviceRequest.getBoardId());
        srRepository = new BinderInteractor();
        attachmentRepository = new BinderFileFolderInteractorImpl();
        attachmentRepository.subscribe(boardFilter, this, null);
    }

    @Override
    public void onUpToDate(boolean z) {
        // Each up-to-date event triggers a full reload, whatever the flag's value.
        loadAttachments();
    }

    @Override
    public void onFilesCreated(List<File2> files) {
        if (view != null) {
            view.appendAttachments(files);
        }
    }

    @Override
    public void onFilesUpdated(List<File2> files) {
        if (view != null) {
            view.showAttachments(files);
        }
    }

    // The other file and folder events do not change the attachment list: they are only logged.
    @Override
    public void onFilesDeleted(List<File2> files) {
        FileListenerDefaults.onFilesDeleted(this, files);
    }

    @Override
    public void onFolderUpdated(Folder folder) {
        FileListenerDefaults.onCurrentFolderChanged(this, folder);
    }

    @Override
    public void onPagesCreated(List<BinderPage> pages) {
        FileListenerDefaults.onFoldersCreated(this, pages);
    }

    @Override
    public void onPagesUpdated(List<BinderPage> pages) {
        FileListenerDefaults.onFoldersUpdated(this, pages);
    }

    @Override
    public void onPagesDeleted(List<BinderPage> pages) {
        FileListenerDefaults.onFoldersDeleted(this, pages);
    }

    @Override
    public void onOrderChanged() {
        FileListenerDefaults.onFilesReset(this);
    }

    @Override
    public void onFoldersCreated(List<Folder> folders) {
        FileListenerDefaults.onFoldersCreated(this, folders);
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {
        FileListenerDefaults.onFoldersUpdated(this, folders);
    }

    @Override
    public void onFoldersDeleted(List<Folder> folders) {
        FileListenerDefaults.onFoldersDeleted(this, folders);
    }

    private void loadAttachments() {
        // After detachView the repository is null; the view then gets null instead of a list.
        if (attachmentRepository == null) {
            if (view != null) {
                view.replaceAttachments(null);
            }
            return;
        }
        attachmentRepository.listFiles(null, new ResultCallback2<List<File2>>() {
            @Override
            public void onResult(List<File2> files) {
                if (view != null) {
                    view.replaceAttachments(files);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    // On failure the view receives null, the same as when no repository exists.
                    view.replaceAttachments(null);
                }
            }
        });
    }

}

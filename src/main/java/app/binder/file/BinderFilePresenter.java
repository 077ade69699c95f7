/*
 * Presents one binder file: it keeps the file as a signature record, and when a view attaches it
 * fetches the binder set through setBinder and then subscribes to that binder's signature events.
 * attachView either reports the file ready at once, when no binder with an object id is set, or
 * registers a binder listener and starts the fetch. In the second case the ready signal comes from
 * the up-to-date callbacks, which also create the folder interactor and list its signatures.
 * Signature create and delete events are then matched against the stored file to tell the view it
 * is ready or deleted, and detachView releases both interactors.
 */
package app.binder.file;

import app.binder.BinderCallbackLogs;
import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.binder.SignatureInteractorImpl;
import app.model.BoardUserGroup;
import app.model.Board;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.mvp.BasePresenter;
import app.util.StringUtils;

import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.List;

public class BinderFilePresenter extends BasePresenter<BinderFileView, BinderFileVO> implements SignStatusPresenter, BinderFileFolderService.SignatureListener {
    private BinderFileFolderService fileDialog;
    private BinderInteractor fileSaver;
    private Board binder;
    private SignatureFile signatureFile;
    /**
     * Created with the presenter, so signee reassignment works even before setData or attachView
     * has run.
     */
    private SignatureInteractorImpl actionHandler = new SignatureInteractorImpl();

    @Override
    public void reassignSignee(String action, String signatureId, SigningTask st, String reason, String comment, String x, String y, ResultCallback2<Void> callback) {
        // Passes every argument straight through with a fixed false flag; the outcome reaches the
        // caller only through callback.
        actionHandler.setSigner2(action, signatureId, st, reason, comment, x, y, false, callback);
    }

    @Override
    public void setData(BinderFileVO file) {
        // Kept so signature events can be matched against this file; the interactor is created
        // here, so setData must run before attachView or attachView will hit a null fileSaver.
        this.signatureFile = file.toSignatureFile();
        fileSaver = new BinderInteractor();
    }

    @Override
    public void attachView(BinderFileView view) {
        super.attachView(view);
        // setBinder must be called before attachView for the fetch path; a null binder or an empty
        // object id skips loading and reports the file ready straight away.
        if (binder != null && !StringUtils.isNullOrEmpty(binder.getObjectId())) {
            // Registered before the fetch below, so callbacks raised by that fetch have a listener
            // to reach.
            fileSaver.setBinderCallbacks(new BinderService.BinderEventListener() {
                @Override
                public void onUpToDateFailed(int code, String message) {
                    // Handled the same as onUpToDate, so the view still gets onFileReady and
                    // signatures are still listed when the binder cannot be brought fully up to
                    // date.
                    fileDialog = new BinderFileFolderInteractorImpl();
                    // Subscribing with this presenter as the signature listener routes create and
                    // delete events to onSignaturesCreated and onSignaturesDeleted below. Each
                    // up-to-date callback builds a new interactor, and only the latest one is kept
                    // for detachView to clear.
                    fileDialog.subscribe(binder, null, BinderFilePresenter.this);
                    fileDialog.listSignatures(null);
                    // The view may be gone by the time the fetch answers, so it is null-checked
                    // before use.
                    if (BinderFilePresenter.this.view != null) {
                        ((BinderFileView) BinderFilePresenter.this.view).onFileReady();
                    }
                }

                @Override
                public void onError2(int code, String message) {
                    // This and the remaining callbacks only log through BinderCallbackLogs and
                    // change no presenter state.
                    BinderCallbackLogs.onBinderLoadError(this, code, message);
                }

                @Override
                public void onUpToDate(boolean bLatest) {
                    fileDialog = new BinderFileFolderInteractorImpl();
                    fileDialog.subscribe(binder, null, BinderFilePresenter.this);
                    fileDialog.listSignatures(null);
                    if (BinderFilePresenter.this.view != null) {
                        ((BinderFileView) BinderFilePresenter.this.view).onFileReady();
                    }
                }

                @Override
                public void onBinderLoaded() {
                    BinderCallbackLogs.onBinderSessionsUpdated(this);
                }

                @Override
                public void onSyncStarted() {
                    BinderCallbackLogs.onBinderUpdated(this);
                }

                @Override
                public void onSyncFinished() {
                    BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
                }

                @Override
                public void onItemsAdded(List itemIds) {
                    BinderCallbackLogs.onBinderMembersDeleted(this, itemIds);
                }

                @Override
                public void onItemUpdated(BinderService.ItemState state) {
                    BinderCallbackLogs.onUserEnterBinder(this, state);
                }

                @Override
                public void onMembersCreated(List members) {
                    BinderCallbackLogs.onBinderMembersCreated(this, members);
                }

                @Override
                public void onItemsRemoved(List itemIds) {
                    BinderCallbackLogs.onBinderMembersUpdated(this, itemIds);
                }

                @Override
                public void onThumbnailUpdated() {
                    BinderCallbackLogs.onBinderThumbnailUpdated(this);
                }

                @Override
                public void onSessionsUpdated() {
                    BinderCallbackLogs.onBinderRSVPUpdated(this);
                }

                @Override
                public void onPermissionChanged(int permission) {
                    BinderCallbackLogs.onBaseObjectContentEdited(this, permission);
                }

                @Override
                public void onMemberTyping(BoardUserGroup member, long timestamp) {
                    BinderCallbackLogs.onBinderMemberTyping(this, member, timestamp);
                }

                @Override
                public void onLoadFailed(int code, String message) {
                    BinderCallbackLogs.onBinderUpToDateFailed(this, code, message);
                }

                @Override
                public void onBinderUpdated() {
                    BinderCallbackLogs.onBinderUpdated(this);
                }

                @Override
                public void onBinderDeleted() {
                    BinderCallbackLogs.onBinderDeleted(this);
                }
            });
            // On this path the ready signal comes only from the listener's up-to-date callbacks,
            // not from this call.
            fileSaver.fetchBinderById(binder.getObjectId(), null);
        } else {
            if (this.view != null) {
                ((BinderFileView) this.view).onFileReady();
            }
        }
    }

    @Override
    public void detachView() {
        // fileDialog exists only after an up-to-date callback and fileSaver only after setData,
        // hence both null checks.
        if (fileDialog != null) {
            fileDialog.clear();
        }
        if (fileSaver != null) {
            fileSaver.disconnect();
        }
        super.detachView();
    }

    @Override
    public Board getBinder() {
        return binder;
    }

    /**
     * attachView reads this once to decide whether to fetch, so it has no effect if set
     * afterwards.
     */
    @Override
    public void setBinder(Board binder) {
        this.binder = binder;
    }

    @Override
    public void onSignaturesUpdated(List<SignatureFile> list) {

    }

    @Override
    public void onSignaturesDeleted(List<SignatureFile> list) {
        // Matching relies on SignatureFile equality with the record built in setData; if setData
        // never ran, signatureFile is null and only a null entry in the list would match.
        if (list.contains(signatureFile)) {
            if (view != null) {
                ((BinderFileView) view).onFileDeleted();
            }
        }
    }

    @Override
    public void onSignaturesCreated(List<SignatureFile> list) {
        // A creation event for this file counts as the file becoming ready, the same signal
        // attachView sends.
        if (list.contains(signatureFile)) {
            if (view != null) {
                ((BinderFileView) view).onFileReady();
            }
        }
    }
}

/*
 * Presents one signature file, baseObject, to an ESignView: user actions go to a signature
 * interactor or the flow service, and signature change events come back through the
 * SignatureListener methods. initFromFlow, or else the first onUpToDate, creates a file-folder
 * service and subscribes this presenter to it. onUpToDate then lists the signatures and shows the
 * file. An update or deletion that matches baseObject refreshes or closes the view. detachView
 * drops the subscription and releases the interactor, after which every method that needs
 * eSignService does nothing.
 */
package app.esign;

import com.belrazo.util.Log;

import app.action.AbsFlowDetailsPresenter;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.ResultCallback2;
import app.binder.SignatureInteractorImpl;
import app.binder.ViewTokenInteractorImpl;

import app.model.Activity2;
import app.model.Board;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.File2;
import app.model.PageElement;
import app.model.SignElement;
import app.model.SignatureFile;
import app.model.SigningTask;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ESignPresenter extends AbsFlowDetailsPresenter<ESignView, SignatureFile> implements BinderFileFolderService.SignatureListener {
    private static final String TAG = "r";

    /**
     * Released and set to null in detachView, so every use below checks for null first.
     */
    private SignatureInteractorImpl eSignService = new SignatureInteractorImpl();
    /**
     * Board read through the view token in findESignObject; stays null until that lookup succeeds.
     */
    private Board signObject;
    /**
     * Signature file found by findESignObject's second lookup; null until then.
     */
    private SignatureFile signatureFile;
    /**
     * Service that delivers signature events to this listener; created in initFromFlow or
     * onUpToDate and cleared in detachView.
     */
    private BinderFileFolderService filePresenter;

    @Override
    public void setDueDate(long dueDate) {
        // After detachView the interactor is gone, so the call is skipped and nothing is reported
        // back.
        if (eSignService != null) {
            eSignService.updateSignatureDueDate(baseObject, dueDate,
                    new ResultCallback2<Void>() {
                        @Override
                        public void onResult(Void response) {
                            hideFloatingView();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, message);
                        }
                    });
        }
    }

    /**
     * Forwards the caller's callback as is; if the interactor has been released, that callback is
     * never called.
     */
    public void updateSignedState(SigningTask signingTask, boolean isSigned, ResultCallback2<Void> callback) {
        if (eSignService != null) {
            eSignService.sendReminder(baseObject, signingTask, isSigned, callback);
        }
    }

    public void requestSignature(SigningTask signingTask) {
        // One PageElement per SignElement, each flagged to clear its draft value and carrying the
        // element's page id, id, type and hidden flag. For example, three elements give three
        // PageElements. A null or empty element list still sends an empty list.
        List<PageElement> pageElements = new ArrayList<>();
        List<SignElement> elements = signingTask.fetchElements();
        if (elements != null && !elements.isEmpty()) {
            for (SignElement element : elements) {
                PageElement pageElement = new PageElement();
                pageElement.setClearDraftValue(true);
                pageElement.setPageId(element.getPageId());
                pageElement.setElementId(element.getId());
                pageElement.setType(element.getType());
                pageElement.setHidden(element.isHidden());
                pageElements.add(pageElement);
            }
        }
        if (eSignService != null) {
            // The update targets the task's current signature; every other argument is null except
            // the true flag.
            eSignService.updatePageElements(signingTask.getCurrentSignature(), null, pageElements,
                    null, null, true, null);
        }
    }

    void declineSign3(String reason) {
        Log.i("r", "declineSign() called with: signatureFile = {}, reason = {}", baseObject, reason);
        // The floating view is shown before the request, and both outcomes below hide it again.
        ensureFloatView();
        if (flowService != null) {
            flowService.renameItem(baseObject, reason, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                    Log.i("r", "declineSignatureFile - onCompleted() called with: response = {}", response);
                    hideFloatingView();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("r", "declineSignatureFile - onError() called with: errorCode = {}, message = {}",
                            errorCode, message);
                    hideFloatingView();
                    if (view != null) {
                        // Only an error 400 with exactly this message counts as a missing item. A
                        // 400 with any other message, or any other code, reports onDeclineFailed.
                        if (errorCode == 400 && "item object not found".equals(message)) {
                            view.onItemNotFound();
                        } else {
                            view.onDeclineFailed();
                        }
                    }
                }
            });
        }
    }

    public void deleteAttachment(BinderReference attachment) {
        Log.i(TAG, "deleteESignAttachment: attachment={}", attachment);

        if (view != null) {
            view.ensureFloatView();
        }

        if (eSignService != null) {
            // A single attachment is wrapped in a one-item list; the inherited executeRequest
            // supplies the result callback.
            eSignService.deleteReferences(baseObject, Arrays.asList(attachment), executeRequest(Void.class, TAG));
        }
    }

    @Override
    public void onSignaturesDeleted(List<SignatureFile> items) {
        // Only the first item is compared, so a deletion list of [another file, this file] does
        // not close the view.
        if (items != null && !items.isEmpty()) {
            SignatureFile signature = items.get(0);
            if (view != null && baseObject != null && baseObject.equals(signature)) {
                Log.w(TAG, "onSignatureFilesDeleted: the signature file is deleted!");
                view.onClose();
            }
        }

    }

    /**
     * Neither this callback nor onPermissionChanged below acts on the event.
     */
    @Override
    public void onBinderLoaded() {

    }

    @Override
    public void onPermissionChanged(int permission) {

    }

    @Override
    protected void onFilesAdded(List<File2> refs, List<BinderPage> list) {
        Log.d(TAG, "createAttachments()");
        if (eSignService != null) {
            List<File2> fileList = new ArrayList<>();
            // Merges the direct file refs with the files carried by moved pages; pages without a
            // file are skipped.
            if (refs != null && !refs.isEmpty()) {
                fileList.addAll(refs);
            }

            if (list != null && !list.isEmpty()) {
                for (BinderPage page : list) {
                    File2 movedFile = page.getFile();
                    if (movedFile != null) {
                        fileList.add(movedFile);
                    }
                }
            }

            // For example, null refs and only pages with no file leave the list empty, so nothing
            // is sent.
            if (fileList.isEmpty()) {
                Log.e(TAG, "E-Sign createAttachments refs can not be null");
                return;
            }

            // One request per file, with no batching. With two refs and three pages, one of them
            // without a file, this makes four calls; the results are only logged.
            for (File2 file : fileList) {
                eSignService.createReplyReferences(baseObject, file, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void response) {
                        Log.i(TAG, "E-Sign createReplyReference onCompleted called with: response = {}", response);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createReplyReference onError errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        }
    }

    public void deleteSignatureFile(SignatureFile item) {
        // A null item is ignored; a successful removal needs no handling here, and a failure is
        // only logged.
        if (item != null && flowService != null) {
            flowService.removeItem(item, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Two chained lookups. First the board is read through the view token and kept in signObject,
     * then the signature file is found by baseObject's sequence. A null or empty token does
     * nothing, and errors are only logged, so the view is never told about them.
     */
    public void findESignObject(String viewToken) {
        if (StringUtils.isNullOrEmpty(viewToken)) return;

        final ViewTokenInteractorImpl interactor = new ViewTokenInteractorImpl();
        interactor.setViewToken(viewToken);
        interactor.readBoard(null, new ResultCallback2<Board>() {
            @Override
            public void onResult(Board board) {
                signObject = board;
                // Runs only after the board read succeeds, on the same interactor with its token
                // already set. baseObject's sequence is read when this callback runs.
                interactor.findESignObject(baseObject.getSequence(), new ResultCallback2<SignatureFile>() {
                    @Override
                    public void onResult(SignatureFile signatureFile) {
                        // The qualified name is needed because the callback parameter has the same
                        // name as the field.
                        ESignPresenter.this.signatureFile = signatureFile;
                        if (view != null) {
                            view.onSignFileFound(signatureFile);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "findESignObject errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "findESignObject errorCode={}, message={}", errorCode, message);
            }
        });
    }

    public Board getESignObject() {
        return signObject;
    }

    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    /**
     * Each call returns a new service instance; both initFromFlow and onUpToDate use it.
     */
    BinderFileFolderService createFilePresenter() {
        return new BinderFileFolderInteractorImpl();
    }

    @Override
    public void onUpToDate(boolean isUpToDate) {
        super.onUpToDate(isUpToDate);
        // Subscribes only if initFromFlow has not already done so, for example when no binder was
        // present then.
        if (filePresenter == null) {
            filePresenter = createFilePresenter();
            filePresenter.subscribe(binder, null, this);
        }
        if (filePresenter != null) {
            // Signatures are listed again on every up-to-date event, and the view is re-shown each
            // time.
            filePresenter.listSignatures(null);
        }
        if (view != null) {
            view.showSignatureFile(baseObject);
        }
    }

    /**
     * New signatures need no handling here.
     */
    @Override
    public void onSignaturesCreated(List<SignatureFile> items) {
    }

    /**
     * As with deletions, only the first updated item is checked against baseObject.
     */
    @Override
    public void onSignaturesUpdated(List<SignatureFile> items) {
        if (items != null && !items.isEmpty()) {
            SignatureFile signature = items.get(0);
            // A match refreshes the view but does not re-show the file as onUpToDate does.
            if (baseObject != null && baseObject.equals(signature)) {
                Log.i(TAG, "onSignatureFilesUpdated: the signature file is updated. {}", this);
                if (view != null) {
                    view.refreshSignatureFile();
                }
            }
        }

    }

    public void signFile(final SignatureFile signature) {
        // A signature that is in progress only triggers showAlreadySigned and sends no request.
        if (signature.isInProgress()) {
            if (view != null) {
                view.showAlreadySigned();
            }
        } else {
            // A local interactor is used here, not the eSignService field, so the field's null
            // check does not apply.
            SignatureInteractorImpl eSignService = new SignatureInteractorImpl();
            eSignService.markAsCompleted(signature, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Success needs no handling; on failure the view gets the error code together
                    // with the signature it concerns.
                    if (view != null) {
                        view.onSignFileError(errorCode, signature);
                    }
                }
            });
        }
    }

    @Override
    public void attachView(ESignView view) {
        super.attachView(view);
    }

    @Override
    public void detachView() {
        // The base detach runs first. Nulling both fields makes later calls skip their requests
        // and lets the next initFromFlow or onUpToDate create a new service.
        super.detachView();
        if (filePresenter != null) {
            filePresenter.clear();
            filePresenter = null;
        }
        if (eSignService != null) {
            eSignService.release();
            eSignService = null;
        }
    }

    @Override
    public void initFromFlow(Activity2 object) {
        super.initFromFlow(object);
        // Subscribes only when a binder is present after the base initialisation; otherwise
        // onUpToDate subscribes on its first call.
        if (binder != null) {
            filePresenter = createFilePresenter();
            filePresenter.subscribe(binder, null, this);
        }
    }

    public void sendSignRequest(String name, String email, SigningTask signingTask, String phone,
                                String msg, String subject, String note, ResultCallback2<Void> callback) {
        if (eSignService != null) {
            // The fixed false flag is passed along with the caller's values; if the interactor has
            // been released, the callback is never called.
            eSignService.setSigner2(name, email, signingTask, phone, msg, subject, note, false, callback);
        }
    }

    public void sendSignRequestWithDate(String email, String name, BoardUserGroup director,
                                        String msg, String description, Boolean agreeMsg, ResultCallback2<Void> callback) {
        if (eSignService != null) {
            // Note that email comes before name here, unlike sendSignRequest, and both go to
            // setEditor3 in that order.
            eSignService.setEditor3(email, name, director, msg, description, agreeMsg, callback);
        }
    }
}

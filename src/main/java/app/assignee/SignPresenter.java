/*
 * Drives signing for one SignatureFile. setData stores the file and caches its creator's name as
 * the title and its pending signee, then sets up a BinderInteractor and registers on the event
 * bus. attachView asks that interactor to fetch the file's binder, and its up-to-date callback
 * refreshes the cached values. applySignature stores a remote name first, then sendSignature picks
 * an image path and uploadSignature writes the image onto the file's first page for the signee.
 * setData has to run before attachView, applySignature and submitSignature, because they all use
 * the file or the interactor it creates.
 */
package app.assignee;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderInteractor;
import app.binder.BinderPageService;
import app.binder.BinderService;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.PageProfileInteractor;
import app.binder.ResultCallback2;
import app.config.AppConfig;
import org.greenrobot.eventbus.Subscribe;
import app.events2.EventBus;
import app.events2.Payload;
import app.image.SignActionHelper;
import app.image.InputValidator;
import app.image.UserNames;
import app.model.Board;
import app.model.EntityBase;
import app.model.SignElement;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.mvp.BasePresenter;
import app.util.StringUtils;

import com.belrazo.util.Log;

import java.util.List;
import java.util.Objects;

public class SignPresenter extends BasePresenter<SignView, SignatureFile>
    implements SignContract, BinderFileFolderService.SignatureListener {
    public static final String TAG = "b0";
    /**
     * Set in setData from createSignManager. Its getUserName value is used as the path of the
     * stored signature image, and its getSessionId value is returned as the file name.
     */
    MyProfile signManager;
    /**
     * Pending signee, read in setData and again on each up-to-date callback. Uploads target it,
     * and onSignaturesCreated compares the file's current signee against it.
     */
    private SigningTask signee;
    private SignatureFile document;
    /**
     * The creator's contact name, shown again when the file turns up among deleted signatures.
     */
    private String title;
    /**
     * Created by bindDocument and released in destroy.
     */
    private BinderFileFolderInteractorImpl session;
    /**
     * Created in setData and set to null in destroy; submitSignature checks that null to do
     * nothing after destroy.
     */
    private BinderInteractor submitter;

    /**
     * Local signatures use the path kept in AppConfig. Remote ones use the profile's stored path,
     * downloading the image first when that path is null or empty. A failed download hides the
     * floating view and shows an error, and no upload runs.
     */
    private void sendSignature(String signatureName, int elementId, boolean isLocalId) {
        // The name is saved before any path lookup, so it stays saved even if the download or
        // upload later fails.
        AppConfig.getInstance().setLastSignatureName(signatureName);
        if (!isLocalId) {
            String signaturePath = signManager.getUserName();
            if (StringUtils.isNullOrEmpty(signaturePath)) {
                // the signature image has to be downloaded first
                signManager.downloadUserSignature(new EntityBase.OnDownloadListener() {
                    @Override
                    public void onProgress(String requestId, long downloaded, long total) {
                    }

                    @Override
                    public void onError10(String requestId, int errCode, String errMsg) {
                        if (view != null) {
                            view.hideFloatingView();
                            view.showError();
                        }
                    }

                    @Override
                    public void onComplete2(String requestId, String filePath) {
                        uploadSignature(filePath, signatureName, elementId);
                    }
                });
            } else {
                uploadSignature(signaturePath, signatureName, elementId);
            }
        } else {
            String signaturePath = AppConfig.getInstance().getLocalSignaturePath();
            uploadSignature(signaturePath, signatureName, elementId);
        }
    }

    @Override
    public void bindDocument(Board board) {
        session = new BinderFileFolderInteractorImpl();
        session.subscribe(board, null, this);
        session.listSignatures(null);
    }

    @Override
    public void onSignaturesCreated(List<SignatureFile> signatures) {
        if (signatures != null) {
            if (view == null) {
                return;
            }
            for (SignatureFile file : signatures) {
                if (file.equals(document)) {
                    // the pending signee is no longer the one shown
                    EntityBase requester = document.getPendingSignee();
                    // A file with no pending signee now reports no mismatch. Only a different id
                    // triggers onSignerMismatch.
                    if (requester != null && !requester.getId().equals(signee.getId())) {
                        view.onSignerMismatch();
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onSignaturesUpdated(List<SignatureFile> signatures) {

    }

    @Override
    public void onSignaturesDeleted(List<SignatureFile> signatures) {
        if (signatures != null) {
            for (SignatureFile file : signatures) {
                if (document.equals(file)) {
                    if (view != null) {
                        view.showTitle(title);
                    }
                }
            }
        }

    }

    @Override
    public void setData(SignatureFile document) {
        this.document = document;
        title = UserNames.getContactName(this.document.getCreator());
        signee = this.document.getPendingSignee();
        signManager = createSignManager();
        submitter = new BinderInteractor();
        submitter.setBinderCallbacks(new BinderService.BinderEventListener() {
            @Override
            public void onUpToDate(boolean b) {
                // Reads through the outer field, so the refresh sees whatever file the presenter
                // holds when the callback runs.
                title = UserNames.getContactName(SignPresenter.this.document.getCreator());
                signee = SignPresenter.this.document.getPendingSignee();
                String deviceName = MyProfileInteractorImpl.getInstance().getDeviceId();
                // The device id wins when it is present; a null or empty id falls back to a name
                // built from the profile's permissions. getDisplayName uses the same rule but
                // tests with InputValidator.isBlank.
                String signerManagerName = StringUtils.isNullOrEmpty(deviceName) ? UserNames.getFallbackUserName(MyProfileInteractorImpl.getInstance().getPermissions()) : deviceName;
                // Like the other callbacks this one checks view for null, since the view may not
                // be attached.
                if (view != null) {
                    view.showSignatureName(signerManagerName);
                }
            }
        });
        // Pairs with the unregister in destroy, and lets onSubscribeEvent receive payloads.
        EventBus.register(this);
    }

    /**
     * Package-private and non-final, so a subclass in this package can supply a different
     * MyProfile, which setData then uses.
     */
    MyProfile createSignManager() {
        return MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void attachView(SignView view) {
        this.view = view;
        // Called on every attach; whatever the fetch produces reaches the listener set in setData.
        submitter.fetchBinderById(document.getObjectId(), null);
    }

    @Override
    public void detachView() {
        // Every callback checks view for null, so results that arrive after detach are dropped.
        view = null;
    }

    @Override
    public void destroy() {
        if (session != null) {
            session.clear();
            session = null;
        }
        if (submitter != null) {
            submitter.disconnect();
            submitter = null;
        }
        EventBus.unregister(this);
    }

    @Override
    public String getFileName() {
        return signManager.getSessionId();
    }

    @Override
    public String getDisplayName() {
        String deviceSignName = MyProfileInteractorImpl.getInstance().getDeviceId();
        String signerManagerName = InputValidator.isBlank(deviceSignName) ? UserNames.getFallbackUserName(MyProfileInteractorImpl.getInstance().getPermissions()) : deviceSignName;
        return signerManagerName;
    }

    @Override
    public void updateSignatureName(String localSignatureName, boolean isLocalId) {
        if (isLocalId) {
            AppConfig.getInstance().setLocalSignatureName(localSignatureName);
            if (view != null) {
                view.onNameUpdateFinished();
            }
        } else {
            if (!Objects.equals(localSignatureName, MyProfileInteractorImpl.getInstance().getDeviceId())) {
                MyProfileInteractorImpl.getInstance().updateLegalName(localSignatureName, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void value) {
                        if (view != null) {
                            view.onNameUpdateFinished();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (view != null) {
                            view.onNameUpdateFinished();
                        }
                    }
                });

            } else {
                if (view != null) {
                    view.onNameUpdateFinished();
                }
            }
        }
    }

    @Override
    public void getSignaturePath() {
        String path = signManager.getUserName();
        if (!InputValidator.isBlank(path)) {
            if (view != null) {
                view.showSignaturePath(path);
            }
        } else {
            signManager.downloadUserSignature(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgress(String requestId, long downloaded, long total) {
                }

                @Override
                public void onError10(String requestId, int errCode, String errMsg) {
                    if (view != null) {
                        view.showError();
                    }
                }

                @Override
                public void onComplete2(String requestId, String filePath) {
                    if (view != null) {
                        view.showSignaturePath(filePath);
                    }
                }
            });
        }
    }

    /**
     * Each call makes a new page interactor that watches the file's first page. The image name is
     * the last path segment plus ".png". For example, "/data/sig/abc" gives "abc.png", and a path
     * with no slash gives lastIndexOf -1, so the whole path is used.
     */
    public void uploadSignature(final String filePath, final String signatureName, int elementId) {
        BinderPageService page = new PageProfileInteractor();
        page.watchPage(document.getFirstPage(), null);
        // Kept as the name if the substring below throws; a null path leaves "null.png" and logs
        // an error.
        String name = filePath + ".png";
        try {
            name = filePath.substring(filePath.lastIndexOf("/") + 1) + ".png";
        } catch (Exception e) {
            Log.e(TAG, "getName error");
        }

        page.updateVector3(signee, filePath, name, signatureName, elementId, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                // After a successful upload, the signee's signable elements have their read-only
                // and optional state refreshed before the view is told. A null list skips that
                // step.
                List<SignElement> list = SignActionHelper.getSignableElements(signee);
                if (list != null) {
                    SignActionHelper.updateReadOnlyAndOptionalElements(list);
                }
                if (view != null) {
                    view.hideFloatingView();
                    view.onImageUploaded();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showError();
                }
            }
        });
    }

    @Override
    public void submitSignature() {
        if (submitter != null) {
            if (view != null) {
                view.ensureFloatView();
            }
            submitter.removeItem(document, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.showSuccess();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.showError();
                    }

                }
            });
        }
    }

    @Override
    public void applySignature(String signatureName, int elementId, boolean isLocalId) {
        if (view != null) {
            view.ensureFloatView();
        }
        if (isLocalId) {
            // update local signature, skip updating signature manager
            sendSignature(signatureName, elementId, isLocalId);
        } else {
            // A remote signature stores the name through updateInitialsText first; if that fails,
            // nothing is uploaded.
            signManager.updateInitialsText(signatureName, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    sendSignature(signatureName, elementId, isLocalId);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.showError();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onSubscribeEvent(Payload pl) {
        // Other payload types are ignored. Besides the result of submitSignature, this is the only
        // place that reaches showSuccess.
        if (pl.getType() == 233) {
            if (view != null) {
                view.showSuccess();
            }
        }

    }

}

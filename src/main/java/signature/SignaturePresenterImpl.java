/*
 * Backs the signature screen in two ways: it decides which stored image the view shows on attach,
 * and it forwards uploads and deletions of the user's signature or initials to the profile data
 * manager. setData must be called before attachView, since it obtains dataManager and records
 * whether initials are being edited. Uploads start a follow-up download on success. Deletions wrap
 * the request in the floating indicator and pass the outcome on to the caller's callback.
 */
package signature;

import app.mvp.BasePresenter;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.EntityBase;

import app.binder.ResultCallback2;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;

import app.config.AppConfig;

/**
 * The signature presenter.
 */
public class SignaturePresenterImpl extends BasePresenter<SignatureView, Boolean> implements SignaturePresenter {
    /**
     * Log tag used by every log call in this presenter.
     */
    private static final String TAG = "b";

    /**
     * Null until setData runs; attachView and the update and delete methods all depend on it.
     */
    MyProfile dataManager;

    /**
     * True when the screen edits initials; set in setData from the fragment's initialEdit flag.
     */
    private boolean initials;

    /**
     * Update initials.
     *
     * @param file The file path of the initials image file
     */
    @Override
    public void updateInitials(String file) {
        // Failures are logged and shown in the view.
        dataManager.updateUserInitials(file, "", new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "updateUserInitials - onCompleted() called with: response = {}", result);
                listenForInitialsChanges();
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "updateUserInitials - onError() called with: errorCode = {}, message = {}", errorCode, error);
                showError(error);
            }
        });
    }

    /**
     * Starts an initials download through the profile singleton directly, not through dataManager,
     * so an override of createDataManager does not reach it. It is called after a successful
     * initials upload.
     */
    public void listenForInitialsChanges() {
        // Registers nothing beyond the anonymous empty listener passed here (its outcomes do
        // nothing; with neither name implemented, OnDownloadListener's two names hand on forever).
        MyProfileInteractorImpl.getInstance().downloadUserInitials(new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete2(String fileUriStr, String mimeType) {
            }

            @Override
            public void onError10(String fileUriStr, int errorCode, String message) {
            }
        });
    }

    /**
     * Listen for signature changes.
     */
    public void listenForSignatureChanges() {
        // The listener added here does nothing with the outcome.
        MyProfileInteractorImpl.getInstance().downloadUserSignature(new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete2(String fileUriStr, String mimeType) {
            }

            @Override
            public void onError10(String fileUriStr, int errorCode, String message) {
            }
        });
    }

    /**
     * Called by view to initialize the presenter.
     *
     * @param initialsFlag true to update initials, false to update the signature
     */
    @Override
    public void setData(Boolean initialsFlag) {
        // Must precede attachView and the update and delete methods, all of which use dataManager.
        dataManager = createDataManager();
        this.initials = initialsFlag;
    }

    /**
     * Creates the profile data manager.
     *
     * @return dataManager
     */
    MyProfile createDataManager() {
        // The one place dataManager is obtained; a subclass override swaps the MyProfile used
        // everywhere except the two listen methods.
        return MyProfileInteractorImpl.getInstance();
    }

    /**
     * Attach view to presenter.
     *
     * @param signatureView the sign view
     */
    @Override
    public void attachView(SignatureView signatureView) {
        super.attachView(signatureView);
        // For initials, the view gets a null path when the manager is not loading and the user is
        // not anonymous, and the AppConfig initials path otherwise. For a signature, it gets null
        // when the manager is not upgraded and the user is not anonymous. Otherwise it gets the
        // AppConfig signature path, or getUserName when that path is empty.
        if (initials) {
            if (!dataManager.isLoading() && !AppConfig.getInstance().isAnonymous()) {
                // showSignature is called only when the base class's view field is non-null after
                // super.attachView.
                if (view != null) {
                    view.showSignature(null);
                }
            } else {
                if (view != null) {
                    view.showSignature(AppConfig.getInstance().getInitialsPath());
                }
            }
        } else {
            // Example: a signed-in user whose manager reports isUpgraded false gets
            // showSignature(null), which the fragment shows as blank unless it has a temporary
            // image.
            if (!dataManager.isUpgraded() && !AppConfig.getInstance().isAnonymous()) {
                if (view != null) {
                    view.showSignature(null);
                }
            } else {
                if (TextUtils.isEmpty(AppConfig.getInstance().getSignaturePath())) {
                    if (view != null) {
                        view.showSignature(dataManager.getUserName());
                    }
                } else {
                    if (view != null) {
                        view.showSignature(AppConfig.getInstance().getSignaturePath());
                    }
                }
            }
        }
    }

    /**
     * Delete my signature.
     */
    @Override
    public void deleteSignature(final ResultCallback2<Void> callback) {
        // The callback must be non-null, since both outcomes call it without a check.
        Log.i(TAG, "deleteSignature() called with: callback = {}", callback);
        // The floating indicator shown here is hidden on both outcomes before the callback runs.
        ensureFloatView();
        dataManager.clearUserSignature(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "deleteSignature - onCompleted() called with: response = {}", result);
                hideFloatingView();
                callback.onResult(result);
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "deleteSignature - onError() called with: errorCode = {}, message = {}", errorCode, error);
                hideFloatingView();
                // The error reaches both the view, through showError, and the caller, whose
                // onError may do nothing.
                showError(error);
                callback.onError(errorCode, error);
            }
        });
    }

    /**
     * Update signature.
     *
     * @param file the signature file path
     */
    @Override
    public void updateSignature(String file, int type) {
        // The type is passed through unchanged; the fragment sends 10 for a font signature and 20
        // for a drawn one.
        dataManager.updateUserSignature(file, type, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "updateUserSignature - onCompleted() called with: response = {}", result);
                listenForSignatureChanges();
            }

            @Override
            public void onError(int errorCode, String error) {
                // Failures are only logged here; unlike updateInitials, nothing is shown in the
                // view.
                Log.e(TAG, "updateUserSignature - onError() called with: errorCode = {}, message = {}", errorCode, error);
            }
        });
    }

    /**
     * Delete initials.
     */
    @Override
    public void deleteInitials(final ResultCallback2<Void> callback) {
        Log.i(TAG, "deleteInitials() called with: callback = {}", callback);
        // Same indicator pairing as deleteSignature: hidden on success and on error.
        ensureFloatView();
        // As in deleteSignature, the callback must be non-null.
        dataManager.clearUserInitials(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "deleteInitials - onCompleted() called with: response = {}", result);
                hideFloatingView();
                callback.onResult(result);
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "deleteInitials - onError() called with: errorCode = {}, message = {}", errorCode, error);
                hideFloatingView();
                showError(error);
                callback.onError(errorCode, error);
            }
        });
    }
}

/*
 * Produces the quick-connect QR code for a QuickConnectView. attachView takes the QR token stored
 * in the profile's permissions, or creates one when it is null or empty. loadScanner then needs
 * the QRScanner module. When an install manager exists and the module is missing, it installs the
 * module and re-enters. Otherwise it asks the app config via isM0App2 and renders the invite URL
 * as a bitmap. Token, config or render failures close the screen; any install state other than
 * INSTALLED shows the install prompt.
 */
package app.cyneza;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import app.common.InviteLinkHandler;
import app.binder.AppConfigInteractor;
import app.binder.AppConfigInteractorImpl;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import modules.ModuleManager;
import app.feature.QrCodeFeature;
import app.util.StringUtils;

import com.belrazo.util.Log;

final class QuickConnectPresenterImpl implements QuickConnectPresenter {
    private static final String TAG = "t1";
    private final MyProfile session;
    private QuickConnectView view;
    /**
     * Queried in loadScanner for the web app id and for the Boolean passed into the invite URL.
     */
    private AppConfigInteractor configFetcher;

    QuickConnectPresenterImpl() {
        this.session = MyProfileInteractorImpl.getInstance();
        this.configFetcher = new AppConfigInteractorImpl();
    }

    private void loadScanner(final String t) {
        final QrCodeFeature scanner = ModuleManager.getModule(QrCodeFeature.class);
        // Install runs only when an install manager exists and no QrCodeFeature module is loaded.
        // The install callback re-enters this method, so the module is looked up again.
        if (ModuleManager.getInstallManager() != null && scanner == null) {
            ModuleManager.getInstallManager().installModule("QRScanner", state -> onModuleInstallState(t, state));
        } else {
            // The Boolean from isM0App2 is passed to buildQrInviteUrl together with the token.
            configFetcher.isM0App2(configFetcher.getWebAppId2(), new ResultCallback2<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    // The group flag is checked again here; when it is false, nothing is rendered
                    // and the screen stays open.
                    if (canShowQrCode()) {
                        try {
                            // The code is rendered at a size of 600; a failure is logged and
                            // the screen is closed.
                            final Bitmap qrCodeImage = scanner.generateQrCode(InviteLinkHandler.buildQrInviteUrl(t, result), 600);
                            view.showQrCode(qrCodeImage);
                        } catch (final Exception e) {
                            e.printStackTrace();
                            if (view != null) {
                                view.closeScreen();
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // The config failure is logged, then the screen is closed if a view is
                    // attached.
                    Log.w(TAG, "fetchWebAppConfig failed: code={}, msg={}", errorCode, message);
                    //show error and close the screen
                    if (view != null) {
                        view.closeScreen();
                    }
                }
            });
        }
    }

    private void onModuleInstallState(final String t, final ModuleManager.InstallStatus state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
        // Only INSTALLED retries loading; every other reported state shows the install prompt.
        if (state == ModuleManager.InstallStatus.INSTALLED) {
            loadScanner(t);
        } else {
            view.showInstallPrompt();
        }
    }

    @Override
    public void attachView(@NonNull final QuickConnectView view) {
        this.view = view;
        // Reuses a stored token; only a null or empty one triggers createQrToken.
        String t = session.getPermissions().getQrToken();
        if (StringUtils.isNullOrEmpty(t)) {
            session.createQrToken(new ResultCallback2<String>() {
                @Override
                public void onResult(String result) {
                    loadScanner(result);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "retrieve t failed: code={}, msg={}", errorCode, message);
                    //show error and close the screen
                    if (QuickConnectPresenterImpl.this.view != null) {
                        QuickConnectPresenterImpl.this.view.closeScreen();
                    }
                }
            });
        } else {
            loadScanner(t);
        }
    }

    @Override
    public void setData(Void data) {
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public boolean canShowQrCode() {
        // Reads the QR flag of the current user's group from MepCoreManager.
        return MepCoreManager.getInstance().getUserManager().getGroup().isQrCodeEnabled();
    }
}

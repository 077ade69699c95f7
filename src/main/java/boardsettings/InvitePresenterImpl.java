/*
 * Finds or creates an invite token, turns it into a link and pushes results to the attached editor
 * view. setData must run first so that both data sources exist; attachView then stores the view
 * and runs save. For internal invites, save listens for group updates and reuses the group token
 * or creates one. For client invites, it reuses the user's client token or requests a QR token.
 * Each token goes through fetchWebAppConfig to become a URL, and every failure reaches the view
 * through setFlag.
 */
package boardsettings;

import app.binder.AppConfigInteractor;
import app.binder.AppConfigInteractorImpl;
import app.binder.MyProfile;
import app.binder.ResultCallback2;
import app.binder.SessionManager;
import app.collab.MepCoreManager;
import app.common.InviteLinkHandler;
import app.model.GroupObject;
import app.util.StringUtils;

import com.belrazo.util.Log;

public class InvitePresenterImpl implements BoardSettings, GroupObject.GroupListener {
    private static final String LOG_TAG = "h";
    private AppConfigInteractor configRepo;
    private MyProfile tokenRepo;
    private boolean isInternal;
    private BoardSettingsEditor view;

    /**
     * Used for internal invites. On success it builds the link and, for a refresh, asks the view
     * to confirm it. isRefresh is passed to setFlag so the view's retry dialog knows whether to
     * call refresh or save.
     */
    private void createInviteToken(final boolean isRefresh) {
        if (this.tokenRepo != null) {
            this.tokenRepo.createInviteToken(new ResultCallback2<String>(){

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(LOG_TAG, "createUpdateInviteToken token failed: code={}, msg={}", Integer.valueOf(errorCode), message);
                    if (InvitePresenterImpl.this.view != null) {
                        InvitePresenterImpl.this.view.setFlag(errorCode, isRefresh);
                    }
                }

                @Override
                public void onResult(String token) {
                    InvitePresenterImpl.this.fetchWebAppConfig(token, isRefresh);
                    if (isRefresh && InvitePresenterImpl.this.view != null) {
                        InvitePresenterImpl.this.view.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Checks the configured web app id and then builds the URL from the token and that Boolean:
     * buildRemoveInviteUrl for internal, buildInviteUrl for client. The link is delivered only
     * while the secure token URL setting is on and a view is attached.
     */
    private void fetchWebAppConfig(final String token, final boolean isRefresh) {
        AppConfigInteractor appConfigInteractor = this.configRepo;
        appConfigInteractor.isM0App2(appConfigInteractor.getWebAppId2(), new ResultCallback2<Boolean>(){

            @Override
            public void onError(int errorCode, String message) {
                Log.w(LOG_TAG, "fetchWebAppConfig failed: code={}, msg={}", Integer.valueOf(errorCode), message);
                if (InvitePresenterImpl.this.view != null) {
                    InvitePresenterImpl.this.view.setFlag(errorCode, isRefresh);
                }
            }

            @Override
            public void onResult(Boolean result) {
                if (InvitePresenterImpl.this.isVisible() && InvitePresenterImpl.this.view != null) {
                    if (InvitePresenterImpl.this.isInternal) {
                        InvitePresenterImpl.this.view.setLabel(InviteLinkHandler.buildRemoveInviteUrl(token, result));
                    } else {
                        InvitePresenterImpl.this.view.setLabel(InviteLinkHandler.buildInviteUrl(token, result));
                    }
                }
            }
        });
    }

    @Override
    public boolean isEnabled() {
        // True when the group has a non-empty invitation token.
        return StringUtils.isNullOrEmpty(MepCoreManager.getInstance().getSessionData().getGroup().getInvitationToken()) ^ true;
    }

    @Override
    public String getDisplayName() {
        return MepCoreManager.getInstance().getSessionData().getGroup().getName();
    }

    @Override
    public void setData(Boolean internal) {
        // Sets the mode plus the token and config sources that save and fetchWebAppConfig use, so
        // it must run before attachView.
        this.isInternal = internal;
        this.tokenRepo = SessionManager.getInstance();
        this.configRepo = new AppConfigInteractorImpl();
    }

    @Override
    public void onGroupUpdated() {
        // Listener added by save for internal invites. Each update with a non-empty token rebuilds
        // the link and redraws the refresh text with no snackbar; an empty token is ignored.
        String token = MepCoreManager.getInstance().getSessionData().getGroup().getInvitationToken();
        if (!StringUtils.isNullOrEmpty(token)) {
            this.fetchWebAppConfig(token, false);
            BoardSettingsEditor boardSettingsEditor = this.view;
            if (boardSettingsEditor != null) {
                boardSettingsEditor.setEnabled(false);
            }
        }
    }

    @Override
    public boolean isVisible() {
        return MepCoreManager.getInstance().getSessionData().getGroup().isSecureTokenUrlEnabled();
    }

    @Override
    public void attachView(BoardSettingsEditor boardSettingsEditor) {
        this.view = boardSettingsEditor;
        // Attaching starts loading the link at once.
        this.save();
    }

    @Override
    public void refresh() {
        BoardSettingsEditor boardSettingsEditor = this.view;
        if (boardSettingsEditor != null) {
            boardSettingsEditor.showEditor();
        }
        // Always creates a new token rather than reusing the group's current one.
        this.createInviteToken(true);
    }

    @Override
    public void onSubscribed() {
    }

    @Override
    public String getSubtitle() {
        return SessionManager.getInstance().getCurrentUser().getFullName();
    }

    @Override
    public void detachView() {
        this.view = null;
        // Drops the view reference and removes the group listener that save adds.
        MepCoreManager.getInstance().getSessionData().getGroup().removeListener(this);
    }

    @Override
    public String getTitle() {
        return MepCoreManager.getInstance().getSessionData().getGroup().getBrandName();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void save() {
        // Internal path: register for group updates, show loading, then reuse the group token or
        // create a new one.
        if (this.isInternal) {
            MepCoreManager.getInstance().getSessionData().getGroup().addListener(this);
            String token = MepCoreManager.getInstance().getSessionData().getGroup().getInvitationToken();
            BoardSettingsEditor boardSettingsEditor = this.view;
            if (boardSettingsEditor != null) {
                boardSettingsEditor.showEditor();
            }
            if (!StringUtils.isNullOrEmpty(token)) {
                this.fetchWebAppConfig(token, false);
            } else {
                this.createInviteToken(false);
            }
        } else {
            // The client path does not show loading. It reuses the user's client invite token, or
            // asks for a QR token when there is none.
            String clientToken = this.tokenRepo.getCurrentUser().getClientInviteToken();
            if (StringUtils.isNullOrEmpty(clientToken)) {
                this.tokenRepo.createQrToken(new ResultCallback2<String>(){

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.d(LOG_TAG, "retrieve token failed: code={}, msg={}", Integer.valueOf(errorCode), message);
                        if (InvitePresenterImpl.this.view != null) {
                            InvitePresenterImpl.this.view.setFlag(errorCode, false);
                        }
                    }

                    @Override
                    public void onResult(String token) {
                        InvitePresenterImpl.this.fetchWebAppConfig(token, false);
                    }
                });
            } else {
                this.fetchWebAppConfig(clientToken, false);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        // Group errors are only logged.
        Log.e(LOG_TAG, "errorCode={}, message={}", Integer.valueOf(errorCode), message);
    }

    @Override
    public boolean isSelected() {
        return MepCoreManager.getInstance().getSessionData().getGroup().isQrCodeEnabled();
    }
}

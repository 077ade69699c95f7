/*
 * Static entry points that start the SDK in an application process, link a user to a chat server,
 * and unlink that user again. initialize sets up app-wide services once per process, and every
 * public link overload routes through doLinkWithAccessToken or doLinkWithUniqueId. Those first
 * configure the servers through initSdk, unlink any user already logged in and then retry, and
 * finally log in and return the shared ChatClientDelegateImpl. unlink and localUnlink stop audit
 * logging and end any active meet session before logging out. Login state is read from
 * SdkProvider's sdk rather than kept here, and configuration is stored on the AppResources
 * singleton.
 */
package com.belrazo.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.belrazo.binder.core.module.ModuleManager;
import com.belrazo.binder.core.platform.hooks.impl.DefaultEventHandler;
import com.belrazo.binder.core.platform.hooks.impl.DefaultProvider;
import com.belrazo.binder.core.provider.ProviderRegistry;
import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.model.entity.ProfileEntity;
import com.belrazo.binder.model.interactor.AppSession;
import com.belrazo.binder.model.interactor.AuditLogInteractor;
import com.belrazo.binder.model.interactor.AuditLogProvider;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.sdk.SdkProvider;
import com.belrazo.binder.startup.StartupManager;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.LocaleHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AppInfo;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.meetsdk.ErrorInfo;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.sdk.chat.model.AuditEvent;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.SDKVersionFactoryImpl;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.MyProfileImpl;
import com.belrazo.sdk.common.model.MyProfile;
import com.belrazo.util.Log;

import d.a.a.a.a.e_2;

public class ChatClientInternal {
    private final static String TAG = "ChatClientInternal";

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first initializes this class. Meet-session callbacks post their logout step here so
     * that step runs on that thread.
     */
    private static final Handler mainHandler = new Handler();

    /**
     * Package-level forwarder to logout, used by the lambdas that unlink posts to mainHandler.
     */
    static void logoutInternal(ApiCallback<Void> apiCallback) {
        logout(apiCallback);
    }

    /**
     * Returns null whenever the sdk reports no logged-in user; otherwise it returns the shared
     * ChatClientDelegateImpl singleton.
     */
    public static ChatClientDelegate getClientDelegate() {
        if (!isLinked()) {
            Log.w(TAG, "getChatClient() returned: null");
            return null;
        }
        ChatClientDelegateImpl clientDelegate = ChatClientDelegateImpl.getInstance();
        Log.d(TAG, "getChatClient() returned: " + clientDelegate);
        return clientDelegate;
    }

    /**
     * Reads the profile entity from a freshly made profile interactor and wraps it in a new
     * MyProfileImpl on every call. It returns null when not linked.
     */
    public static MyProfile getMyProfile() {
        if (!isLinked()) {
            Log.w(TAG, "getMyProfile() returned: null");
            return null;
        }
        ProfileEntity profile = InteractorFactory.getInstance().makeMyProfileInteractor().getProfile();
        Log.d(TAG, "getMyProfile() returned: " + profile);
        return new MyProfileImpl(profile);
    }

    public static String getVersion() {
        Log.i(TAG, "getVersion() returned: " + "6.1.0");
        return "6.1.0";
    }

    /**
     * Shared final step of both logout paths, called only after the server or local logout has
     * reported success.
     */
    private static void cleanupSession() {
        Log.d(TAG, "cleanup() called");
        AppResources.getInstance().clearSession(true);
    }

    /**
     * Stores the server factory, version factory and certificate config on AppResources. It must
     * run before login, because both link paths call it before checking isLinked.
     */
    private static void initSdk(String baseDomain, String httpsDomain, String wssDomain, LinkConfig config) {

        //Init SDKBizServerFactory.
        SDKBizServerFactory platformFactory;
        // When e_2.d(baseDomain) is false, the single base domain builds the factory. Otherwise
        // the separate https and wss domains are used, even if they are null.
        if (!e_2.d(baseDomain)) {
            //set domain to base domain.
            platformFactory = new SDKBizServerFactory(baseDomain);
        } else {
            //set domain to http domain and wss domain.
            platformFactory = new SDKBizServerFactory(httpsDomain, wssDomain);
        }

        //set biz server
        final Context context = AppResources.getAppContext();
        AppResources.getInstance().setContext(context);
        AppResources.getInstance().setBizServerFactory(platformFactory);
        AppResources.getInstance().setVersionFactory(new SDKVersionFactoryImpl());
        // In the remote-service process only the context and factories are set, and prepare and
        // the certificate config are skipped.
        if (ViewUtils.isRemoteService(context)) {//remote service
            return;
        }
        AppResources.getInstance().prepare();

        //set cert config to sdk.
        BinderSdkCertConfig sdkConfig = null;
        // A null config stores a null cert config, replacing whatever an earlier link with a
        // config had set.
        if (config != null) {
            sdkConfig = new BinderSdkCertConfig();
            sdkConfig.sslPemstring = config.getCertPublicKey();
            sdkConfig.certOrgnization = config.getCertOrganization();
            sdkConfig.ignorBadCert = config.isIgnoreBadCert();
        }
        AppResources.getInstance().setCertConfig(sdkConfig);
    }

    /**
     * Must be called before any link call, since it registers the Application that AppResources
     * and the modules use. Event handler, provider and module setup run in every process,
     * including the remote-service one.
     */
    public static void initialize(Application application) {
        Log.i(TAG, "initialize() called with: application = {}", application);
        AppResources.getInstance().setApplication(application);
        AppInfo.packageName = application.getPackageName();

        AppResources.getInstance().setEventHandler(new DefaultEventHandler());

        ProviderRegistry.register(new DefaultProvider());
        ModuleManager.getInstance().init(application);

        Foreground.init();

        // The remote-service process stops here, so StartupManager is only initialized and started
        // in the main process.
        if (ViewUtils.isRemoteService(application)) {
            Log.i(TAG, "MXClient, is remoteService");
            return;
        }

        StartupManager.getInstance().init(application);
        StartupManager.getInstance().start();
    }

    /**
     * No local flag is kept; each call asks the sdk obtained from SdkProvider.
     */
    public static boolean isLinked() {
        return getSdkInstance().isLoggedIn();
    }

    /**
     * Runs only after a successful login, so the current user's uniqueId and orgId are captured
     * once. Every later audit event is stamped with that user even if the delegate's listener
     * changes.
     */
    private static void setupAuditListener() {
        final String uniqueId = AppSession.getInstance().getCurrentUser().getUniqueId();
        final String orgId = AppSession.getInstance().getCurrentUser().getOrgId();
        final ChatClientDelegateImpl delegate = (ChatClientDelegateImpl) ChatClientInternal.getClientDelegate();
        AuditLogInteractor mEvent = AuditLogProvider.getInteractor();
        mEvent.setOnLogEventListener(new AuditLogInteractor.OnLogEventListener() {
            @Override
            public void onLogEvent(AuditLogInteractor.LogEvent param) {
                // Events are dropped silently when the log event, the delegate or the delegate's
                // audit listener is null, and the listener is looked up again on each event.
                if (param != null && delegate != null && delegate.getAuditEventListener() != null) {
                    delegate.getAuditEventListener().onEvent(new AuditEvent(orgId, uniqueId, param.type, param.name, param.time, param.detail));
                }
            }
        });
        // Started after the listener is attached. Both unlink paths call cleanup on this
        // interactor first.
        mEvent.start();
    }


    /**
     * Links by access token. If a user is already logged in, it unlinks and then calls itself
     * again, so initSdk runs again after the logout path has called AppResources.release().
     */
    private static void doLinkWithAccessToken(final String accessToken, String baseDomain, final String httpsDomain, final String wssDomain, LinkConfig config, final ApiCallback<ChatClientDelegate> callback) {
        Log.d(TAG, "linkWithAccessToken() called");

        //initialization for sdk.
        initSdk(baseDomain, httpsDomain, wssDomain, config);
        // The retry happens only after a successful unlink. If unlink fails, the link attempt ends
        // with that unlink error, and no login is tried.
        if (isLinked()) {
            Log.i(TAG, "linkWithAccessToken(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "linkWithAccessToken(), logout current user done!");
                    doLinkWithAccessToken(accessToken, baseDomain, httpsDomain, wssDomain, config, callback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.w(TAG, "linkWithAccessToken(), logout current user failed with errorCode={}, errMsg={}!", errCode, errMsg);
                    // The error code is converted first and the message is rebuilt from the
                    // converted code, so the server's original errMsg never reaches the caller.
                    errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                    errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        } else {
            InteractorFactory.getInstance().makeLoginInteractor().loginWithAccessToken(accessToken, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "linkWithAccessToken: success");
                    // The audit listener is set up before the caller is told of success, so events
                    // raised right after linking are already forwarded.
                    setupAuditListener();

                    ChatClientDelegateImpl delegate = ChatClientDelegateImpl.getInstance();
                    // Applies the same e_2.d test as initSdk, so the delegate gets the same domain
                    // choice as the server factory.
                    if (!e_2.d(baseDomain)) {
                        delegate.setBaseDomain(baseDomain);
                    } else {
                        delegate.setDomain(httpsDomain, wssDomain);
                    }

                    if (callback != null) {
                        callback.onCompleted(delegate);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });
        }
    }

    /**
     * Same flow as doLinkWithAccessToken, but it logs in with uniqueId, orgId, token and clientId
     * instead of an access token.
     */
    private static void doLinkWithUniqueId(final String clientId, final String uniqueId, final String orgId, final String token, final String baseDomain, final String httpsDomain, final String wssDomain, LinkConfig config, final ApiCallback<ChatClientDelegate> callback) {
        Log.d(TAG, "linkWithUniqueId() called");

        //initialization for sdk.
        initSdk(baseDomain, httpsDomain, wssDomain, config);

        if (isLinked()) {
            Log.i(TAG, "linkWithUniqueId(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "linkWithUniqueId(), logout current user done!");
                    doLinkWithUniqueId(clientId, uniqueId, orgId, token, baseDomain, httpsDomain, wssDomain, config, callback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.w(TAG, "linkWithUniqueId(), logout current user failed with errorCode={}, errMsg={}!", errCode, errMsg);
                    errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                    errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        } else {
            // The interactor takes clientId as its last argument, unlike this method, which takes
            // it first.
            InteractorFactory.getInstance().makeLoginInteractor().loginWithUniqueId(uniqueId, orgId, token, clientId, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "linkWithUniqueId: success");
                    setupAuditListener();

                    ChatClientDelegateImpl delegate = ChatClientDelegateImpl.getInstance();
                    if (!e_2.d(baseDomain)) {
                        delegate.setBaseDomain(baseDomain);
                    } else {
                        delegate.setDomain(httpsDomain, wssDomain);
                    }

                    if (callback != null) {
                        callback.onCompleted(delegate);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "linkWithUniqueId: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });
        }
    }

    /**
     * Passes biz as the base domain, with no https or wss domain and no certificate config.
     */
    public static void linkWithAccessToken(final String accessToken, String biz, final ApiCallback<ChatClientDelegate> callback) {
        doLinkWithAccessToken(accessToken, biz, null, null, null, callback);
    }

    public static void linkWithUniqueId(final String clientId, final String uniqueId, final String orgId, final String token, String biz, final ApiCallback<ChatClientDelegate> callback) {
        doLinkWithUniqueId(clientId, uniqueId, orgId, token, biz, null, null, null, callback);

    }

    /**
     * Unlinks the current user locally.
     *
     * @param callback callback for the result of unlink.
     */
    public static void localUnlink(final ApiCallback<Void> callback) {
        // Unlike unlink, this path uses the interactor's localLogout and never calls
        // AppResources.release().
        Log.d(TAG, "localUnlink() called with: apiCallback = {}", callback);
        AuditLogProvider.getInteractor().cleanup();

        // An active meet session is ended first. The logout step follows whether ending succeeds
        // or fails, so a meet failure never blocks unlinking.
        if (MeetManager.hasActiveSession()) {
            //If current meet session isn't null then end it first.
            Log.i(TAG, "cleanup: meet session is not null and end it now.");
            MeetManager.getInstance().endSession(new MeetCallback<Void>() {
                @Override
                public void onFailed(ErrorInfo errorInfo) {
                    mainHandler.post(() -> unlinkLocal(callback));
                }

                @Override
                public void onCompleted(Void aVoid) {
                    mainHandler.post(() -> unlinkLocal(callback));
                }
            });
        } else {
            unlinkLocal(callback);
        }
    }

    /**
     * On success it clears the session, then releases AppResources, then reports completion. On
     * failure nothing is cleared, and the caller receives the converted error code and message.
     */
    private static void logout(final ApiCallback<Void> callback) {
        InteractorFactory.getInstance().makeMyProfileInteractor().logout(new ResultCallback<Void>() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.w(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }

            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "unlink: success");
                cleanupSession();
                // Because of this release, a link that follows an unlink has to call initSdk
                // again, and both do-link methods do so by re-entering themselves.
                AppResources.release();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    /**
     * Local counterpart of logout. On success it only clears the session; AppResources stays in
     * place.
     */
    private static void unlinkLocal(final ApiCallback<Void> callback) {
        InteractorFactory.getInstance().makeMyProfileInteractor().localLogout(new ResultCallback<Void>() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.w(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }

            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "unlink: success");
                cleanupSession();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    private static BinderSdk getSdkInstance() {
        return SdkProvider.getSdk();
    }

    /**
     * Applies the locale with no region. ThemeManager is updated only when e_2.d(lang) is false,
     * and it receives the context that applyLocale returns.
     */
    public static void setLanguage(Context context, String lang) {
        context = LocaleHelper.applyLocale(context, lang, null);
        if (!e_2.d(lang)) {
            ThemeManager.getInstance().setLanguage(lang, context);
        }
    }

    /**
     * Audit logging is cleaned up before the meet session ends, so no audit events are forwarded
     * during logout. When no session is active, logout runs directly on the caller's thread rather
     * than through mainHandler.
     */
    public static void unlink(final ApiCallback<Void> apiCallback) {
        Log.d(TAG, "unlink() called with: apiCallback = {}", apiCallback);
        AuditLogProvider.getInteractor().cleanup();

        if (MeetManager.hasActiveSession()) {
            //If current meet session isn't null then end it first.
            Log.i(TAG, "cleanup: meet session is not null and end it now.");
            MeetManager.getInstance().endSession(new MeetCallback<Void>() {
                @Override
                public void onFailed(ErrorInfo errorInfo) {
                    mainHandler.post(() -> logoutInternal(apiCallback));
                }

                @Override
                public void onCompleted(Void aVoid) {
                    mainHandler.post(() -> logoutInternal(apiCallback));
                }
            });
        } else {
            logout(apiCallback);
        }
    }

    /**
     * Uses the https and wss domains with no base domain and no certificate config.
     */
    public static void linkWithAccessToken(String accessToken, String httpsDomain, String wssDomain, ApiCallback<ChatClientDelegate> callback) {
        doLinkWithAccessToken(accessToken, null, httpsDomain, wssDomain, null, callback);
    }

    public static void linkWithUniqueId(String clientId, String uniqueId, String orgId, String token, String httpsDomain, String wssDomain, ApiCallback<ChatClientDelegate> callback) {
        doLinkWithUniqueId(clientId, uniqueId, orgId, token, null, httpsDomain, wssDomain, null, callback);
    }

    /**
     * Same as the overload above, plus a LinkConfig whose certificate fields initSdk copies into a
     * BinderSdkCertConfig.
     */
    public static void linkWithAccessToken(String accessToken, String httpsDomain, String wssDomain, LinkConfig config, ApiCallback<ChatClientDelegate> callback) {
        doLinkWithAccessToken(accessToken, null, httpsDomain, wssDomain, config, callback);
    }

    public static void linkWithUniqueId(String clientId, String uniqueId, String orgId, String token, String httpsDomain, String wssDomain, LinkConfig config, ApiCallback<ChatClientDelegate> callback) {
        doLinkWithUniqueId(clientId, uniqueId, orgId, token, null, httpsDomain, wssDomain, config, callback);
    }

    /**
     * Same as the two-argument setLanguage, but it passes region on to applyLocale.
     */
    public static void setLanguage(Context context, String lang, String region) {
        context = LocaleHelper.applyLocale(context, lang, region);
        if (!e_2.d(lang)) {
            ThemeManager.getInstance().setLanguage(lang, context);
        }
    }
}

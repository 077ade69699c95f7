/*
 * Static entry layer of a client SDK that turns host-app requests into calls on the core session,
 * profile, meet and account managers. Setup comes first: setupDomain2 or checkDomainInitialized
 * stores the domains and starts the core SDK, and initialize registers the event-bus receiver and
 * the meet-limit alerts. The link and login flows then clear branding, save the last user, stamp
 * the last-active time and subscribe to the org before they report success. The meet flows query
 * the meet, then start it when the current user hosts it and it is not running, or join it
 * otherwise. Handlers, flags and the tracker live in static fields shared by every caller, and
 * several numeric error schemes are translated into MeetingError values here.
 */
package app.meet.client;

import app.actionitem.AppEntry;
import app.binder.AccountListInteractorImpl;
import app.binder.BinderService;
import app.binder.MyProfileInteractorImpl;
import app.binder.ProfileSetting;
import app.binder.ResultCallback2;
import app.binder.ServerApi;
import app.binder.TransactionManager;
import app.branding.BrandingManager;
import app.collab.AclManager;
import app.collab.MepCoreManager;
import app.common.AppInfo;
import app.common.InvitePolicy;
import app.common.LoginLauncher;
import app.common.MeetUtil;
import app.common.QuickLinks;
import app.core.ErrorMapper;
import app.core.InteractorFactory;
import app.core2.ApplicationDelegate;
import app.endpoint.EndpointConfig;
import app.endpoint.NoOpEndpointConfig;
import app.events3.Callback;
import app.events3.EventCallback;
import app.helper.BizConnectionHelper;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import app.image.AppManager;
import app.image.SharedPrefsUtil;
import app.image.SnackbarUtils;
import app.livechat.MEPClientDelegate;
import app.meet.MeetInfo;
import app.meet.MeetSession;
import app.meet3.MeetDetailsFragment;
import app.meetings.error.SdkError;
import app.model.AccountEntity;
import app.model.EntityBase;
import app.model.Folder;
import app.model.GroupObject;
import app.model.BinderEntity;
import app.model.OrgConfig;
import app.model.UserBinder;
import app.task.DeviceHelper;
import app.task.PendingTask;
import app.controller.CallController;
import app.call.CallSession;
import chat.session.MeetJoiner;
import joinmeeting.JoinMeetingData;
import dialog.AlertDialogBuilder;
import org.greenrobot.eventbus.Subscribe;
import com.belrazo.binder.ui.meet.EventBusHelper;
import app.events2.ActivityEvent;
import app.events2.Payload;
import factory.ModuleFactory;
import app.chat.ChatFeed;
import hooks.DefaultTracker;
import pin.presenter.PinController;
import hooks.Tracker;
import boardsettings.InviteFragment;
import meet.brief.MeetFloatingIndicator;
import meet.call.CallStateManager;
import meet.config.BaseMeetEventListener;
import meet.config.MeetFeatureConfig;
import meet.config.MeetConfigState;
import module.Module;
import registry.ModuleRegistry;
import api.Remote.ApiClient;
import kotlin.Unit;
import app.update.TracerManager;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import app.session.SessionHolder;
import ssl.SslConfig;
import app.config.ChatSettingsStore;
import support.LiveChatHelper;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.function.Function;

public class MEPClientInternal {
    private static final String TAG = "MEPClientInternal";
    /**
     * Host-supplied handlers are kept in static fields, so one instance serves the whole process.
     * Each stays null until its setter is called, and the getters return it as is.
     */
    private static PinController sessionHandler;
    private static SessionExpiredHandler sessionExpiredHandler;
    private static ErrorCodeHandler errorHandler;
    private static QuickLinkHandler quickLinkHandler;
    private static DeepLinkHandler deepLinkHandler;
    /**
     * Host-set session timeout in seconds. readSessionTimeout falls back to it only when neither
     * the client timeout nor the org timeout is set, and multiplies it by 1000.
     */
    public static long sessionTimeoutLocal;
    /**
     * Turns a MeetInfo callback into the UserBinder result callback that queryMeeting takes. By
     * default it wraps the callback in QueryMeetCallback through createCallbackAdapter, and
     * because it is package-visible it can be replaced.
     */
    static Function<Callback<MeetInfo>, ResultCallback2<UserBinder>> tokenConverter = MEPClientInternal::createCallbackAdapter;
    /**
     * Handler bound to the main looper, created when the class loads, for posting work onto the UI
     * thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single receiver instance, so registerEventReceiver always hands the same object to the
     * event bus.
     */
    private static EventReceiver eventReceiver = new EventReceiver();
    /**
     * Default tracker until setTracker replaces it; setTracker accepts any value, including null.
     */
    private static Tracker tracker = new DefaultTracker();

    /**
     * check to see if meet session active
     */
    /** Lite mode: the main window shows only the timeline tab. */
    static boolean liteMode;

    public static boolean isLiteMode() {
        return liteMode;
    }

    /**
     * Reads the live-meet state from the org group held by the core user manager, so the group
     * must already be available.
     */
    public static boolean isMeetSessionActive() {
        return MepCoreManager.getInstance().getUserManager().getGroup().isMeetSessionActive();
    }

    /**
     * True only when the user has client permissions and the org reports an active meet session.
     * The permission is checked first, so the group is not read for non-clients.
     */
    public static boolean isClientMeetSessionActive() {
        return MyProfileInteractorImpl.getInstance().getPermissions().isClient() && isMeetSessionActive();
    }

    /**
     * sets session handler
     *
     * @param handler session handler
     */
    public static void setSessionHandler(PinController handler) {
        sessionHandler = handler;
    }

    public static PinController getSessionHandler() {
        return sessionHandler;
    }

    /** The host app's hook told when the user's profile and org were reloaded. */
    public interface ProfileListener {
        void onProfileReloaded();
    }

    /**
     * Held statically, so one listener serves the whole process; setting another replaces it and
     * null clears it.
     */
    private static ProfileListener profileListener;

    public static void setProfileListener(ProfileListener listener) {
        profileListener = listener;
    }

    public static ProfileListener getProfileListener() {
        return profileListener;
    }

    /** The signed-in user is a client (not an internal user). */
    public static boolean isClientUser() {
        // Reads isClientUser(), a different permission from the isClient() that
        // isClientMeetSessionActive and checkLiveChatAllowed use.
        return MyProfileInteractorImpl.getInstance().getPermissions().isClientUser();
    }

    public static SessionExpiredHandler getSessionExpiredHandler() {
        return sessionExpiredHandler;
    }

    public static void setQuickLinkHandler(QuickLinkHandler handler) {
        quickLinkHandler = handler;
    }

    public static QuickLinkHandler getQuickLinkHandler() {
        return quickLinkHandler;
    }

    public static DeepLinkHandler getDeepLinkHandler() {
        return deepLinkHandler;
    }

    public static void setDeepLinkHandler(DeepLinkHandler handler) {
        deepLinkHandler = handler;
    }

    public static ErrorCodeHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * sets session expired handler
     *
     * @param handler session expired handler
     */
    public static void setSessionExpiredHandler(SessionExpiredHandler handler) {
        sessionExpiredHandler = handler;
    }

    /**
     * sets error code handler
     *
     * @param handler error code handler
     */
    public static void setErrorHandler(ErrorCodeHandler handler) {
        errorHandler = handler;
    }

    /**
     * These return the shared observable fields themselves, so a change made through one caller
     * reaches every observer bound to that field.
     */
    public static ObservableField<Boolean> getMeetLiveFlag() {
        return ClientFlags.meetLive;
    }

    public static ObservableField<Boolean> getOfficeHourFlag() {
        return MeetFeatureConfig.officeHourState;
    }

    public static ObservableField<Boolean> getAnotherFlag() {
        return MeetFeatureConfig.extraState;
    }

    /**
     * The folder and fragment come from the tapped view's tags and are null when the view was not
     * tagged.
     */
    public interface QuickLinkHandler {
        void onQuickLink(String chatId, Folder folder, AppEntry app, Fragment fragment);
    }

    public interface DeepLinkHandler {
        void onDeepLink(Activity activity, Uri uri);
    }

    /**
     * Interface to provide callback when customer's session is expired.
     */
    public interface SessionExpiredHandler {
        void onSessionExpired();
    }

    public interface ErrorCodeHandler {
        void onErrorCode(int errCode);
    }

    /**
     * onCancel is called when the leave-meet dialog in checkSwitchAccount is answered with any
     * button other than the positive one.
     */
    public interface SwitchCallback {
        void onAccountSelected(AccountEntity account);

        void onCancel();
    }

    /**
     * Event-bus subscriber registered in initialize; its methods run when matching events are
     * posted.
     */
    public static class EventReceiver {
        @Subscribe
        public void onLastActiveEvent(ActivityEvent event) {
            // Any activity event refreshes the last-active stamp, which isSessionTimedOut compares
            // with the session timeout.
            MEPClientInternal.setLastActiveTime(System.currentTimeMillis());
        }

        @Subscribe
        public void onSubscribeEvent(Payload event) {
            // Only payload type 273 is handled, and its data must be a Bundle; other payload types
            // are ignored.
            if (273 == event.getType()) {
                Bundle bundle = (Bundle) event.getData();
                // Prefers the foreground activity and falls back to the application context when
                // no activity is current.
                Context context = ApplicationDelegate.getCurrentActivity();
                if (context == null) {
                    context = MEPClient.application;
                }
                // The binder_search flag picks the global search fragment or the invite screen;
                // the whole bundle goes to either as arguments or as extras.
                if (bundle.getBoolean("binder_search", false)) {
                    UIDeviceHelper.startFragment(context, MXStackActivity.class, GlobalSearchFragment.class.getName(), bundle);
                } else {
                    Intent intent = InviteActivity.createIntent(context);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Must run after the SDK is set up and before meet features are used. It registers the event
     * receiver, sends org-branding callbacks to openMeetDetails and installs the meet-limit alert
     * listener.
     */
    public static void initialize() {
        registerEventReceiver();
        ApplicationDelegate.getInstance().setOrgBrandingCallback((context, bundle) -> openMeetDetails(context, bundle));
        registerMeetLimitListener();
    }

    private static void registerEventReceiver() {
        EventBusHelper.register(eventReceiver);
    }

    // Shows alerts when a meet reaches its invite, participant or duration limit.
    private static void registerMeetLimitListener() {
        MeetConfigState.setListener(new BaseMeetEventListener() {
            @Override
            public void onSessionUpdated(String id, long current, long total) {
            }

            @Override
            public void onSessionEnded() {
            }

            @Override
            public void onParticipantJoined(String id, long count) {
            }

            @Override
            public void onRecordingStopped() {
            }

            @Override
            public void onProgress(long limit, long invited) {
                // Shows the invite cap with the invited count before the limit; for example, 50
                // invited against a limit of 50 prints "(50/50)".
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(R.string.Unable_to_invite),
                        String.format("%s (%d/%d)",
                                ApplicationDelegate.getString2(R.string.Already_invited_maximum_number_of_people_for_a_meeting),
                                invited, limit), R.string.Dismiss, null);
            }

            @Override
            public void onParticipantLeft(String id, long count) {
            }

            @Override
            public void onTimeout(long remaining) {
            }

            @Override
            public void onMessage(String id, long limit) {
                // Formats the participant limit into the message, and the dialog has no title.
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(), null,
                        ApplicationDelegate.getFormattedString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo,
                                limit), R.string.Dismiss, null);
            }

            @Override
            public void onTick(long durationMs) {
                // Converts milliseconds to whole hours by integer division. 14,400,000 ms gives 4,
                // and 5,400,000 ms gives 1 because the fraction is dropped.
                MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                        ApplicationDelegate.getFormattedString(R.string.Meeting_can_only_last_up_to_x_hours, durationMs / 3600000L),
                        null);
            }
        });
    }

    /**
     * Public alias of checkDomainInitialized. It throws IllegalStateException when no domain is
     * stored and starts the core SDK if it is not yet running.
     */
    public static void initializeDomain() {
        checkDomainInitialized();
    }

    /**
     * Checks run in order: the meet has ended, another meet is in progress, the user is not
     * online, or an audio call arrives during a phone call. The first match is logged and returns
     * false; otherwise the invitation can be accepted.
     */
    public static boolean canAcceptInvitation(UserBinder binder) {
        if (binder.isMeetEnded()) {
            Log.d(TAG, "canAccept: meet ended");
            return false;
        } else if (LiveMeetManager.isMeetInProgress()) {
            Log.d(TAG, "canAccept: already in a meet");
            return false;
        }
        if (TracerManager.getTracer().getUserState() != ApiClient.UserState.ONLINE) {
            Log.d(TAG, "canAccept: user offline");
            return false;
        }
        if (binder.isAudioCall() && AndroidUtils.isInPhoneCall(ApplicationDelegate.getContext())) {
            Log.d(TAG, "canAccept: in phone call");
            return false;
        }
        return true;
    }

    /**
     * Returns false and reports MEPNotLinkedError through the callback when the client is not
     * linked, and callers must stop on false. With a null callback only the warning is logged.
     */
    static boolean checkLoggedIn(Callback<?> callback) {
        if (!MEPClient.isLinked()) {
            Log.w(TAG, "MEPClient: not logged in!");
            if (callback != null) {
                MeetingError error = MeetingError.MEPNotLinkedError;
                callback.onError(error.getErrorCode(), error.getErrorMessage());
            }
            return false;
        }
        return true;
    }

    static void checkDomainInitialized() {
        // All three stored domains are read, and setup counts as missing only when every one is
        // empty. Either a server domain or any https or wss domain passes the check.
        String serverDom = SessionHolder.getInstance().getServerDomain();
        String httpsDom = SessionHolder.getInstance().getHttpsDomain();
        String wssDom = SessionHolder.getInstance().getWssDomain();
        if (TextUtils.isEmpty(serverDom) && TextUtils.isEmpty(httpsDom) && TextUtils.isEmpty(wssDom)) {
            throw new IllegalStateException("Please call setupDomain() first!");
        }
        // Starts the core SDK lazily from the stored domains and SSL config, with no anonymous
        // user id. If the SDK is already initialized nothing more happens.
        if (!ApplicationDelegate.getInstance().isSdkInitialized()) {
            initCoreSdk(serverDom, httpsDom, wssDom, SessionHolder.getInstance().getSslConfig(), null);
        }
    }

    /**
     * Returns true when live chat must not open, after reporting the reason; false lets the caller
     * continue. Checks run in order: not linked, live chat disabled for the org, then the user not
     * being a client, each with its own error.
     */
    static boolean checkLiveChatAllowed(Callback<Void> callback) {
        if (!MEPClient.isLinked()) {
            Log.w(TAG, "openLiveChat: not logged in!");
            if (callback != null) {
                MeetingError error = MeetingError.MEPNotLinkedError;
                callback.onError(error.getErrorCode(), error.getErrorMessage());
            }
            return true;
        }
        if (!MepCoreManager.getInstance().getUserManager().getGroup().isLiveChatEnabled()) {
            Log.w(TAG, "openLiveChat: admin disabled live chat capability!");
            if (callback != null) {
                MeetingError error = MeetingError.MEPPermissionError;
                callback.onError(error.getErrorCode(), error.getErrorMessage());
            }
            return true;
        }
        if (!MyProfileInteractorImpl.getInstance().getPermissions().isClient()) {
            Log.w(TAG, "openLiveChat: only customer can start live chat!");
            if (callback != null) {
                MeetingError error = MeetingError.MEPPermissionError;
                callback.onError(error.getErrorCode(), "Current user not allowed, only customer can open live chat.");
            }
            return true;
        }
        return false;
    }

    public static boolean isOnlineMeetEnabled() {
        // Requires both the org's online-meet switch and the board manager's meet permission.
        return MepCoreManager.getInstance().getUserManager().getGroup().isOnlineMeetEnabled() && isMeetFeatureEnabled();
    }

    public static boolean isMeetFeatureEnabled() {
        AclManager aclManager = MepCoreManager.getInstance().getBoardManager();
        // A null board manager counts as meet disabled instead of throwing.
        return aclManager != null && aclManager.isMeetEnabled();
    }

    public static boolean canCreateConversation() {
        // An inactive account rules out new conversations before the meet permission is checked.
        if (!isAccountActive()) {
            return false;
        }
        return isMeetFeatureEnabled();
    }

    public static boolean canInviteInternal() {
        // All three must hold: invites are not disabled for the org, the user may invite internal
        // users, and the org has no external id. An org with a non-empty externalId therefore gets
        // false.
        boolean canInvite = !MepCoreManager.getInstance().getUserManager().getGroup().isInviteDisabled()
                && MyProfileInteractorImpl.getInstance().getPermissions().canInviteInternal()
                && TextUtils.isEmpty(MepCoreManager.getInstance().getUserManager().getOrgInfo().externalId);
        return canInvite;
    }

    public static boolean canInviteClient() {
        // Needs invites enabled for the org, client-invite permission from the board manager, no
        // block from InvitePolicy, and the meet feature. Evaluation stops at the first false.
        boolean canInvite = !MepCoreManager.getInstance().getUserManager().getGroup().isInviteDisabled()
                && MepCoreManager.getInstance().getBoardManager().canInviteClient() && !InvitePolicy.isClientInviteBlocked()
                && isMeetFeatureEnabled();
        return canInvite;
    }

    public static Application getApplication() {
        return MEPClient.application;
    }

    public static String getBaseDomain() {
        return SessionHolder.getInstance().getServerDomain();
    }

    public static String getUrlSchemeLink() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(getCustomUrlScheme());
        stringBuffer.append("://");
        return stringBuffer.toString();
    }

    public static String getCustomUrlScheme() {
        // Falls back to "meetapp" both before the application is set and when the
        // custom_url_scheme resource is empty.
        Context context = MEPClient.application;
        if (context == null) {
            return "meetapp";
        }
        String scheme = context.getString(R.string.custom_url_scheme);
        if (!TextUtils.isEmpty(scheme)) {
            return scheme;
        }
        return "meetapp";
    }

    private static void startMeetWithSecurity(String meetID, String userName, String userEmail, String password, Callback<Void> callback, boolean enforceSecurityCheck) {
        // Collects the join details into MeetJoinParams, and the same callback receives the join
        // result in either branch below.
        MeetJoiner.MeetJoinParams param = new MeetJoiner.MeetJoinParams();
        param.meetId = meetID;
        param.displayName = userName;
        param.email = userEmail;
        param.password = password;
        MeetJoiner joiner = new MeetJoiner(callback);
        // With the security check on, the meet is queried through handleMeetingSecurity and
        // HandleMeetingSecurityCallback decides whether the joiner runs.
        if (!enforceSecurityCheck) {
            joiner.run(param);
        } else {
            handleMeetingSecurity(null, meetID, password, new HandleMeetingSecurityCallback(joiner, param, callback));
        }
    }

    public static boolean isTimeoutIntentForCurrentUser(Intent intent) {
        // An intent with no user id, including a null intent, never counts as belonging to the
        // current user; otherwise its id must equal the signed-in user's id.
        String intentUserID = getUserIdFromIntent(intent);
        return !TextUtils.isEmpty(intentUserID)
                && TextUtils.equals(intentUserID, MyProfileInteractorImpl.getInstance().getPermissions().getUserId());
    }

    /**
     * Set up server domain.
     *
     * @param serverDom       server domain
     * @param initConfig      certificate configuration
     * @param anonymousUserId id of the anonymous user
     */
    public static void setupDomain2(String serverDom, SslConfig initConfig, String anonymousUserId) {
        Log.d(TAG, "setupDomain: anonymousUserId={}", anonymousUserId);
        // Resets chat settings and stores the SSL config before the core SDK starts, so
        // initCoreSdk and later checkDomainInitialized calls see the new config. Only the server
        // domain is passed, and the https and wss domains stay null.
        ChatSettingsStore.getInstance().reset();
        SessionHolder.getInstance().setSslConfig(initConfig);
        initCoreSdk(serverDom, null, null, initConfig, anonymousUserId);
    }

    private static void initCoreSdk(String serverDom, String httpsDom, String wssDom, SslConfig ssl, String anonymousUserId) {
        Log.i(TAG, "initCoreSdk() called. baseDomain={}, httpsDomain={}, wssDomain={}, linkConfig={}, anonymousUserId={}", serverDom, httpsDom, wssDom, ssl, anonymousUserId);
        // New domains are stored and the server factory is replaced only when isDomainChanged
        // reports a change. The data folder is created and the user-group listener installed on
        // every call, and the SDK start returns early when shouldSkipSdkInit is true, after the
        // domains are already stored.
        boolean domainChanged = isDomainChanged(serverDom, httpsDom, wssDom);
        Context context = ApplicationDelegate.getContext();
        ApplicationDelegate.getInstance().createAppDataFolder2(context);
        Log.i(TAG, "initCoreSdk: domain changed={}", domainChanged);
        if (domainChanged) {
            // cleanup(true) runs before the new domains are written, so it acts while the old ones
            // are still stored. A server domain takes precedence; otherwise the https/wss pair is
            // stored and used for the endpoint.
            ApplicationDelegate.getInstance().cleanup(true);
            if (!TextUtils.isEmpty(serverDom)) {
                SessionHolder.getInstance().setServerDomain(serverDom);
            } else {
                SessionHolder.getInstance().setDomains(httpsDom, wssDom);
            }

            EndpointConfig endpoint;
            if (!TextUtils.isEmpty(serverDom)) {
                endpoint = new EndpointConfig(serverDom);
            } else {
                endpoint = new EndpointConfig(httpsDom, wssDom);
            }
            ApplicationDelegate.getInstance().setBizServerFactory(endpoint);
        }
        ApplicationDelegate.getInstance().setUserGroupListener(new NoOpEndpointConfig());

        boolean skipInitSdk = AndroidUtils.shouldSkipSdkInit(context);
        if (skipInitSdk) {
            return;
        }

        ApplicationDelegate.getInstance().initialize2();

        // The cert config stays null without an SslConfig; otherwise the PEM string, organization
        // and bad-certificate flag are copied into it.
        BinderSdkCertConfig certConfig = null;
        if (ssl != null) {
            certConfig = new BinderSdkCertConfig();
            certConfig.sslPemstring = ssl.getPemString();
            certConfig.certOrgnization = ssl.getOrganization();
            certConfig.ignorBadCert = ssl.ignoreBadCert();
        }
        ApplicationDelegate.getInstance().initInternalSDKWithCert(certConfig, anonymousUserId);
        // Hooks the client delegate into the tracer; the cast requires MEPClient's delegate to
        // implement ApiClient.Delegate.
        TracerManager.getTracer().setDelegate((ApiClient.Delegate) MEPClient.getClientDelegate());
        Log.i(TAG, "initCoreSdk() ended");
    }

    public static boolean isDomainChanged(String serverDom, String httpsDom, String wssDom) {
        // A change is a non-empty server domain that differs from the stored one, or a complete
        // https/wss pair in which either differs. Stored "a.example" and new "b.example" give
        // true. An empty server domain with an https domain but no wss domain gives false, because
        // a partial pair is ignored.
        boolean domainChanged = !TextUtils.isEmpty(serverDom) && !TextUtils.equals(serverDom, SessionHolder.getInstance().getServerDomain());
        if (!TextUtils.isEmpty(httpsDom) && !TextUtils.isEmpty(wssDom)) {
            domainChanged = !TextUtils.equals(httpsDom, SessionHolder.getInstance().getHttpsDomain()) || !TextUtils.equals(wssDom, SessionHolder.getInstance().getWssDomain()) || domainChanged;
        }
        return domainChanged;
    }

    public static void linkWithEmail(final String email, final String firstName, final String lastName,
                                      final String password, final boolean forceJoin, final String company,
                                      final String title, final Callback<Void> callback) {
        // Already linked as the same email, or with no cached email, reports success without
        // relinking. A different email first unlinks locally and clears the last user, then calls
        // linkWithEmail again with the same arguments, which takes the unlinked branch once
        // isLinked() is false. An unlink failure goes straight to the callback.
        Log.i(TAG, "linkWithEmail() called");
        MEPClientInternal.checkDomainInitialized();
        String cachedEmail = MyProfileInteractorImpl.getInstance().getPermissions().getEmail();
        if (MEPClient.isLinked()) {
            if (TextUtils.isEmpty(cachedEmail) || TextUtils.equals(cachedEmail, email)) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
                return;
            }
            MEPClient.localUnlink(new Callback<Void>() {
                @Override
                public void onSuccess(Void param) {
                    LastUserStore.clearLastUser(ApplicationDelegate.getContext());
                    linkWithEmail(email, firstName, lastName, password, forceJoin, company, title, callback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        } else {
            // When multiple accounts are supported, the account status for the current domain is
            // checked first and LinkWithEmailCallback continues the link; otherwise the server
            // link runs directly.
            boolean shouldSplitProcess = DeviceHelper.supportsMultiAccount(ApplicationDelegate.getContext());
            if (shouldSplitProcess) {
                String domain = SessionHolder.getInstance().getServerDomain();
                com.belrazo.mepsdk.account.AccountManager.getInstance().queryAccountStatusByDomain(domain,
                        new LinkWithEmailCallback(email, firstName, lastName, password, forceJoin, company, title, callback)
                );
            } else {
                linkWithEmailInternal(email, firstName, lastName, password, forceJoin, company, title, callback);
            }
        }
    }

    public static void linkWithPhoneNumber(final String phoneNumber, final String firstName, final String lastName,
                                           final String password, final boolean forceJoin, final String company,
                                           final String title, final Callback<Void> callback) {
        Log.i(TAG, "linkWithPhoneNumber() called");
        MEPClientInternal.checkDomainInitialized();
        String cachedPhoneNumber = MyProfileInteractorImpl.getInstance().getPermissions().getPhoneNumber();
        // Mirrors linkWithEmail, comparing the cached phone number instead of the email.
        if (MEPClient.isLinked()) {
            if (TextUtils.isEmpty(cachedPhoneNumber) || TextUtils.equals(cachedPhoneNumber, phoneNumber)) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
                return;
            }
            MEPClient.localUnlink(new Callback<Void>() {
                @Override
                public void onSuccess(Void param) {
                    LastUserStore.clearLastUser(ApplicationDelegate.getContext());
                    linkWithPhoneNumber(phoneNumber, firstName, lastName, password, forceJoin, company, title, callback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        } else {
            // The multi-account path hands off to LinkWithPhoneCallback, which carries every
            // argument for the later link.
            boolean shouldSplitProcess = DeviceHelper.supportsMultiAccount(ApplicationDelegate.getContext());
            if (shouldSplitProcess) {
                String domain = SessionHolder.getInstance().getServerDomain();
                com.belrazo.mepsdk.account.AccountManager.getInstance().queryAccountStatusByDomain(domain,
                        new LinkWithPhoneCallback(phoneNumber, firstName, lastName, password, forceJoin, company, title, callback)
                );
            } else {
                linkWithPhoneNumberInternal(phoneNumber, firstName, lastName, password, forceJoin, company, title, callback);
            }
        }
    }

    static void linkWithEmailInternal(String email, String firstName, String lastName, String password, boolean forceJoin, String company, String title, Callback<Void> callback) {
        // Sends the email with a null phone number. On success the order matters: branding is
        // cleared, the last user and its three domains are saved, the last-active time is stamped
        // and the current account domain set, and only then does onLinkSuccess subscribe to the
        // org and report success.
        InteractorFactory.getInstance().getServerApi().link(email, null, firstName, lastName, password, forceJoin, company, title,
                new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        BrandingManager.getInstance().cleanup();
                        Log.i(TAG, "linkWithEmail: success");
                        LastUserStore.saveLastUser(ApplicationDelegate.getContext(),
                                SessionHolder.getInstance().getServerDomain(),
                                SessionHolder.getInstance().getHttpsDomain(),
                                SessionHolder.getInstance().getWssDomain());
                        setLastActiveTime(System.currentTimeMillis());
                        com.belrazo.mepsdk.account.AccountManager.setCurrentDomain(SessionHolder.getInstance().getServerDomain());
                        onLinkSuccess(callback);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.w(TAG, "linkWithEmail: onError() called with: " +
                                "errorCode = {}, errorMsg = {}", errCode, errMsg);
                        if (callback != null) {
                            callback.onError(errCode, errMsg);
                        }
                    }
                });
    }

    static void linkWithPhoneNumberInternal(String phoneNumber, String firstName, String lastName, String password, boolean forceJoin, String company, String title, Callback<Void> callback) {
        // Phone counterpart of linkWithEmailInternal: the email is null, and the success steps are
        // the same, in the same order.
        InteractorFactory.getInstance().getServerApi().link(null, phoneNumber, firstName, lastName, password, forceJoin, company, title,
                new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        BrandingManager.getInstance().cleanup();
                        Log.i(TAG, "linkWithPhoneNumber: success");
                        LastUserStore.saveLastUser(ApplicationDelegate.getContext(),
                                SessionHolder.getInstance().getServerDomain(),
                                SessionHolder.getInstance().getHttpsDomain(),
                                SessionHolder.getInstance().getWssDomain());
                        setLastActiveTime(System.currentTimeMillis());
                        com.belrazo.mepsdk.account.AccountManager.setCurrentDomain(SessionHolder.getInstance().getServerDomain());
                        onLinkSuccess(callback);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.w(TAG, "linkWithPhoneNumber: onError() called with: " +
                                "errorCode = {}, errorMsg = {}", errCode, errMsg);
                        if (callback != null) {
                            callback.onError(errCode, errMsg);
                        }
                    }
                });
    }

    private static void onLinkSuccess(Callback<Void> callback) {
        // Subscribes once to the user's org so its data is loaded before the caller continues, and
        // cleans up the group on either outcome. A subscribe error is logged but still reported as
        // success, and a user without an org id gets success at once.
        if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            GroupObject group = new GroupObject(TracerManager.getTracer(),
                    MyProfileInteractorImpl.getInstance().getOrgId());
            group.addListener(new GroupObject.GroupListener() {
                @Override
                public void onSubscribed() {
                    group.cleanup();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i(TAG, "subscribe: errorCode={}, message={}", errorCode, errorMsg);
                    group.cleanup();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onGroupUpdated() {
                    // no need
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    static void hideLoading() {
        // Dismisses the progress HUD; joinMeet calls it on every success and error path of its
        // callbacks.
        ProgressHudManager.dismiss2();
    }

    private static void showLoading(Context context) {
        // Shows the HUD only for an Activity context; an application context shows nothing.
        if (context instanceof Activity) {
            ProgressHudManager.show(context);
        }
    }

    /**
     * query meet by meet-id or session code
     */
    public static void queryMeeting(String meetIdOrSeqCode, String password,
                                    boolean needSecurityCheck,
                                    final ResultCallback2<UserBinder> listener) {
        TransactionManager manager = InteractorFactory.getInstance().getNotificationInteractor();
        // Linked users query through the transaction manager, and results are forwarded as they
        // are; needSecurityCheck is read only in this branch. Unlinked users first wait for a
        // connection, passing 10, and then queryMeetWithSession runs. A failed connection is
        // reported as 3000, which mapServerError turns into MEPNetworkError.
        if (MEPClient.isLinked()) {
            manager.updateTransaction(meetIdOrSeqCode, null, password,
                    needSecurityCheck, new ResultCallback2<UserBinder>() {
                        @Override
                        public void onResult(UserBinder result) {
                            if (listener != null) {
                                listener.onResult(result);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onError(errCode, errMsg);
                            }
                        }
                    });
        } else {
            BizConnectionHelper.checkConnection(
                    () -> queryMeetWithSession(manager, meetIdOrSeqCode, password, listener),
                    new BizConnectionHelper.ConnectionCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onResult(boolean connected) {
                            if (!connected && listener != null) {
                                listener.onError(3000, "Connection disconnected");
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    },
                    10);
        }
    }

    private static void queryMeetWithSession(TransactionManager manager, String meetIdOrSeqCode, String password, ResultCallback2<UserBinder> listener) {
        // Anonymous path: an anonymous user id is fetched first, and JoinWithPasswordCallback
        // carries the manager, meet id or code, password and listener on to the query.
        MyProfileInteractorImpl.getInstance().fetchAnonymousUserId(new JoinWithPasswordCallback(manager, meetIdOrSeqCode, password, listener));
    }

    public static void createNotificationChannel2(Context context, String channelId, String channelName) {
        // Notification channels exist only from API 26, so below that the method does nothing. The
        // channel uses default importance and no description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "createNotificationChannel: channelId={}, name={}", channelId, channelName);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(null);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    public static void subscribeCurrentOrg(Callback<Void> callback) {
        // Reports success after the subscribe and after an error alike, cleaning up the group each
        // time. Unlike onLinkSuccess it calls the callback without a null check, so a callback is
        // required.
        String companyID = MyProfileInteractorImpl.getInstance().getOrgId();
        Log.d(TAG, "subscribeCurrentOrg: orgId={}", companyID);
        if (!TextUtils.isEmpty(companyID)) {
            GroupObject group = new GroupObject(TracerManager.getTracer(), companyID);
            group.addListener(new GroupObject.GroupListener() {
                @Override
                public void onSubscribed() {
                    group.cleanup();
                    callback.onSuccess(null);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    group.cleanup();
                    callback.onSuccess(null);
                }

                @Override
                public void onGroupUpdated() {

                }
            });
        } else {
            callback.onSuccess(null);
        }
    }

    static void handleWaitingRoom(Context context, UserBinder binder, ResultCallback2<UserBinder> listener) {
        Log.d(TAG, "handleWaitingRoom()");
        BinderService service = InteractorFactory.getInstance().getBinderService();
        // Fetches the pages of the meet's binder; FetchWaitingRoomCallback receives the binder,
        // service, context and listener to continue from the result.
        service.fetchPagesOf(binder.getBinder().getId(), new FetchWaitingRoomCallback(binder, service, context, listener));
    }

    static void handleMeetingSecurity(Context context, String sessionCode, String password, ResultCallback2<UserBinder> listener) {
        Log.d(TAG, "handleMeetingSecurity()");
        // Queries with the security check on. QueryMeetingCallback receives the listener, context,
        // password and session code and decides what the listener gets; the context may be null,
        // as it is when startMeetWithSecurity calls this.
        queryMeeting(sessionCode, password, true, new QueryMeetingCallback(listener, context, password, sessionCode));
    }

    static void handleJoinMeetFailed(int errCode, String errMsg, final Callback<Void> callback) {
        Log.d(TAG, "handleJoinMeetFailed: ");
        // A null callback makes this a no-op. Otherwise 3 and 6 become a permission error that
        // keeps the server message, 11 becomes meet ended, 7 not found and 12 incorrect password;
        // any other code and message pass through unchanged.
        if (callback == null) {
            return;
        }

        switch (errCode) {
            case 6:
            case 3:
                callback.onError(MeetingError.MEPPermissionError.getErrorCode(), errMsg);
                break;
            case 11:
                MeetingError error = MeetingError.MEPMeetEndedError;
                callback.onError(error.getErrorCode(), error.getErrorMessage());
                break;
            case 7:
                error = MeetingError.MEPObjectNotFoundError;
                callback.onError(error.getErrorCode(), error.getErrorMessage());
                break;
            case 12:
                error = MeetingError.MEPIncorrectMeetPasswordError;
                callback.onError(error.getErrorCode(), error.getErrorMessage());
                break;
            default:
                callback.onError(errCode, errMsg);
                break;
        }
    }

    static void handleMeetStartFailed(int errCode, String errMsg, final Callback<MeetInfo> callback) {
        if (callback != null) {
            // Only 60050 has a dedicated mapping, meet locked. Any other code goes through
            // ErrorMapper.mapServerCode and then mapErrorType, and the original message is kept.
            MeetingError error = mapMeetErrorCode(errCode);
            if (error != MeetingError.MEPUnknownError) {
                callback.onError(error.getErrorCode(), error.getErrorMessage());
            } else {
                callback.onError(mapErrorType(ErrorMapper.mapServerCode(errCode)), errMsg);
            }
        }
    }

    static void handleJoinMeetSuccess(Context context, CallSession session, final ResultCallback2<Void> listener) {
        Log.d(TAG, "handleJoinMeetSuccess()");
        // A session whose host has the call flag opens the call screen with the host's owner as
        // the peer. Any other session sets the live-meet flags, with audio as MeetFeatureConfig
        // allows, and opens the meet screen. A null context falls back to the application, and the
        // listener gets a null result after the screen opens.
        MeetInfo host = (MeetInfo) session.getHost();
        if (host != null && host.getSession().isCallFlagSet()) {
            Bundle args = new Bundle();
            args.putParcelable("call_peer_user", host.getOwner());
            Context c = context == null ? MEPClient.application : context;
            Navigator.openCall(c, host, args);
        } else {
            boolean audiolive = MeetFeatureConfig.canJoinAudio();
            LiveMeetManager.getInstance().setMeetFlagsFrom(true, audiolive);
            Context c = context == null ? MEPClient.application : context;
            Navigator.openMeet(c, null);
        }
        if (listener != null) {
            listener.onResult(null);
        }
    }

    private static void openMeetDetails(Context context, Bundle args) {
        // Only an Activity can host the result-returning fragment, so other contexts are ignored.
        // The fragment opens in the stack activity class from Navigator with request code 133 and
        // tag MeetDetails.
        if (context instanceof Activity) {
            String fragment = MeetDetailsFragment.class.getName();
            UIDeviceHelper.showFragmentForResult((Activity) context, 133, Navigator.getStackActivityClass(8), fragment, args, "MeetDetails");
        }
    }

    public static Fragment createMeetDetailsFragment(UserBinder binder, JoinMeetingData joinData) {
        // The fragment is always created with its third flag set to true.
        return MeetDetailsFragment.newInstance(binder, joinData, true);
    }

    public static boolean ignoreToCheckOfficeStatus(int meetType) {
        Log.d(TAG, "ignoreToCheckOfficeStatus: routingStatus={}", meetType);
        // True for exactly meet types 20, 10, 12 and 70; every other value, 0 included, gives
        // false.
        return meetType == 20 ||
                meetType == 10 ||
                meetType == 12 ||
                meetType == 70;
    }

    private static void clearChatAndNotify(String chatId, Callback<Void> callback) {
        // Opens the chat at feed sequence 0 with no callback of its own, then reports success
        // right after the call instead of from a result.
        MEPClient.openChat(chatId, 0L, null);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public static MeetingError mapMeetErrorCode(int errCode) {
        MeetingError error;
        // Only 60050 maps to a specific error. Every other code gives MEPUnknownError, which
        // handleMeetStartFailed treats as having no dedicated mapping.
        switch (errCode) {
            case 60050:
                error = MeetingError.MEPMeetLockedError;
                break;
            default:
                error = MeetingError.MEPUnknownError;
                break;
        }
        return error;
    }

    public static int mapErrorType(int mepErrorCode) {
        // Maps an internal error type to a public numeric code: 1 gives 103, 2 or 5 give 104, 3,
        // 4, 8 and 10 give 107, and 60050 gives 115. Any unlisted value, 0 included, gives 108.
        switch (mepErrorCode) {
            case 1:
                return 103;
            case 2:
            case 5:
                return 104;
            case 3:
            case 4:
            case 8:
            case 10:
                return 107;
            case 6:
                return 102;
            case 7:
            case 9:
                return 105;
            case 11:
                return 106;
            case 12:
                return 112;
            case 60050:
                return 115;
            default:
                return 108;
        }
    }

    private static <T extends Activity> void internalShowMEPWindow(Context context, Class<T> tClass, boolean refresh, Intent intent, boolean finishOthers) {
        Log.d(TAG, "internalShowMEPWindow: context={}, tClass={}, refresh={}, finishActivities={}", context, tClass, refresh, finishOthers);
        // If the context already is the target activity, it is restarted through
        // startActivityCompat. Otherwise an existing instance is looked up. With refresh it is
        // finished and relaunched without animation on API 28+, or recreated below that without
        // starting the intent. Without refresh any instance is finished and the intent starts
        // fresh, and finishOthers then closes every other activity.
        if (tClass.isInstance(context)) {
            startActivityCompat(context, intent);
        } else {
            Activity activity = AppManager.getInstance().findActivity(tClass);
            Log.d(TAG, "internalShowMEPWindow: activity={}", activity);
            if (activity != null && refresh) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AppManager.getInstance().finishActivity(activity);
                    activity.overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);
                } else {
                    activity.recreate();
                }
                if (finishOthers) {
                    AppManager.getInstance().finishAllExcept(tClass);
                }
            } else {
                if (activity != null) {
                    AppManager.getInstance().finishActivity(activity);
                }
                context.startActivity(intent);
                if (finishOthers) {
                    AppManager.getInstance().finishAllExcept(tClass);
                }
            }
        }
    }

    private static <T extends Activity> void startActivityCompat(Context context, Intent intent) {
        // The context must be an Activity, which holds because internalShowMEPWindow calls this
        // only when it is an instance of the target class. On API 28+ the intent restarts into a
        // cleared task with transitions suppressed before and after; below that the activity is
        // recreated and the intent is not started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((Activity)context).overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(0, 0);
        } else {
            ((Activity) context).recreate();
        }
    }

    public static void registerUmNotification(String accountId, String umToken, String senderId, String extra) {
        Log.i(TAG, "registerUmNotification: clickAction={}", extra);
        boolean hasAccounts = false;
        // In multi-account apps, an empty account id registers the token for every stored account
        // and skips the global registration when any exist, while a given account id registers
        // only that account. The global registration runs only when no account id is given and
        // nothing was registered, so a single-account app that passes an account id registers
        // nothing.
        if (AndroidUtils.isMultiAccount(MEPClient.application)) {
            if (TextUtils.isEmpty(accountId)) {
                Log.d(TAG, "registerNotification: update all accounts");
                List<AccountEntity> accounts = new AccountListInteractorImpl().getAccounts();
                hasAccounts = !accounts.isEmpty();
                for (EntityBase account : accounts) {
                    TracerManager.getTracer().registerAccountNotification(account.getId(), umToken, "UMENG", extra, ApplicationDelegate.getAppId(), null);
                }
            } else {
                Log.d(TAG, "registerUmNotification: accountId={}", accountId);
                TracerManager.getTracer().registerAccountNotification(accountId, umToken, "UMENG", extra, ApplicationDelegate.getAppId(), null);
            }
        }
        Log.d(TAG, "registerNotification: hasMultiAccts={}", hasAccounts);
        if (!hasAccounts && TextUtils.isEmpty(accountId)) {
            TracerManager.getTracer().registerNotification(umToken, "UMENG", extra, ApplicationDelegate.getAppId(), null);
        }
    }

    public static void inviteClient(Context context, boolean inChat, boolean searchOnly) {
        Log.d(TAG, "inviteClient: ");
        GroupObject group = MepCoreManager.getInstance().getUserManager().getGroup();
        // An active org with no meet session and with client or new invites enabled opens
        // InviteFragment. Otherwise SendInvitationActivity opens in the relation-chat or profile
        // form that inChat selects, and searchOnly reaches both as invite_contact_only.
        if (isAccountActive() && !isMeetSessionActive() && (group.isClientInviteEnabled() || group.isNewInviteEnabled())) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("arg_invite_client_from_timeline", inChat);
            bundle.putBoolean("invite_contact_only", searchOnly);
            UIDeviceHelper.showFragment(context, Navigator.getStackActivityClass(8), InviteFragment.class.getName(), bundle, InviteFragment.class.getSimpleName());
        } else {
            Intent intent = inChat ? SendInvitationActivity.createOpenRelationChatIntent(context, isMeetSessionActive()) : SendInvitationActivity.createOpenProfileIntent(context, isMeetSessionActive());
            intent.putExtra("invite_contact_only", searchOnly);
            context.startActivity(intent);
        }
    }

    public static void inviteInternal(Context context, boolean inChat) {
        Log.d(TAG, "inviteInternal: ");
        // Without new invites enabled, the older internal-invite activity opens; with them,
        // InviteFragment opens marked as internal.
        if (!MepCoreManager.getInstance().getUserManager().getGroup().isNewInviteEnabled()) {
            context.startActivity(SendInvitationActivity.createInternalInviteIntent(context));
        } else {
            Bundle args = new Bundle();
            args.putBoolean("arg_invite_client_from_timeline", inChat);
            args.putBoolean("arg_invite_is_internal", true);
            UIDeviceHelper.showFragment(context, Navigator.getStackActivityClass(8), InviteFragment.class.getName(), args, InviteFragment.class.getSimpleName());
        }
    }

    public static void showCreateOptions(Context context, View view, boolean inChat) {
        boolean canInviteInternal = canInviteInternal();
        boolean canInviteClient = canInviteClient();
        boolean canCreateChat = canCreateConversation() && inChat;
        // When exactly one of the three actions is allowed it runs directly. With two or three
        // allowed, or none, the menu is shown with the disallowed items removed, and chat creation
        // counts only when inChat is true.
        if (canInviteInternal && !canInviteClient && !canCreateChat) {
            inviteInternal(context, inChat);
        } else if (canInviteClient && !canInviteInternal && !canCreateChat) {
            inviteClient(context, inChat, true);
        } else if (canCreateChat && !canInviteClient && !canInviteInternal) {
            createNewConversation(context, view);
        } else {
            showCreateMenu(context, view, inChat, canInviteInternal, canInviteClient, canCreateChat);
        }
    }

    private static void showCreateMenu(Context context, View view, boolean inChat, boolean canInviteInternal,
                                       boolean canInviteClient, boolean canCreateChat) {
        // Each disallowed item is removed and the allowed invite items get their titles; the menu
        // anchors at the view's end edge.
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.setGravity(Gravity.END);
        popupMenu.inflate(R.menu.menu_timeline_dropdown);
        Menu menu = popupMenu.getMenu();
        if (!canInviteInternal) {
            menu.removeItem(R.id.menu_invite_internal);
        } else {
            menu.findItem(R.id.menu_invite_internal).setTitle(R.string.Menu_Invite_Internal_User);
        }
        if (!canInviteClient) {
            menu.removeItem(R.id.menu_invite_client);
        } else {
            menu.findItem(R.id.menu_invite_client).setTitle(R.string.Menu_Invite_Client);
        }
        if (!canCreateChat) {
            menu.removeItem(R.id.menu_new_conversation);
        }
        popupMenu.setOnMenuItemClickListener(item -> onCreateMenuItemClick(context, inChat, view, item));
        popupMenu.show();
    }

    private static boolean onCreateMenuItemClick(Context context, boolean inChat, View view, MenuItem item) {
        // Routes the chosen item, and every click is reported as handled, ids not listed included.
        if (item.getItemId() == R.id.menu_invite_client) {
            inviteClient(context, inChat, true);
        } else if (item.getItemId() == R.id.menu_invite_internal) {
            inviteInternal(context, inChat);
        } else if (item.getItemId() == R.id.menu_new_conversation) {
            createNewConversation(context, view);
        }
        return true;
    }

    public static void showJoinMeetError(Context context, int errorCode) {
        // The participant-limit codes 100, 110, 120, 130, 150, 160, 170 and 413 show the limit
        // message, 11020 the removed-by-host dialog and 60020 meet ended. Any other code shows the
        // generic "check Meet ID" message.
        switch (errorCode) {
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413:
                MXAlertDialog.showInfo(context, ApplicationDelegate.getString2(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo), R.string.OK, null);
                break;
            case 11020:
                MeetUtil.showRemovedByHostDialog(context, null);
                break;
            case 60020:
                MXAlertDialog.showInfo(context, ApplicationDelegate.getString2(R.string.Meet_ended), R.string.OK, null);
                break;
            default:
                MXAlertDialog.showInfo(context, ApplicationDelegate.getString2(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK, null);
                break;
        }
    }

    public static MeetingError mapSdkError(MeetError error) {
        MeetingError retError;
        // Maps the SDK error's numeric code: 3 or 4 give MEPNetworkError, 258 a permission error
        // and 771 not found. Unlisted codes give MEPUnknownError.
        switch (error.getErrorCode()) {
            case 2:
                retError = MeetingError.MEPObjectNotFoundError;
                break;
            case 3:
            case 4:
                retError = MeetingError.MEPNetworkError;
                break;
            case 258:
                retError = MeetingError.MEPPermissionError;
                break;
            case 260:
            case 775:
                retError = MeetingError.MEPObjectNotFoundError;
                break;
            case 1027:
            case 1283:
                retError = MeetingError.MEPPermissionError;
                break;
            case 770:
                retError = MeetingError.MEPPermissionError;
                break;
            case 771:
                retError = MeetingError.MEPObjectNotFoundError;
                break;
            case 514:
            case 515:
            case 516:
                retError = MeetingError.MEPPermissionError;
                break;
            default:
                retError = MeetingError.MEPUnknownError;
                break;
        }
        return retError;
    }

    public static MeetingError mapServerError(int errCode) {
        MeetingError retError;
        // Server codes are checked first: 408 and 3000 give MEPNetworkError, 10201 not linked,
        // 11021 another meet in progress, 60020 meet ended, 60030 incorrect password and 60050
        // meet locked. Any code not listed is converted with SdkError.fromCode and mapped by
        // mapSdkError, so both code spaces share one entry point.
        switch (errCode) {
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413:
                retError = MeetingError.MEPPermissionError;
                break;
            case 400:
                retError = MeetingError.MEPObjectNotFoundError;
                break;
            case 401:
            case 2020:
            case 2081:
            case 2082:
            case 2083:
            case 2085:
                retError = MeetingError.MEPPermissionError;
                break;
            case 403:
                retError = MeetingError.MEPPermissionError;
                break;
            case 404:
            case 406:
            case 409:
            case 60010:
                retError = MeetingError.MEPObjectNotFoundError;
                break;
            case 408:
                retError = MeetingError.MEPNetworkError;
                break;
            case 412:
                retError = MeetingError.MEPPermissionError;
                break;
            case 3000:
                retError = MeetingError.MEPNetworkError;
                break;
            case 10201:
                retError = MeetingError.MEPNotLinkedError;
                break;
            case 11020:
                retError = MeetingError.MEPPermissionError;
                break;
            case 11021:
                retError = MeetingError.MEPAnotherMeetInProgressError;
                break;
            case 60020:
                retError = MeetingError.MEPMeetEndedError;
                break;
            case 60030:
                retError = MeetingError.MEPIncorrectMeetPasswordError;
                break;
            case 60050:
                retError = MeetingError.MEPMeetLockedError;
                break;
            default:
                retError = mapSdkError(SdkError.fromCode(errCode));
                break;
        }
        return retError;
    }

    /**
     * The meeting features an embedding app switched off for its users (bits 1, 2, 4, 8: as
     * MeetFeatureConfig reads them); this app switches none off.
     */
    private static int disabledMeetFeatures;

    public static boolean hasSecurityFlagE(int flag) {
        // True when no bit of flag is among the disabled ones. With disabledMeetFeatures set to 4,
        // flag 4 gives false and flag 2 gives true, and a flag of 0 always gives true.
        return (disabledMeetFeatures & flag) == 0;
    }

    /**
     * Bit set of page features that are switched off, read by hasSecurityFlagD the same way
     * hasSecurityFlagE reads disabledMeetFeatures.
     */
    private static int disabledPageFeatures;

    /** As hasSecurityFlagE, for the page features (1 download, 4 share...) an embedding app turns off. */
    public static boolean hasSecurityFlagD(int flag) {
        return (disabledPageFeatures & flag) == 0;
    }

    public static boolean hasPrimaryFlag(int flags) {
        // True when flags shares any bit with ClientFlags.primaryMask(). hasSecondaryFlag does the
        // same with the secondary mask, and flags of 0 give false for both.
        return (flags & ClientFlags.primaryMask()) != 0;
    }

    public static boolean hasSecondaryFlag(int flags) {
        return (flags & ClientFlags.secondaryMask()) != 0;
    }

    // Client timeout first, then org timeout, then the local setting; without any of them a very long default applies.
    private static long readSessionTimeout() {
        // Sources are in seconds and the result is in milliseconds, and the client timeout is read
        // only for users with client permissions. With no client timeout and an org timeout of
        // 1800, the result is 1,800,000 ms. With all sources 0, the default of 3,000,000 s becomes
        // 3,000,000,000 ms, about 34.7 days.
        long timeoutS = 0;
        if (MyProfileInteractorImpl.getInstance().getPermissions().isClient()) {
            timeoutS = MepCoreManager.getInstance().getUserManager().getGroup().getClientSessionTimeout();
        }

        if (timeoutS == 0) {
            timeoutS = MepCoreManager.getInstance().getUserManager().getGroup().getSessionTimeout();
        }

        if (timeoutS == 0) {
            Log.d(TAG, "readSessionExpiredConfig: use local config");
            timeoutS = MEPClientInternal.sessionTimeoutLocal;
        }

        long timeout;
        if (timeoutS == 0) {
            timeout = 3000000L * 1000L;
        } else {
            timeout = timeoutS * 1000L;
        }
        Log.v(TAG, "readSessionExpiredConfig() return {} seconds", String.valueOf(timeout / 1000L));
        return timeout;
    }

    private static void subscribeOrg(ResultCallback2<Void> callback) {
        // Subscribes to the user's org, cleans up the group on either outcome and reports a null
        // result even on error, which is only logged.
        GroupObject group = new GroupObject(TracerManager.getTracer(),
                MyProfileInteractorImpl.getInstance().getOrgId());
        group.addListener(new GroupObject.GroupListener() {
            @Override
            public void onSubscribed() {
                group.cleanup();
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onGroupUpdated() {
                // no need
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "subscribe: errorCode={}, message={}", errorCode, errorMsg);
                group.cleanup();
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    static void doLogin2(String sessionCode, String firstName, String lastName, String phoneNumber, String email, String token, String encryptedId, ResultCallback2<Void> callback) {
        ServerApi serverapi = InteractorFactory.getInstance().getServerApi();
        ResultCallback2<Void> innerCallback = new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                onLoginSuccess(callback);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "doLogin() onError, errorCode={}, message={}", errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        };
        // Exactly one login method is chosen by priority: encrypted id first, then session code
        // with names, picked by a non-empty last name, then phone, email and token. If every value
        // is empty, no request is made and the callback is never called.
        if (!TextUtils.isEmpty(encryptedId)) {
            serverapi.loginWithEncryptedId(encryptedId, innerCallback);
        } else if (!TextUtils.isEmpty(lastName)) {
            serverapi.loginWithCredentials(sessionCode, firstName, lastName, innerCallback);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            serverapi.loginWithPhone(phoneNumber, innerCallback);
        } else if (!TextUtils.isEmpty(email)) {
            serverapi.loginWithEmail(email, innerCallback);
        } else if (!TextUtils.isEmpty(token)) {
            serverapi.loginWithToken(token, innerCallback);
        }
    }

    private static void onLoginSuccess(ResultCallback2<Void> callback) {
        // Repeats the link success steps: clear branding, save the last user with its domains,
        // stamp activity and set the current domain. The org is then subscribed before the
        // callback gets its result, or the result comes at once when there is no org id.
        BrandingManager.getInstance().cleanup();
        Log.i(TAG, "doLogin() success");
        LastUserStore.saveLastUser(ApplicationDelegate.getContext(),
                SessionHolder.getInstance().getServerDomain(),
                SessionHolder.getInstance().getHttpsDomain(),
                SessionHolder.getInstance().getWssDomain());
        setLastActiveTime(System.currentTimeMillis());
        com.belrazo.mepsdk.account.AccountManager.setCurrentDomain(SessionHolder.getInstance().getServerDomain());
        if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            subscribeOrg(callback);
        } else if (callback != null) {
            callback.onResult(null);
        }
    }

    public static Snackbar showSwitchingSnackbar(Activity activity) {
        // Anchors at snackbar_holder when the layout has it, otherwise at the content root. It
        // returns null when neither exists, so callers must handle null.
        View view = activity.findViewById(R.id.snackbar_holder);
        if (view == null) {
            view = activity.findViewById(android.R.id.content);
        }
        if (view != null) {
            return SnackbarUtils.make(activity, view, activity.getString(R.string.switching), 0, true);
        }
        return null;
    }

    public static void openMainWindow(Context context) {
        // Defaults to no refresh, and openMainWindowRefresh then finishes the other activities.
        openMainWindowRefresh(context, false);
    }

    public static void openMainWindowRefresh(Context context, boolean refresh) {
        openMainWindowWithOptions(context, refresh, true);
    }

    public static void openMainWindowWithOptions(Context context, boolean refresh, boolean finishOthers) {
        // A null context falls back to the application context. Orgs with the dashboard enabled
        // open the resolved dashboard activity class, and the rest open MainActivity.
        if (context == null) {
            context = ApplicationDelegate.getContext();
        }

        if (MepCoreManager.getInstance().getBoardManager().isDashboardEnabled()) {

            internalShowMEPWindow(context, Navigator.resolveActivityClass(DashboardActivity.class),
                    refresh, DashboardActivity.getStartIntent(context), finishOthers);
        } else {
            internalShowMEPWindow(context, MainActivity.class,
                    refresh, MainActivity.createIntent(context), finishOthers);
        }
    }

    public static void openFlowConversation(Context context, View view) {
        Log.d(TAG, "createFlowConversation: ");
        // Opens the flow library screen with null arguments.
        Intent intent = FlowLibraryActivity.createIntent(context, null, null);
        context.startActivity(intent);
    }

    public static void createNewConversation(Context context, View view) {
        // A new-chat listener from the client delegate takes over and receives the view. Without
        // one, CreateChatActivity opens, with NEW_TASK added when started from the Application, as
        // a non-activity context needs that flag. The cast requires the delegate to be a
        // MEPClientDelegate.
        EventCallback<Void> listener = ((MEPClientDelegate) MEPClient.getClientDelegate()).getNewChatButtonListener();
        if (listener != null) {
            Log.i(TAG, "createNewConversation: callback to 3rd party");
            listener.onEvent(view, null);
        } else {
            Log.d(TAG, "createNewConversation: ");
            Intent intent = new Intent(context, CreateChatActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    public static void openChat(String chatId, long feedSequence, Bundle extras, Callback<Void> callback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, feedSequence);
        // Stops with MEPNotLinkedError when not linked. Otherwise the profile state is synced
        // first and the chat is fetched only after that, with OpenChatCallback holding the
        // callback, feed sequence and extras.
        if (!MEPClientInternal.checkLoggedIn(callback)) {
            return;
        }
        MyProfileInteractorImpl.getInstance().syncState(
                (Boolean show) -> openChatCallback(chatId, callback, feedSequence, extras, show));
    }

    public static void openChatWithWarning(String chatId, long feedSequence, boolean showNoFeedWarning, Callback<Void> callback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, feedSequence);
        if (!MEPClientInternal.checkLoggedIn(callback)) {
            return;
        }
        // Wraps the warning flag in extras under show_no_feed_found_warning and delegates to
        // openChat, which repeats the login check.
        Bundle extras = new Bundle();
        extras.putBoolean("show_no_feed_found_warning", showNoFeedWarning);
        openChat(chatId, feedSequence, extras, callback);
    }

    private static Unit openChatCallback(String chatId, Callback<Void> callback, long feedSequence, Bundle extras,
                                         Boolean show) {
        // Runs as the Kotlin callback of syncState; returning null satisfies its Unit return type.
        InteractorFactory.getInstance().getNotificationInteractor().fetchChat(chatId, new OpenChatCallback(callback, feedSequence, extras));
        return null;
    }

    public static void openLiveChat(BinderEntity channel, Callback<Void> callback) {
        // A null channel fails with MEPObjectNotFoundError before any other check. A channel with
        // a chat id opens directly; otherwise the chat id is resolved from the channel id, and
        // resolution errors are translated through ErrorMapper and mapErrorType.
        if (channel == null) {
            Log.w(TAG, "openLiveChat: {}", "invalid channel");
            if (callback != null) {
                callback.onError(MeetingError.MEPObjectNotFoundError.getErrorCode(), "invalid channel");
            }
            return;
        }
        // checkLiveChatAllowed returns true after it has already reported the refusal, so this
        // only returns.
        if (checkLiveChatAllowed(callback)) {
            return;
        }
        if (!TextUtils.isEmpty(channel.getChatId())) {
            readOfficeHourAndOpenChat(channel.getChatId(), callback);
        } else {
            LiveChatHelper.resolveChatId(new ResultCallback2<String>() {
                @Override
                public void onResult(String chatId) {
                    readOfficeHourAndOpenChat(chatId, callback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "errorCode=" + errCode + ", message=" + errMsg);
                    if (callback != null) {
                        callback.onError(mapErrorType(ErrorMapper.mapServerCode(errCode)), errMsg);
                    }
                }
            }, "", channel.getChannelId());
        }
    }

    private static void readOfficeHourAndOpenChat(String chatId, Callback<Void> callback) {
        // Refreshes the office-hour state before opening the chat. On failure the state is left as
        // it was and the chat still opens, so the office-hour lookup never blocks it.
        Runnable openChat = () -> clearChatAndNotify(chatId, callback);
        MepCoreManager.getInstance().getUserManager().readOfficeHourStatus(new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer status) {
                Log.d(TAG, "readOfficeHourStatus: success");
                ApplicationDelegate.getInstance().getOfficeHourState().update(status);
                openChat.run();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "readOfficeHourStatus: errorCode={}, message={}", errCode, errMsg);
                openChat.run();
            }
        });
    }

    public static ArrayList<ChatFeed.ChatEntry> getQuickLinksData(String binderId) {
        Log.d(TAG, "getQuickLinksData: chatId={}", binderId);
        // Builds one entry per app from QuickLinks.getAppEntries(2), copying icon and name. A null
        // or empty app list gives an empty list, never null, and each click is bound to this
        // binder id and app.
        ArrayList<ChatFeed.ChatEntry> entries = new ArrayList<>();
        List<AppEntry> apps = QuickLinks.getAppEntries(2);
        if (apps != null && !apps.isEmpty()) {
            for (AppEntry app : apps) {
                ChatFeed.ChatEntry e = new ChatFeed.ChatEntry();
                e.setIcon(app.getIcon());
                e.setName(app.getName());
                e.setOnClickListener(v -> onQuickLinkClickInternal(binderId, app, v));
                entries.add(e);
            }
        }
        return entries;
    }

    private static void onQuickLinkClickInternal(String binderId, AppEntry app, View view) {
        // With no handler registered, the tap does nothing. The folder and fragment come from the
        // view tags tag_key_1 and tag_key_2.
        if (getQuickLinkHandler() != null) {
            Folder folder = (Folder) view.getTag(R.id.tag_key_1);
            Fragment f = (Fragment) view.getTag(R.id.tag_key_2);
            getQuickLinkHandler().onQuickLink(binderId, folder, app, f);
        }
    }

    /**
     * Asks to leave the current meet before switching to the given account.
     */
    public static void checkSwitchAccount(Context context, AccountEntity account, SwitchCallback callback) {
        Log.d(TAG, "checkSwitchConditions: ");
        // With no meet running the account is selected at once; otherwise the user must first
        // confirm leaving the meet.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "safeSwitchAccount: meet existing");
            AppInfo.showLeaveMeetDialog(context, (dialog, which) ->
                    onSwitchAccountConfirmed(context, callback, account, dialog, which));
        } else {
            if (callback != null) {
                callback.onAccountSelected(account);
            }
        }
    }

    private static void onSwitchAccountConfirmed(Context context, SwitchCallback callback, AccountEntity account, DialogInterface dialog, int which) {
        // The positive button shows the HUD and leaves the meet, passing the callback and account
        // to MainThreadCallback. Any other button cancels the switch.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProgressHudManager.show(context);
            LiveMeetManager.getInstance().leaveMeet2(new MainThreadCallback(callback, account));
        } else {
            if (callback != null) {
                Log.d(TAG, "checkSwitchConditions: cancel switching");
                callback.onCancel();
            }
        }
    }

    public static boolean isSessionTimeoutForIntent(Intent intent) {
        // Only intents for the current user can time out. Multi-account apps look up the stored
        // account for the intent's user id and check its domain, and no account means no timeout.
        // Single-account apps check the current server domain.
        if (!MEPClientInternal.isTimeoutIntentForCurrentUser(intent)) {
            return false;
        }
        String domain;
        boolean timeout;
        if (AndroidUtils.isMultiAccount(MEPClient.application)) {
            AccountEntity a = MEPClientInternal.getAccountFromIntent(intent);
            //get the domain.
            if (a == null) {
                domain = null;
                timeout = false;
            } else {
                domain = a.getDomain();
                timeout = com.belrazo.mepsdk.account.AccountManager.isSessionTimedOut(domain);
            }
        } else {
            domain = SessionHolder.getInstance().getServerDomain();
            timeout = com.belrazo.mepsdk.account.AccountManager.isSessionTimedOut(domain);
        }
        Log.d(TAG, "isCurrentSessionTimeout: timeout={}", timeout);
        return timeout;
    }

    public static boolean isSessionTimedOut() {
        long lastActiveTime = MEPClient.getLastActiveTimestamp();
        long timeoutMs = MEPClientInternal.readSessionTimeout();
        Log.d(TAG, "calcSessionTimedOut: lastActiveTime={}, timeout={}", lastActiveTime, timeoutMs);
        // A stored time of 0 means no activity was recorded and never counts as timed out.
        // Example: last active at 1,000,000 ms, a timeout of 1,800,000 ms and now at 2,800,000 ms
        // give a gap that reaches the timeout, so the result is true.
        return (lastActiveTime != 0) && (System.currentTimeMillis() - lastActiveTime >= timeoutMs);
    }

    static long getLastActiveTime() {
        // Reads only the single-account preference. In multi-account mode setLastActiveTime writes
        // per domain instead, so this value is not updated there.
        return (Long) SharedPrefsUtil.get(MEPClient.application, "last_active_timestamp", 0L);
    }

    public static void setLastActiveTime(long timestamp) {
        // Multi-account apps store the stamp for the current server domain through AccountManager;
        // single-account apps use the last_active_timestamp preference.
        if (AndroidUtils.isMultiAccount(MEPClient.application)) {
            com.belrazo.mepsdk.account.AccountManager.setLastActiveTimestamp(SessionHolder.getInstance().getServerDomain(), timestamp);
        } else {
            SharedPrefsUtil.put(MEPClient.application, "last_active_timestamp", timestamp);
        }
    }

    public static void setTracker(Tracker t2) {
        // Replaces the shared tracker for every later getTracker call.
        MEPClientInternal.tracker = t2;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public static String getUserIdFromIntent(Intent intent) {
        String userId;
        // Reads user_id and falls back to userId when that is empty. A null intent gives an empty
        // string, and an intent with neither extra gives null.
        if (intent != null) {
            userId = intent.getStringExtra("user_id");
            if (TextUtils.isEmpty(userId)) {
                userId = intent.getStringExtra("userId");
            }
        } else {
            userId = "";
        }
        return userId;
    }

    public static AccountEntity getAccountFromIntent(Intent intent) {
        boolean isMultiAcct = DeviceHelper.supportsMultiAccount(MEPClient.application);
        // The stored account for the intent's user id is returned only when multiple accounts are
        // supported; otherwise the result is null.
        if (isMultiAcct) {
            String userId = MEPClientInternal.getUserIdFromIntent(intent);
            return new AccountListInteractorImpl().getAccount(userId);
        } else {
            return null;
        }
    }

    /**
     * Joins the meet without login.
     */
    public static void joinMeetAnonymously(String meetID, String userName, String userEmail, String password, final boolean enforceSecurityCheck, final Callback<Void> callback) {
        Log.d(TAG, "joinMeetAnonymously: meetID={}, username={}", meetID, userName);
        // Preconditions throw instead of calling back: the SDK must be initialized and a meet id
        // given. If a meet is already running, the same meet id brings its window to full screen
        // and reports success, and any other id reports MEPAnotherMeetInProgressError.
        if (!ApplicationDelegate.getInstance().isSdkInitialized()) {
            throw new IllegalStateException("Please call initialize() first!");
        }
        if (TextUtils.isEmpty(meetID)) {
            throw new IllegalArgumentException("Meet ID is required!");
        }
        if (LiveMeetManager.isMeetInProgress()) {
            if (TextUtils.equals(LiveMeetManager.getInstance().getMeetId(), meetID)) {
                Log.i(TAG, "joinMeetAnonymously: bring meeting window to front");
                MeetFloatingIndicator.getInstance().switchToFullScreen();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                Log.w(TAG, "joinMeetAnonymously: already in another meeting!");
                if (callback != null) {
                    MeetingError error = MeetingError.MEPAnotherMeetInProgressError;
                    callback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
            return;
        }
        // The join runs once a connection is available, with 100 passed as the wait argument. No
        // connection reports MEPNetworkError, and a cancelled wait reports MEPUnknownError.
        BizConnectionHelper.checkConnection(
                () -> startMeetWithSecurity(meetID, userName, userEmail, password, callback, enforceSecurityCheck),
                new BizConnectionHelper.ConnectionCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(boolean connected) {
                        if (!connected && callback != null) {
                            Log.i(TAG, "joinMeetAnonymously: timeout");
                            MeetingError error = MeetingError.MEPNetworkError;
                            callback.onError(error.getErrorCode(), error.getErrorMessage());
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (callback != null) {
                            Log.i(TAG, "joinMeetAnonymously: cancelled");
                            MeetingError error = MeetingError.MEPUnknownError;
                            callback.onError(error.getErrorCode(), error.getErrorMessage());
                        }
                    }
                }, 100);
    }

    private static void joinMeetingCall(UserBinder binder, String sessionCode, ResultCallback2<CallSession> listener) {
        // Audio-call binders join through joinAudioCall, and the controller is stored in
        // CallStateManager before its session is passed on. Other binders join by meet id and
        // session code, then makeMeetSession queries the meet again to build the session, and
        // waiting-room updates are ignored here.
        if (binder.isAudioCall()) {
            MeetInfo meetInfo = new MeetInfo(binder);
            LiveMeetManager.getInstance().joinAudioCall(meetInfo, new Callback<CallController>() {
                @Override
                public void onSuccess(CallController controller) {
                    Log.d(TAG, "doJoinMeeting() joinAudioCall completed");
                    CallStateManager.getInstance().setCall(controller);
                    if (listener != null) {
                        CallSession session = controller.getSession();
                        listener.onResult(session);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "doJoinMeeting() joinAudioCall falied, errorCode={}, message={}", errCode, errMsg);
                    if (listener != null) {
                        listener.onError(errCode, errMsg);
                    }
                }
            });

        } else {
            LiveMeetManager.getInstance().joinMeetWithName(binder.getMeetId(), sessionCode, new LiveMeetManager.JoinCallback() {
                @Override
                public void onWaiting(LiveMeetManager.WaitingStatus status) {

                }

                @Override
                public void onSuccess(String meetId) {
                    Log.d(TAG, "doJoinMeeting() joinMeet completed");
                    makeMeetSession(meetId, listener);
                }

                @Override
                public void onFailure(int errCode, String errMsg) {
                    Log.e(TAG, "doJoinMeeting() joinMeet failed, errorCode={}, message={}", errCode, errMsg);
                    if (listener != null) {
                        listener.onError(errCode, errMsg);
                    }
                }
            });
        }
    }

    private static void makeMeetSession(String meetId, ResultCallback2<CallSession> listener) {
        // Queries the joined meet again without a password or security check and wraps the binder
        // in a MeetSession. The success path calls the listener without a null check, so a
        // listener is required.
        queryMeeting(meetId, null, false,
                new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder binder) {
                        Log.d(TAG, "makeMeetSession success with meetId = {}", binder.getMeetId());
                        MeetSession meetSession = new MeetSession(binder);
                        listener.onResult(meetSession);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.d(TAG, "makeMeetSession failed, errorCode={}, message={}", errCode, errMsg);
                        if (listener != null) {
                            listener.onError(errCode, errMsg);
                        }
                    }
                });
    }

    private static void doLogin(String sessionCode, String firstName, String lastName, String phoneNumber, String email, String token, String encryptedId, ResultCallback2<Void> callback) {
        // Domains must be set up first. In multi-account mode LoggedOutCheckCallback checks the
        // account status for the current domain before logging in; otherwise doLogin2 runs at
        // once.
        checkDomainInitialized();
        if (DeviceHelper.isMultiAccountMode()) {
            String domain = SessionHolder.getInstance().getServerDomain();
            com.belrazo.mepsdk.account.AccountManager.getInstance().queryAccountStatusByDomain(domain,
                    new LoggedOutCheckCallback(sessionCode, firstName, lastName, phoneNumber, email, token, encryptedId, callback)
            );
        } else {
            doLogin2(sessionCode, firstName, lastName, phoneNumber, email, token, encryptedId, callback);
        }
    }

    private static void startMeeting(UserBinder binder, ResultCallback2<CallSession> listener) {
        // Starts a scheduled meet from the binder with a null second argument. Success wraps the
        // same binder in a MeetSession, and the listener must be non-null on that path.
        LiveMeetManager.getInstance().startScheduledMeet4(
                binder,
                null,
                new LiveMeetManager.StartCallback() {
                    @Override
                    public void onStarted(String meetId) {
                        Log.d(TAG, "doStartMeeting() onMeetStarted");
                        MeetSession meetSession = new MeetSession(binder);
                        listener.onResult(meetSession);
                    }

                    @Override
                    public void onStartFailed(int errCode, String errMsg) {
                        Log.e(TAG, "doStartMeeting() onMeetStartFailed, errorCode={}, message={}", errCode, errMsg);
                        if (listener != null) {
                            listener.onError(errCode, errMsg);
                        }
                    }
                });
    }

    private static ResultCallback2 createCallbackAdapter(Callback callback) {
        // Raw types let QueryMeetCallback serve as the default for tokenConverter.
        return new QueryMeetCallback(callback);
    }

    public static void loginWithCredentials(String sessionCode, String firstName, String lastName, ResultCallback2<Void> callback) {
        // Each login entry point fills one slot of doLogin and leaves the rest null, so doLogin2's
        // priority picks the matching server call.
        doLogin(sessionCode, firstName, lastName, null, null, null, null, callback);
    }

    public static void loginWithToken(String token, ResultCallback2<Void> callback) {
        doLogin(null, null, null, null, null, token, null, callback);
    }

    public static void loginWithEncryptedId(String encryptedId, ResultCallback2<Void> callback) {
        doLogin(null, null, null, null, null, null, encryptedId, callback);
    }

    public static void loginWithPhone(String phoneNumber, ResultCallback2<Void> callback) {
        doLogin(null, null, null, phoneNumber, null, null, null, callback);
    }

    public static void loginWithEmail(String email, ResultCallback2<Void> callback) {
        doLogin(null, null, null, null, email, null, null, callback);
    }

    private static void onLoginClick(Activity context, String domain, OrgConfig loginOptions, PendingTask pendingTask, DialogInterface.OnClickListener clickListener, DialogInterface dialog, int which) {
        Boolean isNewUserFlow = true;
        Log.d(TAG, "showSessionExpiredDialog: click positive button");
        // Dismisses the dialog before starting login for the account's domain with the new-user
        // flow flag, then forwards the click to the caller's listener.
        dialog.dismiss();
        LoginLauncher.startLogin(context, domain, loginOptions, pendingTask, isNewUserFlow);
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        }
    }

    private static void onCancelClick(AccountEntity account, Activity context, DialogInterface.OnClickListener clickListener, DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click negative button");
        // Shows the logged-out snackbar when an account is known, forwards the click and dismisses
        // last, so the listener runs before dismissal, unlike in onLoginClick.
        if (account != null) {
            com.belrazo.mepsdk.account.AccountManager.getInstance().showLoggedOutSnackbar(context, account);
        }
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        }
        dialog.dismiss();
    }

    public static void showSessionExpiredActivityDialog(Activity context, AccountEntity account, OrgConfig loginOptions, PendingTask pendingTask, DialogInterface.OnDismissListener onDismissListener) {
        Log.d(TAG, "showSessionExpiredActivityDialog: activity={}, a={}", context, account);
        // A null activity is logged and ignored. The account must be non-null, since its brand
        // name and domain are read, and both buttons end by calling onDismiss with a null dialog,
        // so the listener must accept null.
        if (context == null) {
            Log.w(TAG, "showSessionExpiredActivityDialog: invalid context!");
            return;
        }
        MXAlertDialog.showConfirm(context, ApplicationDelegate.getFormattedString(R.string.Brand_name_session_expired, account.getBrandName()), ApplicationDelegate.getString2(R.string.To_continue_please_log_in_again), R.string.Log_In, R.string.Dismiss, new MXAlertDialog.ConfirmListener() {
            @Override
            public void onPositive() {
                Boolean isNewUserFlow = true;
                LoginLauncher.startLogin(context, account.getDomain(), loginOptions, pendingTask, isNewUserFlow);
                if (onDismissListener != null) {
                    onDismissListener.onDismiss((DialogInterface) null);
                }
            }

            @Override
            public void onNegative() {
                com.belrazo.mepsdk.account.AccountManager.getInstance().showLoggedOutSnackbar(context, account);
                if (onDismissListener != null) {
                    onDismissListener.onDismiss((DialogInterface) null);
                }
            }
        });
    }

    public static AlertDialog showSessionExpiredDialog(Activity context, AccountEntity account, OrgConfig loginOptions, PendingTask pendingTask, final DialogInterface.OnClickListener clickListener, DialogInterface.OnDismissListener onDismissListener) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}, a={}", context, account);
        // Returns null for a missing activity or account. The dialog cannot be cancelled, so one
        // of its two buttons must be used; it is owned by the activity, and the dismiss listener
        // is attached after it is shown.
        if (context == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return null;
        }
        if (account == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid account!");
            return null;
        }
        String brand = account.getBrandName();
        String domain = account.getDomain();
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        Log.d(TAG, "showSessionExpiredDialog: brandName={}, domain={}", brand, domain);
        builder.setTitle(ApplicationDelegate.getFormattedString(R.string.Brand_name_session_expired, brand))
                .setMessage(R.string.To_continue_please_log_in_again)
                .setPositiveButton(R.string.Log_In, (DialogInterface dialog, int which) ->
                        onLoginClick(context, domain, loginOptions, pendingTask, clickListener, dialog, which))
                .setNegativeButton(R.string.Dismiss, (DialogInterface dialog, int which) ->
                        onCancelClick(account, context, clickListener, dialog, which))
                .setCancelable(false);
        AlertDialog dialog = builder.show();
        dialog.setOwnerActivity(context);
        dialog.setOnDismissListener(onDismissListener);
        return dialog;
    }

    public static void showAccountDialog(Activity context, AccountEntity account, OrgConfig loginOptions, PendingTask pendingTask, DialogInterface.OnDismissListener onDismissListener) {
        // Each of the three actions deletes the stored account first. Logging in again prefills
        // the account's email for its domain, the account page opens ContactUsActivity for that
        // domain, and the third action only shows the logged-out snackbar.
        com.belrazo.mepsdk.account.AccountManager.getInstance().showAccountLoggedOutDialog(context, account,
                (dialog, which) ->
                        onLoginAccount(account, context, loginOptions, pendingTask, dialog, which),
                (dialog, which) ->
                        onOpenAccountPage(account, context, dialog, which),
                (dialog, which) ->
                        onSwitchToAccount(account, context, dialog, which),
                onDismissListener);
    }

    private static void onLoginAccount(AccountEntity account, Activity context, OrgConfig loginOptions, PendingTask pendingTask, DialogInterface dialog, int which) {
        com.belrazo.mepsdk.account.AccountManager.getInstance().deleteAccount2(account, null);
        String domain = account.getDomain();
        String email = account.getEmail();
        Boolean isNewUserFlow = true;
        LoginLauncher.startLoginWithEmail(context, domain, loginOptions, email, null, pendingTask, isNewUserFlow);
    }

    private static void onOpenAccountPage(AccountEntity account, Activity context, DialogInterface dialog, int which) {
        com.belrazo.mepsdk.account.AccountManager.getInstance().deleteAccount2(account, null);
        context.startActivity(ContactUsActivity.createIntent(context, account.getDomain()));
    }

    private static void onSwitchToAccount(AccountEntity account, Activity context, DialogInterface dialog, int which) {
        com.belrazo.mepsdk.account.AccountManager.getInstance().deleteAccount2(account, null);
        com.belrazo.mepsdk.account.AccountManager.getInstance().showLoggedOutSnackbar(context, account);
    }

    /**
     * An ACD chat whose routing has ended (closed: 40, closed by timeout: 50) keeps its status
     * banner as it is when the org changes.
     */
    public static boolean isTerminalStatus(int routingStatus) {
        return routingStatus == 40 || routingStatus == 50;
    }

    public static boolean isAccountActive() {
        // Reads the org group's active state, which canCreateConversation, inviteClient and
        // hasLiveSession all depend on.
        return MepCoreManager.getInstance().getUserManager().getGroup().isActive();
    }

    /**
     * The org's subscription is live (= isAccountActive): starting a meet with a user and creating
     * a conversation are offered only then.
     */
    public static boolean hasLiveSession() {
        return isAccountActive();
    }

    public static String getInvitationMessage() {
        // Takes the first profile setting with key invitation_message. A missing value, a null
        // value or a whitespace-only one such as "  " falls back to the default welcome string.
        List<ProfileSetting> settings = MyProfileInteractorImpl.getInstance().getProfileSettings();
        String message = null;
        if (settings != null) {
            for (ProfileSetting setting : settings) {
                if ("invitation_message".equals(setting.getKey())) {
                    message = setting.getValue();
                    break;
                }
            }
        }
        return message == null || TextUtils.isEmpty(message.trim())
                ? getApplication().getString(R.string.Welcome_Thank_you_for_accepting_my_invitation) : message;
    }

    public static String getLanguage() {
        Locale locale = null;
        // On API 24+ the first configured locale is used; on older versions, or with an empty
        // list, the configuration's single locale is used. Only the language part is returned,
        // e.g. "en" for en-US.
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList locales = MEPClient.application.getResources().getConfiguration().getLocales();
            if (!locales.isEmpty()) {
                locale = locales.get(0);
            }
        }
        return (locale == null ? MEPClient.application.getResources().getConfiguration().locale : locale).getLanguage();
    }

    // Returns the registered module, creating it through ServiceLoader when it is not registered yet.
    public static final boolean loadModule(String name) {
        // Looks up the module class by name and returns true when a module is registered or can be
        // created. The first provider that ServiceLoader finds is built through its ModuleFactory
        // and registered under the name, and with no provider nothing is registered and the result
        // is false.
        Class moduleClass = ModuleRegistry.getModuleClass(name);
        Module module = ModuleRegistry.getModule(moduleClass);
        if (module == null) {
            Log.i(TAG, "load: create fresh module");
            ServiceLoader loader = ServiceLoader.load(moduleClass, moduleClass.getClassLoader());
            if (loader.iterator().hasNext()) {
                module = (Module) ((ModuleFactory) loader.iterator().next()).create();
                ModuleRegistry.putModule(name, module);
            }
        }
        Log.i(TAG, "load: module={}", module);
        return module != null;
    }

    public static void joinMeet(Context context, String meetID, String sessionCode, boolean enforceSecurityCheck, ResultCallback2<Void> callback) {
        Log.i(TAG, "joinMeet: meetID={}, enforceSecurityCheck={}", meetID, enforceSecurityCheck);
        // Not linked reports 10201, and a different meet already in progress reports 11021; the
        // same meet is brought to full screen with success. mapServerError turns these codes into
        // MEPNotLinkedError and MEPAnotherMeetInProgressError.
        if (!MEPClient.isLinked()) {
            if (callback != null) {
                callback.onError(10201, "Account not connected");
            }
            return;
        }

        if (LiveMeetManager.isMeetInProgress()) {
            if (TextUtils.equals(LiveMeetManager.getInstance().getMeetId(), meetID)) {
                Log.i(TAG, "joinMeet: bring meeting window to front");
                MeetFloatingIndicator.getInstance().switchToFullScreen();
                if (callback != null) {
                    callback.onResult(null);
                }
            } else {
                Log.w(TAG, "joinMeet: already in another meeting!");
                if (callback != null) {
                    callback.onError(11021, "Meeting is in progress");
                }
            }
            return;
        }

        // Shared completion for start and join: the HUD is hidden first, then success opens the
        // meet or call screen through handleJoinMeetSuccess and errors are forwarded.
        ResultCallback2<CallSession> joinCallback = new ResultCallback2<CallSession>() {
            @Override
            public void onResult(CallSession result) {
                hideLoading();
                handleJoinMeetSuccess(context, result, callback);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                hideLoading();
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        };
        // With the security check, handleMeetingSecurity supplies the binder. Without it, the meet
        // is still queried by id and session code with the security flag set. In both paths a meet
        // that is not in progress and whose host is the current user is started, and any other
        // meet is joined.
        if (enforceSecurityCheck) {
            showLoading(context);
            handleMeetingSecurity(context, meetID, sessionCode,
                    new ResultCallback2<UserBinder>() {
                        @Override
                        public void onResult(UserBinder binder) {
                            // A null binder does not start or join a meet; it is reported as not found.
                            if (binder == null) {
                                MeetingError error = MeetingError.MEPObjectNotFoundError;
                                joinCallback.onError(error.getErrorCode(), error.getErrorMessage());
                                return;
                            }
                            if (binder != null
                                    && !binder.isInProgress()
                                    && binder.getHost().isMe()) {
                                Log.d(TAG, "handleMeetingSecurity completed: start meeting");
                                startMeeting(binder, joinCallback);
                                return;
                            }

                            Log.d(TAG, "handleMeetingSecurity completed: join meeting");
                            joinMeetingCall(binder, sessionCode, joinCallback);
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "handleMeetingSecurity onError, errorCode={}, message={}", errCode, errMsg);
                            // The query failed before any start or join, so the HUD is hidden here
                            // and not by joinCallback.
                            hideLoading();
                            if (callback != null) {
                                callback.onError(errCode, errMsg);
                            }
                        }
                    });
        } else {
            showLoading(context);
            queryMeeting(meetID, sessionCode, true,
                    new ResultCallback2<UserBinder>() {
                        @Override
                        public void onResult(UserBinder binder) {
                            Log.i(TAG, "queryMeetingWithSessionCode: completed");
                            if (binder != null
                                    && !binder.isInProgress()
                                    && binder.getHost().isMe()) {
                                Log.i(TAG, "queryMeetByMeetId: start meet");
                                startMeeting(binder, joinCallback);
                                return;
                            }

                            joinMeetingCall(binder, sessionCode, joinCallback);
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "queryMeetingWithSessionCode: errorCode={}, errorMsg={}", errCode, errMsg);
                            hideLoading();
                            if (callback != null) {
                                callback.onError(errCode, errMsg);
                            }
                        }
                    });
        }
    }
}

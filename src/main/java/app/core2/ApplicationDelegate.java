/*
 * Works as the app-wide singleton that owns the Application, starts the core SDK and reacts to its
 * callbacks. initializeWithApplication needs a ConfigHolder from setBizServerFactory first; it
 * creates the data folder and registers a foreground/background listener and a proxy watcher.
 * initInternalSDKWithCert then builds the SDK config from that holder and registers this object as
 * the SDK's storage, group, user, connection and user-id listener. Proxy changes, credential entry
 * and connection callbacks share a retry counter, a warning flag and a pending refresh action.
 * Static resource helpers throw until an Application is set, and cleanup either logs the user out
 * or tears the SDK down.
 */
package app.core2;

import meet.session.SessionManager;

import app.proxy.ProxyChangeWatcher;
import app.proxy.ProxyInfoUtil;

import app.meet.client.MEPClientInternal;

import app.common.SortOrderPersistentUtils;

import docusign.DocuSignClient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.ObservableField;
import androidx.emoji2.text.EmojiCompat;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.notification.MXRemoteNotificationService;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MXProxyAuthorizationDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXNativeCrashLogger;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import dalvik.system.BaseDexClassLoader;

import app.update.TracerManager;

import app.model.BizGroupMember;
import app.model.OrgConfig;
import app.model.UserBinder;

import app.binder.MyProfileInteractorImpl;
import app.binder.UserCapInteractorImpl;

import app.image.ErrorHandler;
import app.image.FileUtils2;
import app.image.ZipUtils;

import pin.presenter.PinController;

import app.events2.AppEvent;
import app.events2.Payload;

import meet.config.MeetConfigState;

import meet.lookup.MeetSegmentSource;

import app.branding.BrandingManager;

import binder.sdk.impl.FileUploadManager;

import app.config.ChatSettingsStore;

import app.activity.ActivityProvider;

import app.collab.MepCoreManager;

import filecache.FileCacheManager;


import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import api.Remote;

/**
 * Implements each SDK listener itself, so the single instance from getInstance receives storage,
 * group, user-state, connection, proxy and user-id callbacks alike.
 */
public final class ApplicationDelegate implements Remote.ApiClient.StorageListener, Remote.ApiClient.GroupStateListener, Remote.ApiClient.UserStateListener, Remote.ApiClient.ConnectionListener, ProxyChangeWatcher.ProxyChangeListener, Remote.ApiClient.UserIdListener {

    /**
     * Static and accessed only under the ApplicationDelegate class lock through setCurrentActivity
     * and getCurrentActivity; getTopContext falls back to it when ActivityProvider has no current
     * activity.
     */
    private static Activity currentActivity;

    /**
     * Public and mutable; created empty in the constructor and returned by reference from
     * getReviewedAttachmentIds, so every caller reads and adds to the same list.
     */
    public List<String> reviewedAttachmentIds;
    private CodecHolder appListener;

    /**
     * Starts at 0 and is the same observable that getOfficeStatus returns and
     * OfficeHourState.update writes, so observers of either name see the office-hour status.
     */
    private ObservableField<Integer> unreadCounter = new ObservableField<>(0);
    /**
     * Must be set before initializeWithApplication, which otherwise logs and returns without
     * marking the delegate initialized; it supplies the domains and client fields used by the SDK
     * config and the user agent.
     */
    private ConfigHolder bizServerFactory;
    /**
     * Absolute path of the binder.data folder under the app's files dir; set by
     * createAppDataFolder2 and passed to the SDK as its cache path.
     */
    private String appFolder;
    private File cacheDir;
    private Application application;
    /**
     * Snapshot of the system notification setting taken each time the app goes to the background
     * and compared on the next return to the foreground.
     */
    private boolean notificationEnabled;
    /**
     * Holds the ProxyChangeWatcher started in initializeWithApplication; the null check there
     * keeps a second watcher from being created.
     */
    private ProxyChangeWatcher pushProvider;
    /**
     * Returned by getPushProvider and set by setPushProvider, despite the field name.
     */
    private DataSourceHolder domainConfig;
    private UserBinder userProfile;
    private List<Uri> sharedUris;
    private boolean upgradeFlagSet;
    /**
     * True once initializeWithApplication completes and cleared by cleanup(true); separate from
     * sdkInitialized, which tracks initInternalSDKWithCert.
     */
    private boolean initialized;
    private String folderPath;
    private boolean userInteractionEnabled;
    /**
     * Gates applyProxyConfig: proxy updates reach the SDK only after init; before that the current
     * proxy is copied into the initial config instead.
     */
    private boolean sdkInitialized = false;
    private MeetSegmentSource eventBus;
    private ConnectionChecker connectionChecker;
    private Foreground.Listener lifecycleListener;
    private UriHandler uriHandler;
    private BinderProvider customBinderProvider;
    private BinderProvider defaultBinderProvider;
    private String packageNameCache;
    /**
     * Recomputed from the detail code of each ONLINE user-state change and cleared by
     * cleanup(true).
     */
    private boolean forceUpgrading;
    private Remote.ApiClient.GroupStateListener userGroupListener;
    private Navigator.NavigationCallback orgBrandingCallback;
    /**
     * Keeps a second proxy credential dialog from opening while one is on screen.
     */
    private boolean proxyDialogShowing = false;
    /**
     * Works with retryCount to limit the proxy warning: a warning needs this flag true and the
     * count at 5, and showing it clears the flag until a connect, a non-proxy error or a proxy
     * change sets it again.
     */
    private boolean connectedFlag = true;
    private int retryCount = 0;
    /**
     * True from the moment credentials are requested until a connect succeeds or the user
     * dismisses the dialog or warning.
     */
    private boolean proxyAuthNeeded = false;
    /**
     * One-shot callback run and cleared on the next CONNECTED state; applyProxyConfig sets it to
     * post the refresh event.
     */
    private PendingAction pendingAction = null;

    /**
     * Loads the label from the application info on each call; throws RuntimeException when no
     * Application is set.
     */
    public static String getAppName() {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getInstance().application.getApplicationInfo().loadLabel(getInstance().application.getPackageManager()).toString();
    }

    /**
     * Private so only Holder creates the instance. The default provider lambda calls
     * createSecondaryCallback on every create(), so each getBinderProvider call yields a fresh
     * logging-only container unless setBinderProvider replaced the provider.
     */
    private ApplicationDelegate() {
        this.reviewedAttachmentIds = new ArrayList<>();
        this.defaultBinderProvider = () -> createSecondaryCallback();
    }

    /**
     * Resolves through the Application's resources rather than getTopContext, unlike getString2;
     * throws until an Application is set.
     */
    public static int getColor2(int resId) {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getInstance().application.getResources().getColor(resId);
    }

    /**
     * Does nothing without a MeetConfigState listener. Event type 160 passes the error string as
     * both onError arguments and posts Payload 190; type 170 calls onStop and posts Payload 191;
     * any other type is ignored.
     */
    @Override
    public void onStorageLimitExceeded(int eventType, String error) {
        if (MeetConfigState.getListener() != null) {
            if (eventType == 160) {
                MeetConfigState.getListener().onError(error, error);
                org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(190));
            } else if (eventType == 170) {
                MeetConfigState.getListener().onStop();
                org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(191));
            }
        }
    }

    /**
     * Null or empty ids are skipped, so only a real user id removes that user's saved sort order.
     */
    @Override
    public void onUserIdCleared(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            SortOrderPersistentUtils.removeUserOrder(userId);
        }
    }

    public ConnectionChecker getConnectionChecker() {
        return this.connectionChecker;
    }

    @Override
    public void onGroupStateChanged(String orgId, String orgName) {
        // Both values must be non-empty; otherwise the change is logged and not forwarded to the
        // listener set by setUserGroupListener.
        if (TextUtils.isEmpty(orgId) || TextUtils.isEmpty(orgName)) {
            Log.e("ApplicationDelegate", "onUserGroupStatesChanged(), orgId or orgName is empty");
            return;
        }
        // Read once into a local, so the check and the call use the same listener even if the
        // field is reassigned in between.
        Remote.ApiClient.GroupStateListener listener = this.userGroupListener;
        if (listener != null) {
            listener.onGroupStateChanged(orgId, orgName);
        }
    }

    /**
     * Holder's static field is created when Holder is first loaded, which happens on the first
     * call here; class initialization runs once, so every caller gets the same instance.
     */
    public static ApplicationDelegate getInstance() {
        return Holder.INSTANCE;
    }

    public static int getInteger2(int resId) {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getInstance().application.getResources().getInteger(resId);
    }

    /**
     * Replaced as activities change; getCurrentActivity reads the value under the same class lock.
     */
    public static synchronized void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static String getPackageName2() {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getInstance().application.getPackageName();
    }

    /**
     * Prefers the tracer's log directory and falls back to the app cache dir only when that path
     * is empty. Returns null when the chosen base does not exist; otherwise creates a pictures
     * subfolder if missing, e.g. <logdir>/pictures, and returns its absolute path.
     */
    public static String getPicturesDir() {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        String logDirectory = getLogDirectory();
        File baseDir = TextUtils.isEmpty(logDirectory) ? getInstance().cacheDir : new File(logDirectory);
        if (baseDir == null || !baseDir.exists()) {
            return null;
        }
        File picturesDir = new File(baseDir, "pictures");
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }
        return picturesDir.getAbsolutePath();
    }

    /**
     * Posts Payload 167 on the default EventBus; applyProxyConfig schedules it to run on the next
     * CONNECTED state.
     */
    private void postRefreshEvent() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(167));
    }

    public static SharedPreferences getSharedPreferences2(String name, int mode) {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getInstance().application.getSharedPreferences(name, mode);
    }

    /**
     * Without an Application, or while the app is in the background, no dialog is shown and
     * proxyAuthNeeded is cleared at once; otherwise the flag stays set until the user cancels the
     * warning.
     */
    private void showProxyWarning() {
        if (application == null || !Foreground.getInstance().isForeground()) {
            this.proxyAuthNeeded = false;
        } else {
            MXProxyAuthorizationDialog.show(getContext(), getString2(R.string.proxy_connection_warning), R.string.OK, new MXProxyAuthorizationDialog.SimpleCallback() {
                public void onCancel() {
                    ApplicationDelegate.this.proxyAuthNeeded = false;
                }
            });
        }
    }

    /**
     * Resolves plurals through getTopContext so an activity's configuration is used when one
     * exists; quantity picks the plural form and formatArgs fill its placeholders.
     */
    public static String getQuantityString2(int resId, int quantity, Object... formatArgs) {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getTopContext().getResources().getQuantityString(resId, quantity, formatArgs);
    }

    /**
     * Takes the context explicitly, so a null context only logs. A non-empty baseDomain is sent
     * alone; when it is empty the https and wss domains are put on the intent instead, whatever
     * their values. The intent carries the START_NOTIFICATION action and is started as a
     * foreground service.
     */
    public static void startRemoteService2(Context context, String pushIntentService, String baseDomain, String httpsDomain, String wssDomain) {
        if (context == null) {
            Log.e("ApplicationDelegate", "startRemoteService(), please call initialize() first!");
            return;
        }
        Log.d("ApplicationDelegate", "startRemoteService()");
        Intent intent = new Intent(context, MXRemoteNotificationService.class);
        intent.setAction("belrazo.intent.action.START_NOTIFICATION");
        if (!TextUtils.isEmpty(pushIntentService)) {
            intent.putExtra("belrazo.push.intentservice", pushIntentService);
        }
        if (!TextUtils.isEmpty(baseDomain)) {
            intent.putExtra("belrazo.push.base_domain", baseDomain);
        } else {
            intent.putExtra("belrazo.push.https_domain", httpsDomain);
            intent.putExtra("belrazo.push.wss_domain", wssDomain);
        }
        ContextCompat.startForegroundService(context, intent);
    }

    private void uploadCrashLogs() {
        // Runs only when Wi-Fi is connected at call time; otherwise crash files stay in the data
        // folder for a later call.
        NetworkInfo networkInfo = ((ConnectivityManager) this.application.getSystemService("connectivity")).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            // The scan, moves and uploads run on an AsyncTask worker, keeping file I/O off the
            // calling thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voidArr) {
                    File dataFolder = new File(ApplicationDelegate.this.getAppDataFolder());
                    File[] dataFiles = dataFolder.listFiles();
                    // listFiles returns null when the folder is missing or unreadable, and then
                    // nothing is uploaded.
                    if (dataFiles == null) {
                        return null;
                    }
                    // A single lastlogs.zip in the data folder; the first Java crash in a pass
                    // moves it away, so later Java crashes in the same pass find it gone.
                    File logsZip = new File(dataFolder, "lastlogs.zip");
                    try {
                        for (File dataFile : dataFiles) {
                            String name = dataFile.getName();
                            boolean isJavaCrash = false;
                            // A name containing .dmp counts as a native crash and one containing
                            // lastcrash.exception as a Java crash; other files are left untouched.
                            boolean isNativeCrash = name.indexOf(".dmp") != -1;
                            if (name.indexOf("lastcrash.exception") != -1) {
                                isJavaCrash = true;
                            }
                            if (isNativeCrash || isJavaCrash) {
                                // Builds the upload base name, e.g.
                                // android.xeshare.<version>.crash.<timestamp> for a Java crash or
                                // android.xeshare.<version>-native.<device>.crash.<timestamp> for
                                // a native one.
                                StringBuffer baseName = new StringBuffer();
                                baseName.append("android.xeshare.");
                                baseName.append(UIDeviceHelper.getAppVersionName(ApplicationDelegate.this.application));
                                // crash.log lives next to the dump and is only looked at for
                                // native crashes.
                                File crashLog = isNativeCrash ? new File(dataFile.getParent(), "crash.log") : null;
                                if (isNativeCrash) {
                                    baseName.append("-native");
                                    String osRelease = Build.VERSION.RELEASE;
                                    String deviceModel = Build.MODEL;
                                    String format = String.format("%s/%s", new Object[]{osRelease, deviceModel});
                                    Log.i("ApplicationDelegate", "originalDeviceInfo={}", format);
                                    // The release/model text is Base64-encoded with the flags
                                    // shown before joining the name; the plain text is logged
                                    // first.
                                    String encodedDeviceInfo = new String(Base64.encode(format.getBytes(StandardCharsets.UTF_8), 11), StandardCharsets.UTF_8);
                                    Log.i("ApplicationDelegate", "encodedDeviceInfo={}", encodedDeviceInfo);
                                    baseName.append(".");
                                    baseName.append(encodedDeviceInfo);
                                    if (crashLog.exists()) {
                                        // Appends the device line to crash.log in UTF-8 before
                                        // that file is zipped below.
                                        FileUtilsCompat.write(crashLog, String.format("\r\n(Device: %s/%s)", new Object[]{osRelease, deviceModel}), "UTF-8", true);
                                    }
                                }
                                baseName.append(".crash.");
                                baseName.append(ApplicationDelegate.getTimestamp());
                                // Placed in the tracer log directory with an .exception suffix; an
                                // existing file of the same name is deleted first so the move can
                                // take its place.
                                File stackTraceFile = new File(ApplicationDelegate.getLogDirectory(), String.format("%s.exception", new Object[]{baseName}));
                                if (stackTraceFile.exists()) {
                                    Log.d("ApplicationDelegate", "tmpStackTraces isDeleted ={}", Boolean.valueOf(stackTraceFile.delete()));
                                }
                                Log.v("ApplicationDelegate", "uploadCrashLogs(), stack trace file: {}", stackTraceFile.getAbsolutePath());
                                // The crash file is moved, not copied, so a later scan does not
                                // find it again.
                                FileUtilsCompat.moveFile(dataFile, stackTraceFile);
                                TracerManager.getTracer().uploadCrashReport2(stackTraceFile.getAbsolutePath());
                                // Only Java crashes carry the logs archive along, and only while
                                // it still exists.
                                if (logsZip.exists() && isJavaCrash) {
                                    Log.v("ApplicationDelegate", "upload all logs");
                                    File movedLogsZip = new File(ApplicationDelegate.getLogDirectory(), String.format("%s.zip", new Object[]{baseName}));
                                    Log.v("ApplicationDelegate", "uploadCrashLogs(), log file: {}", movedLogsZip.getAbsolutePath());
                                    if (movedLogsZip.exists()) {
                                        Log.d("ApplicationDelegate", "isDeleted ={}", Boolean.valueOf(movedLogsZip.delete()));
                                    }
                                    FileUtilsCompat.moveFile(logsZip, movedLogsZip);
                                    TracerManager.getTracer().uploadCrashReport2(movedLogsZip.getAbsolutePath());
                                }
                                // Native crashes zip crash.log into <name>.zip, delete the
                                // original and upload the archive; the zip file is created first
                                // when absent.
                                if (crashLog != null && crashLog.exists() && isNativeCrash) {
                                    Log.v("ApplicationDelegate", "upload all logs");
                                    File crashLogZip = new File(ApplicationDelegate.getLogDirectory(), String.format("%s.zip", new Object[]{baseName}));
                                    Log.v("ApplicationDelegate", "uploadCrashLogs(), log file: {}", crashLogZip.getAbsolutePath());
                                    if (!crashLogZip.exists()) {
                                        Log.d("ApplicationDelegate", "create new file ={}", Boolean.valueOf(crashLogZip.createNewFile()));
                                    }
                                    ZipUtils.zipFiles(new File[]{crashLog}, crashLogZip);
                                    FileUtilsCompat.deleteQuietly(crashLog);
                                    TracerManager.getTracer().uploadCrashReport2(crashLogZip.getAbsolutePath());
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Any I/O failure ends the whole pass; files not yet handled remain for
                        // the next run.
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute(new Void[0]);
        }
    }

    /**
     * Joins seven slash-separated fields: client name, the fixed 10.8.1, client version, device
     * model, OS release, Android and the package name. Without a ConfigHolder the two config
     * fields are empty, e.g. "/10.8.1//<model>/<release>/Android/<package>". Needs the Application
     * set.
     */
    private String buildUserAgent() {
        StringBuffer stringBuffer = new StringBuffer();
        ConfigHolder bizServerFactory2 = this.bizServerFactory;
        if (bizServerFactory2 != null) {
            stringBuffer.append(bizServerFactory2.getConfig().getClientName());
        }
        stringBuffer.append("/");
        stringBuffer.append("10.8.1");
        stringBuffer.append("/");
        ConfigHolder bizServerFactory3 = this.bizServerFactory;
        if (bizServerFactory3 != null) {
            stringBuffer.append(bizServerFactory3.getConfig().getClientVersion());
        }
        stringBuffer.append("/");
        stringBuffer.append(Build.MODEL);
        stringBuffer.append("/");
        stringBuffer.append(Build.VERSION.RELEASE);
        stringBuffer.append("/");
        stringBuffer.append("Android");
        stringBuffer.append("/");
        stringBuffer.append(this.application.getPackageName());
        return stringBuffer.toString();
    }

    /**
     * Picks the most specific context: ActivityProvider's current one, then the stored current
     * activity, then the Application, which is null before initialization.
     */
    private static Context getTopContext() {
        ContextWrapper current = ActivityProvider.getInstance().getCurrent();
        if (current == null) {
            current = getCurrentActivity();
        }
        return current == null ? getInstance().application : current;
    }

    // The names most screens call these helpers by.

    public static String getString(int resId) {
        // Delegates to getString2, so it also throws before an Application is set.
        return getString2(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return getDimensionPixelSize2(resId);
    }

    /**
     * Same as getContext: throws RuntimeException until an Application is set.
     */
    public static Context getAppContext() {
        return getContext();
    }

    /**
     * Returns null while no activity has been stored.
     */
    public static Activity getActivity() {
        return getCurrentActivity();
    }

    public static SharedPreferences getSharedPrefs(String name, int mode) {
        return getSharedPreferences2(name, mode);
    }

    /** The binder the open chat screen shows (set by BinderFragment through setUserProfile). */
    public UserBinder getCurrentBinder() {
        // Returns the same object as getUserProfile; there is no separate binder field.
        return getUserProfile();
    }

    public static int getColor(int colorRes) {
        return getColor2(colorRes);
    }

    /** A drawable resource of the app's context (themed as the app). */
    public static Drawable getDrawable(int drawableRes) {
        // Unlike getDrawable2, resolves through ContextCompat on the Application context;
        // getContext throws before initialization.
        return ContextCompat.getDrawable(getContext(), drawableRes);
    }

    public static int getInteger(int intRes) {
        return getInteger2(intRes);
    }

    public static String getQuantityString(int pluralsRes, int quantity, Object... formatArgs) {
        return getQuantityString2(pluralsRes, quantity, formatArgs);
    }

    /** Where files taken for a moment go (camera shots): the log directory, as CameraIntents uses. */
    public static String getTempDir() {
        // Returns the tracer's cache path unchanged, the same base getPicturesDir tries before
        // falling back.
        return getLogDirectory();
    }

    /** The app listener set by setAppListener. */
    public CodecHolder getCodecHolder() {
        // Reads the same field as getAppListener.
        return this.appListener;
    }

    /** The org's office routing status the chat's ACD banner observes (= getUnreadCounter()). */
    public ObservableField<Integer> getOfficeStatus() {
        // Holds the raw status number that OfficeHourState.update writes.
        return getUnreadCounter();
    }

    /** Opens a meeting link: the UriHandler's onJoinMeeting, null while none is set. */
    public MeetJoinHandler getMeetJoinHandler() {
        // The method reference binds the handler present now, so the returned MeetJoinHandler
        // keeps calling it even if setUriHandler later replaces it.
        final UriHandler handler = getUriHandler();
        return handler == null ? null : handler::onJoinMeeting;
    }

    /**
     * A single-method interface, which lets the method reference to UriHandler.onJoinMeeting stand
     * in for it.
     */
    public interface MeetJoinHandler {
        void joinMeet(Activity activity, Uri uri);
    }

    /** The app id the push registrations name: the package name. */
    public static String getAppId() {
        // Same value as getPackageName2, so it throws until an Application is set.
        return getPackageName2();
    }

    /**
     * One instance per delegate, created eagerly with status 0.
     */
    private final OfficeHourState officeHourState = new OfficeHourState();

    public OfficeHourState getOfficeHourState() {
        return officeHourState;
    }

    /**
     * The org's office-hour routing status (READ_OFFICE_HOUR); the client flag the dashboard and
     * the contacts list observe is on while the office is closed (status 60).
     */
    public static final class OfficeHourState {
        /**
         * Last value passed to update; 0 until the first update.
         */
        private int status;

        public int getStatus() {
            return status;
        }

        /**
         * Writes the status to three places in order: this field, the delegate's unread counter
         * observable, and the feature flag, which is true only for 60; e.g. update(60) sets the
         * flag true and update(10) sets it false.
         */
        public void update(int status) {
            this.status = status;
            getInstance().getUnreadCounter().set(status);
            meet.config.MeetFeatureConfig.officeHourState.set(status == 60);
        }
    }

    /**
     * Resolves through getTopContext, so a string comes from the foreground activity's resources
     * when one exists; the Application check only guards the fallback.
     */
    public static String getString2(int resId) {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getTopContext().getString(resId);
    }

    /**
     * Same lookup as getString2, with formatArgs filled into the resource's placeholders.
     */
    public static String getFormattedString(int resId, Object... formatArgs) {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getTopContext().getString(resId, formatArgs);
    }

    /**
     * Has no Application check; it depends only on the tracer.
     */
    public static String getLogDirectory() {
        return TracerManager.getTracer().getCachePath();
    }

    /**
     * The method is already synchronized on the class, so the inner block takes the same lock
     * again, which Java allows because monitors are reentrant.
     */
    public static synchronized Activity getCurrentActivity() {
        Activity activity;
        synchronized (ApplicationDelegate.class) {
            activity = currentActivity;
        }
        return activity;
    }

    /**
     * Initializes EmojiCompat with the config the tracker builds and logs the load state at that
     * moment, which can still be loading.
     */
    private static void initEmoji(Context context) {
        Log.d("ApplicationDelegate", "initEmoji: load state = " + EmojiCompat.init(MEPClientInternal.getTracker().create(context)).getLoadState());
    }

    /**
     * Uses the device locale and time zone with second resolution; the pattern has no slashes or
     * colons, so it can be embedded in crash file names.
     */
    private static String getTimestamp() {
        return new SimpleDateFormat("MM-dd-yyyy.HH.mm.ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Switches the tracer to the anonymous id and resets branding and chat settings so no earlier
     * user's state carries over.
     */
    private void initWithAnonymousUserId(String anonymousUserId) {
        Log.d("ApplicationDelegate", "initWithAnonymousUserId: ");
        TracerManager.getTracer().initWithAnonymousUserId(anonymousUserId);
        BrandingManager.getInstance().cleanup();
        ChatSettingsStore.getInstance().reset();
    }

    /**
     * Removes every key in the last_user preferences file, written asynchronously through apply.
     */
    private static void clearLastUser(Context context) {
        context.getSharedPreferences("last_user", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Converts the dimension to whole pixels for the device density through the Application's
     * resources; a nonzero size never rounds to 0.
     */
    public static int getDimensionPixelSize2(int resId) {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getInstance().application.getResources().getDimensionPixelSize(resId);
    }

    /**
     * Reports whether initializeWithApplication finished, not whether the SDK started; see
     * isSdkInitialized.
     */
    public static boolean isInitialized() {
        return getInstance().initialized;
    }

    /**
     * Returns the directory of the mxisdkcore library the class loader finds, e.g. <libdir> for
     * <libdir>/libmxisdkcore.so; null when it is not found, and initInternalSDKWithCert then uses
     * the app's nativeLibraryDir.
     */
    private String getNativeLibraryDir() {
        String libraryPath = findLibrary("mxisdkcore");
        if (libraryPath == null) {
            return null;
        }
        return new File(libraryPath).getParent();
    }

    /**
     * Only a BaseDexClassLoader exposes findLibrary here; any other loader yields null.
     */
    private String findLibrary(String libraryName) {
        ClassLoader classLoader = this.application.getClassLoader();
        if (classLoader instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) classLoader).findLibrary(libraryName);
        }
        return null;
    }

    /**
     * A provider set through setBinderProvider takes precedence over the default.
     */
    private static BinderProvider prinoRioProvider() {
        if (getInstance().customBinderProvider != null) {
            return getInstance().customBinderProvider;
        }
        return getInstance().defaultBinderProvider;
    }

    /**
     * Passing null brings back the default provider.
     */
    public static void setBinderProvider(BinderProvider binderProvider) {
        getInstance().customBinderProvider = binderProvider;
    }

    /**
     * Default container: never intercepts an activity and only logs tab type and clear requests.
     */
    private SecondaryContainer createSecondaryCallback() {
        return new SecondaryContainer() {
            public boolean shouldIntercept(Activity activity) {
                return false;
            }

            public void onTabTypeSet(Class<?> cls) {
                Log.d("ApplicationDelegate", "setCurrentTabType: {}", cls);
            }

            public void clearSecondaryContainer(Context context) {
                Log.d("ApplicationDelegate", "clearSecondaryContainer: ");
            }
        };
    }

    /**
     * create() runs on every call, so with the default provider each caller gets a new container.
     */
    public static SecondaryContainer getBinderProvider() {
        return prinoRioProvider().create();
    }

    /**
     * Unlike getDrawable, uses Resources.getDrawable on the Application without a theme.
     */
    public static Drawable getDrawable2(int resId) {
        if (getInstance().application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return getInstance().application.getResources().getDrawable(resId);
    }

    /**
     * Returns the Application itself, not the top activity; throws RuntimeException before an
     * Application is set.
     */
    public static Context getContext() {
        if (getInstance().application != null) {
            return getInstance().application;
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public Application getApplication() {
        return this.application;
    }

    public ConfigHolder getBizServerFactory() {
        return this.bizServerFactory;
    }

    /**
     * Reads the org_branding preferences; returns null when no Application is set or the key is
     * absent.
     */
    public String readOrgBrandingFromLocal2(String key) {
        if (this.application == null) {
            Log.w("ApplicationDelegate", "readOrgBrandingToLocal(), mApplication is null!");
            return null;
        }
        Log.i("ApplicationDelegate", "readOrgBrandingFromLocal() called with: key = {}", key);
        SharedPreferences sharedPreferences = this.application.getSharedPreferences("org_branding", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return null;
        }
        String value = sharedPreferences.getString(key, null);
        Log.i("ApplicationDelegate", "readOrgBrandingFromLocal({}) = {}", key, value);
        return value;
    }

    /**
     * Only stores the Application; initialize2 uses it later to run the full initialization.
     */
    public void setApplication2(Application application) {
        this.application = application;
    }

    public void setBizServerFactory(ConfigHolder configHolder) {
        this.bizServerFactory = configHolder;
    }

    /**
     * Null until a ConfigHolder is set.
     */
    public String getDomain() {
        ConfigHolder configHolder = this.bizServerFactory;
        if (configHolder != null) {
            return configHolder.getConfig().getDomainUrl();
        }
        return null;
    }

    public void setAppListener(CodecHolder appListener) {
        this.appListener = appListener;
    }

    public void setEventBus(MeetSegmentSource eventBus) {
        this.eventBus = eventBus;
    }

    public CodecHolder getAppListener() {
        return this.appListener;
    }

    public void setPushProvider(DataSourceHolder domainConfig) {
        this.domainConfig = domainConfig;
    }

    public void setOrgBrandingCallback(Navigator.NavigationCallback navigationCallback) {
        this.orgBrandingCallback = navigationCallback;
    }

    /**
     * Stores the list reference as given; getSharedUris returns that same list.
     */
    public void setSharedUris(List<Uri> list) {
        this.sharedUris = list;
    }

    public DataSourceHolder getPushProvider() {
        return this.domainConfig;
    }

    public void setUserProfile(UserBinder userBinder) {
        this.userProfile = userBinder;
    }

    /**
     * Fetched once from the Application and kept; an empty cache counts as unset and is fetched
     * again. Needs the Application set.
     */
    public String getPackageName() {
        if (TextUtils.isEmpty(this.packageNameCache)) {
            this.packageNameCache = this.application.getPackageName();
        }
        return this.packageNameCache;
    }

    public void setUriHandler(UriHandler uriHandler) {
        this.uriHandler = uriHandler;
    }

    public ObservableField<Integer> getUnreadCounter() {
        return this.unreadCounter;
    }

    public void setConnectionChecker(ConnectionChecker connectionChecker) {
        this.connectionChecker = connectionChecker;
    }

    public List<Uri> getSharedUris() {
        return this.sharedUris;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public UserBinder getUserProfile() {
        return this.userProfile;
    }

    /**
     * Logs and writes only when the value actually changes.
     */
    public void setUserInteractionEnabled(boolean enabled) {
        if (this.userInteractionEnabled != enabled) {
            Log.d("ApplicationDelegate", "setUserInteractionEnabled: enabled={}", Boolean.valueOf(enabled));
            this.userInteractionEnabled = enabled;
        }
    }

    /**
     * The argument is stored in a GroupStateListener field, so EndpointSource must be a
     * GroupStateListener type; onGroupStateChanged forwards to it.
     */
    public void setUserGroupListener(EndpointSource listener) {
        this.userGroupListener = listener;
    }

    public void showAuthorizationDialog() {
        // Set before any guard, so a call that shows no dialog still leaves proxyAuthNeeded true.
        this.proxyAuthNeeded = true;
        if (this.proxyDialogShowing) {
            Log.i("ApplicationDelegate", "showAuthorizationDialog, The pass dialog is already showing up!");
        } else if (ProxyInfoUtil.getInstance().getProxy() == null || TextUtils.isEmpty(ProxyInfoUtil.getInstance().getProxy().proxy)) {
            Log.e("ApplicationDelegate", "Proxy needs authorization but proxy info is null!");
        } else {
            // Inflated without a parent so the dialog hosts the view; the comment line shows the
            // proxy and its port through the x_colon_x format.
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_userpass, null);
            final EditText passwordText = dialogView.findViewById(R.id.edt_password);
            final EditText userNameText = dialogView.findViewById(R.id.edt_user_name);
            ((TextView) dialogView.findViewById(R.id.tv_comment)).setText(getFormattedString(R.string.x_colon_x, new Object[]{ProxyInfoUtil.getInstance().getProxy(), Integer.valueOf(ProxyInfoUtil.getInstance().getProxy().port)}));
            passwordText.setInputType(129);
            MXProxyAuthorizationDialog.showWithView(getContext(), getString2(R.string.proxy_authorization), dialogView, R.string.Done, new MXProxyAuthorizationDialog.ConfirmCallback() {
                // Dismissing without confirming clears both flags and drops the credential
                // request.
                public void onAction() {
                    UIDeviceHelper.hideKeyboardFromView(ApplicationDelegate.getContext(), passwordText);
                    ApplicationDelegate.this.proxyDialogShowing = false;
                    ApplicationDelegate.this.proxyAuthNeeded = false;
                }

                // Confirm pushes the entered credentials to the SDK; proxyAuthNeeded stays true
                // until the reconnect reports CONNECTED.
                public void onConfirm() {
                    UIDeviceHelper.hideKeyboardFromView(ApplicationDelegate.getContext(), passwordText);
                    String password = passwordText.getText().toString();
                    String userName = userNameText.getText().toString();
                    ApplicationDelegate.this.applyProxyAuth(userName, password);
                    ApplicationDelegate.this.proxyDialogShowing = false;
                }
            });
            // Set after the show call returns and cleared only by one of the two callbacks.
            this.proxyDialogShowing = true;
        }
    }

    public UriHandler getUriHandler() {
        return this.uriHandler;
    }

    /**
     * Alerts only when the top context is an Activity, since an alert dialog needs an activity
     * window; the second format argument is an empty string.
     */
    public void showFileSizeWarning(long maxSize) {
        if (getTopContext() instanceof Activity) {
            MXAlertDialog.showAlert(getTopContext(), getFormattedString(R.string.We_dont_accept_files_larger_than, new Object[]{FileUtils2.formatSize(maxSize), ""}), R.string.OK, null);
        }
    }

    /**
     * Same Activity check as showFileSizeWarning, with the limit formatted by
     * FileUtils2.formatSize.
     */
    public void showUploadLimitWarning(long limit) {
        if (getTopContext() instanceof Activity) {
            MXAlertDialog.showAlert(getTopContext(), getFormattedString(R.string.You_have_reached_the_limit_on_upload_size_allowed_for_this_account, new Object[]{FileUtils2.formatSize(limit)}), R.string.OK, null);
        }
    }

    public List<String> getReviewedAttachmentIds() {
        return this.reviewedAttachmentIds;
    }

    /**
     * Writes asynchronously with apply; without an Application it only logs.
     */
    public void writeOrgBrandingToLocal2(String key, String value) {
        if (this.application == null) {
            Log.w("ApplicationDelegate", "writeOrgBrandingToLocal(), mApplication is null!");
            return;
        }
        Log.i("ApplicationDelegate", "writeOrgBrandingToLocal() called with: key = {}, value = {}", key, value);
        SharedPreferences.Editor editor = this.application.getSharedPreferences("org_branding", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Receives monthly upload limit events but takes no action on them.
     */
    @Override
    public void onMonthlyUploadLimitExceeded(Bundle bundle) {
    }

    /**
     * A picker entry that no screen handles (an add-file item id the file selector does not know):
     * there is no host extension to hand it to, so it is only logged.
     */
    public void onUnhandledAction() {
        Log.w("ApplicationDelegate", "onUnhandledAction: no handler for this entry");
    }

    @Override
    public void onProxyChanged() {
        // Captures the proxy before refresh so it can be compared with the refreshed one.
        NetworkProxy oldProxy = ProxyInfoUtil.getInstance().getProxy();
        ProxyInfoUtil.getInstance().refresh();
        NetworkProxy newProxy = ProxyInfoUtil.getInstance().getProxy();
        // Nothing to do when the proxy host and port are unchanged
        if (oldProxy == null) {
            if (newProxy == null) {
                return;
            }
        } else if (newProxy != null && Objects.equals(oldProxy.proxy + oldProxy.port, newProxy.proxy + newProxy.port)) {
            return;
        }
        // After reapplying, the warning flag and counter start over, so a new proxy gets its own
        // run of failures before a warning.
        applyProxyConfig();
        this.connectedFlag = true;
        this.retryCount = 0;
    }

    @Override
    public void onUserStateChanged(Remote.ApiClient.UserState userState, int detailCode) {
        Log.i("ApplicationDelegate", "onUserStateChanged(), userState={}", userState);
        if (userState != null) {
            // NONE releases the profile interactor and runs the logout path of cleanup, keeping
            // the SDK up; ONLINE clears capability data, ghost meets and chat settings, then
            // starts observing the profile.
            if (userState == Remote.ApiClient.UserState.NONE) {
                MyProfileInteractorImpl.getInstance().release();
                cleanup(false);
            } else {
                Log.e("onUserStateChanged", "User State changes:" + userState);
                if (userState == Remote.ApiClient.UserState.ONLINE) {
                    UserCapInteractorImpl.getInstance().clearData(null);
                    SessionManager.getInstance().checkGhostMeets();
                    ChatSettingsStore.getInstance().clearAll();
                    MyProfileInteractorImpl.getInstance().observeOnline(b2 -> null);
                }
            }
        }
        // Checked again outside the null guard; a null state matches neither branch.
        if (userState == Remote.ApiClient.UserState.ONLINE) {
            Log.i("ApplicationDelegate", "onUserStateChanged: detailCode={}", Integer.valueOf(detailCode));
            // Only detail code 10 sets force-upgrade, and any other ONLINE code clears it; the
            // AppEvent is posted after the flag changes, so subscribers read the new value.
            this.forceUpgrading = detailCode == 10;
            org.greenrobot.eventbus.EventBus.getDefault().post(new AppEvent());
            Log.i("ApplicationDelegate", "onUserStateChanged: mIsForceUpgrading={}", Boolean.valueOf(this.forceUpgrading));
        }
    }

    /**
     * Appends /policies to the domain; with no ConfigHolder the text begins with null, has no
     * protocol, and the MalformedURLException path returns null.
     */
    public URL getPoliciesUrl() {
        try {
            return new URL(getDomain() + "/policies");
        } catch (MalformedURLException e) {
            Log.e("ApplicationDelegate", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Appends /dial-in to getDomain's value with no URL check.
     */
    public String getIxvaLorUrl() {
        return getDomain() + "/dial-in";
    }

    /**
     * Credentials are stored only when a proxy host exists; then the whole proxy config is pushed
     * to the SDK.
     */
    private void applyProxyAuth(String userName, String password) {
        if (ProxyInfoUtil.getInstance().getProxy() != null && !TextUtils.isEmpty(ProxyInfoUtil.getInstance().getProxy().proxy)) {
            ProxyInfoUtil.getInstance().setCredentials(userName, password);
            applyProxyConfig();
        }
    }

    /**
     * With no proxy host the SDK reconnects with a null proxy config; otherwise each proxy field
     * is copied into a fresh BinderSdkProxyConfig, with authorization going into authentication.
     */
    private void applyProxyConfig() {
        if (this.sdkInitialized) {
            if (ProxyInfoUtil.getInstance().getProxy() == null || TextUtils.isEmpty(ProxyInfoUtil.getInstance().getProxy().proxy)) {
                TracerManager.getTracer().reconnectWithProxy(null);
            } else {
                NetworkProxy proxy = ProxyInfoUtil.getInstance().getProxy();
                BinderSdkProxyConfig binderSdkProxyConfig = new BinderSdkProxyConfig();
                binderSdkProxyConfig.proxy = proxy.proxy;
                binderSdkProxyConfig.port = proxy.port;
                binderSdkProxyConfig.name = proxy.name;
                binderSdkProxyConfig.pass = proxy.pass;
                binderSdkProxyConfig.httpEnabled = proxy.httpEnabled;
                binderSdkProxyConfig.httpsEnabled = proxy.httpsEnabled;
                binderSdkProxyConfig.socket5Enabled = proxy.socket5Enabled;
                binderSdkProxyConfig.authentication = proxy.authorization;
                TracerManager.getTracer().reconnectWithProxy(binderSdkProxyConfig);
            }
            // Runs once the connection is re-established
            this.pendingAction = new PendingAction() {
                public void run() {
                    ApplicationDelegate.this.postRefreshEvent();
                }
            };
        }
    }

    @Override
    public void onConnectionStateChanged(Remote.ApiClient.ConnectionState connectionState, Remote.ApiClient.ProxyState proxyState, Remote.ApiClient.ErrorType errorType) {
        // CONNECTED runs and clears the pending action, then resets the proxy state: no auth
        // needed, warning flag on, counter 0.
        if (connectionState == Remote.ApiClient.ConnectionState.CONNECTED) {
            PendingAction pendingAction2 = this.pendingAction;
            if (pendingAction2 != null) {
                pendingAction2.run();
                this.pendingAction = null;
            }
            this.proxyAuthNeeded = false;
            this.connectedFlag = true;
            this.retryCount = 0;
        } else if (connectionState == Remote.ApiClient.ConnectionState.DISCONNECTED) {
            Log.e("ApplicationDelegate", "connection disconnected and errorType:errorReason=" + errorType + ":" + proxyState);
            // Non-proxy errors reset the counter, so only consecutive proxy failures count toward
            // a warning.
            if (errorType != Remote.ApiClient.ErrorType.ERROR_TYPE_PROXY) {
                this.retryCount = 0;
                this.connectedFlag = true;
            } else if (proxyState == Remote.ApiClient.ProxyState.PROXY_PASSWD) {
                showAuthorizationDialog();
            } else {
                // Warn once after repeated proxy failures
                if (this.connectedFlag && this.retryCount == 5) {
                    showProxyWarning();
                    this.retryCount = 0;
                    this.connectedFlag = false;
                }
                this.retryCount++;
            }
        }
    }

    public String getFolderPath() {
        return this.folderPath;
    }

    public Navigator.NavigationCallback getOrgBrandingCallback() {
        return this.orgBrandingCallback;
    }

    /**
     * Same as initInternalSDKWithCert with no certificate config and no anonymous user.
     */
    public void initInternalSDK() {
        initInternalSDKWithCert(null, null);
    }

    public void initInternalSDKWithCert(BinderSdkCertConfig binderSdkCertConfig, String anonymousUserId) {
        Log.i("ApplicationDelegate", "initInternalSDK: begin");
        Log.i("ApplicationDelegate", "initInternalSDK: mBizServerFactory={}, mISDKInitialized={}, mAppFolder={}", this.bizServerFactory, Boolean.valueOf(this.sdkInitialized), this.appFolder);
        // The SDK setup runs once: it needs a ConfigHolder and is skipped while sdkInitialized is
        // true, whereas the anonymous-user step below runs on every call.
        if (this.bizServerFactory != null && !this.sdkInitialized) {
            // Listeners are registered before init so callbacks raised during startup reach this
            // delegate.
            TracerManager.getTracer().setStorageListener(this);
            TracerManager.getTracer().setGroupStateListener(this);
            TracerManager.getTracer().addUserStateListener(this);
            TracerManager.getTracer().addConnectionListener(this);
            TracerManager.getTracer().setUserIdListener(this);
            TracerManager.getTracer().setEventListener(this.eventBus);
            TracerManager.getTracer().setRequestListener(new DbPassKeyChain(getContext()));
            // The user agent serves both as tracer log tag and SDK app name.
            TracerManager.setLogTag(buildUserAgent());
            BinderSdkConfig binderSdkConfig = new BinderSdkConfig();
            binderSdkConfig.appName = buildUserAgent();
            binderSdkConfig.cachePath = this.appFolder;
            AppConfig appConfig = this.bizServerFactory.getConfig();
            binderSdkConfig.domainUrl = appConfig.getDomainUrl();
            binderSdkConfig.domainWss = appConfig.getDomainWss();
            binderSdkConfig.domainEmail = appConfig.getDomainEmail();
            binderSdkConfig.enableMultipleAccountSupport = AndroidUtils.isSiteNameEnabled(this.application);
            // Prefers the directory where mxisdkcore was actually found, falling back to the app's
            // native library dir.
            binderSdkConfig.nativeLibraryDir = getNativeLibraryDir();
            if (binderSdkConfig.nativeLibraryDir == null) {
                binderSdkConfig.nativeLibraryDir = this.application.getApplicationInfo().nativeLibraryDir;
            }
            binderSdkConfig.certConfig = binderSdkCertConfig;
            // Anonymous mode is on exactly when a non-empty anonymous id is passed.
            binderSdkConfig.enableAnonymous = !TextUtils.isEmpty(anonymousUserId);
            binderSdkConfig.language = LocaleManager.getAcceptLanguage(this.application);
            Log.d("ApplicationDelegate", "language = " + binderSdkConfig.language);
            // A proxy with a host present now goes into the initial config; later changes arrive
            // through applyProxyConfig.
            if (!(ProxyInfoUtil.getInstance().getProxy() == null || TextUtils.isEmpty(ProxyInfoUtil.getInstance().getProxy().proxy))) {
                NetworkProxy proxy = ProxyInfoUtil.getInstance().getProxy();
                binderSdkConfig.hasProxy = true;
                binderSdkConfig.proxyConfig = new BinderSdkProxyConfig();
                binderSdkConfig.proxyConfig.authentication = proxy.authorization;
                binderSdkConfig.proxyConfig.httpEnabled = proxy.httpEnabled;
                binderSdkConfig.proxyConfig.httpsEnabled = proxy.httpsEnabled;
                binderSdkConfig.proxyConfig.socket5Enabled = proxy.socket5Enabled;
                binderSdkConfig.proxyConfig.name = proxy.name;
                binderSdkConfig.proxyConfig.pass = proxy.pass;
                binderSdkConfig.proxyConfig.proxy = proxy.proxy;
                binderSdkConfig.proxyConfig.port = proxy.port;
            }
            // Later steps need a started tracer: the log level, crash upload, branding and the
            // core manager, which gets the domain from the same config.
            TracerManager.getTracer().init(this.application, binderSdkConfig);
            MXTracer.setLogLevel(MXLogLevel.Info);
            uploadCrashLogs();
            BrandingManager.getInstance().start();
            MepCoreManager.getInstance().start(this.application, binderSdkConfig.domainUrl);
            // Set last, so applyProxyConfig does nothing for proxy changes handled before this
            // point.
            this.sdkInitialized = true;
        }
        // Runs even when the SDK was already initialized, switching the session to the anonymous
        // id.
        if (!TextUtils.isEmpty(anonymousUserId)) {
            initWithAnonymousUserId(anonymousUserId);
        }
        Log.i("ApplicationDelegate", "initInternalSDK: end");
    }

    /**
     * Requires setApplication2 first; throws IllegalStateException otherwise.
     */
    public void initialize2() {
        Application application2 = this.application;
        if (application2 == null) {
            throw new IllegalStateException("You must call setApplication() first!");
        }
        initializeWithApplication(application2);
    }

    public void initializeWithApplication(Application application2) {
        // A second call only logs a warning.
        if (this.initialized) {
            Log.w("ApplicationDelegate", "application delegate is already initialized!");
            return;
        }
        Log.i("ApplicationDelegate", "initialize() begin");
        this.application = application2;
        // Runs before the ConfigHolder check, so the client gets the cache dir even when
        // initialization stops early.
        DocuSignClient.INSTANCE.setCacheDir(application2.getCacheDir());
        // Without a ConfigHolder, initialized stays false and a later call runs the whole method
        // again.
        if (this.bizServerFactory == null) {
            Log.e("ApplicationDelegate", "initialize: no BizServerFactory implementation!");
            return;
        }
        if (this.appFolder == null) {
            createAppDataFolder2(application2);
        }
        this.cacheDir = this.application.getCacheDir();
        BrandingManager.getInstance().init();
        try {
            // Failures here are printed and swallowed so the rest of initialization continues.
            LiveMeetManager.init(application2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Needs the data folder, which the block above creates when it is missing.
        MXNativeCrashLogger.initializeLogger(getContext(), getAppDataFolder());
        this.lifecycleListener = new Foreground.Listener() {
            public void onBecameForeground() {
                Log.i("ApplicationDelegate", "onBecameForeground");
                // initialized is read when the callback fires, so foreground events after
                // cleanup(true) skip the statistics call.
                if (ApplicationDelegate.this.initialized) {
                    TracerManager.getTracer().statisticUserEnterForeground();
                }
                if (TracerManager.getTracer().isOnline()) {
                    int myPid = android.os.Process.myPid();
                    SharedPreferences sharedPreferences = ApplicationDelegate.getContext().getSharedPreferences("key_pref_base_pid", Context.MODE_PRIVATE);
                    // The background handler stored the pid; a different pid on return means a
                    // different process is running than the one that went to the background.
                    if (sharedPreferences.getBoolean("key_trim_memory", false)) {
                        int oldPid = sharedPreferences.getInt("key_trim_memory_pud", 0);
                        Log.d("ApplicationDelegate", "onBecameForeground oldPid:{} newPid:{}", Integer.valueOf(oldPid), Integer.valueOf(myPid));
                        if (oldPid != myPid) {
                            ApplicationDelegate.getInstance().getNullGroup();
                        }
                    }
                    // Both markers are reset on every online foreground, using commit so they are
                    // written before returning.
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putInt("key_trim_memory_pud", 0);
                    edit.putBoolean("key_trim_memory", false);
                    edit.commit();
                    boolean areNotificationsEnabled = AndroidUtils.areNotificationsEnabled(application2, ApplicationDelegate.this.getPackageName());
                    Log.d("ApplicationDelegate", "onBecameForeground: notification settings, old={}, new={}", Boolean.valueOf(ApplicationDelegate.this.notificationEnabled), Boolean.valueOf(areNotificationsEnabled));
                    // A change in the notification setting since going to the background makes the
                    // session handler refresh its title with null.
                    if (ApplicationDelegate.this.notificationEnabled != areNotificationsEnabled) {
                        PinController pinController = MEPClientInternal.getSessionHandler();
                        if (pinController != null) {
                            pinController.onTitleChanged(null);
                        }
                    }
                }
            }

            public void onBecameBackground() {
                Log.i("ApplicationDelegate", "onBecameBackground");
                // Saving the cache is skipped while a meet runs, but the background state is still
                // reported to the tracer.
                if (ApplicationDelegate.this.initialized) {
                    if (!LiveMeetManager.isMeetInProgress()) {
                        TracerManager.getTracer().saveCacheToDisk2();
                    } else {
                        Log.w("ApplicationDelegate", "onBecameBackground: meet in progress!");
                    }
                    TracerManager.getTracer().setAppBackground2();
                }
                // Records this process id and the trim flag for the foreground check; commit
                // writes synchronously.
                int myPid = android.os.Process.myPid();
                SharedPreferences.Editor edit = ApplicationDelegate.getContext().getSharedPreferences("key_pref_base_pid", Context.MODE_PRIVATE).edit();
                edit.putInt("key_trim_memory_pud", myPid);
                edit.putBoolean("key_trim_memory", true);
                edit.commit();
                // Snapshot compared on the next foreground.
                ApplicationDelegate.this.notificationEnabled = AndroidUtils.areNotificationsEnabled(application2, ApplicationDelegate.this.getPackageName());
            }
        };
        Foreground.get().addListener(this.lifecycleListener);
        ProxyInfoUtil.getInstance().setUrl("https://www.vendor.example");
        // Refreshed before the watcher starts, so onProxyChanged compares against the current
        // proxy.
        ProxyInfoUtil.getInstance().refresh();
        // Created once; cleanup does not stop it, so it stays in place across a later
        // re-initialization.
        if (this.pushProvider == null) {
            this.pushProvider = ProxyChangeWatcher.create(this.application, this);
            this.pushProvider.start();
        }
        // Set before initEmoji, so initialization counts as complete while emoji data may still
        // load.
        this.initialized = true;
        initEmoji(this.application);
        Log.i("ApplicationDelegate", "initialize() end");
    }

    public boolean isForceUpgrading() {
        return this.forceUpgrading;
    }

    /**
     * Reports foreground as true until an Application is set.
     */
    public boolean isAppInForeground() {
        Application application2 = this.application;
        if (application2 != null) {
            return Foreground.getInstance().isForeground();
        }
        return true;
    }

    public void cleanup(boolean releaseCoreSdkInstance) {
        Log.i("ApplicationDelegate", "cleanup: releaseCoreSdkInstance={}", Boolean.valueOf(releaseCoreSdkInstance));
        // true tears down the SDK: releases profile and core managers, cleans the tracer, deletes
        // the cache dir only if the SDK had started, removes the lifecycle listener and resets the
        // flags so both initialization methods can run again. The Application, data folder and
        // proxy watcher are kept.
        if (releaseCoreSdkInstance) {
            MyProfileInteractorImpl.getInstance().release();
            MepCoreManager.getInstance().shutdown();
            TracerManager.getTracer().cleanup();
            if (this.sdkInitialized) {
                FileUtilsCompat.deleteQuietly(getContext().getCacheDir());
            }
            Foreground.getInstance().removeListener(this.lifecycleListener);
            this.initialized = false;
            this.sdkInitialized = false;
            this.forceUpgrading = false;
            this.lifecycleListener = null;
            return;
        }
        // false is the logout path: posts the logout event first, then clears per-user branding,
        // chat settings, file cache, ghost meets, the last_user preferences and queued uploads
        // while the SDK stays up.
        postLogoutEvent();
        BrandingManager.getInstance().cleanup();
        ChatSettingsStore.getInstance().reset();
        FileCacheManager.getInstance().clearCache();
        SessionManager.getInstance().clearGhostMeets();
        clearLastUser(this.application);
        FileUploadManager.INSTANCE.clearAll();
    }

    /**
     * Posts Payload 170 on the default EventBus.
     */
    public void postLogoutEvent() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(170));
    }

    public boolean isSdkInitialized() {
        return this.sdkInitialized;
    }

    /**
     * Creates <filesDir>/binder.data when missing and records its absolute path, e.g.
     * /data/user/0/<package>/files/binder.data.
     */
    public void createAppDataFolder2(Context context) {
        File file = new File(context.getFilesDir(), "binder.data");
        if (!file.exists()) {
            file.mkdirs();
        }
        this.appFolder = file.getAbsolutePath();
    }

    public boolean isUpgradeFlagSet() {
        return this.upgradeFlagSet;
    }

    public boolean isProxyAuthNeeded() {
        return this.proxyAuthNeeded;
    }

    /**
     * True when the flag from setUserInteractionEnabled is on, a meet is in progress, or uploads
     * remain queued.
     */
    public boolean isUserInteractionBlocked() {
        return this.userInteractionEnabled || LiveMeetManager.isMeetInProgress() || !FileUploadManager.INSTANCE.isEmpty();
    }

    /**
     * Throws IllegalStateException until createAppDataFolder2 has run.
     */
    public String getAppDataFolder() {
        String str = this.appFolder;
        if (str != null) {
            return str;
        }
        throw new IllegalStateException("Please call createAppDataFolder() first!");
    }

    public Marker2 getNullGroup() {
        return null;
    }

    public MarkerInterface getNullState() {
        return null;
    }

    // Lazily created singleton holder
    private static class Holder {
        private static final ApplicationDelegate INSTANCE = new ApplicationDelegate();
    }

    /**
     * Used only for the refresh that applyProxyConfig schedules.
     */
    private interface PendingAction {
        void run();
    }

    /**
     * Stored through setConnectionChecker and returned by getConnectionChecker; the delegate
     * itself never calls it.
     */
    public interface ConnectionChecker {
        boolean isConnected();
    }

    public interface Marker2 {
    }

    /**
     * Set through setUriHandler; getMeetJoinHandler adapts its onJoinMeeting to MeetJoinHandler.
     */
    public interface UriHandler {
        /** Back to the login page (the workspace of a link is closed). */
        void onCloseWorkspace();

        void onJoinMeeting(Activity activity, Uri uri);

        /** An SSO / magic login link. */
        void onSsoLogin(Context context, Uri uri);

        void onSignup(Uri signupUri, OrgConfig orgConfig, BizGroupMember bizGroupMember);
    }
}

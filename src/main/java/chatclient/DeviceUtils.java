/*
 * Static entry points for an SDK client: one-time setup of application-wide singletons, a
 * connection check, and two unlink paths, one through the session interactor's unlink and one
 * through its localUnlink. Both unlink paths first clean up the audit log interactor. If a live
 * meet is in progress, they leave it and continue on the main thread whatever the leave result;
 * otherwise they continue at once. Each path then clears local data on success, or maps the server
 * error code to an SDK code and message. It reports to the caller's callback if one was given.
 */
package chatclient;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import app.activity.ActivityProvider;
import api.Remote.ApiClient;
import app.binder.AuditLogInteractorImpl;
import app.binder.ResultCallback2;
import app.core.ErrorMapper;
import app.core.InteractorFactory;
import app.core2.ApplicationDelegate;
import app.events3.Callback;
import app.config.FeatureFlags;
import app.image.CameraIntents;
import app.location.LocationPageFactory;
import app.location.MapViewProvider;
import app.update.TracerManager;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageViewFactoryHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

public class DeviceUtils {

    private static final String TAG = "ChatClientInternal";

    /**
     * Bound to the main looper, so the unlink that follows leaving a meet always starts on the
     * main thread, whichever thread delivers the meet callback.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Clears the local data after a successful unlink. */
    static void cleanupSession() {
        // Reached only from the success branches of both unlink paths, so local data is kept when
        // the server call fails.
        DeviceUtils.clearLocalData();
    }

    /** Unlink from the server.
     * @param apiCallback1 callback to return result to SDK client.
     */
    public static void unlink(Callback<Void> apiCallback1) {
        Log.d(TAG, "unlink() called with: apiCallback = {}", apiCallback1);
        // Audit log cleanup runs before the meet check and the server call, so it has already
        // happened even if the unlink later fails.
        AuditLogInteractorImpl.getInstance().cleanup();
        // Step1: leave meet if meet session is in progress
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG,"cleanup: meet session is not null and end it now.");
            // Unlink proceeds on both outcomes of leaving the meet: a failed leave does not stop
            // it, and the MeetError detail never reaches the caller's callback.
            LiveMeetManager.getInstance().leaveMeet(new com.belrazo.meetsdk.MeetCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    mainHandler.post(() -> this.runUnlinkAfterSuccess(apiCallback1));
                }

                @Override
                public void onError(MeetError error) {
                    mainHandler.post(() -> this.runUnlinkAfterError(apiCallback1));
                }

                // The success and error helpers behave the same; both hand the caller's callback
                // to unlinkOnLinkedAccount.
                private void runUnlinkAfterSuccess(Callback<Void> apiCallback) {
                    DeviceUtils.unlinkOnLinkedAccount(apiCallback);
                }

                private void runUnlinkAfterError(Callback<Void> apiCallback) {
                    DeviceUtils.unlinkOnLinkedAccount(apiCallback);
                }
            });
        } else {
            // Step 2: unlink right away
            unlinkOnLinkedAccount(apiCallback1);
        }
    }

    private static void clearLocalData() {
        Log.d(TAG, "cleanup() called");
        // The argument true is passed on every call, since this is reached only through
        // cleanupSession after a successful unlink.
        ApplicationDelegate.getInstance().cleanup(true);
    }

    private static void unlinkOnLinkedAccount(final Callback<Void> apiCallback) {
        // Converts the interactor's ResultCallback2 outcome into the SDK Callback contract; a null
        // callback is accepted and simply receives no notification.
        InteractorFactory.getInstance().getSessionInteractor().unlink(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "unlink: success");
                // Local data is cleared before the caller hears of success, so onSuccess runs
                // after the cleanup has been requested.
                cleanupSession();
                if (apiCallback != null)
                    apiCallback.onSuccess(null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.w(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                // The server code is mapped to an SDK code first, and the message is looked up
                // from the mapped code, so errMsg from the server is only logged, never passed on.
                int code = ErrorMapper.mapServerCode(errCode);
                String message = ErrorMapper.getErrorMessage(code);
                if (apiCallback != null)
                    apiCallback.onError(code, message);
            }
        });
    }



    /** Initialize the SDK.
     */
    public static void initialize(Application context) {
        Log.i(TAG, "initialize() called with: application = {}", context);
        ApplicationDelegate.getInstance().setApplication2(context);
        CameraIntents.last_saved_camera_picture_path = context.getPackageName();
        ApplicationDelegate.getInstance().setPushProvider(new MapViewProvider());
        PageViewFactoryHolder.setFactory(new LocationPageFactory());
        FeatureFlags.getInstance().init(context);
        Foreground.ensureInstance();
        // Everything above runs in every process; in a remote process setup stops here, so the
        // activity provider is initialised and then started only outside it.
        if (AndroidUtils.isRemoteProcess(context)) {
            Log.i(TAG, "MXClient, is remoteService");
            return;
        }
        ActivityProvider.getInstance().init(context);
        ActivityProvider.getInstance().start();
    }

    /** Get if SDK is connected already.
     * @return connected already or not.
     */
    public static boolean isConnected() {
        // Answers from the client returned by getSessionProvider, which is TracerManager's tracer.
        return getSessionProvider().isConnected();
    }

    /** The app runs in a desktop window (a PC-type device or ChromeOS). */
    public static boolean isDesktop() {
        android.content.pm.PackageManager pm = ApplicationDelegate.getContext().getPackageManager();
        // True if either system feature is reported by the package manager of the delegate's
        // context.
        return pm.hasSystemFeature("android.hardware.type.pc") || pm.hasSystemFeature("org.chromium.arc.device_management");
    }

    /** Unlink the SDK locally.
     * @param apiCallback1 - callback to return result to SDK client.
     */
    public static void localUnlink(final Callback<Void> apiCallback1) {
        Log.d(TAG, "localUnlink() called with: apiCallback = {}", apiCallback1);
        AuditLogInteractorImpl.getInstance().cleanup();

        // Same meet handling as unlink, but both outcomes go through runUnlink to the interactor's
        // localUnlink rather than its unlink.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG,"cleanup: meet session is not null and end it now.");
            LiveMeetManager.getInstance().leaveMeet(new com.belrazo.meetsdk.MeetCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    mainHandler.post(() -> this.runUnlinkAfterSuccess(apiCallback1));
                }

                @Override
                public void onError(MeetError error) {
                    mainHandler.post(() -> this.runUnlinkAfterError(apiCallback1));
                }

                private void runUnlinkAfterSuccess(Callback<Void> apiCallback) {
                    DeviceUtils.runUnlink(apiCallback);
                }

                private void runUnlinkAfterError(Callback<Void> apiCallback) {
                    DeviceUtils.runUnlink(apiCallback);
                }
            });
        } else {
            // With no meet in progress, the local unlink starts at once on the calling thread.
            unlinkOnDefaultAccount(apiCallback1);
        }
    }

    /** Runs the local unlink on the session interactor.
     * @param apiCallback callback to return result to SDK client.
     */
    private static void unlinkOnDefaultAccount(final Callback<Void> apiCallback) {
        // Result handling matches unlinkOnLinkedAccount: clear local data then report success, or
        // report the mapped code and message on error.
        InteractorFactory.getInstance().getSessionInteractor().localUnlink(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "unlink: success");
                cleanupSession();
                if (apiCallback != null)
                    apiCallback.onSuccess(null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.w(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                int code = ErrorMapper.mapServerCode(errCode);
                String message = ErrorMapper.getErrorMessage(code);
                if (apiCallback != null)
                    apiCallback.onError(code, message);
            }
        });
    }

    /**
     * Package-private wrapper used by the meet callback in localUnlink to reach
     * unlinkOnDefaultAccount.
     */
    static void runUnlink(Callback<Void> apiCallback) {
        unlinkOnDefaultAccount(apiCallback);
    }

    /** Get the API client.
     * @return the API client.
     */
    private static ApiClient getSessionProvider() {
        return TracerManager.getTracer();
    }
}

/*
 * Runs the launch screen: it checks for a rooted device, then routes to the main screen, the
 * boarding screen, or a privacy policy dialog first. RootBeer runs synchronously in onCreate; if
 * it finds nothing, RemoteService is bound, and its callbacks set the shared rooted and
 * serviceResponded flags. On first window focus, RootCheckTask polls those flags for up to about
 * four seconds. proceedAfterRootCheck then either shows a dialog that kills the process or moves
 * on. Linked clients reach the main screen after a term replacement task; others go through a
 * connection check and InitWaitTask before showLoginOrMainScreen.
 */
package com.belrazo.mepwl.splash;

import com.scottyab.rootbeer.RootBeer;

import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.branding.BrandingManager;
import app.collab.GroupManager;
import app.collab.MepCoreManager;
import app.core.InteractorFactory;
import app.helper.BizConnectionHelper;
import app.image.AppManager;
import app.image.SharedPrefsUtil;

import com.belrazo.binder.ui.meet.MeetMarker;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.magisk.IRemoteService;
import com.belrazo.mepwl.magisk.RemoteService;
import com.belrazo.util.Log;

import app.config.FeatureFlags;
import pin.presenter.PinController;
import app.privacy.PrivacyPolicyDialog;
import com.belrazo.binder.ui.common.Navigator;

@MeetMarker
public class SplashActivity extends Activity
{
    private static final String TAG = "SplashActivity";

    /**
     * Makes the root check and routing start only on the first focus gain, not on later focus
     * changes.
     */
    private boolean initTaskStarted = false;

    /**
     * Set on the main thread, by onCreate and by the service callbacks. Read by RootCheckTask's
     * background loop and by proceedAfterRootCheck.
     */
    private boolean rooted = false;

    /**
     * Lets onDestroy unbind only when the bind branch in onCreate ran.
     */
    private boolean serviceBound = false;

    /**
     * Volatile because RootCheckTask reads it on a background thread, while the connection
     * callbacks set it on the main thread.
     */
    private volatile boolean serviceResponded = false;

    /**
     * Each callback marks the service as having responded, which ends RootCheckTask's wait early;
     * only onServiceConnected can set rooted.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onBindingDied(ComponentName name)
        {
            serviceResponded = true;
            Log.w(TAG, "service binding died.");
        }

        @Override
        public void onNullBinding(ComponentName name)
        {
            serviceResponded = true;
            Log.w(TAG, "service null binding.");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            serviceResponded = true;
            Log.d(TAG, "service connected.");
            IRemoteService remoteService = IRemoteService.RemoteServiceStub.asInterface(service);
            if (null == remoteService) {
                return;
            }
            try {
                // Any positive version, pid or state reported by the service counts as rooted.
                if (remoteService.getVersion() > 0 || remoteService.getPid() > 0 || remoteService.getState() > 0) {
                    rooted = true;
                }
                Log.d(TAG, "service connected and is rooted is " + rooted);
            } catch (RemoteException ex) {
                // A failed remote call is also treated as rooted, so an error cannot let the check
                // pass.
                rooted = true;
                Log.w(TAG, "service error", ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceResponded = true;
            Log.w(TAG, "service disconnected.");
        }
    };

    /**
     * Built with this activity as its context when the field is initialised.
     */
    private final RootBeer rootBeer = new RootBeer(this);

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK only for an Application context, since starting an activity from
     * a non-activity context needs a new task.
     */
    public static Intent createIntent(Context context)
    {
        Intent intent = new Intent(context, SplashActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Always true, so both places that consult it take the root-checking path.
     */
    private boolean shouldCheckRoot()
    {
        return true;
    }

    /**
     * Applies the system bar and display cutout insets as top and bottom padding on content, keeps
     * its side padding, and consumes the insets so they go no further.
     */
    private static WindowInsetsCompat applyWindowInsets(View content, View target, WindowInsetsCompat windowInsets)
    {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Log.v(TAG, "onApplyWindowInsets(), top={}, bottom={}", systemBars.top, systemBars.bottom);
        content.setPadding(content.getPaddingLeft(), systemBars.top, content.getPaddingRight(), systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private void onContinueClicked(View view)
    {
        showNextScreen();
    }

    /**
     * Has the dialog click listener's shape and ends the app by killing its own process.
     */
    private static void killApp(DialogInterface dialog, int whichButton)
    {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate() start");
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Lets the layout draw behind the system bars; the inset listener set at the end of
        // onCreate restores the needed padding.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        super.setContentView(R.layout.activity_splash);
        AppManager.getInstance().push(this);
        ImageView iconPrivacy = findViewById(R.id.icon_privacy);
        if (iconPrivacy != null) {
            boolean isMcdGuest = FeatureFlags.getInstance().getBoolean(R.bool.is_mcd_guest);
            iconPrivacy.setVisibility(isMcdGuest ? View.GONE : View.VISIBLE);
        }
        PinController controller = MEPClientInternal.getSessionHandler();
        if (controller != null) {
            controller.attach(getApplicationContext());
        }
        // When rootBeer.isRooted() is true, rooted is set at once and no service is bound. Otherwise
        // binding RemoteService gives a second check, whose answer arrives later through
        // serviceConnection.
        if (shouldCheckRoot()) {
            if (rootBeer.isRooted()) {
                Log.w(TAG, "RootBeer: device is rooted!");
                rooted = true;
            } else {
                Log.d(TAG, "RootBeer: bypassed!");
                Intent intent = new Intent(getApplicationContext(), RemoteService.class);
                // When binding fails, no callback arrives, so serviceResponded stays false and
                // RootCheckTask runs to its full timeout.
                if (!bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    Log.w(TAG, "bind service failed.");
                    rooted = false;
                }
                serviceBound = true;
            }
        }
        final View content = findViewById(R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> applyWindowInsets(content, v, insets));
        Log.d(TAG, "onCreate() end");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Starts work only on the first focus gain. RootCheckTask waits off the main thread and
     * continues routing from onPostExecute.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged(), hasFocus={}, hasStartedInitTask={}", hasFocus, initTaskStarted);
        if (hasFocus && !initTaskStarted) {
            initTaskStarted = true;
            if (shouldCheckRoot()) {
                Log.d(TAG, "Need to check root");
                new RootCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.d(TAG, "No need to check root");
                proceedAfterRootCheck();
            }
        }
    }

    /**
     * rooted is checked first, so a rooted device never reaches the policy dialog or navigation.
     * The policy dialog is shown only while the activity is neither destroyed nor finishing, and
     * its continue action leads to showNextScreen.
     */
    private void proceedAfterRootCheck()
    {
        if (rooted) {
            Log.w(TAG, "device is rooted!!");
            showRootedDialog();
        } else if (!isDestroyed() && !isFinishing() && PrivacyPolicyDialog.canShowPolicies(this)) {
            PrivacyPolicyDialog.showExitPolicyDialog(this, view -> onContinueClicked(view));
        } else {
            showNextScreen();
        }
    }

    private void showLoginOrMainScreen()
    {
        Log.d(TAG, "showLoginOrMainScreen: ");

        PinController sessionHandler = MEPClientInternal.getSessionHandler();
        // When the session handler reports priority 3, the method returns without navigating and
        // leaves the splash open.
        if (sessionHandler != null && sessionHandler.getPriority() == 3) {
            return;
        }
        if (MEPClient.isLinked()) {
            showMainView();
        } else {
            showBoardingView();
        }
    }

    private void showMainView()
    {
        Log.d(TAG, "showMainView: ");
        Navigator.openMainScreen(this, null, "splash");
        super.finish();
    }

    /**
     * Passes the saved "register_uri" preference as a Uri, or null when it is empty, then finishes
     * the splash.
     */
    private void showBoardingView()
    {
        Log.d(TAG, "showBoardingView: ");
        String regUri = (String) SharedPrefsUtil.get(this, "register_uri", "");
        Uri uri = !TextUtils.isEmpty(regUri) ? Uri.parse(regUri) : null;
        Navigator.openBoardingScreen(this, uri, "splash", true);
        super.finish();
    }

    private void showNextScreen()
    {
        Log.d(TAG, "showNextScreen()");
        if (MEPClient.isLinked()) {
            Log.d(TAG, "showNextScreen: linked");
            // When linked, the main screen opens after the term replacement task finishes, whether or not it succeeds.
            new InteractorFactory.TermReplacementTask(false, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    new Handler().post(() -> showMain());
                }

                @Override
                public void onError(int code, String errorMessage) {
                    //we don't care this failure
                    new Handler().post(() -> showMain());
                }

                private void showMain() {
                    showMainView();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            runInitTask();
        }
    }

    /**
     * The dialog is not cancelable, so the only way out is OK, which kills the process.
     */
    private void showRootedDialog()
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.can_not_be_support_this_device);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> killApp(dialog, which));
        builder.show();
    }

    /**
     * Runs a connection check. Its runnable clears branding, fetches the organization and starts
     * InitWaitTask. A failed or cancelled check routes at once through showLoginOrMainScreen. A
     * successful onResult does nothing itself, leaving routing to the runnable's InitWaitTask.
     */
    private void runInitTask()
    {
        Log.d(TAG, "runInitTask: ");
        BizConnectionHelper.checkConnectionWithProxy(true, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "runInitTask: execute");
                BrandingManager.getInstance().cleanup();
                MyProfileInteractorImpl.getInstance().fetchOrganization(null, null);
                new InitWaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new BizConnectionHelper.ConnectionCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean success) {
                if (!success) {
                    showLoginOrMainScreen();
                }
            }

            @Override
            public void onCancel() {
                showLoginOrMainScreen();
            }
        }, 10);
    }

    /**
     * Polls every 200 ms for at most 20 rounds, about 4 s in all. It stops early once rooted is
     * set or the service has answered, so a RootBeer hit exits at once. An interrupt is logged and
     * re-flagged, and the count still bounds the loop.
     */
    private class RootCheckTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            int count = 20;
            for (; ; ) {
                if (rooted || serviceResponded) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Log.e(TAG, "Interrupted !");
                    Thread.currentThread().interrupt();
                }
                count -= 1;
                if (count <= 0) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            proceedAfterRootCheck();
        }
    }

    /**
     * Waits in 200 ms steps, up to 3000 ms (at most 15 sleeps), for the user manager to have both
     * group and settings. It then routes through showLoginOrMainScreen whatever the outcome; the
     * Boolean is only logged.
     */
    private class InitWaitTask extends AsyncTask<Void, Void, Boolean>
    {
        private GroupManager userSession;
        private long elapsedMillis;

        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "onPreExecute: ");
            // Fetched in onPreExecute on the main thread, before the background loop polls it.
            userSession = MepCoreManager.getInstance().getUserManager();
            elapsedMillis = 0;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean result = true;
            try {
                // wait until group and settings are ready
                while ((!userSession.hasGroup() || !userSession.hasSettings())) {
                    if (elapsedMillis < 3000) {
                        Thread.sleep(200);
                        elapsedMillis += 200;
                    } else {
                        // time out
                        result = false;
                        Log.w(TAG, "doInBackground: timed out!");
                        break;
                    }
                }
            } catch (InterruptedException e) {
                result = false;
                Log.w(TAG, "", e);
                Thread.currentThread().interrupt();
            }
            // wait until init done. no matter what result it is
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Log.i(TAG, "onPostExecute: result={}", result);
            showLoginOrMainScreen();
        }
    }
}

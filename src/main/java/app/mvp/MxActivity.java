/*
 * Base activity that requires an initialized app delegate, wraps its context for locale and
 * resources, and keeps fragment and dialog work from running while paused. Dialogs requested
 * through showDialogOrQueue are queued while paused, and a popBackStackSafely call made while
 * paused is remembered in popPending. onResume then shows the queued dialogs in request order,
 * performs the deferred pop, registers the activity as current and checks for a data upgrade. An
 * ActivityEvent is posted on create, on resume, on each touch release, and after a pause once the
 * app is in the background. The activity also serves presenters as their MxView.
 */
package app.mvp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.common.DataUpgradingActivity;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.core2.ApplicationDelegate;
import app.events2.ActivityEvent;
import app.config.FeatureFlags;
import permission.PermissionHelper;

public abstract class MxActivity extends BaseActivity
        implements MxView, CommonDialog.DialogListener {
    static {
        // Runs once when the class is initialized, which happens before the first instance of it
        // or any subclass is constructed.
        ApplicationDelegate.getInstance().initInternalSDK();
    }

    protected View rootView;
    protected ViewStub stubView;
    /**
     * Bound to the looper of the thread that creates the activity; it is used only for the delayed
     * background check in onPause.
     */
    private Handler handler = new Handler();
    /**
     * Dialogs requested while paused, in request order; unlike the fragment base classes, a
     * repeated tag is queued a second time rather than replacing the first.
     */
    private List<PendingDialog> pendingDialogs = new ArrayList<>(3);
    protected boolean isPaused;
    /**
     * Set when a pop was requested while paused; it is cleared when onResume performs the
     * deferred pop.
     */
    protected boolean popPending;

    protected final PermissionHelper<BaseActivity> permissionHelper = PermissionHelper.forActivityHost(this);

    /**
     * Adds the fragment on top of the container, never replacing the one already there, and
     * records the transaction on the back stack under the same tag so that Back removes it. A null
     * fragment is ignored. commit() is not tolerant of state loss, so this must run before the
     * activity saves its state.
     */
    private void showFragment(Fragment fragment, String tag, int container) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(container, fragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * The screen's close (X) was asked for (an embedding host may take over, see
     * DashboardActivity); by default the activity finishes.
     */
    protected void onCloseRequested() {
        finish();
    }

    protected Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes at once and returns before the back stack listener is registered and before any
        // activity event is posted.
        if (!ApplicationDelegate.isInitialized() && !isFinishing()) {
            finish();
            return;
        }
        // Unless the screenshot flag is enabled, FLAG_SECURE blocks screenshots and screen
        // recording of this window.
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_screenshot)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Removed again in onDestroy; the listener forwards every change to the overridable
        // onBackStackChanged.
        super.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        notifyUserActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidUtils.releaseView(rootView);
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        ProgressHudManager.dismissIfOwner(this);
        Log.i("MXActivity", "startMonitor mHandler.removeCallbacks(mRunnable)");
    }

    protected void onBackStackChanged() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The saved language is applied to the base context first, and the localized context is
        // then wrapped, so resources come from ThemedContextWrapper.
        super.attachBaseContext(ThemedContextWrapper.wrap(LocaleManager.restoreLanguage(base), this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so any dialog or pop requested while the pause callbacks run
        // is deferred.
        isPaused = true;
        super.onPause();
        // Cleared while paused; the next onResume registers this activity again.
        ApplicationDelegate.setCurrentActivity(null);
        // Five seconds after the pause, one more activity event is posted, but only if the app is
        // in the background by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AndroidUtils.isAppInBackground()) {
                    Log.i("MXActivity", "isAppInBackground == true");
                    notifyUserActivity();
                }
            }
        }, 5000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // Cleared first, so dialogs requested from here on are shown directly instead of being
        // queued.
        isPaused = false;
        super.onResume();
        if (pendingDialogs != null) {
            // Shown in request order, each with its own back-stack choice, and the queue is then
            // emptied. For example, with A queued before B, A is shown first and B ends up on top.
            for (PendingDialog p : pendingDialogs) {
                showDialogNow(p.dialog, p.tag, p.addToBackStack);
            }
            pendingDialogs.clear();
        }
        // The pop happens once, however many pops were requested while paused, because popPending
        // is a flag and not a count.
        if (popPending) {
            popPending = false;
            getSupportFragmentManager().popBackStack();
        }
        ApplicationDelegate.setCurrentActivity(this);
        notifyUserActivity();
        // Runs on every resume, so an upgrade that starts while another screen is showing brings
        // the upgrade screen forward at the next resume.
        checkDataUpgrading();
    }

    /**
     * While the profile data upgrade runs, the upgrade screen comes in front (one instance: a
     * running one is brought back); DataUpgradingActivity itself overrides this.
     */
    protected void checkDataUpgrading() {
        if (MyProfileInteractorImpl.getInstance().getUpgradeState() == MyProfile.UpgradeState.UPGRADING) {
            Intent intent = DataUpgradingActivity.createIntent(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    @Override
    public void ensureFloatView() {
        ProgressHudManager.showSpinner(this);
    }

    @Override
    public void hideFloatingView() {
        ProgressHudManager.dismiss2();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void notifyUserActivity() {
        EventBus.getDefault().post(new ActivityEvent());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only finger lifts count, so one tap or one swipe posts a single event rather than one
        // event per move.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            notifyUserActivity();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDialogShow(CommonDialog dialog) {

    }

    @Override
    public void onDialogHide(CommonDialog dialog) {

    }

    @Override
    public void onDialogDismissed(CommonDialog dlg) {
        String tag = dlg.getTag();
        // Any tag that starts with the rationale prefix opens app settings, whereas the fragment
        // base classes require an exact match. A null or empty tag is rejected before startsWith
        // is called.
        if (!TextUtils.isEmpty(tag) && tag.startsWith("permission_rationale_dialog")) {
            permissionHelper.openAppSettings();
        }
    }

    private void showDialogNow(final DialogFragment dlg, String tag, boolean addToBackStack) {
        if (addToBackStack) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // A null back-stack name still records the dialog's transaction, so Back or
            // popBackStack can remove the dialog.
            ft.addToBackStack(null);
            dlg.show(ft, tag);
        } else {
            dlg.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Never puts the dialog on the back stack; otherwise the same as showDialogOrQueue.
     */
    public void showDialog4(final DialogFragment dlg, final String tag) {
        Log.i("MXActivity", "showDialog(), tag={}, mIsPaused={}", tag, isPaused);
        showDialogOrQueue(dlg, tag, false);
    }

    public void showDialogOrQueue(final DialogFragment dlg, String tag, boolean addToBackStack) {
        Log.i("MXActivity", "showDialog(), tag={}, mIsPaused={}, addToBackStack={}", tag, isPaused, addToBackStack);
        // A queued dialog waits for the next onResume, however long that takes.
        if (isPaused) {
            PendingDialog pendingDialog = new PendingDialog();
            pendingDialog.dialog = dlg;
            pendingDialog.addToBackStack = addToBackStack;
            pendingDialog.tag = tag;
            pendingDialogs.add(pendingDialog);
        } else {
            showDialogNow(dlg, tag, addToBackStack);
        }
    }

    public void addFragment(Fragment fragment, String tag) {
        showFragment(fragment, tag, R.id.layout_stack);
    }

    /**
     * Pops at once when resumed. Otherwise the pop is left to onResume, so the back stack is not
     * changed after state has been saved.
     */
    public void popBackStackSafely() {
        if (!isPaused) {
            popPending = false;
            getSupportFragmentManager().popBackStack();
        } else {
            popPending = true;
        }
    }

    /**
     * Field initializers run before onCreate, so the listener already exists when onCreate
     * registers it.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            MxActivity.this.onBackStackChanged();
        }
    };


    /**
     * One deferred showDialogOrQueue request: the dialog together with the tag and back-stack
     * choice it must be shown with.
     */
    private class PendingDialog {
        DialogFragment dialog;
        String tag;
        boolean addToBackStack;
    }

    public interface BackPressHandler {
        boolean handleBackPress();
    }

    public interface BackStackListener {
        void onStackChanged();
    }


}

/*
 * Manages a process-wide overlay window that stands in for the meet screen while the user is
 * elsewhere in the app, along with a cancellable reconnecting dialog. switchToFloating checks the
 * meet state and overlay permission, attaches a lazily inflated float view, and plays an exit
 * animation chosen from the orientation saved earlier. switchToFullScreen records the float view's
 * current orientation, returns to the meet through either a cached controller's callback or one of
 * three Navigator routes, and then detaches and releases the view. The floating flag, saved bundle
 * and orientation live on the single instance, so a later switchToFloating reuses what the
 * previous full-screen switch stored.
 */
package meet.brief;

import app.core2.ApplicationDelegate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.MeetFloatViewImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.call4.CallManager;
import app.core.KeyedCache;
import app.meet.MeetControls;
import meet.call.CallStateManager;
import app.controller.CallController;

/**
 * The floating indicator for Live meet.
 *
 */
public class MeetFloatingIndicator {
    private static final String TAG = "g";

    /**
     * Volatile ensures that a thread seeing a non-null instance in the unsynchronized first check
     * also sees the fully constructed object.
     */
    private static volatile MeetFloatingIndicator instance;

    private MeetFloatViewImpl floatView;
    private Bundle savedBundle;
    /**
     * Defaults to 0, so the first switchToFloating, before any full-screen switch has stored a
     * value, uses zoom_out_to_north_east.
     */
    private int floatOrientation = 0;
    private boolean floating;

    private MeetFloatingIndicator() {

    }

    /**
     * Inflates with no parent because the view attaches itself to the window in showFloating. Once
     * removeViewsNow nulls the view, the next show inflates a fresh one.
     */
    @SuppressLint("InflateParams")
    private void ensureFloatView() {
        if (floatView == null) {
            floatView = (MeetFloatViewImpl) LayoutInflater.from(ApplicationDelegate.getContext())
                    .inflate(R.layout.layout_meet_indicator, null);
        }
    }

    public static MeetFloatingIndicator getInstance() {
        if (instance == null) {
            synchronized (MeetFloatingIndicator.class) {
                if (instance == null) {
                    instance = new MeetFloatingIndicator();
                }
            }
        }
        return instance;
    }

    /**
     * Returns 0 when no view exists, which is the same value as the field's default orientation.
     */
    private int getFloatOrientation() {
        if (floatView == null) {
            return 0;
        }
        return floatView.getOrientation();
    }

    private static void endMeet() {
        LiveMeetManager.getInstance().cancelReconnect();
    }

    /**
     * The same listener instance is passed both to show the reconnecting dialog and to dismiss it.
     * When the dialog invokes it, it cancels the reconnect.
     */
    private final MXAlertDialog.DialogListener reconnectListener = MeetFloatingIndicator::endMeet;

    /**
     * Rechecks the reconnecting state, so the delayed call from switchToFullScreen shows nothing
     * if reconnecting has already finished.
     */
    private void showReconnectingIfNeeded() {
        if (LiveMeetManager.getInstance().isReconnecting()) {
            showReconnectingView();
        }
    }

    private void showFloating() {
        // Showing requires overlay permission, and the overlay is skipped while the full meet UI
        // is active. In either case the floating flag is left unchanged.
        if (!AndroidUtils.canDrawOverlays(ApplicationDelegate.getContext())) {
            Log.w(TAG, "switchToFloating(), no permission to perform SYSTEM_ALERT_WINDOW");
            return;
        }
        if (LiveMeetManager.getInstance().isSessionActive()) {
            Log.w(TAG, "show: ignore, meet ui is active.");
            return;
        }

        Log.i(TAG, "show");
        floating = true;
        ensureFloatView();
        floatView.attachToWindow();
        floatView.setVisibility(View.VISIBLE);
    }

    public void hideFloatingView() {
        removeViews();
    }

    public void removeViews() {
        removeViewsNow();
    }

    public void hideReconnectingView() {
        Log.d(TAG, "hideReconnectingView");
        MXAlertDialog.dismissDialog(reconnectListener);
    }

    public boolean isFloating() {
        return floating;
    }

    /**
     * Repeated calls are harmless: floating is always reset, and the view is only hidden, detached
     * and released while it still exists.
     */
    public void removeViewsNow() {
        Log.d(TAG, "removeViews()");
        floating = false;
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
            floatView.detachFromWindow();
            floatView.release();
            floatView = null;
        }
    }

    public void show() {
        showFloating();
    }

    public void showReconnectingView() {
        Log.d(TAG, "showReconnectingView");

        MXAlertDialog.showDialog(
                ApplicationDelegate.getContext(),
                ApplicationDelegate.getString(R.string.Reconnecting),
                R.string.Cancel,
                reconnectListener);
    }

    /**
     * The bundle is stored before the meet-state checks, so it is kept even when this call returns
     * without floating, and switchToFullScreen passes it on to Navigator.
     */
    public void switchToFloating(Bundle savedBundle, Activity sourceActivity) {
        if (sourceActivity == null) {
            Log.w(TAG, "switchToFloating(), <activity> cannot be null!");
            return;
        }

        this.savedBundle = savedBundle;

        // All three must hold: the meet is in progress, the meet UI is not active, and the
        // activity may draw overlays.
        if (!LiveMeetManager.isMeetInProgress()
                || LiveMeetManager.getInstance().isSessionActive()
                || !AndroidUtils.canDrawOverlays(sourceActivity)) {
            Log.i(TAG, "switchToFloating: meet in-progress={}", LiveMeetManager.isMeetInProgress());
            Log.i(TAG, "switchToFloating: meet ui active={}", LiveMeetManager.getInstance().isSessionActive());
            Log.w(TAG, "switchToFloating(), the meet is ended.");
            return;
        }

        Log.i(TAG, "switchToFloating(), mFloatingOrientation={}", floatOrientation);

        showFloating();

        // The exit animation follows the orientation saved by the last switchToFullScreen; for
        // example, 3 plays zoom_out_to_south_west. Values outside 0 to 7 get no override.
        switch (floatOrientation) {
            case 1:
                sourceActivity.overridePendingTransition(0, R.anim.zoom_out_to_north_west);
                break;
            case 0:
                sourceActivity.overridePendingTransition(0, R.anim.zoom_out_to_north_east);
                break;
            case 3:
                sourceActivity.overridePendingTransition(0, R.anim.zoom_out_to_south_west);
                break;
            case 4:
                sourceActivity.overridePendingTransition(0, R.anim.zoom_out_to_south_east);
                break;
            case 2:
                sourceActivity.overridePendingTransition(0, R.anim.zoom_out_to_west);
                break;
            case 5:
                sourceActivity.overridePendingTransition(0, R.anim.zoom_out_to_east);
                break;
            case 6:
                sourceActivity.overridePendingTransition(0, R.anim.zoom_in_from_south);
                break;
            case 7:
                sourceActivity.overridePendingTransition(0, R.anim.zoom_in_from_north);
                break;
            default:
                break;
        }
    }

    /** The name the meet details and profile screens use for switchToFullScreen(). */
    public void switchToFullScreen2() {
        switchToFullScreen();
    }

    public void switchToFullScreen() {
        Log.d(TAG, "switchToFullScreen()");

        // The reconnecting dialog is hidden while the screen changes and may be shown again at the
        // end of this method.
        if (LiveMeetManager.getInstance().isReconnecting()) {
            hideReconnectingView();
        }

        floating = false;
        // This must run before removeViewsNow below, because that nulls floatView and
        // getFloatOrientation would then return 0.
        floatOrientation = getFloatOrientation();

        // The controller is looked up by the current meet id under the "MeetSessionController"
        // key. If it is present, its video callback handles the return and receives the float view
        // before that view is released.
        MeetControls controller = (MeetControls) KeyedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            if (controller.getVideoCallback() != null) {
                controller.getVideoCallback().onItemClick(floatView, null);
            } else {
                Log.w(TAG, "MeetSessionController.setSwitchToNormalViewActionListener() must be not null!");
            }
        } else {
            // Without a cached controller, the route depends on call state: an active
            // CallStateManager call uses the default route, otherwise a CallManager session uses
            // the secondary route, otherwise the alternate route is used.
            CallController cc = CallStateManager.getInstance().getCall();
            Context context = ApplicationDelegate.getContext();
            if (cc != null) {
                Navigator.navigateToLiveMeetDefault(context, savedBundle, floatOrientation);
            } else if (CallManager.getInstance().getSession() != null) {
                Navigator.navigateToLiveMeetSecondary(context, savedBundle, floatOrientation);
            } else {
                Navigator.navigateToLiveMeetAlternate(context, savedBundle, floatOrientation);
            }
        }

        removeViewsNow();

        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread. The dialog returns 2300 ms later only if reconnecting is
        // still under way then.
        if (LiveMeetManager.getInstance().isReconnecting()) {
            // show the reconnecting view again after a delay
            new Handler().postDelayed(
                    MeetFloatingIndicator.this::showReconnectingIfNeeded, 2300);
        }
    }
}

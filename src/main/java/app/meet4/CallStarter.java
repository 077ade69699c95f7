/*
 * Starts or joins the call or meeting tied to one binder, choosing among several paths in a fixed
 * order. If a meet is already live, it either brings that meet back to full screen or shows an
 * "unable to meet" dialog, and goes no further. Otherwise it shows the calendar event dialog, then
 * tries three hand-offs in turn: an external join URL for vendor types 1 and 3, then
 * BinderLauncher. If none of these takes over, it joins either an audio call or a full meet,
 * depending on the binder's call flag. Both joins are asynchronous, and their callbacks handle the
 * spinner, navigation and errors.
 */
package app.meet4;

import android.content.Context;
import android.os.Bundle;

import app.binder.ResultCallback2;
import app.events3.Callback;
import app.controller.CallController;
import app.call.CallHost;
import app.common.MeetUtil;
import app.core.ParcelableUser;
import app.core2.ApplicationDelegate;
import app.image.BinderLauncher;
import app.meet.MeetInfo;
import app.meet.client.MEPClientInternal;
import app.model.UserBinder;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import meet.brief.MeetFloatingIndicator;
import meet.call.CallStateManager;
import meet.config.MeetFeatureConfig;

public class CallStarter {
    private static final String TAG = "a";
    private final Context context;
    private final UserBinder binder;

    public CallStarter(Context context, UserBinder binder) {
        this.context = context;
        this.binder = binder;
    }

    /**
     * Returns false only when an already live meet or a system phone call blocks the request. It
     * returns true for a null binder, where nothing happens, and for asynchronous joins whose
     * outcome is not yet known.
     */
    public boolean startOrJoinCall() {
        if (binder != null) {
            // Any live meet blocks a new one. If it is this binder's own session, the existing
            // meet is reopened full screen instead of showing the dialog.
            if (LiveMeetManager.isMeetInProgress()) {
                if (LiveMeetManager.isCurrentMeet(binder.getMeetSessionKey())) {
                    MeetFloatingIndicator.getInstance().switchToFullScreen();
                } else {
                    MeetUtil.showUnableToMeetDialog(true);
                }
                return false;
            }

            // The calendar event dialog comes before every join path below, including the external
            // URL hand-offs.
            MeetUtil.showCalendarEventDialog(binder);

            // Vendor types 1 and 3 hand the join URL to an external opener and skip every in-app
            // path. Any other value falls through.
            if (binder.getVendorServiceType() == 1) {
                UIDeviceHelper.openZoomUrl(context, binder.getVendorJoinMeetUrl(), true);
                return true;
            } else if (binder.getVendorServiceType() == 3) {
                UIDeviceHelper.openUrl(context, binder.getVendorJoinMeetUrl(), true);
                return true;
            }

            // When the launcher takes the binder, no call or meet is joined here.
            if (BinderLauncher.launchUserBinder(binder, ApplicationDelegate.getContext())) {
                return true;
            }

            if (binder.isCallFlagSet()) {
                // A system phone call in progress blocks joining, so an error dialog is shown and
                // false is returned before any spinner appears.
                if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
                    Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                    MXAlertDialog.showErrorDialog(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Unable_to_access_microphone), null);
                    return false;
                }

                // The spinner is dismissed in both onSuccess and onError.
                ProgressHudManager.showSpinner(context);
                // The same callHost instance is used to join and, on success, to navigate to the
                // audio call screen.
                final CallHost callHost = new MeetInfo(binder);
                LiveMeetManager.getInstance().joinAudioCall(callHost, new Callback<CallController>() {
                    @Override
                    public void onSuccess(CallController call) {
                        Log.i(TAG, "joinAudioCall: completed");
                        ProgressHudManager.dismiss();
                        // Registers the joined call with CallStateManager, then passes the peer
                        // user built from the binder session under "call_peer_user".
                        CallStateManager.getInstance().setCall(call);
                        final Bundle args = new Bundle();
                        args.putParcelable("call_peer_user", new ParcelableUser(binder.getSession()));
                        Navigator.navigateToAudioCall(context, callHost, args);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                        ProgressHudManager.dismiss();
                    }
                });
            } else {
                // Meet flags are set before joinMeet starts. Audio depends on MeetFeatureConfig,
                // not on any caller input.
                final boolean withAudio = MeetFeatureConfig.canJoinAudio();
                LiveMeetManager.getInstance().setMeetFlagsFrom(true, withAudio);
                MEPClientInternal.joinMeet(context, binder.getMeetSessionKey(), null, true, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void aVoid) {
                        Log.i(TAG, "joinMeet: success");
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "joinMeet: errorCode={}, errorMsg={}", errorCode, errorMsg);
                        // Success only logs; failures are reported to the user by error code
                        // through showJoinMeetError.
                        MEPClientInternal.showJoinMeetError(context, errorCode);
                    }
                });
            }
        }

        return true;
    }
}

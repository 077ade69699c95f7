/*
 * Starts a binder's scheduled meet, or joins it if it has already started. An already started meet
 * is handed to CallStarter. Otherwise the request is refused while another meet is live, and if
 * none is, LiveMeetManager starts the scheduled meet asynchronously. On success it sets the meet
 * flags by host status and opens the live meet screen. A progress message is shown for the whole
 * start and dismissed on either outcome.
 */
package app.meet4;

import android.content.Context;
import android.os.Bundle;

import app.core2.ApplicationDelegate;
import app.image.BinderUtil;
import app.meet.MeetInfo;
import app.model.BoardUserGroup;
import app.model.UserBinder;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class ScheduledMeetStarter {
    private static final String TAG = "b";
    private final Context context;
    private final UserBinder binder;
    /**
     * Passed unchanged to startScheduledMeetInternal; it does not affect the join path through
     * CallStarter.
     */
    private final boolean withAudio;

    public ScheduledMeetStarter(Context context, UserBinder binder, boolean withAudio) {
        this.context = context;
        this.binder = binder;
        this.withAudio = withAudio;
    }

    /**
     * Returns false only when the meet has not started and another meet is live. The CallStarter
     * result is ignored, so that path always returns true.
     */
    public boolean startScheduledMeet() {
        if (binder != null) {
            if (binder.isMeetStarted()) {
                new CallStarter(context, binder).startOrJoinCall();
            } else {
                if (LiveMeetManager.isMeetInProgress()) {
                    Log.w(TAG, "startScheduledMeet(), meet already started!");

                    return false;
                }

                // The single peer member is looked up only for the log line.
                BoardUserGroup peer = BinderUtil.getSinglePeerMember(binder);
                Log.i(TAG, "startScheduledMeet: peer={}", peer);
                startMeet(binder);
            }
        }
        return true;
    }

    /**
     * Shows a "Starting" message, then asks LiveMeetManager to start the scheduled meet with the
     * withAudio flag. The message is dismissed in both callbacks.
     */
    private void startMeet(UserBinder binder) {
        ProgressHudManager.showMessage(context, ApplicationDelegate.getString(R.string.Starting));
        LiveMeetManager.getInstance().startScheduledMeetInternal(binder, null, withAudio, new LiveMeetManager.StartCallback() {
            @Override
            public void onStarted(String meetSessionKey) {
                // The second meet flag is true only when the current user both owns the meet and
                // is host of the binder. Otherwise it is false.
                if (new MeetInfo(binder).getOwner().isMyself() && binder.isHost()) {
                    LiveMeetManager.getInstance().setMeetFlagsFrom(true, true);
                } else {
                    LiveMeetManager.getInstance().setMeetFlagsFrom(true, false);
                }
                final Bundle args = new Bundle();
                // The live meet screen is opened with an empty argument bundle.
                Navigator.navigateToLiveMeet(context, args);
                ProgressHudManager.dismiss();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                ProgressHudManager.dismiss();
            }
        });
    }
}

/*
 * Decides how the current user proceeds after the waiting-room users of a meeting binder are
 * fetched. It picks a roster with MeetUtil.findHost and branches on that roster's waiting status.
 * With no roster, the user is registered in the waiting room through WaitingRoomCreateCallback. A
 * pending status opens the waiting room screen, blocked reports error 11020, and approved hands
 * the original binder to the caller. Every branch except registration disconnects the binder
 * service here.
 */
package app.meet.client;

import android.app.Activity;
import android.content.Context;

import app.binder.BinderService;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.common.MeetUtil;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.update.JoinStatus;
import joinmeeting.JoinMeetingData;

import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

import java.util.List;

class FetchWaitingRoomCallback implements ResultCallback2<List<SessionRoster>> {
    final /* synthetic */ UserBinder userBinder;
    final /* synthetic */ BinderService binderService;
    final /* synthetic */ Context context;
    /**
     * Gets the binder on approval or any error; it may be null, so each use checks it first.
     */
    final /* synthetic */ ResultCallback2 callback;

    FetchWaitingRoomCallback(UserBinder userBinder, BinderService binderService, Context context, ResultCallback2 callback) {
        this.userBinder = userBinder;
        this.binderService = binderService;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onResult(List<SessionRoster> list) {
        SessionRoster sessionRoster = MeetUtil.findHost(list);
        Log.d("MEPClientInternal", "fetchWaitingRoomUsers() onComplete, myRoster={}, waitingStatus={}", sessionRoster, sessionRoster != null ? sessionRoster.getWaitingUserStatus() : null);
        String userName = MyProfileInteractorImpl.getInstance().getPermissions().getDisplayName();
        String email = MyProfileInteractorImpl.getInstance().getPermissions().getEmail();
        // The join data is built before branching from the meet session key and the profile's
        // display name and email, so the registration and pending paths both pass it to the
        // waiting room screen.
        JoinMeetingData joinMeetingData = new JoinMeetingData(this.userBinder.getMeetSessionKey());
        joinMeetingData.setEmail(email);
        joinMeetingData.setDisplayName(userName);
        if (sessionRoster == null) {
            // The service stays connected because this call still uses it;
            // WaitingRoomCreateCallback disconnects it once the registration reports back.
            this.binderService.createWaitingRoomUser(this.userBinder.getBoardId(), userName, email, new WaitingRoomCreateCallback(this, joinMeetingData));
        } else if (sessionRoster.getWaitingUserStatus() == JoinStatus.pending) {
            MEPClientInternal.hideLoading();
            this.binderService.disconnect();
            // An Activity context is used directly; any other context is replaced by the
            // application from MEPClientInternal.
            if (this.context instanceof Activity) {
                WaitingRoomActivity.startWaitingRoom(this.context, joinMeetingData, this.userBinder);
            } else {
                WaitingRoomActivity.startWaitingRoom(MEPClientInternal.getApplication(), joinMeetingData, this.userBinder);
            }
        } else if (sessionRoster.getWaitingUserStatus() == JoinStatus.blocked) {
            Log.e("MEPClientInternal", "Remove by host");
            this.binderService.disconnect();
            if (this.callback != null) {
                this.callback.onError(11020, "Removed by host");
            }
        } else if (sessionRoster.getWaitingUserStatus() == JoinStatus.approved) {
            this.binderService.disconnect();
            if (this.callback != null) {
                this.callback.onResult(this.userBinder);
            }
        }
    }

    @Override
    public void onError(int error, String errorMsg) {
        Log.e("MEPClientInternal", "fetchWaitingRoomUsers() onError, errorCode={}, message={}", Integer.valueOf(error), errorMsg);
        this.binderService.disconnect();
        if (this.callback != null) {
            this.callback.onError(error, errorMsg);
        }
    }
}

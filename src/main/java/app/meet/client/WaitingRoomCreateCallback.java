/*
 * Finishes the waiting-room registration that FetchWaitingRoomCallback starts when the user has no
 * roster. On success it hides the loading indicator, disconnects the outer binder service and
 * opens the waiting room screen with the prepared join data. On failure it disconnects and passes
 * the error to the outer callback.
 */
package app.meet.client;

import app.binder.ResultCallback2;
import joinmeeting.JoinMeetingData;

import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

class WaitingRoomCreateCallback implements ResultCallback2<Void> {
    final /* synthetic */ FetchWaitingRoomCallback outer;
    final /* synthetic */ JoinMeetingData joinMeetingData;

    WaitingRoomCreateCallback(FetchWaitingRoomCallback fetchWaitingRoomCallback, JoinMeetingData joinMeetingData) {
        this.outer = fetchWaitingRoomCallback;
        this.joinMeetingData = joinMeetingData;
    }

    @Override
    public void onResult(Void result) {
        Log.d("MEPClientInternal", "createWaitingRoomUser() onComplete");
        MEPClientInternal.hideLoading();
        this.outer.binderService.disconnect();
        // Any non-null context is used here, while the pending path in FetchWaitingRoomCallback
        // falls back to the application for contexts that are not an Activity.
        if (this.outer.context != null) {
            WaitingRoomActivity.startWaitingRoom(this.outer.context, this.joinMeetingData, this.outer.userBinder);
        } else {
            WaitingRoomActivity.startWaitingRoom(MEPClientInternal.getApplication(), this.joinMeetingData, this.outer.userBinder);
        }
    }

    @Override
    public void onError(int error, String errorMessage) {
        Log.e("MEPClientInternal", "createWaitingRoomUser() onError, errorCode={}, message={}", Integer.valueOf(error), errorMessage);
        this.outer.binderService.disconnect();
        if (this.outer.callback != null) {
            this.outer.callback.onError(error, errorMessage);
        }
    }
}

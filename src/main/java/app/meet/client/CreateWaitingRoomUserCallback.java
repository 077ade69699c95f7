/*
 * Handles the reply to registering the current user in a meeting's waiting room by session code,
 * which QueryMeetingCallback starts when its meeting query fails with code 60040. Both outcomes
 * disconnect the binder service first.
 */
package app.meet.client;

import app.binder.BinderService;
import app.binder.ResultCallback2;

import com.belrazo.util.Log;

class CreateWaitingRoomUserCallback implements ResultCallback2<Void> {
    final /* synthetic */ QueryMeetingCallback outer;
    final /* synthetic */ BinderService binderService;

    CreateWaitingRoomUserCallback(QueryMeetingCallback queryMeetingCallback, BinderService binderService) {
        this.outer = queryMeetingCallback;
        this.binderService = binderService;
    }

    @Override
    public void onResult(Void result) {
        Log.d("MEPClientInternal", "createWaitingRoomUser() onComplete");
        this.binderService.disconnect();
        // On success the outer callback's context, session code and password go back into the
        // meeting security check, and its caller callback receives the outcome.
        MEPClientInternal.handleMeetingSecurity(this.outer.context, this.outer.sessionCode, this.outer.password, this.outer.callback);
    }

    @Override
    public void onError(int error, String errorMessage) {
        Log.e("MEPClientInternal", "createWaitingRoomUser() onError, errorCode={}, message={}", Integer.valueOf(error), errorMessage);
        this.binderService.disconnect();
        if (this.outer.callback != null) {
            this.outer.callback.onError(error, errorMessage);
        }
    }
}

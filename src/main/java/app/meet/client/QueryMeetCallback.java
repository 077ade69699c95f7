/*
 * Turns a meet query result into a MeetInfo for the SDK callback, giving null for a null binder;
 * errors are logged and passed with their raw code to MEPClientInternal.handleMeetStartFailed.
 */
package app.meet.client;

import app.events3.Callback;
import app.meet.MeetInfo;
import app.model.UserBinder;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;

class QueryMeetCallback implements ResultCallback2<UserBinder> {
    final /* synthetic */ Callback callback;

    QueryMeetCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(UserBinder userBinder) {
        Log.i("MEPClientInternal", "queryMeet: onCompleted");
        if (this.callback != null) {
            this.callback.onSuccess(userBinder == null ? null : new MeetInfo(userBinder));
        }
    }

    @Override
    public void onError(int error, String errorMessage) {
        Log.e("MEPClientInternal", "queryMeet: errorCode={}, message={}", Integer.valueOf(error), errorMessage);
        MEPClientInternal.handleMeetStartFailed(error, errorMessage, this.callback);
    }
}

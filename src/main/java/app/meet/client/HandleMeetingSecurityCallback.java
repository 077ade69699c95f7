/*
 * Continues a meeting join after the security check. Success runs the stored MeetJoiner with its
 * saved parameters, ignoring the returned binder; failure reports the join as failed to the stored
 * callback.
 */
package app.meet.client;

import app.binder.ResultCallback2;
import app.core.ErrorMapper;
import app.events3.Callback;
import app.model.UserBinder;
import chat.session.MeetJoiner;

import com.belrazo.util.Log;

class HandleMeetingSecurityCallback implements ResultCallback2<UserBinder> {
    final /* synthetic */ MeetJoiner meetJoiner;
    final /* synthetic */ MeetJoiner.MeetJoinParams joinParams;
    final /* synthetic */ Callback callback;

    HandleMeetingSecurityCallback(MeetJoiner meetJoiner, MeetJoiner.MeetJoinParams meetJoinParams, Callback callback) {
        this.meetJoiner = meetJoiner;
        this.joinParams = meetJoinParams;
        this.callback = callback;
    }

    @Override
    public void onResult(UserBinder userBinder) {
        this.meetJoiner.run(this.joinParams);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("MEPClientInternal", "handleMeetingSecurity onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
        // The mapped code is both the reported code and the key for its message, so the server's
        // message is only logged.
        int errorCode2 = ErrorMapper.mapServerCode(errorCode);
        MEPClientInternal.handleJoinMeetFailed(errorCode2, ErrorMapper.getErrorMessage(errorCode2), this.callback);
    }
}

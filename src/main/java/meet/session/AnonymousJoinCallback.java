/*
 * Finishes the anonymous join that SessionManager.joinRecordingSession starts. Either outcome
 * first removes the pending timeout runnable from the manager's handler, so the timeout cannot
 * also fail the join. An error then tears down the session, and success marks the provider valid.
 * The result goes once to the manager's stored joinCallback, which is then cleared.
 */
package meet.session;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

class AnonymousJoinCallback implements MeetCallback<MeetSessionProvider> {
    final SessionManager sessionManager;
    final Runnable runnable;

    AnonymousJoinCallback(SessionManager sessionManager, Runnable runnable) {

        this.sessionManager = sessionManager;
        this.runnable = runnable;
    }

    @Override
    public void onError(MeetError error) {
        Log.e(SessionManager.TAG, "Join session as anonymous user failed and error code is " + error.getErrorCode() + ", error message is " + error.getMessage());
        sessionManager.handler.removeCallbacks(runnable);
        sessionManager.cleanupSession();
        if (sessionManager.joinCallback != null) {
            sessionManager.joinCallback.onError(error);
            sessionManager.joinCallback = null;
        }
    }

    @Override
    public void onSuccess(MeetSessionProvider result) {
        sessionManager.handler.removeCallbacks(runnable);
        result.setSessionValid(true);
        Log.i(SessionManager.TAG, "Join session as anonymous user successfully");
        if (sessionManager.joinCallback != null) {
            sessionManager.joinCallback.onSuccess(result);
            sessionManager.joinCallback = null;
        }
    }
}

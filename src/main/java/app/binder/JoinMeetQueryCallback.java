/*
 * Decides how a join goes on after the user-board lookup by meet key. If the lookup gives a board
 * that the current user owns, that board's content is loaded first so the join can carry its
 * recording setting. Otherwise the prepared join request is sent at once. A lookup error also
 * falls through to a plain join.
 */
package app.binder;

import com.belrazo.util.Log;

import api.json.JsonRequest;
import app.model.UserBinder;

class JoinMeetQueryCallback implements ResultCallback2<UserBinder> {
    final LiveSessionInteractorImpl liveSession;
    final JsonRequest request;
    final ResultCallback2 callback;

    JoinMeetQueryCallback(LiveSessionInteractorImpl liveSession, JsonRequest request, ResultCallback2 callback) {
        this.liveSession = liveSession;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onResult(UserBinder userboard) {
        Log.d(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted");
        if (userboard != null && userboard.isOwner()) {
            Log.i(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted: i'm original host");

            final BinderService binder = new BinderInteractor();
            // Callbacks are cleared before loading. The load callback gets this same interactor so
            // it can read the recording flag and disconnect it afterwards.
            binder.setBinderCallbacks(null);

            binder.loadContent(userboard, new RecordingLoadCallback(this, binder));
        } else {
            liveSession.sendJoinRequest(request, callback);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.w(LiveSessionInteractorImpl.TAG, "queryMeet onError, errorCode={}, message={}", errorCode, message);
        liveSession.sendJoinRequest(request, callback);
    }
}

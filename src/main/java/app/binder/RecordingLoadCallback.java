/*
 * Finishes the owner path of a join. When the board load ends, it adds an auto_recording value to
 * the pending join request, sends that request through the live session with the original
 * callback, and disconnects the loaded binder. On success the value comes from the binder; on
 * error or without a binder it is false, so a join is sent in every case.
 */
package app.binder;

import com.belrazo.util.Log;

import app.update.SyncState;

class RecordingLoadCallback implements ResultCallback2<SyncState> {
    final JoinMeetQueryCallback joinQuery;
    final BinderService binder;

    RecordingLoadCallback(JoinMeetQueryCallback joinQuery, BinderService binder) {
        this.joinQuery = joinQuery;
        this.binder = binder;
    }

    @Override
    public void onResult(SyncState syncState) {
        Log.i(LiveSessionInteractorImpl.TAG, "load: completed");
        BinderService localBinder = binder;
        if (localBinder != null) {
            joinQuery.request.putData("auto_recording", localBinder.isAutoRecordingEnabled());
            joinQuery.liveSession.sendJoinRequest(joinQuery.request, joinQuery.callback);
            // Disconnecting comes after the join is sent, so the recording flag is read while the
            // binder is still loaded.
            binder.disconnect();
        } else {
            joinQuery.request.putData("auto_recording", Boolean.FALSE);
            joinQuery.liveSession.sendJoinRequest(joinQuery.request, joinQuery.callback);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(LiveSessionInteractorImpl.TAG, "load: errorCode={}, message={}", errorCode, message);
        joinQuery.request.putData("auto_recording", Boolean.FALSE);
        joinQuery.liveSession.sendJoinRequest(joinQuery.request, joinQuery.callback);

        BinderService localBinder = binder;
        if (localBinder != null) {
            localBinder.disconnect();
        }
    }
}

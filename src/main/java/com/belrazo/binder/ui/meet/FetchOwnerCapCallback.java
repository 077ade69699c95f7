/*
 * Continues an anonymous join after the preceding request succeeds. On success it packs the stored
 * session id, user name, email and session key into a SessionConfig and asks SessionManager to
 * join. It hands itself to a JoinAnonymousCallback, which reads these same fields when the join
 * finishes. On failure it passes the error code and message straight to the caller's join
 * callback.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import app.update.TracerManager;
import meet.session.SessionApi;
import meet.session.SessionManager;

/**
 * Callback of fetching the session owner capabilities, joins the session anonymously.
 */

class FetchOwnerCapCallback implements ResultCallback2<Void> {
    /**
     * These fields are package-visible finals so that JoinAnonymousCallback can read the session
     * id, the join callback and the manager once the join returns.
     */
    final String sessionId;
    final String username;
    final String email;
    final String sessionKey;
    final LiveMeetManager.JoinCallback joinCallback;
    final LiveMeetManager meetManager;

    FetchOwnerCapCallback(LiveMeetManager meetManager, String sessionId, String username, String email, String sessionKey, LiveMeetManager.JoinCallback joinCallback) {
        this.meetManager = meetManager;
        this.sessionId = sessionId;
        this.username = username;
        this.email = email;
        this.sessionKey = sessionKey;
        this.joinCallback = joinCallback;
    }

    @Override
    public void onResult(Void aVoid) {
        // join the session anonymously
        SessionApi.SessionConfig sessionConfig = new SessionApi.SessionConfig();
        sessionConfig.sessionId = sessionId;
        sessionConfig.username = username;
        sessionConfig.email = email;
        sessionConfig.sessionKey = sessionKey;

        Log.d("LiveMeetManager", "joinSessionAsAnonymousForApp begin!");
        // The fetch's Void result is ignored and the second argument is passed as null. The
        // manager's meetSessionListener is passed along for session events, while the new
        // JoinAnonymousCallback receives the outcome of the join.
        SessionManager.getInstance().joinSession(meetManager.application, null, TracerManager.getTracer(), sessionConfig, meetManager.meetSessionListener, new JoinAnonymousCallback(this));

    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.w("LiveMeetManager", "joinSessionAsAnonymousForApp() fetchSessionOwnerCap onError, errorCode={}, message={}", Integer.valueOf(errCode), errMsg);
        // A null join callback is allowed; the error is then only logged.
        if (joinCallback != null) {
            joinCallback.onFailure(errCode, errMsg);
        }
    }
}

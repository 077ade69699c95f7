/*
 * Declares the meet operations, fetching binders for a call host and joining a meet. Both report
 * their result as a CallController through a Callback.
 */
package app.api;

import app.model.UserBinder;

import app.call.CallHost;
import app.controller.CallController;
import app.events3.Callback;
import app.peer.Peer;

public interface MeetService {
    void fetchBinders(CallHost host, Callback<CallController> callback);

    void joinMeet(UserBinder meet, Peer actor, String token, JoinOptions options, Callback<CallController> callback);

    /**
     * Mutable options bag passed to joinMeet; fields left unset are false or null.
     */
    class JoinOptions {
        public boolean audioOnly;
        public boolean autoJoin;
        public UserBinder meet;
        public boolean recording = false;
        public boolean videoOn;
    }
}

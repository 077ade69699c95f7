/*
 * Turns a user id into a call peer. It asks the core manager's user directory for the member and
 * wraps the result in ParcelableUser. The callback gets the peer, or an error code: -1 when there
 * is no directory, 404 when the lookup returns no member, or the directory's own code.
 */
package peermanager;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.collab.UserDirectory;
import app.core.ParcelableUser;
import app.events3.Callback;
import app.model.BizGroupMember;
import app.peer.Peer;

/**
 * Gives the call peer (app.peer.Peer) of a user id: the user is fetched from the directory.
 */
public final class PeerManager {
    private static final PeerManager INSTANCE = new PeerManager();

    private PeerManager() {
    }

    public static PeerManager getInstance() {
        return INSTANCE;
    }

    /**
     * The callback may be null. Each branch checks it, so the directory is still queried but the
     * outcome is dropped.
     */
    public void fetchPeer(String userId, final Callback<Peer> callback) {
        UserDirectory directory = MepCoreManager.getInstance().getUserDirector();
        if (directory == null) {
            if (callback != null) {
                callback.onError(-1, "No user directory");
            }
            return;
        }
        directory.fetchUser(userId, new ResultCallback2<BizGroupMember>() {
            @Override
            public void onResult(BizGroupMember user) {
                if (callback == null) {
                    return;
                }
                if (user != null) {
                    callback.onSuccess(new ParcelableUser(user));
                } else {
                    // A lookup that succeeds but yields no member becomes an error, so callers
                    // handle a single failure path.
                    callback.onError(404, "No such user: " + userId);
                }
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                if (callback != null) {
                    callback.onError(errorCode, errorDescription);
                }
            }
        });
    }
}

package gms.lifecycle;

import gmscommon.ConnectionResult;

/**
 * Listens for connection failures.
 */
public interface ConnectionFailedListener {
    /**
     * Called when the connection has failed.
     */
    void onConnectionFailed(ConnectionResult result);
}

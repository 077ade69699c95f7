package gms.lifecycle;

import android.os.Bundle;

import gmscommon.ConnectionResult;

/**
 * Listens for connection callbacks.
 */
public interface ConnectionCallbacksListener {
    /**
     * Called with a connection result.
     */
    void onResult(ConnectionResult result);

    void onConnected(Bundle bundle);

    /**
     * The retry flag tells whether a reconnect should be tried after the suspension.
     */
    void onConnectionSuspended(int cause, boolean retry);
}

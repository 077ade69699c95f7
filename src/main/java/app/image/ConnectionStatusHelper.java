/*
 * Turns connection-state changes from the tracer's ApiClient into small integer codes and delivers
 * them to one ResultCallback2 at a time. registerConnectionStatusCallback wraps the callback in a
 * ConnectionListener and adds it to the client. cleanup removes that listener and clears the
 * field, so a helper holds at most one registration. Until cleanup is called, the listener stays
 * added to the client and keeps reporting.
 */
package app.image;

import android.util.Log;

import app.binder.ResultCallback2;
import api.Remote.ApiClient;
import app.update.TracerManager;

public class ConnectionStatusHelper {
    private static final String TAG = "ConnectionStatusHelper";
    private static final int NONE_STATUS = 0;
    private static final int CONNECTED_STATUS = 1;
    private static final int DISCONNECTED_STATUS = 2;
    private static final int CONNECTING_STATUS = 3;

    /**
     * Fetched once when the helper is created. The add and the remove both go to this same
     * instance, which is what lets cleanup find the listener it registered.
     */
    private final ApiClient connectionManager = TracerManager.getTracer();
    /**
     * Null whenever nothing is registered; cleanup relies on this to do nothing on a second call.
     */
    private ApiClient.ConnectionListener statusListener;

    public ConnectionStatusHelper() {
    }

    public void cleanup() {
        if (statusListener != null) {
            Log.d(TAG, "cleanup: ");
            connectionManager.removeConnectionListener(statusListener);
            statusListener = null;
        }
    }

    /**
     * Calling this twice without cleanup removes the earlier listener before registering the
     * new one.
     */
    public void registerConnectionStatusCallback(final ResultCallback2<Integer> callback) {
        Log.d(TAG, "registerConnectionStatusCallback: ");
        cleanup();
        statusListener = new ApiClient.ConnectionListener() {
            @Override
            public void onConnectionStateChanged(ApiClient.ConnectionState state, ApiClient.ProxyState proxyState, ApiClient.ErrorType code) {
                // Mapping: CONNECTED gives 1, DISCONNECTED gives 2, CONNECTING and RECONNECTING
                // both give 3, and NONE gives 0; a state outside these cases gives no callback. A
                // null callback is still registered, but it never reports anything.
                switch (state) {
                    case CONNECTED:
                        if (callback != null)
                            callback.onResult(CONNECTED_STATUS);
                        break;
                    case DISCONNECTED:
                        if (callback != null)
                            callback.onResult(DISCONNECTED_STATUS);
                        break;
                    case CONNECTING:
                    case RECONNECTING:
                        if (callback != null)
                            callback.onResult(CONNECTING_STATUS);
                        break;
                    case NONE:
                        if (callback != null)
                            callback.onResult(NONE_STATUS);
                        break;
                }
            }
        };
        connectionManager.addConnectionListener(statusListener);
    }

}

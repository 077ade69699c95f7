/*
 * Declares the connection lifecycle a client manager supports: connecting, disconnecting,
 * reporting whether it is connected, taking tasks through enqueue, and receiving connected,
 * suspended and failed events.
 */
package gms.lifecycle;

import android.os.Bundle;

import gmscommon.ConnectionResult;

public interface ApiClientManager {

    void onConnected(Bundle bundle);

    void onConnectionSuspended(int cause);

    void onFailed(ConnectionResult result, com.google.android.gms.common.api.a_2 gac, boolean autoManage);

    com.google.android.gms.common.api.internal.b_2 enqueue(com.google.android.gms.common.api.internal.b_2 task);

    void connect();

    void disconnect();

    boolean isConnected();
}

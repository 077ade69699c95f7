/*
 * Process-wide singleton holding the current NetworkType. setNetworkType logs each call and
 * notifies Observable observers with the new type only when it differs from the stored one.
 */
package com.belrazo.isdk.network;

import api.Remote.ApiClient.NetworkType;
import app.util.NativeLogger;

import java.util.Observable;

public class NetworkMonitor extends Observable {
    private static final NetworkMonitor instance = new NetworkMonitor();

    private NetworkType networkType = null;

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(NetworkType newType) {
        NativeLogger.logInfo("NetworkNotifier", "setNetworkType(), old type="
                + networkType + ", new type=" + newType);

        if (networkType != newType) {
            networkType = newType;
            // notifyObservers does nothing unless setChanged was called first.
            this.setChanged();
            notifyObservers(newType);
        }
    }

    private NetworkMonitor() {

    }
}

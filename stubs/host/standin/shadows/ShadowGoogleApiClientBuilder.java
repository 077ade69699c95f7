package standin.shadows;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for Google Play services' API client (GoogleApiClient, which connects to Play services, which
 * this host lacks): a client built here connects at once and tells its connection callbacks; what it serves
 * (the fused location, {@link ShadowFusedLocationApi}) comes from the device itself.
 */
@Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
public class ShadowGoogleApiClientBuilder {

    @RealObject
    private GoogleApiClient.Builder realBuilder;

    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
        callbacks.add(listener);
        return realBuilder;
    }

    /**
     * Only the callbacks added through addConnectionCallbacks reach the client; the builder's APIs
     * and connection-failed listeners go unused, unlike Play services' builder.
     */
    @Implementation
    protected GoogleApiClient build() {
        return new Client(callbacks);
    }

    /** A client connected to the device's own services. */
    static final class Client extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        Client(List<ConnectionCallbacks> callbacks) {
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            connected = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    if (connected) {
                        c.onConnected((Bundle) null);
                    }
                }
            });
        }

        @Override
        public ConnectionResult blockingConnect() {
            connected = true;
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            throw new UnsupportedOperationException("no accounts on the stand-in client");
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.remove(listener);
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return connected;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            // Always false in this stub; Play services' client gives true while a connect() is
            // still pending.
            return false;
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
            return callbacks.contains(listener);
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }
    }
}

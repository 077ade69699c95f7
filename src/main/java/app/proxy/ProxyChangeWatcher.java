/*
 * Tells a listener whenever Android broadcasts a system proxy change. create stores the context
 * and listener, and start registers a broadcast receiver on the application context. The receiver
 * is kept in a field, so calling start again registers nothing new.
 */
package app.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Proxy;

public class ProxyChangeWatcher {
    private Context context;
    private ProxyChangeListener listener;
    private ProxyChangeReceiver receiver;

    private ProxyChangeWatcher(Context context) {
        this.context = context;
    }

    private void notifyProxyChanged() {
        // A null listener given to create turns each broadcast into a no-op.
        if (listener != null) {
            listener.onProxyChanged();
        }
    }

    private void registerReceiver2() {
        if (receiver != null) { // registered already
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Proxy.PROXY_CHANGE_ACTION);
        receiver = new ProxyChangeReceiver();
        // Registering on the application context ties the receiver to the application rather than
        // to the caller's component.
        context.getApplicationContext().registerReceiver(receiver, intentFilter);
    }

    private class ProxyChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with any other action are ignored and do not reach the listener.
            if (!intent.getAction().equals(Proxy.PROXY_CHANGE_ACTION)) {
                return;
            }
            notifyProxyChanged();
        }
    }

    public interface ProxyChangeListener {
        void onProxyChanged();
    }

    public static ProxyChangeWatcher create(Context context, ProxyChangeListener listener) {
        ProxyChangeWatcher watcher = new ProxyChangeWatcher(context);
        watcher.listener = listener;
        return watcher;
    }

    public void start() {
        registerReceiver2();
    }
}

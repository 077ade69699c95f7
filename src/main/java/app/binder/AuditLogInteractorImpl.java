/*
 * Lazily created singleton whose cleanup ends the user audit log subscription. It asks the server
 * to unsubscribe, drops the local listener and forgets the subscription id.
 */
package app.binder;

import com.belrazo.util.Log;

import app.update.TracerManager;
import api.json.JsonRequest;
import api.Remote.ApiClient;
import app.util.StringUtils;

public class AuditLogInteractorImpl implements ActionTypes {
    private static final String TAG = "AuditLogInteractorImpl";

    private ApiClient client = TracerManager.getTracer();
    private String subscriptionId;

    /**
     * Holder idiom: the instance is built on the first getInstance call, under the JVM's class
     * initialization lock.
     */
    private static class InstanceHolder {
        public final static ActionTypes instance = new AuditLogInteractorImpl();
    }

    public static ActionTypes getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void cleanup() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            Log.i(TAG, "cleanup");
            // unsubscribe user action log
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_USER_AUDIT_LOG");
            // The unsubscribe request reuses the subscription id as its request id and is sent
            // without a callback.
            req.setRequestId(subscriptionId);
            req.setObjectId(client.getUserId());
            client.sendRequest(req, null);

            client.unsubscribe(subscriptionId);
            // Cleared so that a repeated cleanup does nothing.
            subscriptionId = null;
        }
    }
}

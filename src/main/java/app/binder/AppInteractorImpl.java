/*
 * Sends the app statistics string as an UPDATE_APP_STATISTICS request through the client taken
 * from TracerManager.getTracer() at construction. On success the callback receives true; on
 * failure it gets the response's detail code and description.
 */
package app.binder;

import com.belrazo.util.Log;

import app.update.TracerManager;

import java.util.UUID;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;

public class AppInteractorImpl implements AppInteractor {
    private final ApiClient sdk;

    public AppInteractorImpl() {
        this.sdk = TracerManager.getTracer();
    }

    @Override
    public void updateAppStatistics2(final String appStats, final ResultCallback2<Boolean> callback) {
        Log.d("AppInteractorImpl", "updateAppStatistics()");
        // A null client fails with IllegalStateException before any request is built.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("UPDATE_APP_STATISTICS");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("app_stats", appStats);

        Log.v("AppInteractorImpl", "updateAppStatistics(), req={}", req);
        sdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                Log.d("AppInteractorImpl", "updateAppStatistics, response={}", response.toString());
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }
}

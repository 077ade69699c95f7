/*
 * Reads app configuration through the client taken from TracerManager.getTracer(). The web app id
 * is read from the client once and then kept in a per-instance map. App configs are fetched anew
 * with READ_APP_CONFIG on each call, and isM0App2 reduces such a fetch to its is_universal flag.
 */
package app.binder;

import com.belrazo.util.Log;

import app.model.AppConfig;
import app.update.TracerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

public class AppConfigInteractorImpl implements AppConfigInteractor {

    /**
     * Holds only the webapp_id key. Once a lookup stores a value, even null, containsKey is true
     * and this instance no longer asks the client.
     */
    private Map<String, Object> cache;
    private ApiClient sdk;

    public AppConfigInteractorImpl() {
        this.sdk = TracerManager.getTracer();
        this.cache = new HashMap<>();
    }

    /**
     * Returns what the profile interactor's getAvatarUrl gives, or null when getInstance() returns
     * null. The result is the first argument of the client's getString lookup.
     */
    private String getCurrentUserId() {
        MyProfile interactor = MyProfileInteractorImpl.getInstance();

        if (interactor == null) {
            return null;
        }

        return interactor.getAvatarUrl();
    }

    @Override
    public String getWebAppId2() {
        String ret = null;
        if (cache.containsKey("webapp_id")) {
            ret = (String)cache.get("webapp_id");
        } else if (sdk != null) {
            ret = sdk.getString(getCurrentUserId(), "", "webapp_id");
            cache.put("webapp_id", ret);
        }

        Log.d("AppConfigInteractorImpl", "getWebAppId(), return {}", ret);
        return ret;
    }

    @Override
    public void isM0App2(String id, ResultCallback2<Boolean> callback) {

        Log.d("AppConfigInteractorImpl", "isM0App(), webAppId={}", id);

        fetchAppConfig2(id, new ResultCallback2<AppConfig>() {
            @Override
            public void onResult(AppConfig response) {
                Log.d("AppConfigInteractorImpl", "isM0App() onCompleted, resposne={}", response.toString());
                if (callback != null) {
                    // Only is_universal is passed on; the rest of the AppConfig is dropped.
                    callback.onResult(response.isUniversal());
                }
            }

            @Override
            public void onError(int errorCode, String s) {
                Log.w("AppConfigInteractorImpl", "isM0App() onError, errorCode={}, message={}", errorCode, s);
                if (callback != null) {
                    callback.onError(errorCode, s);
                }
            }
        });
    }

    @Override
    public void fetchAppConfig2(String webAppId, ResultCallback2<AppConfig> callback) {
        Log.d("AppConfigInteractorImpl", "fetchAppConfig(), webAppId={}", webAppId);

        // A missing client throws here rather than returning null as in getWebAppId2, and isM0App2
        // gets the same exception.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("READ_APP_CONFIG");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("webapp_id", webAppId);


        sdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                Log.d("AppConfigInteractorImpl", "fetchAppConfig, response={}", response.toString());
                if (response.isSuccess()) {
                    JsonWrapper data = response.getData();
                    // All four fields come from the response data, so the AppConfig's webapp_id is
                    // the server's value, not the requested webAppId.
                    String webappClientId = data.getString("webapp_client_id");
                    String webAppId = data.getString("webapp_id");
                    String webAppName = data.getString("webapp_name");
                    boolean isUniversal = data.getBoolean("is_universal");
                    AppConfig appConfig = new AppConfig(webappClientId, webAppId, webAppName, isUniversal);
                    if (callback != null) {
                        callback.onResult(appConfig);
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

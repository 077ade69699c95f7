/*
 * Turns response callbacks from the API client into OnDownloadListener calls for a request. A
 * success yields one property value, a pending status yields byte progress, and any other status
 * yields an error with its detail code and description. key names the entry read from the
 * response's properties object. A null listener makes every branch a no-op.
 */
package app.update;

import app.model.EntityBase;

import api.json.JsonResponse;
import api.json.JsonWrapper;
import api.Remote;

public class UploadCallback implements Remote.ApiClient.ResponseCallback {
    private final String key;
    private final EntityBase.OnDownloadListener callback;

    public UploadCallback(String key, EntityBase.OnDownloadListener callback) {
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        final JsonResponse.ResponseStatus status = response.getStatus();
        if (status == JsonResponse.ResponseStatus.SUCCESS) {
            final JsonWrapper data = response.getData();
            // Missing data or a missing properties object yields a null value instead of an
            // exception, and the listener still gets onComplete2.
            final JsonWrapper prop = data == null ? null : data.getObject("properties");
            final String value = prop == null ? null : prop.getString(key);
            if (callback != null) {
                callback.onComplete2(requestId, value);
            }
        } else if (status == JsonResponse.ResponseStatus.PENDING) {
            // Progress is reported as 0 of 0 when a pending response carries no data.
            long total = 0L, current = 0L;
            final JsonWrapper data = response.getData();
            if (data != null) {
                total = data.getLong("total_bytes");
                current = data.getLong("bytes");
            }
            if (callback != null) {
                callback.onProgress(requestId, current, total);
            }
        } else {
            if (callback != null) {
                callback.onError10(requestId, response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }
}

/*
 * Posts user activity records as POST_USER_ACTIVITY requests through the client taken from
 * TracerManager.getTracer() at construction. Each request's object id is that client's current
 * user id, and action decides under which key detail is sent.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.update.TracerManager;

import java.util.UUID;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;

public class ActivityLogInteractorImpl implements ActivityLogInteractor {

    private static final String TAG = "ActivityLogInteractorImpl";

    /**
     * Assigned once in the constructor, so every request of this instance goes through that same
     * client.
     */
    private ApiClient sdk;

    public ActivityLogInteractorImpl() {
        this.sdk = TracerManager.getTracer();
    }

    /**
     * Nothing to free: the only field is the client reference.
     */
    @Override
    public void release() {}

    @Override
    public void postUserActivity(String accountId, String groupId, String action, String ip,
                                 String binderId, String detail, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("POST_USER_ACTIVITY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());

        req.putData("action_group_id", groupId);
        req.putData("action_type_id", action);
        req.putData("platform", "Android");
        req.putData("client_ip", ip);
        if (!TextUtils.isEmpty(binderId)) {
            req.putData("board_id", binderId);
        }
        if (!TextUtils.isEmpty(accountId)) {
            req.putData("account_id", accountId);
        }
        if (TextUtils.equals(action, "TO_DO_CREATED")) {
            req.putData("todo_name", detail);
        }
        else if (TextUtils.equals(action, "TRANSACTION_CREATED")) {
            try {
                req.putData("transaction_sequence", Integer.valueOf(detail));
            } catch (NumberFormatException e) {
                Log.w(TAG, "", e);
            }
        }
        else {
            req.putData("detail", detail);
        }

        Log.i(TAG, "subscribe: req={}", req);
        sdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // callback is used with no null check, so it must not be null.
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    callback.onResult(null);
                } else {
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }
            }
        });
    }
}

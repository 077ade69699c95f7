/*
 * Loads the signed-in user's call logs and sends call-status updates for single logs through one
 * ApiClient, turning each server response into a ResultCallback2 result. Each public method first
 * runs checkUserValid, which refreshes currentUser, and the request then addresses that user's
 * object id. Loaded logs are kept in callLogCache by id, so repeated loads hand back the same
 * CallLog instances. Both update requests also send call_client_type 10.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.CallLog;
import app.model.User;
import app.update.TracerManager;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import api.Remote.ApiClient;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallLogInteractorImpl implements CallLogService {
    private static final String TAG = "UserCallLogsInteractorImpl";
    private User currentUser;
    /**
     * CallLog objects by server id, filled by handleCallLogsResponse under a lock on this map.
     * Nothing in this class removes entries, so a log stays the same instance across loads.
     */
    private final Map<String, CallLog> callLogCache = new HashMap();
    /**
     * Taken from TracerManager once, when the object is built; all three requests go through it.
     */
    private final ApiClient apiClient = TracerManager.getTracer();

    /**
     * Turns a RETRIEVE_LIST response into CallLog objects. A null response is only logged, and the
     * callback is not called. On success the result is null when the data or its call_logs list is
     * absent; otherwise it has one entry per listed object, and only each object's id is read. For
     * ids [a, b, a] the list is [A, B, A], with the same A twice. Any other status goes to onError
     * with the response's detail code and description.
     */
    private void handleCallLogsResponse(JsonResponse response, final ResultCallback2<List<CallLog>> callback) {
        if (response == null) {
            Log.w(TAG, "handleCallLogsResponse: no response content!");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper resData = response.getData();
            List<CallLog> callLogList = null;
            if (resData != null) {
                List<JsonWrapper> resDataList = resData.getObjectList("call_logs");
                if (resDataList != null) {
                    List<CallLog> callLogList2 = new ArrayList<>();
                    synchronized (this.callLogCache) {
                        for (JsonWrapper resObj : resDataList) {
                            String logId = resObj.getString("id");
                            CallLog log = this.callLogCache.get(logId);
                            if (log == null) {
                                log = new CallLog();
                                log.setId(logId);
                                // New entries take the object id of the permissions user, read
                                // again here rather than taken from currentUser.
                                log.setObjectId(MyProfileInteractorImpl.getInstance().getPermissions().getObjectId());
                                this.callLogCache.put(logId, log);
                            }
                            callLogList2.add(log);
                        }
                    }
                    callLogList = callLogList2;
                }
            }
            if (callback != null) {
                callback.onResult(callLogList);
                return;
            }
            return;
        }
        if (callback != null) {
            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
        }
    }

    /**
     * Returns false, with a warning, when there is no user or its object id is empty.
     */
    private boolean checkUserValid() {
        // The signed-in user (read each time, so a new sign-in is followed), whose call_logs list
        // the requests address.
        this.currentUser = MyProfileInteractorImpl.getInstance().getPermissions();
        if (this.currentUser == null || TextUtils.isEmpty(this.currentUser.getObjectId())) {
            Log.w(TAG, "checkUserValid: current user object is null!");
            return false;
        }
        return true;
    }

    @Override
    public void updateCallLog(CallLog log, int type, final ResultCallback2<Void> callback) {
        if (log == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }
        if (!checkUserValid()) {
            return;
        }
        JsonRequest req = new JsonRequest("USER_UPDATE_CALL_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(log.getId());
        req.setObjectId(this.currentUser.getObjectId());
        req.putData("call_status", type);
        req.putData("call_client_type", 10);
        Log.i(TAG, "updateCallLog: req={}", req);
        this.apiClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse res, String requestId) {
                Log.i(CallLogInteractorImpl.TAG, "updateCallLog: response={}", res);
                if (res.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else if (callback != null) {
                    callback.onError(res.getErrorDetailCode(), res.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void loadCallLogs(final ResultCallback2<List<CallLog>> callback) {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        if (!checkUserValid()) {
            if (callback != null) {
                callback.onError(401, "not signed in");
            }
            return;
        }
        req.setObjectId(this.currentUser.getObjectId());
        req.putData("property", "call_logs");
        Log.i(TAG, "subscribeCallLogs: req={}", req);
        this.apiClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse res, String requestId) {
                CallLogInteractorImpl.this.handleCallLogsResponse(res, callback);
            }
        });
    }

    @Override
    public void updateCallLogWithBoard(CallLog log, int type, String meetId, String boardId, final ResultCallback2<Void> callback) {
        if (log == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }
        if (!checkUserValid()) {
            return;
        }
        JsonRequest req = new JsonRequest("USER_UPDATE_CALL_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(log.getId());
        req.setObjectId(this.currentUser.getObjectId());
        req.putData("call_status", type);
        if (!StringUtils.isEmpty(boardId)) {
            req.putData("board_id", boardId);
        }
        if (!StringUtils.isEmpty(meetId)) {
            req.putData("session_key", meetId);
        }
        req.putData("call_client_type", 10);
        Log.i(TAG, "updateCallLog: req={}", req);
        this.apiClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }
            }
        });
    }
}

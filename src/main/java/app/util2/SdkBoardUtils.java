/*
 * Classifies boards for default notification settings and asks the server for the board behind a
 * binder id. The classification tests board flags first and then scans the board's tags for
 * generic-channel and quick-link markers. The query builds a request, sends it through the
 * tracer's ApiClient, and turns the response into a UserBinder handed to the callback.
 */
package app.util2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import api.Remote.ApiClient;
import app.binder.ResultCallback2;
import app.model.BoardTag;
import app.model.UserBinder;
import app.update.TracerManager;

import java.util.List;
import java.util.UUID;

public class SdkBoardUtils {

    private static final String TAG = "CoreSdkUtils";

    /**
     * Meet, ACD, SR, subscription (generic channel or quick link) and social boards
     * don't get the default notification settings.
     *
     * @return if can apply default notification settings for board
     */
    public static boolean canApplyDefaultNotificationSettings(UserBinder board) {
        if (null == board) {
            return false;
        }

        if (board.isMeet()) {
            Log.d(TAG, "canApplyDefaultNotificationSettings: ignore meet board");
            return false;
        }

        if (board.isAcd()) {
            Log.d(TAG, "canApplyDefaultNotificationSettings: ignore ACD board");
            return false;
        }

        if (board.isSr()) {
            Log.d(TAG, "canApplyDefaultNotificationSettings: ignore SR board");
            return false;
        }

        // Both tag checks call board.getTags, so they need a non-null board, which the null check
        // above guarantees here.
        if (isGenericChannel(board) || isQuickLink(board)) {
            Log.d(TAG, "canApplyDefaultNotificationSettings: ignore subscription board");
            return false;
        }
        // Any non-zero social type excludes the board.
        if (board.getSocialType() != 0) {
            Log.d(TAG, "canApplyDefaultNotificationSettings: ignore social board");
            return false;
        }
        return true;
    }

    public static boolean isGenericChannel(UserBinder board) {
        final List<BoardTag> tags = board.getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                if (tag == null)
                    continue;
                // Key matching is exact and case-sensitive, and only the value "1" counts here,
                // while the quick-link check also accepts "true". Null tags are skipped.
                if ("API_Is_Generic_Channel".equals(tag.getKey())) {
                    if ("1".equals(tag.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isQuickLink(UserBinder board) {
        final List<BoardTag> tags = board.getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                if (tag == null)
                    continue;
                if ("API_IS_QUICK_LINK".equals(tag.getKey())) {
                    if ("true".equals(tag.getValue()) || "1".equals(tag.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * On success the callback gets a UserBinder holding the returned id and the requesting user's
     * id. It gets null when the data or its "id" is missing or empty, so callers must handle a
     * null result. On failure it gets the response's error detail code and description.
     */
    private static void handleBoardQueryResponse(String userId, ResultCallback2<UserBinder> callback, JsonResponse resp, String reqId) {
        Log.d(TAG, "queryWithBinderId(), requestId={} response={}", reqId, resp);
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            UserBinder binder = null;
            final JsonWrapper data = resp.getData();
            if (data != null) {
                final String boardId = data.getString("id");
                if (!TextUtils.isEmpty(boardId)) {
                    binder = new UserBinder();
                    binder.setId(boardId);// set userbinder id
                    binder.setObjectId(userId);
                }
            }
            if (callback != null) {
                callback.onResult(binder);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Query a board associated with the binder.
     * @param binderId - binder id
     * @param userId - user id, the core sdk's user id if empty
     * @param callback - callback
     */
    public static void queryBoardByBinderId(String binderId, String userId, ResultCallback2<UserBinder> callback) {
        // Validation failures are reported synchronously through the callback with 400 or 500, and
        // no request is sent. The callback may be null.
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "queryWithBinderId(), invalid binder id!");
            if (callback != null) {
                callback.onError(400, "invalid binder id");
            }
            return;
        }

        final ApiClient coreSdk = TracerManager.getTracer();
        if (coreSdk == null) {
            Log.w(TAG, "queryWithBinderId(), invalid core sdk!");
            if (callback != null) {
                callback.onError(500, "invalid core sdk");
            }
            return;
        }

        final JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_BOARD_ID");
        // A random request id lets the logged request be matched to its logged response.
        req.setRequestId(UUID.randomUUID().toString());
        if (TextUtils.isEmpty(userId)) {
            userId = coreSdk.getUserId();
        }
        req.setObjectId(userId);
        req.putData("id", binderId);

        Log.d(TAG, "queryWithBinderId(), req={}", req);

        // The lambda needs an effectively final copy because userId may be reassigned above.
        String finalUserId = userId;
        coreSdk.sendRequest(req, (response, reqId) -> handleBoardQueryResponse(finalUserId, callback, response, reqId));
    }
}

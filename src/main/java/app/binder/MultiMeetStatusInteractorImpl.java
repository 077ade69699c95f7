/*
 * Polls a meet's status for one account and turns each reply into a listener call. onEnd sends the
 * status query. When a reply arrives, successful or not, it posts message 100 to the main-looper
 * handler two seconds later, and the handler calls onEnd again, so a new poll starts two seconds
 * after each reply. onRefresh, which onStart also reaches, drops all pending messages and nulls
 * the handler. That ends the loop for good, because nothing recreates the handler. onPageEvent
 * sets the meet key and listener that later polls read.
 */
package app.binder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.util.Log;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.update.TracerManager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class MultiMeetStatusInteractorImpl implements PageListener {

    private static final String TAG = MultiMeetStatusInteractorImpl.class.getSimpleName();
    /**
     * Holds the first non-empty board id a reply reports; later replies never overwrite it.
     */
    private AtomicReference<String> boardId = new AtomicReference<>(null);
    /**
     * Set by onPageEvent and read on every poll, so a new key is used from the next query on.
     */
    private String meetKey;
    private PageListener.PageEventCallback listener;
    private ApiClient client;
    private final String accountId;
    // Polls the meet status again on message 100
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                onEnd();
            }
        }
    };

    public MultiMeetStatusInteractorImpl(String accountId) {
        this.accountId = accountId;
        client = TracerManager.getTracer();
    }

    @Override
    public void onStart() {
        onRefresh();
    }

    @Override
    public void onEnd() {
        JsonRequest req = new JsonRequest("QUERY_MEET_STATUS_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // Empty ids are left out of the request rather than sent blank.
        if (!TextUtils.isEmpty(accountId)) {
            req.putData("account_id", accountId);
        }
        if (!TextUtils.isEmpty(meetKey)) {
            req.putData("meet_key", meetKey);
        }
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonWrapper node = response.getData();
                    if (node != null) {
                        // Only the first non-empty board_id is kept; for example, replies carrying
                        // "b1" and then "b2" leave boardId at "b1".
                        if (TextUtils.isEmpty(boardId.get())) {
                            boardId.set(node.getString("board_id"));
                        }
                        String status = node.getString("meet_status");
                        int aosmStatus = node.getInt("aosm_status");
                        long rsvpUpdatedTime = node.getLong("aosm_status_updated_time");
                        Log.d(TAG, "subscribe: status={}, aosmStatus={}, rsvpUpdatedTime={}",
                                status, aosmStatus, rsvpUpdatedTime);
                        // Each of the four known statuses maps to one listener call. Any other
                        // status, a missing data node or a null listener produces no call, but
                        // polling still continues.
                        if ("MEET_STATUS_USER_NOT_JOINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserNotJoin(aosmStatus, rsvpUpdatedTime);
                            }
                        } else if ("MEET_ENDED".equals(status)) {
                            if (listener != null) {
                                listener.onMeetEnded();
                            }
                        } else if ("MEET_STATUS_USER_DID_JOINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserJoined();
                            }
                        } else if ("MEET_STATUS_USER_DID_DECLINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserDeclined();
                            }
                        }
                    }
                }
                // This also runs for failed replies, so an error does not stop the loop; once
                // onRefresh has nulled the handler, the reply is still handled but no next poll is
                // scheduled.
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(100, 2000);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "unsubscribe: ");
        if (handler != null) {
            // Passing null removes every pending message and callback, including a queued poll.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onPageEvent(String meetKey, PageEventCallback listener) {
        this.meetKey = meetKey;
        this.listener = listener;
    }
}

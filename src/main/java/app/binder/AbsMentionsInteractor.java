/*
 * Base for mention interactors: it keeps one live subscription to the mentions of a bound entity
 * and sends mention-removal requests, while subclasses parse the replies. Callers bind an entity
 * and listener with addListener before retrieveMentions. Each retrieve cancels the previous
 * subscription, registers a listener under a fresh request id, then sends the request. The first
 * reply goes to onMentionsResponse with the caller's callback, and later pushes go to
 * onMentionsEvent.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import app.model.EntityBase;
import app.model.Feed2;
import app.update.TracerManager;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * @hide
 */
public abstract class AbsMentionsInteractor implements MentionsInteractor {
    private static final String TAG = AbsMentionsInteractor.class.getSimpleName();

    /**
     * Taken from TracerManager at construction and used by every request this class sends or
     * cancels.
     */
    protected ApiClient client;
    protected EntityBase entity;
    protected MentionsListener listener;

    /**
     * Nothing here writes these maps; subclasses fill them, and reset empties both.
     */
    protected Map<String, Feed2> mentions = new HashMap<>();
    protected Map<String, String> mentionBoards = new HashMap<>();

    /**
     * Id of the current subscription, or null when there is none; unsubscribe cancels it by this
     * id and then clears it.
     */
    private String requestId;

    public AbsMentionsInteractor() {
        this.client = TracerManager.getTracer();
    }

    @Override
    public <T extends EntityBase> void addListener(T entity, MentionsListener listener) {
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public void retrieveMentions(ResultCallback2<List<Feed2>> callback, boolean initAll) {
        // Without a bound entity there is no object id to subscribe on, so the call only logs and
        // returns, and the callback is never invoked.
        if (entity == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }

        // Cancels any earlier subscription first, so each interactor keeps at most one; calling
        // retrieveMentions twice leaves only the newer one registered.
        unsubscribe();

        // Send subscribe request
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The listener is registered under the same id that is set on the request below, and
        // before the request is sent.
        client.registerSubscribeListener(requestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String requestId) {
                onMentionsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                onMentionsEvent(response);
            }
        });
        req.setRequestId(requestId);
        req.setObjectId(entity.getObjectId());
        req.setSubscribe(true);
        req.putData("property", "mentionmes");
        req.putOption("is_initall_mentiones", initAll);
        Log.i(TAG, "retrieveMentionFeeds(), req={}", req);
        client.sendSubscribeRequest(req);
    }

    @Override
    public void removeMention2(String mentionBoardId, final ResultCallback2<Void> callback) {
        // TextUtils.isEmpty treats null and an empty string alike, so both throw before any
        // request is built.
        if (TextUtils.isEmpty(mentionBoardId)) {
            throw new IllegalArgumentException("<mentionBoardId> must not be null!");
        }
        JsonRequest req = new JsonRequest("USER_REMOVE_MENTIONME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getObjectId());
        req.putData("mention_board_id", mentionBoardId);
        Log.i(TAG, "removeMention(), req={}", req);
        // A SUCCESS status gives the callback null, and any other status forwards the error code
        // and description; a null callback is skipped in both cases.
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(null);
                    }

                } else {

                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    private void unsubscribe() {
        if (!StringUtils.isEmpty(requestId)) {
            client.cancelRequest(requestId);
            requestId = null;
        }
    }

    @Override
    public void reset() {
        if (mentions != null) {
            mentions.clear();
        }
        if (mentionBoards != null) {
            mentionBoards.clear();
        }

        unsubscribe();
    }

    /**
     * Receives the first reply to the subscription together with the callback passed to
     * retrieveMentions.
     */
    protected abstract void onMentionsResponse(JsonResponse response, ResultCallback2<List<Feed2>> callback);

    /**
     * Receives each later push on the subscription and has no callback to report to.
     */
    protected abstract void onMentionsEvent(JsonResponse response);
}

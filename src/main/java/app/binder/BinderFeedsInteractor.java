package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.Board;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;

import flow.TextMessagePayload;

import app.copy.CopyManager;

import app.copy.CopyItem;
import app.copy.CopyRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.update.DataListener;
import app.update.ResponseCallbacksKt;
import app.update.TracerManager;

/**
 * Reuses Feed2 instances per id through feedsById, so the same object is returned by retrievals,
 * pagination, pushed updates and locally built offline feeds.
 */
public class BinderFeedsInteractor implements BinderFeedInteractor {

    private static final String TAG = "BinderFeedsInteractor";

    private static final String EVENT_NAME = "name";

    /**
     * Taken once from TracerManager in the constructor and used for every subscribe, send and
     * unsubscribe call.
     */
    private final ApiClient apiClient;

    /**
     * Receives pushed feed deltas from both subscriptions; every handler checks it for null, so
     * pushes arriving after cleanup are dropped.
     */
    private FeedListener feedsListener;
    private FeedMarker eventListener;
    /**
     * Set by initialize; its object id is stamped on requests and on every Feed2 created here.
     */
    private Board binder;

    /**
     * Subscription id of the active board-feeds request, or null when none is active; used to
     * unsubscribe before a new subscription or on cleanup.
     */
    private String boardFeedsRequestId;
    private String pendingInvitesRequestId;
    /**
     * Subscription id of the delegate-feeds request started by subscribePendingInvites.
     */
    private String delegateFeedsRequestId;

    /**
     * Cache of board feeds by id, filled by retrievals, pagination, ADD pushes and getBinderById,
     * and emptied per id by DELETE pushes and retryFeed.
     */
    private Map<String, Feed2> feedsById;
    /**
     * Separate cache for delegate feeds, so the two subscriptions never share or remove each
     * other's entries.
     */
    private Map<String, Feed2> delegateFeedsById;

    /**
     * When non-null, text, voice and instant-comment sends without a CopyItem are routed through
     * it instead of going to the server directly.
     */
    private CopyManager messageSender;
    /**
     * When non-null, text sends and edits without a payload are first passed to it together with a
     * task that carries all the original arguments.
     */
    private DataListener<TextMessagePayload> urlPreviewProcessor;

    public BinderFeedsInteractor() {
        apiClient = TracerManager.getTracer();
        feedsById = new HashMap<>();
        delegateFeedsById = new HashMap<>();
    }

    /**
     * Stores the board and listener with no event listener; requests made before this call would
     * read a null board.
     */
    @Override
    public void attach(Board binder, FeedListener listener) {
        initialize(binder, listener, null);
    }

    /**
     * Starts the board-feed subscription; the callback gets the initial list once, and later
     * deltas go to the FeedListener rather than to this callback.
     */
    @Override
    public void subscribeAllFeeds(final ResultCallback2<Collection<Feed2>> callback) {
        // Unsubscribes any earlier board-feeds request, so a second call replaces the first and
        // only one such subscription is active at a time.
        cancelBoardFeedsRequest();

        boardFeedsRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request is sent, so the responses
        // that carry this id have a receiver.
        apiClient.subscribe(boardFeedsRequestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(final JsonResponse response, String requestId) {
                handleFeedsRetrieved(response, callback);
            }

            @Override
            public void onResponse(final JsonResponse response, String requestId) {
                handleFeedsUpdated(response);
            }
        });

        JsonRequest request = new JsonRequest("RETRIEVE_BOARD_FEEDS_V1");
        request.setRequestId(boardFeedsRequestId);
        request.setSubscribe(true);
        request.setObjectId(binder.getObjectId());
        Log.d(TAG, "subscribeAllFeeds(), request={}", request);

        apiClient.sendLongRequest(request);

    }

    private void cancelBoardFeedsRequest() {
        // TextUtils.isEmpty treats null as empty, so calling this with no active subscription does
        // nothing.
        if (!TextUtils.isEmpty(boardFeedsRequestId)) {
            apiClient.unsubscribe(boardFeedsRequestId);
            boardFeedsRequestId = null;
        }
    }

    /**
     * Builds a local offline feed with a single board comment for a file path, caches it and
     * returns it without contacting the server. The feed id comes from attachment.fileName and the
     * comment id from attachment.fileUrl, both read after fetchUploadFeedIds. Because it is
     * cached, a later ADD push with the same id reuses this object and clears its offline flags,
     * and retryFeed can remove it locally.
     */
    @Override
    public Feed2 getBinderById(String filePath) {


        // unique offline feed for local file url
        long unifiedTime = System.currentTimeMillis();

        // A helper bound to this board produces the ids; nothing else from it is used here.
        ChatMessageInteractor io = new FileImportInteractorImpl();
        io.setBoard(binder);

        ChatMessageInteractor.FileInfo attachment = new ChatMessageInteractor.FileInfo();
        io.fetchUploadFeedIds(attachment);

        Log.d(TAG, "createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}", filePath, attachment.fileName, attachment.fileUrl);

        Feed2 feed = new Feed2(true);
        feed.setId(attachment.fileName);
        feed.setObjectId(binder.getObjectId());
        feed.setOfflineType(102);
        feed.setActor(binder.getSelfMember());
        feed.setCreatedTime(unifiedTime);
        feed.setUpdatedTime(unifiedTime);

        // create offline comment for feed
        Feed comment = new Feed(true);
        comment.setHasMedia(true);
        comment.setId(attachment.fileUrl);
        comment.setObjectId(binder.getObjectId());
        comment.setCreatedTime(unifiedTime);
        comment.setUpdatedTime(unifiedTime);
        // The local file path is kept as the comment's temp id, tying the placeholder to its
        // source file.
        comment.setTempId(filePath);
        feed.setBoardComment(comment);

        // Caching under the generated id lets pushed ADD and DELETE operations find this
        // placeholder.
        feedsById.put(feed.getId(), feed);
        return feed;
    }

    /**
     * Rejects an empty or null title before building anything; the request body itself comes from
     * BinderTodoListInteractor, and the result is delivered through the binder handler.
     */
    public void createTodoWithDates(String title, String description, List<String> assigneeIds, int startTime, int dueTime, ResultCallback2<Task2> callback) {
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest request = BinderTodoListInteractor.buildCreateTodoRequest(binder, title, description, assigneeIds, startTime, dueTime);

        Log.d(TAG, "createTodo(), req={}", request);
        apiClient.send(request, ResponseCallbacksKt.binderHandler(binder, callback));
    }

    /**
     * Deletes by comment id within the stored board, regardless of which board the comment object
     * reports.
     */
    @Override
    public void deleteComment(Feed comment, ResultCallback2<Void> callback) {
        JsonRequest request = new JsonRequest("DELETE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.putData("comment_id", comment.getId());
        Log.d(TAG,"deleteComment(), req={}", request);
        apiClient.send(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Resolves a paginated response to cached Feed2 objects. Each string in the "feeds" list is
     * parsed as JSON and only its "id" is used. Unknown ids get a new feed that is cached for this
     * board. It returns an empty list when the data or the list is missing.
     */
    private List<Feed2> parseFeedsResponse(JsonResponse response, String id) {
        // Zero-capacity default, returned unchanged when the response has no usable data.
        List<Feed2> feeds = new ArrayList<Feed2>(0);
        JsonWrapper data = response.getData();
        if (data != null) {
            List<String> feedStrs = data.getStringList("feeds");
            if (feedStrs != null) {
                feeds = new ArrayList<Feed2>(feedStrs.size());
                for (String s : feedStrs) {
                    try {
                        JSONObject object = new JSONObject(s);
                        id = object.getString("id");
                        Feed2 f = feedsById.get(id);
                        if (f == null) {
                            f = new Feed2();
                            f.setId(id);
                            f.setObjectId(binder.getObjectId());
                            feedsById.put(id, f);
                        }
                        // Hidden feeds stay cached but are left out of the result.
                        if (!isHiddenFeed(f)) {
                            feeds.add(f);
                        }
                    } catch (Exception e) {
                        // A malformed entry or one without an id is logged and skipped; the
                        // remaining entries are still processed.
                        Log.w(TAG, "", e);
                    }
                }
            }
        }

        return feeds;
    }

    /**
     * An offline feed that is still cached and has a listener is removed locally and reported as
     * deleted, with no server call. In every other case the feed type selects what to delete on
     * the server.
     */
    @Override
    public void retryFeed(Feed2 feed, boolean canceled, ResultCallback2<Void> callback) {
        if (feed.isOffline()) {
            Feed2 f = feedsById.remove(feed.getId());
            if (f != null && feedsListener != null) {
                feedsListener.onFeedsDeleted(Arrays.asList(f));
                // Returning here keeps an unsent local feed from also triggering server deletes.
                return;
            }
        }

        // the feed type decides whether a comment, a file or a todo is cleaned up
        switch (feed.getFeedType()) {
            // Deletes the feed's board comment through deleteComment; a feed without a comment
            // sends nothing.
            case 102:
                Feed comment = feed.getBoardComment();
                if (comment != null) {
                    deleteComment(comment, callback);
                }
                break;
            // File feed types delete through a new file-folder service that is first subscribed to
            // this board with no listeners.
            case 200:
            case 201:
            case 230:
            case 240:
            case 260:
            case 300:
                File2 file = feed.getFile();
                if (file != null) {
                    BinderFileFolderService service = new BinderFileFolderInteractorImpl();
                    service.subscribe(binder, null, null);
                    service.deleteFiles3(Arrays.asList(file), callback);
                }
                break;
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610:
                Task2 todo = feed.getTodo();
                if (todo != null) {
                    CollaborationInteractor interactor = new TodoProfileInteractor();
                    interactor.loadBoardDetails(todo, null);
                    interactor.refreshBoards(callback);
                }
                break;
            // Any other feed type is ignored.
            default:
                break;
        }
    }


    /**
     * Must run before any request method; replaces the board and both listeners, so an interactor
     * can be re-pointed at another board.
     */
    public void initialize(Board binder, FeedListener listener, FeedMarker eListener) {
        this.binder = binder;
        feedsListener = listener;
        eventListener = eListener;
    }


    /**
     * The listener is cleared before the subscriptions are cancelled, so a push that arrives in
     * between reaches no listener; each cancel does nothing if its id is already empty.
     */
    @Override
    public void cleanup() {
        feedsListener = null;
        messageSender = null;
        cancelBoardFeedsRequest();
        cancelPendingRequest();
        cancelPendingInvitesRequest();
    }

    /**
     * From here on, the send and update methods route through this sender whenever they are called
     * without a CopyItem.
     */
    @Override
    public void registerCallback(CopyManager sender) {
        messageSender = sender;
    }

    @Override
    public void setUrlPreviewProcessor(DataListener<TextMessagePayload> callback) {
    }

    /**
     * Adds at most one "original_*" key; the instanceof checks run in order, so an object matching
     * more than one branch gets the earlier key. A UserBinder contributes its board id instead of
     * its entity id. Custom info is added only when the item both reports custom info and has a
     * non-empty value.
     */
    private static void addOriginalAndCustomInfo(JsonRequest req, EntityBase original, CopyItem info) {
        if (original != null) {
            if (original instanceof Feed) {
                req.putData("original_comment", original.getId());
            } else if (original instanceof SignatureFile) {
                req.putData("original_signature", original.getId());
            } else if (original instanceof File2) {
                req.putData("original_file", original.getId());
            } else if (original instanceof UserBinder) {
                req.putData("original_session", ((UserBinder) original).getBoardId());
            } else if (original instanceof Transaction) {
                req.putData("original_transaction", original.getId());
            }
        }

        if (info != null && info.hasCustomInfo() && !TextUtils.isEmpty(info.getCustomInfo())) {
            req.putData("custom_info", info.getCustomInfo());
        }
    }

    /**
     * Edits an existing comment in one of three ways: hand off to the copy sender when one is set
     * and no CopyItem is given; otherwise hand off to the preview processor when one is set and no
     * payload is given; otherwise send UPDATE_COMMENT.
     */
    @Override
    public void updateTextMessage(Feed2 feed, String text, final String rawText, final List<String> emailIds,
                                 final boolean hasUrlPreview, final String urlPreview, final CopyItem copyItem,
                                 TextMessagePayload payload, String customData, ResultCallback2<Void> callback) {
        // Either text or rich text is enough; only both empty or null is rejected.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(rawText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        Feed comment = feed.getBoardComment();
        if (messageSender != null && copyItem == null) {
            final CopyRequest copyReq = new CopyRequest();
            copyReq.setType(CopyItem.CopyItemType.TextMessage);
            // The new copy request inherits the edited comment's custom info, when the feed has a
            // comment.
            if (comment != null) {
                copyReq.setCustomInfo(comment.getCustomInfo());
            }

            // The copy runs asynchronously; this method returns right after handing off, and the
            // task receives this interactor and every argument.
            copyReq.setAsync(true);

            try {
                CopyRequest request = copyReq.build();
                messageSender.copy(binder, copyReq, new BinderMembersTask(BinderFeedsInteractor.this, request, feed, text, rawText, emailIds, hasUrlPreview, urlPreview, payload, customData, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            return;
        }
        if (urlPreviewProcessor != null && payload == null) {
            // The payload is built from the plain text, not the rich text.
            payload = new TextMessagePayload(text);
            urlPreviewProcessor.onDataReceived(payload, new BinderSyncTask(BinderFeedsInteractor.this, feed, text, rawText, emailIds, hasUrlPreview, urlPreview, copyItem, payload, customData, callback));
            return;
        }

        JsonRequest request = new JsonRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        // Per-board silent mode marks the edit as silent on the server.
        if (apiClient.isSilentMode(binder.getObjectId())) {
            request.setSilent(true);
        }

        if (comment != null) {
            request.putData("comment_id", comment.getId());
        }

        if (!TextUtils.isEmpty(text)) {
            // Both text fields are trimmed, so leading and trailing whitespace never reaches the
            // server.
            request.putData("text", text.trim());
        }

        if (!TextUtils.isEmpty(rawText)) {
            request.putData("rich_text", rawText.trim());
        }

        // The preview flag is always sent, so an edit without a preview tells the server not to
        // update it rather than leaving it unspecified.
        if (hasUrlPreview) {
            request.putData("is_update_url_preview", Boolean.TRUE);
            request.putData("url_preview", urlPreview);
        } else {
            request.putData("is_update_url_preview", Boolean.FALSE);
        }

        // set modified flag
        request.putData("is_modified", Boolean.TRUE);

        if (!TextUtils.isEmpty(customData)) {
            request.putData("custom_data", customData);
        }
        // Custom info from the CopyItem is added here inline, because this request carries no
        // original entity.
        if (copyItem != null && copyItem.hasCustomInfo() && !TextUtils.isEmpty(copyItem.getCustomInfo())) {
            request.putData("custom_info", copyItem.getCustomInfo());
        }

        Log.d(TAG, "updateTextMessage(), req={}", request);

        apiClient.sendRequest(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Passes null for original, copyItem and payload, so with a copy sender registered the message
     * always goes through the copy path.
     */
    @Override
    public void sendSimpleTextMessage(String text, String rawText, List<String> emailIds, String urlPreview, String customData,
                                      boolean isChatAiMessage, String aiAgentUserId, ResultCallback2<Feed2> callback) {
        sendTextMessage(text, rawText, emailIds, urlPreview, null, null, null, customData,
                isChatAiMessage, aiAgentUserId, callback);
    }

    /**
     * A text format of 0 means no "rich_text_format" key is sent, since createInstantComment only
     * adds it when it is positive.
     */
    @Override
    public void sendInstantComment(String text, String rawText, String urlPreview,
                                   String appBoardId, CopyItem copyItem, final ResultCallback2<Void> callback) {
        createInstantComment(text, rawText, urlPreview, appBoardId, copyItem, 0, callback);
    }

    /**
     * Creates a comment, routing through the copy sender or the preview processor exactly as
     * updateTextMessage does. On a direct send, a successful result is a new Feed2 holding only
     * the returned feed id and this board's object id, not the cached instance.
     */
    @Override
    public void sendTextMessage(String text, String rawText, List<String> emailIds, String urlPreview, EntityBase original,
                                 CopyItem copyItem, TextMessagePayload payload, String customData,
                                 boolean isChatAiMessage, String aiAgentUserId, final ResultCallback2<Feed2> callback) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(rawText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        if (messageSender != null && copyItem == null) {
            final CopyRequest copyReq = new CopyRequest();
            // Unlike the edit paths, no custom info or async flag is set on this copy request.
            copyReq.setType(CopyItem.CopyItemType.TextMessage);

            try {
                CopyRequest request = copyReq.build();
                messageSender.copy(binder, copyReq, new BinderAttachTask(BinderFeedsInteractor.this, request, text, rawText,
                        emailIds, urlPreview, original, payload, customData,
                        isChatAiMessage, aiAgentUserId, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }
        if (urlPreviewProcessor != null && payload == null) {
            payload = new TextMessagePayload(text);
            urlPreviewProcessor.onDataReceived(payload, new BinderCreateTask(BinderFeedsInteractor.this, text, rawText,
                    emailIds, urlPreview, original, copyItem, payload, customData,
                    isChatAiMessage, aiAgentUserId, callback));
            return;
        }

        JsonRequest request = new JsonRequest("CREATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        if (apiClient.isSilentMode(binder.getObjectId())) {
            request.setSilent(true);
        }

        if (!TextUtils.isEmpty(text)) {
            request.putData("text", text.trim());
        }

        if (!TextUtils.isEmpty(rawText)) {
            request.putData("rich_text", rawText.trim());
        }

        // Mentions are sent only for a non-empty list, so an empty list and null behave the same.
        if (emailIds != null && !emailIds.isEmpty()) {
            request.putData("mentioned_user_ids", emailIds);
        }

        if (!TextUtils.isEmpty(urlPreview)) {
            request.putData("url_preview", urlPreview);
        }

        if (!TextUtils.isEmpty(customData)) {
            request.putData("custom_data", customData);
        }

        // Both AI fields depend on the agent id alone; for example, isChatAiMessage true with an
        // empty agent id sends neither key.
        if (!TextUtils.isEmpty(aiAgentUserId)) {
            request.putData("is_chat_ai_message", isChatAiMessage);
            request.putData("ai_agent_user_id", aiAgentUserId);
        }

        addOriginalAndCustomInfo(request, original, copyItem);

        Log.d(TAG, "sendTextMessage(), req={}", request);

        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "sendTextMessage(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonWrapper data = response.getData();
                    Feed2 feed = null;
                    // A successful response without data yields a null feed in the callback rather
                    // than an error.
                    if (data != null) {
                        String feedId = data.getString("feed_id");
                        feed = new Feed2();
                        feed.setId(feedId);
                        feed.setObjectId(binder.getObjectId());
                    }

                    // The callback is optional here; every branch checks it for null.
                    if (callback != null) {
                        callback.onResult(feed);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Changes only a comment's URL preview; it uses the copy path like the other edits but has no
     * preview-processor step, and it sends is_modified false so the comment is not marked as
     * edited.
     */
    @Override
    public void updateUrlPreview(Feed2 feed, final String urlPreview, final CopyItem copyItem, ResultCallback2<Void> callback) {
        Feed comment = feed.getBoardComment();
        if (messageSender != null && copyItem == null) {
            final CopyRequest copyReq = new CopyRequest();
            copyReq.setType(CopyItem.CopyItemType.TextMessage);
            if (comment != null) {
                copyReq.setCustomInfo(comment.getCustomInfo());
            }

            copyReq.setAsync(true);

            try {
                CopyRequest request = copyReq.build();
                messageSender.copy(binder, copyReq, new BinderDeleteTask(BinderFeedsInteractor.this, request, feed, urlPreview, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            return;
        }

        JsonRequest request = new JsonRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        if (apiClient.isSilentMode(binder.getObjectId())) {
            request.setSilent(true);
        }

        if (comment != null) {
            request.putData("comment_id", comment.getId());
        }

        request.putData("is_update_url_preview", Boolean.TRUE);
        // The preview value is sent as given, including null.
        request.putData("url_preview", urlPreview);

        // set modified flag false
        request.putData("is_modified", Boolean.FALSE);

        if (copyItem != null && copyItem.hasCustomInfo() && !TextUtils.isEmpty(copyItem.getCustomInfo())) {
            request.putData("custom_info", copyItem.getCustomInfo());
        }

        Log.d(TAG, "updateURLPreview(), req={}", request);

        apiClient.sendRequest(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * emojis must be non-null because it is trimmed; the silent choice is a request option set by
     * the caller and does not depend on the board's silent mode.
     */
    @Override
    public void updateReactions(Feed2 feed, final String emojis, boolean silent, ResultCallback2<Void> callback) {
        JsonRequest request = new JsonRequest("FEED_SET_REACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.setItemId(feed.getId());

        request.putOption("silent", silent);
        request.putData("text", emojis.trim());

        Log.d(TAG, "updateReactions(), req={}", request);

        apiClient.sendRequest(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Uses the feed's own object id rather than the stored board, so it works for a feed from any
     * board; on success the token is read from "account_link_token".
     */
    @Override
    public void createWebappToken(Feed2 feed, final ResultCallback2<String> callback) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        JsonRequest request = new JsonRequest("BOARD_CREATE_WEBAPP_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getObjectId());
        request.setItemId(feed.getId());

        Log.d(TAG, "createWebappToken(), req={}", request);

        apiClient.send(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    String token = response.getData().getString("account_link_token");
                    if (callback != null) {
                        callback.onResult(token);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Turns the initial id list from the "data" array into cached feeds. For example, ids
     * ["a","b"] where "b" has the hidden type give a result of [a], while both are cached. A
     * non-success response passes the server's detail code and description to the callback.
     */
    private void handleFeedsRetrieved(JsonResponse response, ResultCallback2<Collection<Feed2>> callback) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed2> feeds = new ArrayList<>();
            String[] ids = response.getStringArray("data");

            Feed2 f = null;
            if (ids != null) {
                for (String id : ids) {
                    f = feedsById.get(id);
                    if (f == null) {
                        f = new Feed2();
                        f.setId(id);
                        f.setObjectId(binder.getObjectId());
                        feedsById.put(id, f);
                    }
                    if (!isHiddenFeed(f)) {
                        feeds.add(f);
                    }
                }
            }

            if (callback != null) {
                callback.onResult(feeds);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies a pushed delta. Non-success pushes or ones without data are ignored. A
     * BOARD_TOO_MANY_FEEDS event notifies the listener and stops processing, so any feed
     * operations in the same push are skipped. Otherwise operations are sorted into added, updated
     * and deleted lists.
     */
    private void handleFeedsUpdated(JsonResponse response) {
        Log.d(TAG, "handleRetrieveFeedsUpdated(),  response = {}", response);
        if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
            return;
        }

        JsonWrapper node = response.getData();
        if (node == null) {
            return;
        }

        List<JsonWrapper> events = node.getObjectList("event");
        if (events != null) {
            for (JsonWrapper n : events) {
                if (TextUtils.equals(n.getString(EVENT_NAME), "BOARD_TOO_MANY_FEEDS")) {
                    if (feedsListener != null) {
                        feedsListener.onTooManyFeeds();
                    }
                    return;
                }
            }
        }

        List<JsonWrapper> updates = node.getObjectList("feeds");
        List<Feed2> feedsAdded = null;
        List<Feed2> feedsUpdated = null;
        List<Feed2> feedsDeleted = null;

        if (updates != null) {
            for (JsonWrapper n : updates) {
                String id = n.getString("id");
                JsonWrapper event = n.getObject("event");
                String operation = n.getString("operation");
                // A known id, for example a placeholder from getBinderById, keeps its instance and
                // has the offline flags cleared on both the feed and its comment; an unknown id is
                // created and cached.
                if ("ADD".equals(operation)) {
                    Feed2 feed = feedsById.get(id);
                    if (feed == null) {
                        feed = Feed2.create(id, binder.getObjectId());
                        feedsById.put(id, feed);

                    } else {
                        // for offline comments, update flag
                        Feed cmt = feed.getBoardComment();
                        if(cmt != null) {
                            cmt.setOffline(false);
                        }
                        feed.setOffline(false);
                    }

                    if (feedsAdded == null) {
                        feedsAdded = new ArrayList<>();
                    }

                    // Hidden feeds are cached but not reported, so the added list can end up
                    // empty; the empty check below covers this.
                    if (!isHiddenFeed(feed)) {
                        feedsAdded.add(feed);
                    }
                } else if ("UPDATE".equals(operation)) {
                    Feed2 feed = feedsById.get(id);
                    if (feed == null) {
                        feed =  Feed2.create(id, binder.getObjectId());
                    }

                    if (feedsUpdated == null) {
                        feedsUpdated = new ArrayList<>();
                    }
                    feedsUpdated.add(feed);

                    // special case for file uploading event
                    if(event != null && "FILE_UPLOAD".equals(event.getString("name"))) {
                        String status = event.getString("upload_status");
                        if ("UPLOADING".equals(status)) {
                            // The progress value is narrowed from double to float.
                            float progress = (float)event.getDouble("progress");
                            // for unified file transfer progress
                            feed.setProgressStage(10);
                            feed.setProgress(progress);
                        } else if ("DONE".equals(status)) {
                            feed.setProgressStage(30);
                        } else if ("ERROR".equals(status)) {
                            feed.setProgressStage(40);
                        }
                    }
                } else if ("DELETE".equals(operation)) {
                    // Only cached ids are reported as deleted; a DELETE for an unknown id is
                    // ignored.
                    Feed2 feed = feedsById.remove(id);
                    if (feed != null) {
                        if (feedsDeleted == null) {
                            feedsDeleted = new ArrayList<>();
                        }
                        feedsDeleted.add(feed);
                    }
                }
            }
        }

        // Listener calls always run in this order: updates, then creations, then deletions.
        if (feedsListener != null) {
            if (feedsUpdated != null && !feedsUpdated.isEmpty()) {
                feedsListener.onFeedsUpdated(feedsUpdated);
            }
            if (feedsAdded != null && !feedsAdded.isEmpty()) {
                feedsListener.onFeedsCreated(feedsAdded);
            }
            if (feedsDeleted != null && !feedsDeleted.isEmpty()) {
                feedsListener.onFeedsDeleted(feedsDeleted);
            }
        }

    }

    /**
     * Only feed type 810 is treated as hidden; every other type is shown.
     */
    private static boolean isHiddenFeed(Feed2 f) {
        if (f.getFeedType() == 810) {
            return true;
        }

        return false;
    }

    /**
     * Passes null original and copyItem, so with a copy sender registered the voice message always
     * takes the copy path.
     */
    @Override
    public void sendVoiceMessageSimple(Feed2 feed, String url, long duration, String fileName, ResultCallback2<Void> callback) {
        sendVoiceMessage(feed, url, duration, fileName, null, null, callback);
    }

    /**
     * Uploads a voice comment, or hands it to the copy sender with the VoiceMessage type when one
     * is set and no CopyItem is given. The upload_id is the given feed's id; when that feed came
     * from getBinderById, this is the id cached there. Unlike the text methods, no silent-mode
     * check is made.
     */
    @Override
    public void sendVoiceMessage(Feed2 feed, String url, long duration, String fileName, EntityBase original, CopyItem copyItem, ResultCallback2<Void> callback) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }


        if (messageSender != null && copyItem == null) {
            final CopyRequest copyReq = new CopyRequest();
            copyReq.setType(CopyItem.CopyItemType.VoiceMessage);

            try {
                CopyRequest request = copyReq.build();
                messageSender.copy(binder, copyReq, new PendingAction(BinderFeedsInteractor.this, request, feed, url, duration, fileName, original, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }


        JsonRequest request = new JsonRequest("UPLOAD_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        if (!TextUtils.isEmpty(fileName)) {
            request.putData("text", fileName);
        }

        request.putData("path", url);
        request.putData("duration", duration);
        request.putData("upload_id", feed.getId());

        addOriginalAndCustomInfo(request, original, copyItem);

        Log.d(TAG, "sendVoiceMessage(), req={}", request);

        apiClient.send(request, ResponseCallbacksKt.nullHandler(callback));

    }

    @Override
    public void deleteUrlPreview(Feed comment, ResultCallback2<Void> callback) {

        // Clearing a preview reuses UPDATE_COMMENT with a delete flag, not a separate message
        // type.
        JsonRequest request = new JsonRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        if (apiClient.isSilentMode(binder.getObjectId())) {
            request.setSilent(true);
        }

        // A null comment is accepted; the request is then sent without a comment id.
        if (comment != null) {
            request.putData("comment_id", comment.getId());
        }

        request.putData("is_delete_url_preview", Boolean.TRUE);

        Log.d(TAG, "deleteURLPreview(), req={}", request);

        apiClient.sendRequest(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Does nothing when the feed has no file; otherwise a new file-folder service bound to this
     * board deletes that single file.
     */
    @Override
    public void deleteFeedFile(Feed2 feed, ResultCallback2<Void> callback) {
        File2 file = feed.getFile();
        if(file != null) {
            BinderFileFolderService service = new BinderFileFolderInteractorImpl();
            service.subscribe(binder, null, null);
            service.deleteFile(file, callback);
        }
    }

    @Override
    public void setFavorite(Feed2 feed, boolean isFavorite, ResultCallback2<Void> callback) {
        // Adding and removing a favorite share one method and differ only in the message type.
        String msgType = isFavorite ? "FEED_SET_FAVORITE" : "FEED_REMOVE_FAVORITE";
        JsonRequest request = new JsonRequest(msgType);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getObjectId());
        request.setItemId(feed.getId());

        Log.d(TAG, "setFavorite(), req={}", request);

        apiClient.send(request, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void setFeedStatus(Feed2 feed, int status, ResultCallback2<Void> callback) {
        // The status integer is forwarded unchanged; no range is checked here.
        JsonRequest request = new JsonRequest("FEED_SET_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getObjectId());
        request.setItemId(feed.getId());
        request.putData("status", status);

        Log.d(TAG, "setFeedStatus(), req={}", request);

        apiClient.send(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * A null feed or target board is logged and the method returns without sending. The
     * destination folder and new file name are optional and left out when absent or empty.
     */
    @Override
    public void copyFeedResource(Feed2 feed, UserBinder user, Folder folder, String newFileName, ResultCallback2<Void> callback) {
        if (feed == null || user == null) {
            Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.putData("feed_id", feed.getId());
        request.putData("to_board_id", user.getBoardId());

        if (folder != null) {
            request.putData("to_folder_id", folder.getId());
        }

        if (!TextUtils.isEmpty(newFileName)) {
            request.putData("new_file_name", newFileName);
        }

        Log.d(TAG, "copyFeedResource(), req={}", request);

        apiClient.send(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Each null paging argument is omitted from the request. The callback is called without a null
     * check, so it must be non-null. Results go through parseFeedsResponse and share the
     * board-feed cache.
     */
    @Override
    public void getFeedsByPagination(Long startFeed, Integer prevCount, Integer nextCount, final ResultCallback2<Collection<Feed2>> callback) {

        JsonRequest request = new JsonRequest("GET_FEEDS_BY_PAGINATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        if (startFeed != null) {
            request.putData("start_feed", startFeed);
        }

        if (prevCount != null) {
            request.putData("prev_count", prevCount);
        }

        if (nextCount != null) {
            request.putData("next_count", nextCount);
        }

        apiClient.send(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    callback.onResult(parseFeedsResponse(response, binder.getObjectId()));
                } else {
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Unlike the other sends, the board id goes in the "to_board_id" data field and no object id
     * is set; on the copy path, appBoardId becomes the copy request's custom info.
     */
    @Override
    public void createInstantComment(String text, String rawText, String urlPreview, String appBoardId,
                                     CopyItem copyItem, int textFormat, final ResultCallback2<Void> callback) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(rawText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        if (messageSender != null && copyItem == null) {
            final CopyRequest copyReq = new CopyRequest();
            copyReq.setType(CopyItem.CopyItemType.TextMessage);
            copyReq.setCustomInfo(appBoardId);

            try {
                CopyRequest request = copyReq.build();
                messageSender.copy(binder, copyReq, new BinderUpdateTask(BinderFeedsInteractor.this, request, text, rawText, urlPreview, appBoardId, textFormat, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            return;
        }

        JsonRequest request = new JsonRequest("CREATE_INSTANT_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("to_board_id", binder.getObjectId());

        if (apiClient.isSilentMode(binder.getObjectId())) {
            request.setSilent(true);
        }

        if (!TextUtils.isEmpty(text)) {
            request.putData("text", text.trim());
        }

        if (!TextUtils.isEmpty(rawText)) {
            request.putData("rich_text", rawText.trim());
        }

        if (!TextUtils.isEmpty(urlPreview)) {
            request.putData("url_preview", urlPreview);
        }

        if (copyItem != null && copyItem.hasCustomInfo() && !TextUtils.isEmpty(copyItem.getCustomInfo())) {
            request.putData("custom_info", copyItem.getCustomInfo());
        }

        // Zero or negative formats are treated as unset and omitted.
        if (textFormat > 0) {
            request.putData("rich_text_format", textFormat);
        }

        apiClient.sendRequest(request, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Delegates with -1 for both the start and due times.
     */
    @Override
    public void createTodo(String title, String description, List<String> emailIds, ResultCallback2<Task2> callback) {
        createTodoWithDates(title, description, emailIds, -1, -1, callback);
    }

    /**
     * Starts the delegate-feed subscription using the same id-first registration as
     * subscribeAllFeeds, replacing any earlier one; it asks for the "delegate_feeds" property
     * through RETRIEVE_LIST.
     */
    @Override
    public void subscribePendingInvites(final ResultCallback2<Collection<Feed2>> callback) {
        cancelPendingInvitesRequest();

        delegateFeedsRequestId = UUID.randomUUID().toString();
        apiClient.subscribe(delegateFeedsRequestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(final JsonResponse response, String requestId) {
                handleDelegateFeedsRetrieved(response, callback);
            }

            @Override
            public void onResponse(final JsonResponse response, String requestId) {
                handleDelegateFeedsUpdated(response);
            }
        });

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(delegateFeedsRequestId);
        request.setSubscribe(true);
        request.setObjectId(binder.getObjectId());
        request.putData("property", "delegate_feeds");
        Log.d(TAG, "subscribePendingInvites(), request={}", request);

        apiClient.sendLongRequest(request);
    }

    /**
     * Does nothing when no delegate-feed subscription is active.
     */
    private void cancelPendingInvitesRequest() {
        if(!TextUtils.isEmpty(delegateFeedsRequestId)) {
            apiClient.unsubscribe(delegateFeedsRequestId);
            delegateFeedsRequestId = null;
        }
    }

    /**
     * Merges delegate-feed pushes into delegateFeedsById. It differs from the board handler: there
     * is no hidden-feed filter and no event check, and UPDATE for an unknown id is ignored.
     * Results go to the same FeedListener, so listeners cannot tell the two sources apart.
     */
    private void handleDelegateFeedsUpdated(JsonResponse response) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper node = response.getData();
            if (node == null) {
                return;
            }

            List<JsonWrapper> feeds = node.getObjectList("delegate_feeds");
            List<Feed2> feedsAdded = null;
            List<Feed2> feedsDeleted = null;
            List<Feed2> feedsUpdated = null;
            if (feeds != null) {
                for (JsonWrapper n : feeds) {
                    String id = n.getString("id");
                    String operation = n.getString("operation");
                    if ("ADD".equals(operation)) {
                        Feed2 feed = delegateFeedsById.get(id);
                        if (feed == null) {
                            feed = Feed2.create(id, binder.getObjectId());
                            delegateFeedsById.put(id, feed);
                        }

                        if (feedsAdded == null) {
                            feedsAdded = new ArrayList<>();
                        }
                        feedsAdded.add(feed);
                    } else if ("UPDATE".equals(operation)) {
                        Feed2 feed = delegateFeedsById.get(id);
                        if (feed != null) {
                            if (feedsUpdated == null) {
                                feedsUpdated = new ArrayList<>();
                            }
                            feedsUpdated.add(feed);
                        }
                    } else if ("DELETE".equals(operation)) {
                        Feed2 feed = delegateFeedsById.remove(id);
                        if (feed != null) {
                            if (feedsDeleted == null) {
                                feedsDeleted = new ArrayList<>();
                            }
                            feedsDeleted.add(feed);
                        }
                    }
                }
            }

            // Same notification order as the board handler: updates, creations, deletions.
            if (feedsListener != null) {
                if (feedsUpdated != null && !feedsUpdated.isEmpty()) {
                    feedsListener.onFeedsUpdated(feedsUpdated);
                }
                if (feedsAdded != null && !feedsAdded.isEmpty()) {
                    feedsListener.onFeedsCreated(feedsAdded);
                }
                if (feedsDeleted != null && !feedsDeleted.isEmpty()) {
                    feedsListener.onFeedsDeleted(feedsDeleted);
                }
            }

        }
    }

    /**
     * Builds the initial delegate list from "delegate_feeds". A success with no data is reported
     * as an error with the response's codes. A success whose data lacks the list yields an empty
     * collection.
     */
    private void handleDelegateFeedsRetrieved(JsonResponse response, ResultCallback2<Collection<Feed2>> callback) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed2> feeds = new ArrayList<>();
            JsonWrapper node = response.getData();
            if (node != null) {
                List<JsonWrapper> nodes = node.getObjectList("delegate_feeds");
                if (nodes != null) {
                    for (JsonWrapper n : nodes) {
                        String id = n.getString("id");
                        Feed2 feed = delegateFeedsById.get(id);
                        if (feed == null) {
                            feed = Feed2.create(id, binder.getObjectId());
                            delegateFeedsById.put(id, feed);
                        }
                        feeds.add(feed);
                    }
                }

                if (callback != null) {
                    callback.onResult(feeds);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Unsubscribes pendingInvitesRequestId and clears it; cleanup calls this alongside the other
     * two cancels.
     */
    private void cancelPendingRequest() {
        if (!TextUtils.isEmpty(pendingInvitesRequestId)) {
            apiClient.unsubscribe(pendingInvitesRequestId);
            pendingInvitesRequestId = null;
        }
    }
}

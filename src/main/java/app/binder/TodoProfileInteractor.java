/*
 * Drives one to-do item against a remote service: loadBoardDetails stores the Task2 and a
 * CollaborationCallback, and the request methods then build a JsonRequest that names the to-do
 * (usually by its object id and item id) and send it through the ApiClient taken from
 * TracerManager. Three long-lived subscriptions (to-do events, activities, references) are
 * registered under generated ids kept in fields. Their pushed changes are matched against id-keyed
 * caches and forwarded to the callback, and release cancels them. Most update methods share a
 * notify rule: with notify true the result is reported once the request is sent; otherwise it is
 * reported after a successful response. Failures go to onError. Every request method reads the
 * stored to-do, so loadBoardDetails must run first.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.Task2;
import app.model.Board;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.OrgActor;
import app.model.TodoEntity;
import app.model.User;
import app.model.UserBinder;
import app.model.WorkflowStep;

import app.update.TracerManager;
import app.update.DataListener;
import app.update.DueConfig;

import app.events2.Notice;

import app.util2.CoreFileUtils;

import flow.FlowStepTemplate;
import flow.TextMessagePayload;

import app.copy.CopyManager;

import app.copy.CopyItem;
import app.copy.CopyRequest;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import api.Remote.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.update.ResponseCallbacksKt;

/**
 * One instance serves one to-do at a time. loadBoardDetails replaces the target and listener, and
 * the subscription id fields record which long-lived requests this instance registered so that
 * release can cancel them.
 */
public class TodoProfileInteractor implements CollaborationInteractor {
    /**
     * Target of nearly every request: its object id and item id fill the request headers. It stays
     * null until loadBoardDetails, so any request method called earlier fails on dereference.
     */
    private Task2 todo;
    /**
     * Captured once in the constructor and shared by all requests and subscriptions here.
     * renameBoard and createComment fetch the tracer from TracerManager again instead of using
     * this field.
     */
    private ApiClient requester;
    /**
     * When set and no CopyItem is supplied, createComment and updateComment first hand the message
     * to this manager's copy step instead of sending directly. release clears it.
     */
    private CopyManager context;
    /**
     * Read by createComment and updateComment. When non-null and no TextMessagePayload is given,
     * the message text is wrapped in a payload and passed to onDataReceived instead of being sent
     * directly.
     */
    private DataListener<TextMessagePayload> uploader;
    /**
     * Receives to-do events and the diffed activity and reference updates. Every handler checks it
     * for null before calling it, so a null listener silently drops pushes.
     */
    private CollaborationCallback listener;

    /**
     * Subscription id for to-do events. subscribeTodo reuses it so the listener is registered only
     * once, and unsubscribeTodo resets it to null so the next subscribe registers afresh.
     */
    private String todoSubscriptionId;
    /**
     * Set by fetchMembers and cleared by unsubscribeReferences; a new fetch cancels the previous
     * subscription first.
     */
    private String referencesSubscriptionId;
    /**
     * Cache of references keyed by id, shared by the initial list and pushed updates. An ADD or a
     * list entry for a known id returns the same object instead of a new one, and DELETE removes
     * the entry.
     */
    private Map<String, BinderReference> references = new HashMap<>();
    /**
     * Unregistered and reset to null by unsubscribeComments during release whenever it holds an
     * id.
     */
    private String commentsSubscriptionId;
    private Map<String, Feed> comments = new HashMap<>();

    /**
     * Set by fetchAllBoards and cleared by unsubscribeActivities, so at most one activities
     * subscription is tracked at a time.
     */
    private String activitiesSubscriptionId;
    /**
     * Activity objects keyed by id, filled by the initial list and the ADD updates. UPDATE only
     * reports entries already present, and DELETE removes them.
     */
    private Map<String, Feed2> activities = new HashMap<>();

    /**
     * Only the ApiClient is fixed here. The to-do, listener and managers arrive later through
     * loadBoardDetails, setListener and the other setters.
     */
    public TodoProfileInteractor() {
        requester = TracerManager.getTracer();
    }

    /**
     * Builds a Board carrying only the to-do's object id, used as the destination passed to
     * CopyManager.copy in the comment paths.
     */
    private  Board newBoardRef() {
        return new Board(todo.getObjectId());
    }



    /**
     * Sends UPDATE_TODO with both editor type values. The response goes to
     * ResponseCallbacksKt.nullHandler wrapping the caller's callback, so no result handling
     * happens in this class.
     */
    public void updateEditorType(int editableEditorType, int completableEditorType, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        // Each one-shot request gets a fresh random id. Subscription requests instead use their
        // stored subscription id as the request id.
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("editable_editor_type", editableEditorType);
        req.putData("completable_editor_type", completableEditorType);
        Log.d("TodoProfileInteractor", "updateEditorType: req={}", req);
        requester.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void loadBoardDetails(Task2 board, CollaborationCallback listener) {
        // Both fields are stored even when null, so a later call with nulls clears the previous
        // target and listener.
        this.todo = board;
        this.listener = listener;

        // Subscribing needs both values: the request reads the to-do, and the events are only
        // useful with a listener to receive them.
        if (board != null && listener != null) {
            subscribeTodo();
        }
    }

    /**
     * Registers the event listener under a generated id on the first call only, then sends
     * SUBSCRIBE_BOARD_TODO with that id as request id. Calling it again resends the subscription
     * under the same id without registering a second listener.
     */
    private void subscribeTodo() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_TODO");
        String subId;
        // An empty or null id means no listener is registered yet. This is true on the first call
        // and after unsubscribeTodo.
        if (TextUtils.isEmpty(todoSubscriptionId)) {
            subId = UUID.randomUUID().toString();
            todoSubscriptionId = subId;
            requester.registerSubscribeListener(subId, new ApiClient.SubscriptionListener() {

                @Override
                public void onRequestSent(JsonResponse resp, String subId) {
                }

                @Override
                public void onResponse(JsonResponse resp, String subId) {
                    // Pushed messages on this subscription are translated into listener calls by
                    // handleTodoUpdate2. The onRequestSent hook above does nothing, so the first
                    // reply is not reported.
                    handleTodoUpdate2(resp);
                }
            });
        }

        // Reads back the stored id so that both the first call and later calls send the same
        // subscription id.
        subId = todoSubscriptionId;
        req.setRequestId(subId);
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // Marks the request as long-lived. It goes through sendSubscribeRequest rather than
        // sendRequest, and no per-request callback is attached.
        req.setSubscribe(true);

        Log.d("TodoProfileInteractor", "subscribe(), req={}", req);
        requester.sendSubscribeRequest(req);
    }


    /**
     * Does nothing unless a to-do subscription is recorded. Otherwise it tells the server with a
     * separate one-shot request under a new id and no callback, then drops the local listener.
     */
    private void unsubscribeTodo() {
        if (!TextUtils.isEmpty(todoSubscriptionId)) {
            // UNSUBSCRIBE
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_TODO");
            String reqId = UUID.randomUUID().toString();
            req.setRequestId(reqId);
            req.setItemId(todo.getId());
            req.setObjectId(todo.getObjectId());

            Log.d("TodoProfileInteractor", "unsubscribe(), req={}", req);
            requester.sendRequest(req, null);

            // REMOVE the subscription
            requester.unregisterLongRequest(todoSubscriptionId);
            // Clearing the id lets a later subscribeTodo register a new listener instead of
            // reusing a dead one.
            todoSubscriptionId = null;
        }
    }

    /**
     * Only unregisters locally. Unlike unsubscribeTodo, no server message is sent.
     */
    private void unsubscribeComments() {
        if (!TextUtils.isEmpty(commentsSubscriptionId)) {
            requester.unregisterLongRequest(commentsSubscriptionId);
            commentsSubscriptionId = null;
        }
    }

    private void handleTodoUpdate2(JsonResponse resp) {
        if (resp == null) {
            Log.w("TodoProfileInteractor", "handleTodoUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            if (data == null) {
                return;
            }

            // A missing or non-list "event" field yields null here, and then nothing is
            // dispatched.
            List<JsonWrapper> events = data.getObjectList("event");
            if (events != null) {
                for (JsonWrapper event : events) {
                    String name = event.getString("name");
                    if ("TODO_UPDATED".equals(name)) {
                        if (listener != null) {
                            listener.onRefreshed();
                        }
                    } else if ("TODO_DELETED".equals(name)) {
                        if (listener != null) {
                            listener.onReset();
                        }
                    } else if ("TODO_REMINDER_UPDATED".equals(name)) {
                        if (listener != null) {
                            listener.onDisconnected();
                        }
                    }
                }
            }

        }
    }

    /**
     * Sets due_time to dueDate, and the supress_feed option carries silent. With notify true,
     * onResult fires as soon as sendRequest reports the request sent, and the response handler
     * later only reports failures. With notify false, success is reported from the response.
     */
    @Override
    public void updateBoardState(final long dueDate,
                                  final boolean silent,
                                  final boolean notify,
                                  final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("due_time", dueDate);
        req.putOption("supress_feed", silent);

        Log.d("TodoProfileInteractor", "setDueDate(), req={}", req);
        // The result is only reported early when isSent is true. If sending is refused, no
        // immediate onResult is issued from here.
        if (requester.sendRequest(req, (final JsonResponse result1, final String requestId) -> handleDueDateResponse(callback, notify, result1, requestId)).isSent()) {
            if (notify && callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Completes the notify rule. On success it calls onResult only when notify was false, because
     * with notify true the caller was already told at send time. Any failure status reaches
     * onError with the server's detail code and description. The response is read without a null
     * check.
     */
    private static void handleDueDateResponse(final ResultCallback2<Void> callback,
                                              final boolean notify,
                                              final JsonResponse response,
                                              final String requestId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (!notify && callback != null) {
                callback.onResult(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Builds a partial UPDATE_TODO. Only the arguments that are non-null are added, so passing
     * null for both sends just the ids and supress_feed. From dueConfig only due_in_timeframe is
     * sent. The notify rule matches updateBoardState.
     */
    @Override
    public void updateBoardPermission(final DueConfig dueConfig,
                                 final Boolean excludeWeekends,
                                 final boolean silent,
                                 final boolean notify,
                                 final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // A null DueConfig leaves the due timeframe unchanged on the server by omitting the key
        // rather than sending null.
        if (dueConfig != null) {
            Log.d("TodoProfileInteractor", "updateDueConfig: due config changed");
            req.putData("due_in_timeframe", dueConfig.getDueInTimeframe());
        }
        // Boolean rather than boolean so that null can mean "leave exclude_weekends as it is".
        if (excludeWeekends != null) {
            Log.d("TodoProfileInteractor", "updateDueConfig: exclude weekends option changed");
            req.putData("exclude_weekends", excludeWeekends);
        }
        req.putOption("supress_feed", silent);

        Log.d("TodoProfileInteractor", "updateDueConfig(), req={}", req);
        if (requester.sendRequest(req, (final JsonResponse response, final String requestId1) ->
                handleDueConfigResponse(callback, notify, response, requestId1)).isSent()) {
            if (notify && callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Same rule as handleDueDateResponse: success reports a result only when notify is false, and
     * failure always reaches onError if a callback exists.
     */
    private static void handleDueConfigResponse(final ResultCallback2<Void> callback,
                                                final boolean notify,
                                                final JsonResponse response,
                                                final String requestId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (!notify && callback != null) {
                callback.onResult(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Copies the to-do into destBinder with no assignee and without carrying over due or reminder
     * times.
     */
    public void copyTo(Board destBinder, ResultCallback2<Task2> callback) {
        copyTodoTo2(destBinder.getObjectId(), "", "", false, callback);
    }

    private void copyTodoTo2(String destTeamId, String destUserId, String destBoardId,
                             boolean keepData, ResultCallback2<Task2> callback) {
        Log.d("TodoProfileInteractor", "copyTodoTo: binderId={}, withExtraData={}", destTeamId, keepData);

        JsonRequest req = new JsonRequest("BOARD_COPY_TODO");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.setObjectId(todo.getObjectId());
        req.putData("todo_id", todo.getId());
        req.putData("to_board_id", destTeamId);
        if (keepData) {
            // Zero counts as "no due time", so it is left out rather than copied as zero.
            if (todo.getTimestamp() != 0) {
                req.putData("due_time", todo.getTimestamp());
            }
            if (todo.getMyReminderTime() != 0) {
                req.putData("reminder_time", todo.getMyReminderTime());
            }
            req.putOption("supress_user_activity", Boolean.TRUE);
        }
        if (!TextUtils.isEmpty(destUserId)) {
            req.putData("assignee_user_id", destUserId);
        }
        if (!TextUtils.isEmpty(destBoardId)) {
            req.putData("assignee_team_id", destBoardId);
        }

        Log.d("TodoProfileInteractor", "copyTodoTo(), req={}", req);
        // destTeamId is captured here so the result can be labelled with the destination board,
        // which the response itself does not carry.
        requester.sendRequest(req, (resp, reqId1) -> {
            handleCopyResponse(callback, destTeamId, resp, reqId1);
        });
    }

    private static void handleCopyResponse(final ResultCallback2<Task2> callback,
                                           final String binderId,
                                           final JsonResponse resp,
                                           final String reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            if (callback != null) {
                String todoId = data.getString("todo_id");
                if (!TextUtils.isEmpty(todoId)) {
                    Task2 _todo = new Task2();
                    _todo.setObjectId(binderId);
                    _todo.setId(todoId);
                    callback.onResult(_todo);
                } else {
                    callback.onResult(null);
                }
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    @Override
    public void markAsRead(long timestamp, boolean notify, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("TODO_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("reminder_time", timestamp);

        Log.d("TodoProfileInteractor", "setReminderMe(), req={}", req);
        if (requester.sendRequest(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(JsonResponse result1, String commandId) {
                if (result1.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError(result1.getErrorDetailCode(), result1.getErrorDescription());
                    }
                } else {
                    if (!notify && callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        }).isSent()) {
            if (notify && callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Marks the to-do complete by sending UPDATE_TODO with is_complete true and detail_status 50.
     * handleMarkCompletedResponse handles the reply.
     */
    @Override
    public void syncBoards(ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("is_complete", Boolean.TRUE);
        req.putData("detail_status", 50);

        Log.d("TodoProfileInteractor", "markAsCompleted: req={}", req);
        requester.sendRequest(req, (resp, reqId) -> {
            handleMarkCompletedResponse(callback, resp, reqId);
        });
    }

    private void handleMarkCompletedResponse(ResultCallback2 callback,
                                             JsonResponse resp,
                                             String reqId) {
        Log.d("TodoProfileInteractor", "markAsCompleted: resp={}", resp);
        if (resp.isSuccess()) {
            // post an update event
            org.greenrobot.eventbus.EventBus.getDefault().post(Notice.createWithExtra(todo.getObjectId(),
                    514,
                    todo.getSequence()));

            if (callback != null) {
                callback.onResult(null);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Sets is_complete to the given flag. On success the callback runs first, and then a Notice is
     * posted with code 514 when the flag is true or 513 when false. This order is the reverse of
     * handleMarkCompletedResponse.
     */
    @Override
    public void setSubscribed(boolean subscribed, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("is_complete", subscribed);

        Log.d("TodoProfileInteractor", "markCompleted: req={}", req);
        requester.sendRequest(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    // CALL BACK
                    if (callback != null) {
                        callback.onResult(null);
                    }

                    // post an update event
                    org.greenrobot.eventbus.EventBus.getDefault().post(Notice.createWithExtra(todo.getObjectId(),
                            subscribed ? 514 : 513,
                            todo.getSequence()));

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void leaveBoard(long timestamp, ResultCallback2<Void> callback) {
        // Reuses updateBoardState with silent false and notify true, so the timestamp becomes the
        // due_time and the callback succeeds as soon as the request is sent.
        updateBoardState(timestamp, false, true, callback);
    }

    /**
     * Sends is_favorite set to enabled under the shared notify rule. Unlike its neighbours, it
     * writes no debug log of the request.
     */
    @Override
    public void setNotificationEnabled(boolean enabled, boolean notify, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("is_favorite", enabled);

        if (requester.sendRequest(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                    }
                } else {
                    if (!notify && callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        }).isSent()) {
            if (notify && callback != null) {
                callback.onResult(null);
            }
        }
    }

    @Override
    public void refreshBoards(final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.putData("todo_id", todo.getId());

        Log.d("TodoProfileInteractor", "deleteTodo(), req={}", req);
        requester.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void setListener(CopyManager context) {
        this.context = context;
    }

    @Override
    public void registerObserver(DataListener<TextMessagePayload> uploader) {
    }

    @Override
    public void release() {
        unsubscribeComments();
        unsubscribeActivities();
        unsubscribeReferences();
        unsubscribeTodo();

        context = null;
    }

    /**
     * Rejects null or empty names before building anything, so no request is sent for them. The
     * supress_feed option carries the notify argument. onResult fires when the request is sent,
     * whatever the server later answers, and the response handler only reports failures.
     */
    public void updateName(String name, boolean notify, final ResultCallback2<Void> callback) {
        if (TextUtils.isEmpty(name)) { // NULL is NOT allowed
            throw new IllegalArgumentException("<name> must not be empty!");
        }

        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("name", name);
        req.putOption("supress_feed", notify);

        if (requester.sendRequest(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        }).isSent()) {
            if (callback != null) {
                callback.onResult(null);
            }
        }

    }

    @Override
    public void createBoard(final Board board,
                            final String destUserId,
                            final String destBoardId,
                            final boolean keepData,
                            final ResultCallback2<Task2> callback) {
        // Copies the to-do into board, optionally to a new user or team assignee and with due and
        // reminder times when keepData is true.
        copyTodoTo2(board.getObjectId(), destUserId, destBoardId, keepData, callback);
    }

    @Override
    public void fetchBoard(UserBinder todoRef, ResultCallback2<Task2> callback) {
        // A null reference returns without calling the callback, so callers waiting on it get no
        // answer.
        if (todoRef == null) {
            return;
        }
        // Copies into the board named by the reference's board id, with no assignee and no extra
        // data.
        copyTodoTo2(todoRef.getBoardId(), "", "", false, callback);
    }

    /**
     * Takes one of three paths. If a CopyManager is set and no CopyItem is given, the message goes
     * through CopyManager.copy with a BinderRenameTask holding every argument. If it is a text
     * message, an uploader exists and no payload is given, it goes to onDataReceived with a
     * BinderInviteTask. Otherwise it sends CREATE_TODO_COMMENT, or UPLOAD_TODO_COMMENT when a
     * media file is given.
     */
    @Override
    public void createComment(final String message, final String html,
                              final List<String> mentionedUserIds,
                              final String mediaFile, final long duration,
                              final CopyItem data, final TextMessagePayload text,
                              final ResultCallback2<Feed> callback) {
        // A non-empty mediaFile makes the comment a voice message. That choice sets the
        // CopyRequest type, skips the uploader path and picks the upload command.
        boolean isVoiceMessage = !TextUtils.isEmpty(mediaFile);

        if (context != null && data == null) {
            CopyRequest chatData = new CopyRequest();
            chatData.setType(isVoiceMessage ? CopyItem.CopyItemType.VoiceMessage : CopyItem.CopyItemType.TextMessage);
            try {
                CopyRequest payload = chatData.build();
                context.copy(newBoardRef(), chatData,
                        new BinderRenameTask(this, payload, message, html, mentionedUserIds, mediaFile, duration, text, callback));
            } catch (Exception e) {
                Log.w("TodoProfileInteractor", "", e);
            }
            return;
        }

        // Voice messages never take the uploader path; they go straight to the upload request
        // below.
        if (!isVoiceMessage && uploader != null && text == null) {
            final TextMessagePayload chatData = new TextMessagePayload(message);
            uploader.onDataReceived(chatData, new BinderInviteTask(this, message, html, mentionedUserIds, mediaFile, duration, data, chatData, callback));
            return;
        }

        JsonRequest req = new JsonRequest(
                isVoiceMessage ? "UPLOAD_TODO_COMMENT" : "CREATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());

        // A voice comment uploads a copy of the media file placed in the tracer's cache path, and
        // sends that copy's absolute path and the duration. With neither media nor text, it
        // throws. This check is only reached after the earlier paths, so empty input given to the
        // CopyManager path does not throw.
        if (!TextUtils.isEmpty(mediaFile)) {
            req.putData("path", CoreFileUtils.copyFileToDirectory(mediaFile,
                    TracerManager.getTracer().getCachePath()).getAbsolutePath());
            req.putData("duration", duration);
        } else if (!TextUtils.isEmpty(message)) {
            // text message
        } else {
            throw new IllegalArgumentException(
                    "createComment(), <text> must not be empty!");
        }

        // A voice message may also carry text, and then both are sent.
        if (!TextUtils.isEmpty(message)) {
            req.putData("text", message);
        }
        if (!TextUtils.isEmpty(html)) {
            // Rich text is trimmed, but the plain text is sent as given.
            req.putData("rich_text", html.trim());
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.putData("mentioned_user_ids", mentionedUserIds);
        }
        // Custom info is only copied when the CopyItem both reports having it and holds a
        // non-empty value.
        if (data != null && data.hasCustomInfo() && !TextUtils.isEmpty(data.getCustomInfo())) {
            req.putData("custom_info", data.getCustomInfo());
        }

        Log.d("TodoProfileInteractor", "createComment: req={}", req);
        requester.sendRequest(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // On success, builds a Feed holding the new item_id and the to-do's object id. If
                // the response has no data, the callback receives null.
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonWrapper data = resp.getData();
                    Feed comment = null;
                    if (data != null) {
                        String commentId = data.getString("item_id");
                        comment = new Feed();
                        comment.setId(commentId);
                        comment.setObjectId(todo.getObjectId());
                    }

                    if (callback != null) {
                        callback.onResult(comment);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void renameBoard(String newUserId, String newBoardId, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());

        JSONArray items = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("item_id", todo.getId());
            items.put(jsonObject);
        } catch (JSONException e) {
            Log.w("TodoProfileInteractor", "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }

        // The current assignee decides the source key: org-type groups send from_team with the
        // group id, others send from_user with the user id. With no assignee, neither key is sent.
        BoardUserGroup assignee = todo.getAssignee();
        if (assignee != null) {
             if (assignee.isOrgType()) {
                 // assigned to Team
                 req.putData("from_team", assignee.getGroupId());
             } else {
                 // assigned to User
                 req.putData("from_user", assignee.getUserId());
             }
        }
        if (!TextUtils.isEmpty(newUserId)) {
            req.putData("to_user", newUserId);
        }
        if (!TextUtils.isEmpty(newBoardId)) {
            req.putData("to_team", newBoardId);
        }
        req.putData("todos", items);

        Log.d("TodoProfileInteractor", "setAssignee(), req={}", req);
        // Sent through a freshly fetched tracer rather than the requester field. The reply goes to
        // nullHandler.
        TracerManager.getTracer().sendRequest(req,
                ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void fetchAllBoards(final ResultCallback2<List<Feed2>> callback) {
        unsubscribeActivities();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        String subId =  UUID.randomUUID().toString();
        activitiesSubscriptionId = subId;
        // The listener is registered before the request is sent, so the reply can be delivered to
        // it.
        requester.registerSubscribeListener(subId, new ApiClient.SubscriptionListener() {

            @Override
            public void onRequestSent(JsonResponse resp, String subId) {
                handleActivitiesResponse3(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String subId) {
                handleActivitiesUpdate3(resp);
            }
        });

        req.setRequestId(subId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.putData("property", "todo_activities");

        Log.d("TodoProfileInteractor", "subscribeActivities(), req={}", req);
        requester.sendSubscribeRequest(req);
    }

    @Override
    public void deleteBoard(Feed comment, final ResultCallback2<Void> callback) {
        // Deletes one comment of this to-do. The comment must be non-null because its id is read
        // at once.
        JsonRequest req = new JsonRequest("DELETE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("comment_id", comment.getId());

        Log.d("TodoProfileInteractor", "deleteComment: req={}", req);
        requester.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Null comments and empty messages are logged and dropped without calling the callback.
     * Otherwise it follows createComment's order: CopyManager first (the CopyRequest carries the
     * comment's custom info and is marked visible), then the uploader, then UPDATE_TODO_COMMENT.
     * Here the item id is the comment id and is_modified is true.
     */
    @Override
    public void updateComment(Feed comment,
                              final String message,
                              final String html,
                              final List<String> mentionedUserIds,
                              final CopyItem data,
                              final TextMessagePayload text,
                              final ResultCallback2<Void> callback) {
        if (comment == null) {
            Log.w("TodoProfileInteractor", "<comment> cannot be null!");
            return;
        }

        if (TextUtils.isEmpty(message)) {
            Log.w("TodoProfileInteractor", "<text> cannot be empty!");
            return;
        }

        if (context != null && data == null) {
            CopyRequest chatData = new CopyRequest();
            chatData.setType(CopyItem.CopyItemType.TextMessage);
            chatData.setCustomInfo(comment.getCustomInfo());
            chatData.setVisible(true);
            try {
                CopyRequest payload = chatData.build();
                context.copy(newBoardRef(), chatData,
                        new CreateBinderTask(this, payload, comment, message, html, mentionedUserIds, text, callback));
            } catch (Exception e) {
                Log.w("TodoProfileInteractor", "", e);
            }
            return;
        }

        // Unlike createComment, there is no voice check here, so any text update goes through the
        // uploader when one exists and no payload is given.
        if (uploader != null && text == null) {
            final TextMessagePayload chatData = new TextMessagePayload(message);
            uploader.onDataReceived(chatData, new BinderFeedTask(this, comment, message, html, mentionedUserIds, data, chatData, callback));
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // The comment's own id is the item id here, whereas createComment and deleteBoard use the
        // to-do id.
        req.setItemId(comment.getId());
        req.setObjectId(todo.getObjectId());

        req.putData("text", message);
        if (!TextUtils.isEmpty(html)) {
            req.putData("rich_text", html.trim());
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.putData("mentioned_user_ids", mentionedUserIds);
        }
        req.putData("is_modified", Boolean.TRUE);

        if (data != null && data.hasCustomInfo() && !TextUtils.isEmpty(data.getCustomInfo())) {
            req.putData("custom_info", data.getCustomInfo());
        }

        Log.d("TodoProfileInteractor", "updateComment(), req={}", req);
        requester.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void addMembers(List<EntityBase> boards, boolean notify, ResultCallback2<Void> callback) {
        if (boards == null || boards.isEmpty()) {
            Log.w("TodoProfileInteractor", "createReferences(), no pages or files!");
            return;
        }

        List<String> pages = new ArrayList<>();
        List<String> files = new ArrayList<>();
        for (EntityBase item : boards) {
            if (File2.class.isInstance(item)) {
                String fid = item.getId();
                files.add(fid);
            } else if (BinderPage.class.isInstance(item)) {
                String pid = item.getId();
                pages.add(pid);
            }
        }

        JsonRequest req = new JsonRequest("TODO_CREATE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // Empty groups are left out. If no item was a file or a page, the request still goes out
        // with neither key.
        if (!files.isEmpty()) {
            req.putData("files", files);
        }
        if (!pages.isEmpty()) {
            req.putData("pages", pages);
        }
        req.putOption("supress_feed", notify);

        Log.d("TodoProfileInteractor", "createReferences: req={}", req);
        requester.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Turns the first reply into the callback's list, in server order. Each id is looked up in the
     * activities cache, and a Feed2 is created and cached only when missing, so later pushes refer
     * to the same objects. A success with no data gives an empty list. A null response returns
     * without calling the callback.
     */
    private void handleActivitiesResponse3(JsonResponse response, ResultCallback2<List<Feed2>> callback) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleActivitiesResponse(), no response content!");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed2> itemList = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> objectList = data.getObjectList("todo_activities");
                if (objectList != null) {
                    for (JsonWrapper node : objectList) {
                        String itemId = node.getString("id");
                        Feed2 activity = activities.get(itemId);
                        if (activity == null) {
                            activity = new Feed2();
                            activity.setId(itemId);
                            activity.setObjectId(todo.getObjectId());
                            activities.put(itemId, activity);
                        }
                        itemList.add(activity);
                    }
                }
            }
            if (callback != null) {
                callback.onResult(itemList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sorts the pushed entries by operation. ADD gets or creates the cached item and collects it
     * as applied. UPDATE collects only items already cached. DELETE removes and collects the item.
     * Other operations are skipped. For example, ADD a1 (new), UPDATE x (not cached), DELETE a1
     * gives applied [a1], modified [] and deleted [a1].
     */
    private void handleActivitiesUpdate3(JsonResponse resp) {
        if (resp == null) {
            Log.w("TodoProfileInteractor", "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed2> applied = new ArrayList<>();
            List<Feed2> modified = new ArrayList<>();
            List<Feed2> deleted = new ArrayList<>();

            JsonWrapper data = resp.getData();
            if (data != null) {
                List<JsonWrapper> objectList = data.getObjectList("todo_activities");
                if (objectList != null) {
                    for (JsonWrapper node : objectList) {
                        String itemId = node.getString("id");
                        String operation = node.getString("operation");

                        if ("ADD".equals(operation)) {
                            Feed2 activity = activities.get(itemId);
                            if (activity == null) {
                                activity = new Feed2();
                                activity.setId(itemId);
                                activity.setObjectId(todo.getObjectId());
                                activities.put(itemId, activity);
                            }
                            applied.add(activity);

                        } else if ("UPDATE".equals(operation)) {
                            Feed2 activity = activities.get(itemId);
                            if (activity != null) {
                                modified.add(activity);
                            }

                        } else if ("DELETE".equals(operation)) {
                            Feed2 activity = activities.remove(itemId);
                            if (activity != null) {
                                deleted.add(activity);
                            }

                        }
                    }
                }
            }

            // Each non-empty group goes to its own listener method: applied to onItemsUpdated,
            // modified to onUsersLoaded and deleted to onItemsLoaded. Empty groups are not
            // reported.
            if (listener != null) {
                if (!applied.isEmpty()) {
                    listener.onItemsUpdated(applied);
                }
                if (!modified.isEmpty()) {
                    listener.onUsersLoaded(modified);
                }
                if (!deleted.isEmpty()) {
                    listener.onItemsLoaded(deleted);
                }
            }
        }
    }

    /**
     * Local unregistration only; no server message is sent. It is called both from release and
     * before each new fetchAllBoards.
     */
    private void unsubscribeActivities() {
        if (!TextUtils.isEmpty(activitiesSubscriptionId)) {
            requester.unregisterLongRequest(activitiesSubscriptionId);
            activitiesSubscriptionId = null;
        }
    }

    /**
     * Local unregistration only; no server message is sent. It is called both from release and
     * before each new fetchMembers.
     */
    private void unsubscribeReferences() {
        if (!TextUtils.isEmpty(referencesSubscriptionId)) {
            requester.unregisterLongRequest(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    @Override
    public void addReferences(final List<EntityBase> references, final ResultCallback2<Void> callback) {
        // Always sends supress_feed false, because notify is fixed to false.
        addMembers(references, false, callback);
    }

    @Override
    public void removeMember(final BinderReference reference, final ResultCallback2<Void> callback) {
        // Always sends supress_feed false, because notify is fixed to false.
        deleteReference2(reference, false, callback);
    }

    @Override
    public void fetchMembers(final ResultCallback2<List<BinderReference>> callback) {
        unsubscribeReferences();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        String subId =  UUID.randomUUID().toString();
        referencesSubscriptionId = subId;
        requester.registerSubscribeListener(subId, new ApiClient.SubscriptionListener() {

            @Override
            public void onRequestSent(JsonResponse resp, String subId) {
                handleReferencesResponse4(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String subId) {
                handleReferencesUpdate4(resp);
            }
        });

        req.setRequestId(subId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.putData("property", "todo_references");

        Log.d("TodoProfileInteractor", "subscribeReferences(), req={}", req);
        requester.sendSubscribeRequest(req);
    }

    /**
     * Sets the note with supress_feed carrying silent, under the shared notify rule: report on
     * send when notify is true, otherwise on success. Failures always reach onError.
     */
    @Override
    public void setBoardLocked(String note, boolean silent, boolean notify, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("note", note);
        req.putOption("supress_feed", silent);

        if (requester.sendRequest(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                } else {
                    if (!notify && callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        }).isSent()) {
            if (notify && callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Updates the workflow step that owns this to-do rather than the to-do itself. The object id
     * comes from the step, the item id is the workflow and step_id names the step. With
     * suppressFeed, only name, description and the option are sent. Otherwise a nested to-do
     * object with the given fields is built and sent as a JSON string.
     */
    public void updateFlowStepWithConfig(String newSubject,
                                         String newDesc,
                                         final DueConfig dueConfig,
                                         final Boolean excludeWeekends,
                                         final Boolean parallelWithPrevStep,
                                         String assigneeId,
                                         String assigneeBoardId,
                                         int editableEditorType,
                                         int completableEditorType,
                                         FlowStepTemplate stepTemplate,
                                         boolean suppressFeed,
                                         final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        // The loaded to-do must have a workflow step, because its ids are read straight away.
        WorkflowStep step = todo.getWorkflowStep();
        req.setObjectId(step.getObjectId());
        req.setItemId(step.getWorkflow());
        req.putData("step_id", step.getId());
        if (!TextUtils.isEmpty(newSubject)) {
            req.putData("name", newSubject);
        }
        // description is sent even when newDesc is null, while name is sent only when non-empty.
        req.putData("description", newDesc);
        if (suppressFeed) {
            req.putOption("supress_feed", Boolean.TRUE);
        } else {
            // A null parallel flag is sent as false.
            req.putData("is_parallel_with_prev_step", parallelWithPrevStep != null && parallelWithPrevStep);
            JSONObject todo = new JSONObject();
            try {
                if (!TextUtils.isEmpty(newSubject)) {
                    todo.put("name", newSubject);
                }
                if (newDesc != null) {
                    todo.put("note", newDesc);
                }
                if (dueConfig != null) {
                    todo.put("due_date", dueConfig.getDueDate());
                    todo.put("due_in_timeframe", dueConfig.getDueInTimeframe());
                }
                if (excludeWeekends != null) {
                    todo.put("exclude_weekends", excludeWeekends);
                }
                todo.put("editable_editor_type", editableEditorType);
                todo.put("completable_editor_type", completableEditorType);
                if (!TextUtils.isEmpty(assigneeId)) {
                    todo.put("assignee_user_id", assigneeId);
                }
                if (!TextUtils.isEmpty(assigneeBoardId)) {
                    todo.put("assignee_team_id", assigneeBoardId);
                }
                // With no template, or a template without a binder id, the step's own template
                // board and view token are sent along with the current to-do's sequence. Otherwise
                // the template's board, token and to-do sequence are used. The sequence is left
                // out, with a warning, when the template has no to-do.
                if (stepTemplate == null || TextUtils.isEmpty(stepTemplate.getBinderId())) {
                    // fetch template for the step from current step info
                    req.putData("tmp_board_id", step.getTmpBoardId());
                    req.putData("tmp_board_view_token", step.getTmpBoardViewToken());
                    todo.put("sequence", this.todo.getSequence());
                } else {
                    req.putData("tmp_board_id", stepTemplate.getBinderId());
                    req.putData("tmp_board_view_token", stepTemplate.getViewToken());
                    TodoEntity todoEntity = stepTemplate.getTodo();
                    if (todoEntity != null) {
                        todo.put("sequence", todoEntity.getSequence());
                    } else {
                        Log.w("TodoProfileInteractor", "updateFlowStep: invalid to-do obj!");
                    }
                }
            } catch (JSONException e) {
                Log.w("TodoProfileInteractor", "", e);
            }
            if (todo.length() > 0) {
                req.putData("todo", todo.toString());
            }
        }

        Log.d("TodoProfileInteractor", "updateFlowStep: req={}", req);
        requester.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void deleteReference2(BinderReference reference, boolean notify, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("TODO_DELETE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("todo_references", new String[]{ reference.getId() });
        req.putOption("supress_feed", notify);

        Log.d("TodoProfileInteractor", "deleteReference(), req={}", req);
        requester.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Sends name and note together, even when either is null. The callback succeeds once the
     * request is sent, and the response handler only reports failures afterwards.
     */
    public void update(String name, String note, boolean silent, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.putData("name", name);
        req.putData("note", note);
        req.putOption("supress_feed", silent);

        Log.d("TodoProfileInteractor", "update: req={}", req);
        if (requester.sendRequest(req, (final JsonResponse response, final String requestId1) ->
                handleUpdateResponse(callback, response, requestId1)).isSent()) {
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Completes update(): success needs nothing more because onResult was already sent, so only a
     * failure status with a callback present leads to onError.
     */
    private static void handleUpdateResponse(final ResultCallback2<Void> callback,
                                             final JsonResponse response,
                                             final String requestId) {
        if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS && callback != null) {
            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
        }
    }

    public void updateFlowStep(String newSubject, String newDesc, long dueDate, Boolean excludeWeekends,
                               String assigneeId, String assigneeBoardId, int editableEditorType,
                               int completableEditorType, FlowStepTemplate stepTemplate, boolean suppressFeed,
                               ResultCallback2<Void> callback) {
        // The due date is wrapped in a DueConfig with a second value of 0 before delegating to
        // updateFlowStepWithConfig.
        DueConfig dueConfig = new DueConfig(dueDate, 0);
        updateFlowStepWithConfig(newSubject, newDesc, dueConfig, null, excludeWeekends,
                assigneeId, assigneeBoardId, editableEditorType, completableEditorType,
                stepTemplate, suppressFeed, callback);
    }

    /**
     * Sends ASSIGN_TODO under the shared notify rule. When an assignee is given, its user id and
     * item id are sent. An org-type BoardUserGroup adds assignee_team_id, and an OrgActor instead
     * adds team_id. A null assignee sends only is_reassign and supress_feed.
     */
    @Override
    public void updateBoardSettings(final User newAssignee,
                                    final boolean silent,
                                    final boolean reassign,
                                    final boolean notify,
                                    final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("ASSIGN_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        if (newAssignee != null) {
            req.putData("assignee_user_id", newAssignee.getUserId());
            req.putData("assignee_item_id", newAssignee.getId());
            // The org-type BoardUserGroup check comes first, so the team_id branch only applies to
            // OrgActor instances that don't pass it.
            if (newAssignee instanceof BoardUserGroup && ((BoardUserGroup) newAssignee).isOrgType()) {
                req.putData("assignee_team_id", newAssignee.getGroupId());
            } else if (newAssignee instanceof OrgActor) {
                req.putData("team_id", newAssignee.getGroupId());
            }
        }
        req.putData("is_reassign", reassign);
        req.putOption("supress_feed", silent);

        Log.d("TodoProfileInteractor", "assignTo: req={}", req);
        if (requester.sendRequest(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                } else {
                    if (!notify && callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        }).isSent()) {
            if (notify && callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Builds the first reference list from the cache, like handleActivitiesResponse3, but returns
     * only references whose getReferenceFiles is non-empty. Filtered-out entries still stay in the
     * cache. A null response returns without a callback, and failures reach onError.
     */
    private void handleReferencesResponse4(JsonResponse response, ResultCallback2<List<BinderReference>> callback) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleReferencesResponse(), no response content!");
            return;
        }

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderReference> results = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> objectList = data.getObjectList("todo_references");
                if (objectList != null) {
                    for (JsonWrapper node : objectList) {
                        String itemId = node.getString("id");
                        BinderReference item = references.get(itemId);
                        if (item == null) {
                            item = new BinderReference();
                            item.setId(itemId);
                            item.setObjectId(todo.getObjectId());
                            references.put(itemId, item);
                        }

                        List<EntityBase> referenceFiles = item.getReferenceFiles();
                        if (referenceFiles != null && !referenceFiles.isEmpty()) {
                            results.add(item);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onResult(results);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Diffs pushed references with the same rules as handleActivitiesUpdate3. The groups then go
     * to onMembersAdded for ADD, onMembersRemoved for UPDATE and onMembersChanged for DELETE. Each
     * call happens only when its group is non-empty and a listener is set.
     */
    private void handleReferencesUpdate4(JsonResponse response) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleReferencesUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderReference> ordered = new ArrayList<>();
            List<BinderReference> applied = new ArrayList<>();
            List<BinderReference> deleted = new ArrayList<>();

            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> objectList = data.getObjectList("todo_references");
                if (objectList != null) {
                    for (JsonWrapper node : objectList) {
                        String itemId = node.getString("id");
                        String operation = node.getString("operation");

                        if ("ADD".equals(operation)) {
                            BinderReference item = references.get(itemId);
                            if (item == null) {
                                item = new BinderReference();
                                item.setId(itemId);
                                item.setObjectId(todo.getObjectId());
                                references.put(itemId, item);
                            }
                            ordered.add(item);

                        } else if ("UPDATE".equals(operation)) {
                            BinderReference item = references.get(itemId);
                            if (item != null) {
                                applied.add(item);
                            }

                        } else if ("DELETE".equals(operation)) {
                            BinderReference item = references.remove(itemId);
                            if (item != null) {
                                deleted.add(item);
                            }

                        }
                    }
                }
            }

            if (listener != null) {
                if (!ordered.isEmpty()) {
                    listener.onMembersAdded(ordered);
                }
                if (!applied.isEmpty()) {
                    listener.onMembersRemoved(applied);
                }
                if (!deleted.isEmpty()) {
                    listener.onMembersChanged(deleted);
                }
            }
        }
    }
}

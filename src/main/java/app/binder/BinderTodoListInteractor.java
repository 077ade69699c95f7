package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.update.TracerManager;
import app.model.Board;
import app.model.RecordingGroup;
import app.model.Task2;
import app.model.TodoEntity;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import api.Remote.ApiClient;
import app.util.StringUtils;
import app.util2.EntityFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderTodoListInteractor implements MeetingInteractor {
    private static final String TAG = "BinderTodoListInteractor";

    private ApiClient client = TracerManager.getTracer();
    private MeetingInteractor.MeetingCallback listener;
    private Board binder;
    /**
     * Keyed by to-do id. List replies and ADD pushes fill it; only DELETE pushes remove entries.
     */
    private Map<String, TodoEntity> todoCache = new HashMap<>();
    private String subscriptionId;

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        // With listener cleared, handleSubscriptionUpdate skips all reporting.
        unsubscribe();
        listener = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchMeetings(final ResultCallback2<List<TodoEntity>> callback) {
        // release resources
        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The same UUID serves as the subscription key and, below, as the request id, which ties
        // server replies to the listener registered here.
        subscriptionId = UUID.randomUUID().toString();
        client.subscribe(subscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse res, String requestId) {
                // The first reply to the subscribing request is parsed like a one-off list fetch
                // and goes to the caller's callback.
                handleTodoListResponse(res, callback);
            }

            @Override
            public void onResponse(JsonResponse res, String requestId) {
                // Later pushes on the same subscription become listener batches instead.
                handleSubscriptionUpdate(res);
            }
        });
        req.setRequestId(subscriptionId);
        // binder is set only by searchMeetings; calling this before it throws a
        // NullPointerException.
        req.setObjectId(binder.getObjectId()); // binderId
        // The subscribe flag is what separates this request from fetchRecentMeetings, which sends
        // the same action and property without it.
        req.setSubscribe(true);
        req.putData("property", "todos");

        Log.i(TAG, "subscribe(), req={}", req);
        client.sendLongRequest(req);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchRecentMeetings(final ResultCallback2<List<TodoEntity>> callback) {
        // One-shot fetch: it opens no subscription and leaves subscriptionId alone, so an open
        // subscription stays as it is.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId()); // binderId
        req.putData("property", "todos");

        Log.i(TAG, "retrieveAllTodoList(), req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse res, String requestId) {
                handleTodoListResponse(res, callback);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createMeeting(String title, String note, List<String> userIds, int editableEditorType, int completableEditorType,
                              boolean offline, final ResultCallback2<Task2> callback) {
        // A null or empty title is rejected by throwing before any request is built.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest req = buildCreateTodoRequest(binder, title, note, userIds, editableEditorType, completableEditorType);

        Log.i(TAG, "createTodo(), req={}", req);
        // sendRequest returns a response right away, and the lambda handles the later server
        // reply.
        JsonResponse res = client.sendRequest(req, (rsp, id) -> handleCreateResponse(offline, callback, rsp, id));
        // For an offline creation, a pending immediate response is parsed at once, and
        // handleCreateResponse then skips parsing on success. Traced case: offline=true with a
        // pending response gives onResult here; a later server success adds nothing, while a later
        // server error still gives onError.
        if (res.isPending()) {
            if (offline) {
                // parse and handle response
                parseCreateTodoResponse(res, binder, callback);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void searchMeetings(Board binder, MeetingInteractor.MeetingCallback listener) {
        // A RecordingGroup is only logged as a warning; it is still accepted and stored.
        if (binder instanceof RecordingGroup) {
            Log.w(TAG, "init: inner binder not support offline!");
        }
        this.binder = binder;
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void scheduleMeeting(String title, String note, List<String> memberIds,
                                int editableEditorType, int completableEditorType,
                                ResultCallback2<Task2> callback) {
        // Delegates with offline set to true.
        createMeeting(title, note, memberIds, editableEditorType, completableEditorType, true, callback);
    }

    /**
     * Cancel binder subscription
     */
    private void unsubscribe() {
        // Does nothing when no subscription is open; clearing the id makes repeated calls do
        // nothing.
        if (!StringUtils.isEmpty(subscriptionId)) {
            client.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Handle binder subscription update.
     */
    private void handleSubscriptionUpdate(JsonResponse res) {
        // The batches are created lazily, so an operation with no matching items leaves its list
        // null and produces no listener call.
        List<TodoEntity> add = null;
        List<TodoEntity> modify = null;
        List<TodoEntity> removed = null;
        // A failed push leaves all three batches empty, so nothing is reported and the cache is
        // not changed.
        if (res.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = res.getData();
            if (data != null) {
                List<JsonWrapper> todos = data.getObjectList("todos");
                if (todos != null) {
                    for (JsonWrapper item : todos) {
                        String id = item.getString("id");
                        // The type is read from the client's stored properties for this board and
                        // to-do id before the operation is checked, but it is used only when an
                        // ADD creates a new entity.
                        String type = client.getStringProperty(binder.getObjectId(), id, "todo_type");
                        String op = item.getString("operation");

                        if ("ADD".equals(op)) {
                            // An ADD for an id that is already cached reuses that entity and still
                            // reports it as added.
                            TodoEntity task = todoCache.get(id);
                            if (task == null) {
                                task = EntityFactory.create(type);
                                task.setId(id);
                                task.setObjectId(binder.getObjectId());
                                todoCache.put(id, task);
                            }
                            if (add == null) {
                                add = new ArrayList<>();
                            }
                            add.add(task);
                        } else if ("UPDATE".equals(op)) {
                            TodoEntity task = todoCache.get(id);
                            // An UPDATE for an id that is not in the cache is dropped.
                            if (task != null) {
                                if (modify == null) {
                                    modify = new ArrayList<>();
                                }
                                modify.add(task);
                            }
                        } else if ("DELETE".equals(op)) {
                            // Removal from the cache happens first; an unknown id removes nothing
                            // and is not reported. Example: the pushes ADD x (new), UPDATE y
                            // (unknown), DELETE x create and cache x and put it in the add batch,
                            // then remove it from the cache and put it in the removed batch, while
                            // y is ignored.
                            TodoEntity task = todoCache.remove(id);
                            if (task != null) {
                                if (removed == null) {
                                    removed = new ArrayList<>();
                                }
                                removed.add(task);
                            }
                        }
                    }
                }
            }
        }

        // Each non-empty batch goes out through its own listener method, in the order add, modify,
        // removed.
        if (listener != null) {
            if (add != null && !add.isEmpty()) {
                listener.onMeetingsLoaded(add);
            }
            if (modify != null && !modify.isEmpty()) {
                listener.onMeetingsAdded(modify);
            }
            if (removed != null && !removed.isEmpty()) {
                listener.onMeetingsUpdated(removed);
            }
        }
    }

    /**
     * Handle binder todo list response.
     */
    private void handleTodoListResponse(JsonResponse res, ResultCallback2<List<TodoEntity>> callback) {
        if (res.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<TodoEntity> todos = new ArrayList<>();
            // The list reply carries to-do ids under "data", and an entity is looked up or built
            // for each id in that order.
            String[] todoIds = res.getStringArray("data");
            // A null id array still produces onResult with an empty list. Example: data ["a","b"]
            // with only "a" cached returns the cached a and a new b, and b is then cached for
            // later pushes.
            if (todoIds != null) {
                for (String todoId : todoIds) {
                    TodoEntity todo = todoCache.get(todoId);
                    if (todo == null) {
                        String todoType = client.getStringProperty(binder.getObjectId(), todoId, "todo_type");
                        todo = EntityFactory.create(todoType);
                        todo.setId(todoId);
                        todo.setObjectId(binder.getObjectId());
                        todoCache.put(todoId, todo);
                    }
                    todos.add(todo);
                }
            }
            // When callback is null, the result is dropped.
            if (callback != null) {
                callback.onResult(todos);
            }
        } else {
            if (callback != null) {
                callback.onError(res.getErrorDetailCode(), res.getErrorDescription());
            }
        }
    }

    /**
     * Handle binder CREATE_TODO response.
     */
    private void handleCreateResponse(boolean offline, ResultCallback2<Task2> callback, JsonResponse res, String reqId) {
        if (res.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            // Online creations are parsed here; offline ones were already reported from the
            // pending response in createMeeting.
            if (!offline) {
                parseCreateTodoResponse(res, binder, callback);
            }
        } else {
            // Errors are reported for both offline and online creations.
            if (callback != null) {
                callback.onError(res.getErrorDetailCode(), res.getErrorDescription());
            }
        }
    }

    /**
     * Static, so it builds the request without an instance; binder must be non-null.
     */
    public static JsonRequest buildCreateTodoRequest(Board binder, String title, String note, List<String> userIds,
                                          int editableEditorType, int completableEditorType) {
        JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId()); // binderId
        req.putData("name", title);
        // Optional parts are added only when present: the note when it is non-empty, and the
        // mentioned ids when the list is non-empty.
        if (!TextUtils.isEmpty(note)) {
            req.putData("note", note);
        }
        if (userIds != null && !userIds.isEmpty()) {
            req.putData("mentioned_user_ids", userIds);
        }
        // -1 marks an editor type as unset and leaves its key out. Example: editable -1 and
        // completable 2 give a request with only name and completable_editor_type, plus note or
        // ids if given.
        if (editableEditorType != -1) {
            req.putData("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            req.putData("completable_editor_type", completableEditorType);
        }
        return req;
    }

    public static void parseCreateTodoResponse(JsonResponse res, Board binder, ResultCallback2<Task2> callback) {
        JsonWrapper data = res.getData();
        // Without a data object, the callback receives null rather than an error.
        Task2 task = null;
        if (data != null) {
            String id = data.getString("todo_id");
            task = new Task2();
            task.setId(id);
            task.setObjectId(binder.getObjectId());
        }
        if (callback != null) {
            callback.onResult(task);
        }
    }
}

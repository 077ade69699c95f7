/*
 * Keeps one binder (a Board) loaded and subscribed, and turns the client's answers and pushes into
 * listener calls. fetchBinderById, reached directly or through loadContent, fetchDetailByKey or
 * createBinderFromTemplate, disconnects any earlier binder and sends a SUBSCRIBE_BOARD whose
 * request id is kept in boardRequestId; answers carrying an older id are ignored. Each load or
 * push diffs the board's members against a cached map and drives the state listeners by whether
 * the board's workflow appeared or vanished. Activities and tags have their own subscribed
 * RETRIEVE_LIST requests, all cancelled by disconnect. The other methods build one request each
 * through newRequest and answer through send or their own handler.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import api.Remote.ApiClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.collab.RepositoryListener;
import app.model.Activity2;
import app.model.ApiObject;
import app.model.BizGroupMember;
import app.model.Board;
import app.model.BoardProperty;
import app.model.BoardTag;
import app.model.BoardUserGroup;
import app.model.Bot;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.File2;
import app.model.Folder;
import app.model.Resource;
import app.model.SessionRoster;
import app.model.ShareSettings;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Transaction;
import app.model.UserBinder;
import app.model.Workflow;
import app.update.JoinStatus;
import app.update.SyncState;
import app.update.TracerManager;
import flow.Invitees;

/**
 * Loads one workspace (binder) and keeps it subscribed: the board itself, its members and its
 * activities, reporting to the listener set with setBinderCallbacks/addBinderCallbacks and to
 * the member, state, activity and attachment listeners. The other calls send one request each
 * for the loaded binder (or the binder they name) and answer through their callback.
 */
public class BinderInteractor implements BinderService {
    private static final String TAG = "BinderInteractor";

    /**
     * Source of every request and of every property read (getStringProperty, getLongProperty and
     * the rest); it is taken from TracerManager at construction.
     */
    protected final ApiClient client;
    /**
     * The bound board. It is set by fetchBinderById or by the entity constructor and nulled only
     * by reset. While it is null, most getters return null or an empty list.
     */
    private Board binder;
    private String binderId;
    /**
     * Id of the live SUBSCRIBE_BOARD request. The subscription listener compares its captured id
     * with this field, so a board replaced by a later fetch stops reporting. A non-empty value
     * also lets fetchBinderById answer from state instead of subscribing again.
     */
    private String boardRequestId;
    /** The view token of a workspace opened through a magic link (anonymous access), or null. */
    private String viewToken;
    /**
     * The org domain sent with the view token. It is set and cleared together with viewToken.
     */
    private String viewTokenDomain;
    /** The binder the view token was given for. */
    private String viewTokenBinderId;
    /**
     * Copy-on-write, so observers can be added or removed while onMembers is being delivered.
     */
    private final List<MembersObserver> membersObservers = new CopyOnWriteArrayList<>();
    private String membersRequestId;
    private String activitiesRequestId;
    private String attachmentsRequestId;
    /**
     * NONE until the first successful load, READY while onBoardLoaded notifies the listeners,
     * UPTODATE after that. disconnect sets it back to NONE.
     */
    private SyncState state = SyncState.NONE;
    /**
     * Kept so that setSyncing reports only changes and never the same state twice in a row.
     */
    private boolean syncing;
    private boolean paused;

    /**
     * One slot. A later setBinderCallbacks or addBinderCallbacks replaces the earlier listener.
     */
    private BinderEventListener eventListener;
    private RefreshListener propertyListener;
    private AttachmentListener attachmentListener;
    private MemberListener memberListener;
    private ActivityListener activityListener;
    /**
     * Copy-on-write, so a listener may register while the load or push loops are running over this
     * list.
     */
    private final List<BinderStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<RepositoryListener<BoardUserGroup>> memberListeners = new CopyOnWriteArrayList<>();
    /**
     * Members by id, in the board's order as last reported. refreshMembers diffs against this map
     * and then replaces its contents. An empty map is read as "first load", including for a binder
     * that has no members at all.
     */
    private final Map<String, BoardUserGroup> members = new LinkedHashMap<>();
    /** Each member's access type when the members were last read (an owner transfer updates two members). */
    private final Map<String, Integer> memberAccess = new HashMap<>();
    /**
     * Transactions by id as the activities subscription last saw them. Only their ids are known
     * here.
     */
    private final Map<String, Transaction> activities = new LinkedHashMap<>();

    /**
     * Starts unbound. Until fetchBinderById or loadContent runs, most binder-scoped calls answer
     * 404 through noBinder.
     */
    public BinderInteractor() {
        client = TracerManager.getTracer();
    }

    /**
     * Works on the binder the given entity belongs to (its object id).
     */
    public BinderInteractor(EntityBase target) {
        this();
        // An entity without an object id leaves the interactor unbound. A Board target is used as
        // it is. Any other entity gets a fresh Board of its object id: a File2 whose object id is
        // "B1" binds to new Board("B1").
        if (target != null && !TextUtils.isEmpty(target.getObjectId())) {
            binderId = target.getObjectId();
            binder = target instanceof Board ? (Board) target : new Board(binderId);
        }
    }

    /**
     * The view tokens of a binder in a RETRIEVE_LIST "view_tokens" response.
     */
    public static List<ShareSettings> parseViewTokens(JsonResponse response, String binderId) {
        // A null response or a response without data yields an empty list, never null. Items
        // without an id are skipped.
        List<ShareSettings> tokens = new ArrayList<>();
        JsonWrapper data = response == null ? null : response.getData();
        if (data == null) {
            return tokens;
        }
        for (JsonWrapper item : data.getObjectList("view_tokens")) {
            String id = item.getString("id");
            if (!TextUtils.isEmpty(id)) {
                tokens.add(new ShareSettings(binderId, id));
            }
        }
        return tokens;
    }

    /**
     * Sets the board id and item id on a fresh model object and returns it, so callers can build
     * and address an entity in one expression.
     */
    private static <T extends EntityBase> T entity(T e, String objectId, String id) {
        e.setObjectId(objectId);
        e.setId(id);
        return e;
    }

    /**
     * Every request gets a random request id. objectId may be null
     * (createWaitingRoomUserWithSessionCode); then neither the object id nor the silent flag is
     * set.
     */
    private JsonRequest newRequest(String type, String objectId) {
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        if (objectId != null) {
            req.setObjectId(objectId);
        }
        // Requests on a binder the client reports as being in silent mode carry the silent flag.
        if (objectId != null && client.isSilentMode(objectId)) {
            req.setSilent(true);
        }
        return req;
    }

    /**
     * Shared reply for requests whose success carries no data. Success gives onResult(null);
     * failure passes on the response's detail code and description. With a null callback the
     * request is still sent and its answer is dropped.
     */
    private void send(JsonRequest req, ResultCallback2<Void> callback) {
        Log.d(TAG, "send: req={}", req);
        client.sendRequest(req, (rsp, requestId) -> {
            if (callback == null) {
                return;
            }
            if (rsp.isSuccess()) {
                callback.onResult(null);
            } else {
                callback.onError(rsp.getErrorDetailCode(), rsp.getErrorDescription());
            }
        });
    }

    private static void fail(ResultCallback2<?> callback, JsonResponse rsp) {
        if (callback != null) {
            callback.onError(rsp.getErrorDetailCode(), rsp.getErrorDescription());
        }
    }

    /**
     * Also used for null arguments that are not a binder, so every such caller gets code 404 with
     * this same message.
     */
    private static void noBinder(ResultCallback2<?> callback) {
        Log.w(TAG, "no binder loaded");
        if (callback != null) {
            callback.onError(404, "binder not loaded");
        }
    }

    @Override
    public void fetchBinderById(final String binderId, final ResultCallback2<SyncState> callback) {
        // An empty id fails before anything is torn down, so the current subscription stays live.
        if (TextUtils.isEmpty(binderId)) {
            noBinder(callback);
            return;
        }
        // A different id, or no board yet, ends the old subscription first. The same id with a
        // live subscription answers at once with the current state instead of subscribing twice.
        if (!binderId.equals(this.binderId) || binder == null) {
            disconnect();
            // The view token survives only if it was given for this binder. fetchDetailByKey's
            // token, stored just before this call, therefore reaches subscribeBoard, while a plain
            // fetch of another binder drops it.
            if (!binderId.equals(viewTokenBinderId)) {
                viewToken = null;
                viewTokenDomain = null;
            }
            this.binderId = binderId;
            binder = new Board(binderId);
        } else if (!TextUtils.isEmpty(boardRequestId)) {
            // Already subscribed: report the state reached so far.
            if (callback != null) {
                // The callback is not kept: a caller arriving before the first answer hears NONE
                // and not the later load.
                callback.onResult(state);
            }
            return;
        }
        // Also reached for the same id when no subscription is live, for example after
        // onBoardFailed cleared boardRequestId.
        subscribeBoard(callback);
    }

    /**
     * Subscribes a workspace opened through a magic link's view token (an anonymous user): the
     * same SUBSCRIBE_BOARD as {@link #fetchBinderById}, carrying the token and the org domain.
     */
    @Override
    public void fetchDetailByKey(String binderId, String domain, String viewToken,
                                 ResultCallback2<SyncState> callback) {
        // The token is stored before fetchBinderById runs, and that method keeps it because
        // viewTokenBinderId matches. It stays set for later resubscribes of this binder, such as
        // setPaused(false).
        this.viewToken = viewToken;
        this.viewTokenDomain = domain;
        this.viewTokenBinderId = binderId;
        fetchBinderById(binderId, callback);
    }

    /**
     * Finds the binder's to-do, signature, transaction or feed with the given sequence (a magic
     * link's object_type and object_seq, a chat opened at a feed): a RETRIEVE_LIST of that kind,
     * the item whose "sequence" (a feed's "feed_sequence") matches; null when none does. A "file"
     * (the overview's files, a link's) is looked for folder by folder.
     */
    @Override
    public void fetchEntityBySequence(String objectType, final long sequence,
                                      final ResultCallback2<EntityBase> callback) {
        // The search runs only in the loaded binder.
        if (TextUtils.isEmpty(binderId)) {
            noBinder(callback);
            return;
        }
        // The search queue starts with a single null entry, which fetchFileBySequence reads as the
        // binder's top level.
        if ("file".equals(objectType)) {
            List<String> folders = new ArrayList<>();
            folders.add(null);
            fetchFileBySequence(folders, sequence, callback);
            return;
        }
        final String property = sequenceProperty(objectType);
        if (property == null) {
            if (callback != null) {
                callback.onError(400, "unknown object type " + objectType);
            }
            return;
        }
        JsonRequest req = newRequest("RETRIEVE_LIST", binderId);
        req.putData("property", property);
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            EntityBase found = null;
            JsonWrapper data = rsp.getData();
            if (data != null) {
                for (JsonWrapper item : data.getObjectList(property)) {
                    String id = item.getString("id");
                    String key = "feeds".equals(property) ? "feed_sequence" : "sequence";
                    // If a list item has no sequence, the value is read from the client's property
                    // store for that item. Feeds are compared by feed_sequence, every other kind
                    // by sequence.
                    long seq = item.hasKey(key) ? item.getLong(key) : client.getLongProperty(binderId, id, key);
                    if (seq == sequence) {
                        EntityBase e = "todos".equals(property) ? new app.model.Task2()
                                : "signatures".equals(property) ? new SignatureFile()
                                : "feeds".equals(property) ? new Feed2() : new Transaction();
                        found = entity(e, binderId, id);
                        break;
                    }
                }
            }
            // No match still answers onResult(null) and not an error.
            if (callback != null) {
                callback.onResult(found);
            }
        });
    }

    /**
     * The file of the given sequence in the first of the folders still to look in (null: the
     * binder's top level), then in its subfolders and the rest; null when no folder holds it.
     */
    private void fetchFileBySequence(final List<String> folders, final long sequence,
                                     final ResultCallback2<EntityBase> callback) {
        // Breadth-first search over a work queue shared by the recursive calls. An empty queue
        // means every folder reached has been read without a match.
        if (folders.isEmpty()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        // Taking from the head and appending subfolders at the tail reads the top level, then its
        // children, then their children. Trace: the queue [null] reads the top-level files; with
        // no match, its subfolders [F1, F2] are appended; the next call reads F1 and appends F1's
        // subfolders after F2.
        final String folder = folders.remove(0);
        JsonRequest req = newRequest("RETRIEVE_LIST", binderId);
        req.setItemId(folder);
        req.putData("property", "files");
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            String[] ids = rsp.getStringArray("data");
            // A missing data array counts as an empty folder. Each id's sequence is read from the
            // client's store, and the first match ends the search with a File2.
            for (String id : ids == null ? new String[0] : ids) {
                if (client.getLongProperty(binderId, id, "sequence") == sequence) {
                    if (callback != null) {
                        callback.onResult(entity(new File2(), binderId, id));
                    }
                    return;
                }
            }
            JsonRequest sub = newRequest("RETRIEVE_LIST", binderId);
            sub.setItemId(folder);
            sub.putData("property", "folders");
            // A failed subfolder listing counts as no subfolders and the search goes on. A failed
            // file listing, by contrast, ends the search with that error.
            client.sendRequest(sub, (subRsp, subId) -> {
                String[] subfolders = subRsp.isSuccess() ? subRsp.getStringArray("data") : null;
                if (subfolders != null) {
                    folders.addAll(java.util.Arrays.asList(subfolders));
                }
                fetchFileBySequence(folders, sequence, callback);
            });
        });
    }

    /**
     * The flow (Activity2) of the binder whose base object is the entity: a RETRIEVE_LIST of the
     * entity's board "flows", the item whose "base_object" is the entity's id; null when none is.
     */
    public void fetchFlow(final ApiObject entity, final ResultCallback2<Activity2> callback) {
        // A null entity or one without a board id is answered with 404, like a missing binder.
        if (entity == null || TextUtils.isEmpty(entity.getObjectId())) {
            noBinder(callback);
            return;
        }
        final String boardId = entity.getObjectId();
        JsonRequest req = newRequest("RETRIEVE_LIST", boardId);
        req.putData("property", "flows");
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            Activity2 found = null;
            JsonWrapper data = rsp.getData();
            if (data != null) {
                for (JsonWrapper item : data.getObjectList("flows")) {
                    String id = item.getString("id");
                    // Uses base_object from the list item when it is present, else the property
                    // store. An entity with a null id never matches, so the answer is null.
                    String base = item.hasKey("base_object") ? item.getString("base_object")
                            : client.getStringProperty(boardId, id, "base_object");
                    if (entity.getId() != null && entity.getId().equals(base)) {
                        found = entity(new Activity2(), boardId, id);
                        break;
                    }
                }
            }
            if (callback != null) {
                callback.onResult(found);
            }
        });
    }

    @Override
    public void observeMembers(MembersObserver observer) {
        // Null observers are ignored. An observer that is already registered is not added twice,
        // but it still receives the current list below.
        if (observer == null) {
            return;
        }
        if (!membersObservers.contains(observer)) {
            membersObservers.add(observer);
        }
        // A new observer hears the cached members at once when there are any; otherwise it waits
        // for the next refreshMembers report.
        if (binder != null && !members.isEmpty()) {
            observer.onMembers(new ArrayList<>(members.values()));
        }
    }

    @Override
    public void removeMembersObserver(MembersObserver observer) {
        membersObservers.remove(observer);
    }

    @Override
    public void createSignatureFile(File2 file, boolean withAnnotation, String name,
                                    ResultCallback2<SignatureFile> callback) {
        if (file == null) {
            noBinder(callback);
            return;
        }
        // A file without its own object id is taken to be in the loaded binder, and the signature
        // is created in that board.
        String boardId = TextUtils.isEmpty(file.getObjectId()) ? binderId : file.getObjectId();
        JsonRequest req = newRequest("CREATE_BOARD_SIGNATURE", boardId);
        req.putData("file_id", file.getId());
        req.putData("with_annotation", withAnnotation);
        if (!TextUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            JsonWrapper data = rsp.getData();
            // The new id is read from signature_id, else from item_id. With neither, success is
            // answered with null.
            String id = data == null ? null : data.getString("signature_id");
            if (TextUtils.isEmpty(id) && data != null) {
                id = data.getString("item_id");
            }
            if (callback != null) {
                callback.onResult(TextUtils.isEmpty(id) ? null : entity(new SignatureFile(), boardId, id));
            }
        });
    }

    @Override
    public void updateSignatureFile(SignatureFile file, String name, String description, boolean notify,
                                    ResultCallback2<Void> callback) {
        if (file == null) {
            noBinder(callback);
            return;
        }
        JsonRequest req = newRequest("UPDATE_BOARD_SIGNATURE", file.getObjectId());
        req.setItemId(file.getId());
        if (!TextUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        if (description != null) {
            req.putData("description", description);
        }
        // The request key is spelled supress_feed, and it is set from !notify. A non-null empty
        // description is sent as it is, while an empty name is left out.
        req.putOption("supress_feed", !notify);
        send(req, callback);
    }

    /**
     * Sets the signing order of a sign-by-order file to the order of the list (UPDATE_BOARD_SIGNATURE
     * with signees [{sequence, order_number}], numbered from 1).
     */
    public void reorderSignees(List<SigningTask> signees, SignatureFile file, ResultCallback2<Void> callback) {
        if (file == null || signees == null) {
            noBinder(callback);
            return;
        }
        // Signees are numbered by list position, as strings: [S7, S3] gives S7 order_number "1"
        // and S3 order_number "2".
        updateSignees(file, order -> {
            for (int i = 0; i < signees.size(); i++) {
                JSONObject signee = new JSONObject();
                signee.put("sequence", signees.get(i).getSequence());
                signee.put("order_number", String.valueOf(i + 1));
                order.put(signee);
            }
        }, callback);
    }

    /** Fills the signees of an UPDATE_BOARD_SIGNATURE request. */
    private interface SigneesBuilder {
        void fill(JSONArray signees) throws JSONException;
    }

    /**
     * Sends UPDATE_BOARD_SIGNATURE for the file with the signees the builder fills; a JSON error goes
     * to the callback as 400 and nothing is sent.
     */
    private void updateSignees(SignatureFile file, SigneesBuilder builder, ResultCallback2<Void> callback) {
        // The array is filled before anything is sent, so a JSONException from the builder leaves
        // the server untouched and reaches the callback as 400.
        JSONArray signees = new JSONArray();
        try {
            builder.fill(signees);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(400, e.getMessage());
            }
            return;
        }
        JsonRequest req = newRequest("UPDATE_BOARD_SIGNATURE", file.getObjectId());
        req.setItemId(file.getId());
        req.putData("signees", signees);
        send(req, callback);
    }

    /** The current user's own signee of the file ({sequence}, empty if she has none). */
    private static JSONObject mySignee(SignatureFile file) throws JSONException {
        // When the user has no signee, the object carries no sequence, and the flags the callers
        // add are sent without one.
        JSONObject signee = new JSONObject();
        SigningTask mine = file.getMySignee();
        if (mine != null) {
            signee.put("sequence", mine.getSequence());
        }
        return signee;
    }

    @Override
    public void deleteSignatureFile(File2 file, ResultCallback2<Void> callback) {
        if (file == null) {
            noBinder(callback);
            return;
        }
        // The signature is addressed by the file's own board and id. The method takes a File2 so
        // that removeItem can pass its argument straight on.
        JsonRequest req = newRequest("DELETE_BOARD_SIGNATURE", file.getObjectId());
        req.setItemId(file.getId());
        send(req, callback);
    }

    /** The board list holding a magic link's object_type: todos, signatures, transactions or feeds. */
    private static String sequenceProperty(String objectType) {
        if (objectType == null) {
            return null;
        }
        String t = objectType.toLowerCase(java.util.Locale.ROOT);
        if (t.startsWith("todo") || t.startsWith("task")) {
            return "todos";
        }
        if (t.startsWith("sign")) {
            return "signatures";
        }
        if (t.startsWith("transaction") || t.startsWith("action") || t.startsWith("flow")) {
            return "transactions";
        }
        return t.startsWith("feed") ? "feeds" : null;
    }

    private void subscribeBoard(final ResultCallback2<SyncState> callback) {
        // A fresh id for each subscription lets the listeners of an earlier one see that they are
        // stale, because they compare their captured id with boardRequestId.
        final String requestId = UUID.randomUUID().toString();
        boardRequestId = requestId;
        setSyncing(true);
        // Registered before sendLongRequest so the first answer cannot arrive before a listener is
        // in place.
        client.registerSubscribeListener(requestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String reqId) {
                if (!requestId.equals(boardRequestId)) {
                    return;
                }
                // A pending answer is only an intermediate acknowledgement. The load is reported
                // only on the final success or failure.
                if (response.isPending()) {
                    return;
                }
                if (response.isSuccess()) {
                    onBoardLoaded(callback);
                } else {
                    onBoardFailed(response, callback);
                }
            }

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (requestId.equals(boardRequestId)) {
                    onBoardPushed(response, callback);
                }
            }
        });
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binderId);
        req.setSubscribe(true);
        // The view token and its domain are sent only when fetchDetailByKey stored them for this
        // binder.
        if (!TextUtils.isEmpty(viewToken)) {
            req.putData("view_token", viewToken);
            if (!TextUtils.isEmpty(viewTokenDomain)) {
                req.putData("domain", viewTokenDomain);
            }
        }
        Log.d(TAG, "subscribeBoard: req={}", req);
        client.sendLongRequest(req);
    }

    private void onBoardLoaded(ResultCallback2<SyncState> callback) {
        // State is READY while the listeners hear the load. It becomes UPTODATE only after
        // members, state listeners and the activities subscription are set up, and that is the
        // state the callback receives.
        state = SyncState.READY;
        if (eventListener != null) {
            eventListener.onBinderLoaded();
        }
        // BinderStateListener: onClosed = the board's workflow appeared, onUpdated = it changed,
        // onReady = it (or the board) was deleted. Loading a board that has one is its appearance.
        hadWorkflow = binder != null && binder.getWorkflow() != null;
        for (BinderStateListener l : stateListeners) {
            if (l instanceof RosterStateListener) {
                l.onUpdated();
            } else if (hadWorkflow) {
                l.onClosed();
            }
        }
        // Fills the member cache. Because the cache is empty after a fetch, this counts as the
        // first load, and every member is reported.
        refreshMembers();
        // An activity listener set before the board was loaded (the Actions list) hears it from now on.
        if (activityListener != null && TextUtils.isEmpty(activitiesRequestId)) {
            subscribeActivities();
        }
        state = SyncState.UPTODATE;
        setSyncing(false);
        if (eventListener != null) {
            eventListener.onUpToDate(true);
        }
        if (callback != null) {
            callback.onResult(state);
        }
    }

    /**
     * Clearing boardRequestId lets a later fetchBinderById of the same id, or setPaused(false),
     * subscribe again instead of reporting the old state.
     */
    private void onBoardFailed(JsonResponse response, ResultCallback2<SyncState> callback) {
        Log.w(TAG, "subscribeBoard failed: rsp={}", response);
        boardRequestId = null;
        setSyncing(false);
        if (eventListener != null) {
            eventListener.onLoadFailed(response.getErrorDetailCode(), response.getErrorDescription());
        }
        fail(callback, response);
    }

    /**
     * A push for the board subscription: the board changed, was deleted, or its members or
     * activities changed.
     */
    private void onBoardPushed(JsonResponse response, ResultCallback2<SyncState> callback) {
        // A failed push goes to onError2 and changes nothing else.
        if (!response.isSuccess()) {
            if (eventListener != null) {
                eventListener.onError2(response.getErrorDetailCode(), response.getErrorDescription());
            }
            return;
        }
        // A push that arrives while the state is still NONE is handled as the load itself.
        if (state == SyncState.NONE) {
            onBoardLoaded(callback);
            return;
        }
        JsonWrapper data = response.getData();
        // A deletion, flagged in the push or on the board, stops here: members and properties are
        // not refreshed, and each state listener hears onReady.
        if ((data != null && data.getBoolean("is_deleted")) || (binder != null && binder.isDeleted())) {
            if (eventListener != null) {
                eventListener.onBinderDeleted();
            }
            for (BinderStateListener l : stateListeners) {
                l.onReady();
            }
            return;
        }
        // Permission and typing are reported only when the push carries them. A typing user who is
        // not among the cached members is ignored.
        if (data != null && data.hasKey("permission")) {
            if (eventListener != null) {
                eventListener.onPermissionChanged(data.getInt("permission"));
            }
        }
        if (data != null && data.hasKey("typing_user")) {
            BoardUserGroup member = members.get(data.getString("typing_user"));
            if (member != null && eventListener != null) {
                eventListener.onMemberTyping(member, data.getLong("timestamp"));
            }
        }
        // Members are refreshed before onBinderUpdated, so that listener reads an up-to-date
        // member cache.
        refreshMembers();
        if (eventListener != null) {
            eventListener.onBinderUpdated();
        }
        // Compares the workflow now with hadWorkflow. None before and one now gives onClosed; one
        // before and none now gives onReady; otherwise onUpdated. Roster listeners always get
        // onUpdated.
        boolean hasWorkflow = binder != null && binder.getWorkflow() != null;
        for (BinderStateListener l : stateListeners) {
            if (l instanceof RosterStateListener) {
                l.onUpdated();
            } else if (hasWorkflow && !hadWorkflow) {
                l.onClosed();
            } else if (!hasWorkflow && hadWorkflow) {
                l.onReady();
            } else {
                l.onUpdated();
            }
        }
        // Stored after the listeners have run, so each push is compared with the one before it.
        hadWorkflow = hasWorkflow;
        // The board changed (its properties among others): the property screen reloads them.
        if (propertyListener != null) {
            propertyListener.onRefresh();
        }
    }

    @Override
    public void setOnPropertyListener(RefreshListener listener) {
        this.propertyListener = listener;
    }

    /**
     * Compares the members the core holds for the board with the cached ones and reports the
     * difference.
     */
    private void refreshMembers() {
        if (binder == null) {
            return;
        }
        Map<String, BoardUserGroup> now = new LinkedHashMap<>();
        // Keyed by id in the board's order. If an id repeats, the later entry wins.
        for (BoardUserGroup m : binder.getMembers()) {
            now.put(m.getId(), m);
        }
        List<BoardUserGroup> added = new ArrayList<>();
        List<BoardUserGroup> removed = new ArrayList<>();
        for (Map.Entry<String, BoardUserGroup> e : now.entrySet()) {
            if (!members.containsKey(e.getKey())) {
                added.add(e.getValue());
            }
        }
        for (Map.Entry<String, BoardUserGroup> e : members.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                removed.add(e.getValue());
            }
        }
        List<BoardUserGroup> updated = new ArrayList<>();
        for (Map.Entry<String, BoardUserGroup> e : now.entrySet()) {
            // memberAccess is rewritten for every member on each refresh, so the next refresh
            // compares with this one. A member counts as updated only if it was already cached and
            // its access type differs, for example 200 before and 300 now.
            Integer was = memberAccess.put(e.getKey(), e.getValue().getAccessType());
            if (was != null && was != e.getValue().getAccessType() && members.containsKey(e.getKey())) {
                updated.add(e.getValue());
            }
        }
        // With an empty cache, observers and repository listeners get the whole list instead of a
        // diff.
        boolean first = members.isEmpty();
        members.clear();
        members.putAll(now);
        // Observers hear the whole list only on the first load or when the set of ids changed.
        // Access changes alone do not reach them.
        if (!membersObservers.isEmpty() && (first || !added.isEmpty() || !removed.isEmpty())) {
            List<BoardUserGroup> list = new ArrayList<>(now.values());
            for (MembersObserver o : membersObservers) {
                o.onMembers(list);
            }
        }
        if (first) {
            for (RepositoryListener<BoardUserGroup> l : memberListeners) {
                l.onItemsLoaded(new ArrayList<>(now.values()));
            }
        }
        // On a first load every member is also in added, so the event listener and member listener
        // hear them all as created. Repository listeners, which just had onItemsLoaded, are
        // skipped.
        if (!added.isEmpty()) {
            if (eventListener != null) {
                eventListener.onMembersCreated(added);
            }
            if (memberListener != null) {
                // The MemberListener hears only the team entries of the change, which is an empty
                // list when only users changed.
                memberListener.onMembersAdded(teamsOf(added));
            }
            if (!first) {
                for (RepositoryListener<BoardUserGroup> l : memberListeners) {
                    l.onItemsCreated(added);
                }
            }
        }
        if (!removed.isEmpty()) {
            if (eventListener != null) {
                // onItemsAdded is the listener's "members deleted" (BinderFeedPresenter logs it so).
                eventListener.onItemsAdded(removed);
                eventListener.onItemsRemoved(removed);
            }
            if (memberListener != null) {
                memberListener.onMembersRemoved(teamsOf(removed));
            }
            for (RepositoryListener<BoardUserGroup> l : memberListeners) {
                l.onItemsDeleted(removed);
            }
        }
        if (!updated.isEmpty()) {
            if (eventListener != null) {
                // onItemsRemoved is the listener's "members updated" (ConversationSettingsPresenter logs it so).
                eventListener.onItemsRemoved(updated);
            }
            for (RepositoryListener<BoardUserGroup> l : memberListeners) {
                l.onItemsUpdated(updated);
            }
        }
    }

    /** The team entries of the list: every MemberListener registrant reads its list as teams. */
    private static List<BoardUserGroup> teamsOf(List<BoardUserGroup> list) {
        List<BoardUserGroup> teams = new ArrayList<>();
        for (BoardUserGroup m : list) {
            if (m.isTeam()) {
                teams.add(m);
            }
        }
        return teams;
    }

    private void setSyncing(boolean syncing) {
        // Calling with the current value does nothing, so the listener never hears two starts or
        // two finishes in a row.
        if (this.syncing == syncing) {
            return;
        }
        this.syncing = syncing;
        if (eventListener != null) {
            if (syncing) {
                eventListener.onSyncStarted();
            } else {
                eventListener.onSyncFinished();
            }
        }
    }

    @Override
    public void loadContent(UserBinder binder, ResultCallback2<SyncState> callback) {
        if (binder == null) {
            noBinder(callback);
            return;
        }
        // Binds by the user binder's board id, so fetchBinderById's rules for reusing and
        // resubscribing apply.
        fetchBinderById(binder.getBoardId(), callback);
    }

    @Override
    public void disconnect() {
        // UNSUBSCRIBE_BOARD is sent under the subscription's own request id, with no callback, and
        // its listener is unregistered. Clearing the id also makes any late answer fail the id
        // check.
        if (!TextUtils.isEmpty(boardRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD");
            req.setRequestId(boardRequestId);
            req.setObjectId(binderId);
            client.sendRequest(req, null);
            client.unregisterLongRequest(boardRequestId);
            boardRequestId = null;
        }
        cancel(membersRequestId);
        membersRequestId = null;
        cancel(activitiesRequestId);
        activitiesRequestId = null;
        cancel(attachmentsRequestId);
        attachmentsRequestId = null;
        // Listeners and the board object survive a disconnect; only the subscriptions, the state
        // and the caches are reset. The emptied member cache makes the next load count as a first
        // load.
        state = SyncState.NONE;
        setSyncing(false);
        members.clear();
        activities.clear();
    }

    private void cancel(String requestId) {
        if (!TextUtils.isEmpty(requestId)) {
            client.unregisterLongRequest(requestId);
        }
    }

    @Override
    public void reset() {
        // Unlike disconnect, this also forgets the listeners and the binder. propertyListener, the
        // members observers and any view token are left as they are.
        disconnect();
        eventListener = null;
        attachmentListener = null;
        memberListener = null;
        activityListener = null;
        stateListeners.clear();
        memberListeners.clear();
        binder = null;
        binderId = null;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        // Resubscribes only when a binder is bound and no subscription is live, for example after
        // a failed load. No callback is passed, so the result reaches the listeners only.
        if (!paused && binder != null && TextUtils.isEmpty(boardRequestId)) {
            subscribeBoard(null);
        }
    }

    @Override
    public void notifyTyping() {
        if (TextUtils.isEmpty(binderId)) {
            return;
        }
        // Sent with no callback, so failures are not reported. Nothing is sent while unbound.
        JsonRequest req = new JsonRequest("UPDATE_BOARD_USER_TYPING");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        client.sendRequest(req, null);
    }

    @Override
    public boolean isAutoRecordingEnabled() {
        // Read from the board-level property (empty item id) in the client's store. False while
        // unbound.
        return !TextUtils.isEmpty(binderId) && client.getBooleanProperty(binderId, "", "auto_recording");
    }

    @Override
    public boolean isSyncing() {
        return syncing;
    }

    @Override
    public void refresh(ResultCallback2<Void> callback) {
        if (binder == null) {
            noBinder(callback);
            return;
        }
        // No request is sent: this re-diffs the members the board already holds, reports
        // onBinderUpdated and answers success.
        refreshMembers();
        if (eventListener != null) {
            eventListener.onBinderUpdated();
        }
        if (callback != null) {
            callback.onResult(null);
        }
    }

    @Override
    public void syncBinders(ResultCallback2<Void> callback) {
        refresh(callback);
    }

    /**
     * Sets the one binder event listener (null clears it).
     */
    @Override
    public void setBinderCallbacks(BinderEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void addBinderCallbacks(BinderEventListener listener, AttachmentListener alistener) {
        // Replaces the event listener just as setBinderCallbacks does. A non-null attachment
        // listener on a bound binder restarts the tags subscription, which cancels the previous
        // one.
        eventListener = listener;
        attachmentListener = alistener;
        if (alistener != null && binder != null) {
            subscribeAttachments();
        }
    }

    /** The rosters of a meet binder follow every load and change of the board. */
    private interface RosterStateListener extends BinderStateListener {
    }

    /**
     * Whether the board had a workflow at the last load or push. onBoardPushed compares against it
     * to choose between onClosed, onReady and onUpdated.
     */
    private boolean hadWorkflow;

    @Override
    public void addStateListener(BinderStateListener listener) {
        // Duplicates are ignored. Only roster listeners replay the current board at once
        // (onUpdated, once loaded); plain state listeners wait for the next load or push.
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
            if (listener instanceof RosterStateListener && state != SyncState.NONE) {
                listener.onUpdated();
            }
        }
    }

    @Override
    public void addMemberListener(RepositoryListener<BoardUserGroup> listener) {
        // A new listener gets the cached members at once through onItemsLoaded when there are any,
        // and only diffs after that.
        if (listener != null && !memberListeners.contains(listener)) {
            memberListeners.add(listener);
            if (!members.isEmpty()) {
                listener.onItemsLoaded(new ArrayList<>(members.values()));
            }
        }
    }

    @Override
    public void removeMemberListener(RepositoryListener<BoardUserGroup> listener) {
        memberListeners.remove(listener);
    }

    @Override
    public void registerMemberListener(MemberListener listener) {
        // One slot: a new registration replaces the previous one, and null clears it.
        memberListener = listener;
    }

    @Override
    public void addItem(ActivityListener listener) {
        // The activity listener slot is replaced. With a binder bound, the transactions
        // subscription restarts now; otherwise onBoardLoaded starts it once the board loads.
        activityListener = listener;
        if (listener != null && binder != null) {
            subscribeActivities();
        }
    }

    @Override
    public void addActivityListener(BinderService.PageListener listener) {
        // Pages of a meet binder are its rosters: they are reported as the board changes.
        final BinderService.PageListener pageListener = listener;
        addStateListener(new RosterStateListener() {
            // Each registration keeps its own previous roster list, starting empty, so its first
            // onUpdated reports every roster as added.
            private List<SessionRoster> last = new ArrayList<>();

            @Override
            public void onReady() {
            }

            @Override
            public void onUpdated() {
                if (binder == null || pageListener == null) {
                    return;
                }
                List<SessionRoster> now = binder.getRosters();
                // A set difference by the rosters' equals: last [A, B] and now [B, C] give added
                // [C], kept [B], removed [A]. They are reported in that order, and empty groups
                // are skipped.
                List<SessionRoster> added = new ArrayList<>(now);
                added.removeAll(last);
                List<SessionRoster> removed = new ArrayList<>(last);
                removed.removeAll(now);
                List<SessionRoster> kept = new ArrayList<>(now);
                kept.retainAll(last);
                last = now;
                if (!added.isEmpty()) {
                    pageListener.onPagesAdded(added);
                }
                if (!kept.isEmpty()) {
                    pageListener.onPagesUpdated(kept);
                }
                if (!removed.isEmpty()) {
                    pageListener.onPagesRemoved(removed);
                }
            }

            @Override
            public void onClosed() {
            }
        });
    }

    private void subscribeActivities() {
        // The previous transactions subscription is cancelled first, so at most one is live. Its
        // id is kept for disconnect.
        cancel(activitiesRequestId);
        final String requestId = UUID.randomUUID().toString();
        activitiesRequestId = requestId;
        client.registerSubscribeListener(requestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String reqId) {
                // The first answer is applied as the full list, later pushes as changes. Failed
                // answers are ignored.
                if (response.isSuccess()) {
                    applyActivities(response.getData(), true);
                }
            }

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.isSuccess()) {
                    applyActivities(response.getData(), false);
                }
            }
        });
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(binderId);
        req.setSubscribe(true);
        req.putData("property", "transactions");
        client.sendLongRequest(req);
    }

    /**
     * Applies a "transactions" list: the full list first, then ADD/UPDATE/DELETE operations.
     */
    private void applyActivities(JsonWrapper data, boolean full) {
        if (data == null) {
            return;
        }
        List<Transaction> added = new ArrayList<>();
        List<Transaction> updated = new ArrayList<>();
        List<Transaction> removed = new ArrayList<>();
        for (JsonWrapper item : data.getObjectList("transactions")) {
            String id = item.getString("id");
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            String op = item.getString("operation");
            // DELETE of an unknown id is dropped. Any other operation on a known id counts as
            // updated, and on an unknown id as added, so an UPDATE for an id not seen before is
            // reported as new.
            if ("DELETE".equals(op)) {
                Transaction t = activities.remove(id);
                if (t != null) {
                    removed.add(t);
                }
            } else if (activities.containsKey(id)) {
                updated.add(activities.get(id));
            } else {
                Transaction t = entity(new Transaction(), binderId, id);
                activities.put(id, t);
                added.add(t);
            }
        }
        // The cache is updated even without a listener. After a resubscribe, the full list
        // therefore finds known ids and marks them updated, but both groups go to
        // onActivitiesAdded, so the listener still hears every id.
        if (activityListener == null) {
            return;
        }
        // The listeners take changed items (and the first full list, which they fetch themselves) in
        // onActivitiesAdded, deleted ones in onActivitiesUpdated and new ones in onActivitiesRemoved.
        if (full) {
            activityListener.onActivitiesAdded(added);
        } else if (!added.isEmpty()) {
            activityListener.onActivitiesRemoved(added);
        }
        if (!updated.isEmpty()) {
            activityListener.onActivitiesAdded(updated);
        }
        if (!removed.isEmpty()) {
            activityListener.onActivitiesUpdated(removed);
        }
    }

    private void subscribeAttachments() {
        cancel(attachmentsRequestId);
        final String requestId = UUID.randomUUID().toString();
        attachmentsRequestId = requestId;
        client.registerSubscribeListener(requestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String reqId) {
                // The first answer and later pushes are handled the same way, because each tag
                // carries its own operation.
                onResponse(response, reqId);
            }

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (!response.isSuccess() || attachmentListener == null) {
                    return;
                }
                List<BoardTag> added = new ArrayList<>();
                List<BoardTag> updated = new ArrayList<>();
                List<BoardTag> removed = new ArrayList<>();
                JsonWrapper data = response.getData();
                if (data != null) {
                    for (JsonWrapper item : data.getObjectList("tags")) {
                        // Tags are not cached; each answer is reported as it came. A tag with no
                        // operation, or any operation other than DELETE and UPDATE, counts as
                        // added.
                        BoardTag tag = entity(new BoardTag(), binderId, item.getString("id"));
                        String op = item.getString("operation");
                        if ("DELETE".equals(op)) {
                            removed.add(tag);
                        } else if ("UPDATE".equals(op)) {
                            updated.add(tag);
                        } else {
                            added.add(tag);
                        }
                    }
                }
                if (!added.isEmpty()) {
                    attachmentListener.onAttachmentsAdded(added);
                }
                if (!updated.isEmpty()) {
                    attachmentListener.onAttachmentsUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    attachmentListener.onAttachmentsRemoved(removed);
                }
            }
        });
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(binderId);
        req.setSubscribe(true);
        req.putData("property", "tags");
        client.sendLongRequest(req);
    }

    @Override
    public Board getBinderSettings() {
        return binder;
    }

    @Override
    public String getUserId() {
        return client.getUserId();
    }

    @Override
    public BoardUserGroup getCurrentMember() {
        return binder == null ? null : binder.getSelfMember();
    }

    @Override
    public List<BoardUserGroup> getActiveMembers() {
        return binder == null ? new ArrayList<>() : binder.getActiveUsers();
    }

    @Override
    public List<BoardUserGroup> getCachedMembers() {
        // A copy of the cache, so callers may change it. It is empty before the first load and
        // after a disconnect.
        return new ArrayList<>(members.values());
    }

    private List<Resource> resources() {
        List<Resource> list = new ArrayList<>();
        if (binder == null) {
            return list;
        }
        // The ids come from the board-level "resources" property in the client's store; no request
        // is sent. The list is empty while unbound.
        ArrayList<String> ids = client.getStringListProperty(binderId, "", "resources");
        if (ids != null) {
            for (String id : ids) {
                list.add(entity(new Resource(), binderId, id));
            }
        }
        return list;
    }

    private Resource resourceOf(String property) {
        if (binder == null) {
            return null;
        }
        // A single resource id held in a board-level property. The result is null when unbound or
        // when the property is empty.
        String id = client.getStringProperty(binderId, "", property);
        return TextUtils.isEmpty(id) ? null : entity(new Resource(), binderId, id);
    }

    /**
     * The recording of a meet binder.
     */
    @Override
    public Resource getBinderInfo() {
        return resourceOf("meet_record_resource");
    }

    /**
     * The transcription (VTT) of a meet binder's recording.
     */
    @Override
    public Resource getCurrentBinder() {
        return resourceOf("meet_transcription_vtt_resource");
    }

    @Override
    public List<Resource> getAllBinderInfos() {
        return resources();
    }

    @Override
    public Resource findBinderByLongId(long binderLongId) {
        // Linear search by sequence over the board's resources; null when none has that sequence.
        for (Resource r : resources()) {
            if (r.getSequence() == binderLongId) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void loadBinderView(final Resource resource, final ResultCallback callback) {
        if (resource == null) {
            if (callback != null) {
                callback.onFailure(404, "no resource");
            }
            return;
        }
        // The resource's public links (view, picture, download), as its callers read them.
        JsonRequest req = newRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL", resource.getObjectId());
        // The option key is spelled supress_feed, set to true. The answer's url, picture_url and
        // download_url are reported in that order, and any of them may be null.
        req.putOption("supress_feed", Boolean.TRUE);
        req.putData("resources", java.util.Collections.singletonList(resource.getId()));
        client.sendRequest(req, (rsp, requestId) -> {
            JsonWrapper data = rsp.getData();
            if (callback != null && rsp.isSuccess()) {
                callback.onSuccess(data == null ? null : data.getString("url"),
                        data == null ? null : data.getString("picture_url"), data == null ? null : data.getString("download_url"));
            } else if (callback != null) {
                callback.onFailure(rsp.getErrorDetailCode(), rsp.getErrorDescription());
            }
        });
    }

    private void retrieveMembers(String property, final ResultCallback2<List<BoardUserGroup>> callback) {
        if (TextUtils.isEmpty(binderId)) {
            noBinder(callback);
            return;
        }
        // One RETRIEVE_LIST of the given property (users or teams) of the loaded binder, turned
        // into member objects by id; items without an id are dropped. The result is neither cached
        // nor reported to listeners.
        JsonRequest req = newRequest("RETRIEVE_LIST", binderId);
        req.putData("property", property);
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            List<BoardUserGroup> list = new ArrayList<>();
            JsonWrapper data = rsp.getData();
            if (data != null) {
                for (JsonWrapper item : data.getObjectList(property)) {
                    String id = item.getString("id");
                    if (!TextUtils.isEmpty(id)) {
                        list.add(new BoardUserGroup(binderId, id));
                    }
                }
            }
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    @Override
    public void transferActions(String fromUserId, String toUserId, String fromTeamId, String toTeamId, ResultCallback2<Void> callback) {
        // Sent without checking for a bound binder. Empty ids are left out, so the request carries
        // only the sides that were given.
        JsonRequest req = newRequest("TRANSFER_ACTIONS", binderId);
        if (!TextUtils.isEmpty(fromUserId)) {
            req.putData("from_user", fromUserId);
        }
        if (!TextUtils.isEmpty(toUserId)) {
            req.putData("to_user", toUserId);
        }
        if (!TextUtils.isEmpty(fromTeamId)) {
            req.putData("from_team", fromTeamId);
        }
        if (!TextUtils.isEmpty(toTeamId)) {
            req.putData("to_team", toTeamId);
        }
        send(req, callback);
    }

    @Override
    public List<BoardUserGroup> retrieveRequestingUsers() {
        return binder == null ? new ArrayList<>() : binder.getUsers(false);
    }

    @Override
    public void fetchWebSocketId(String binderId, ResultCallback2<String> callback) {
        // An empty id falls back to the loaded binder.
        fetchBoardProperty(TextUtils.isEmpty(binderId) ? this.binderId : binderId, "web_socket_id", callback);
    }

    @Override
    public void fetchWebSocketPassword(ResultCallback2<String> callback) {
        fetchBoardProperty(binderId, "web_socket_password", callback);
    }

    /** A board property: the loaded value, else RETRIEVE_PROPERTY and the value read after it. */
    private void fetchBoardProperty(String boardId, String name, ResultCallback2<String> callback) {
        // The client's store answers first; only an empty value costs a RETRIEVE_PROPERTY. After a
        // successful request the store is read again, and that second read, whatever it holds, is
        // the answer.
        String value = client.getStringProperty(boardId, "", name);
        if (!TextUtils.isEmpty(value)) {
            if (callback != null) {
                callback.onResult(value);
            }
            return;
        }
        JsonRequest req = newRequest("RETRIEVE_PROPERTY", boardId);
        req.putData("property", name);
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
            } else if (callback != null) {
                callback.onResult(client.getStringProperty(boardId, "", name));
            }
        });
    }

    @Override
    public void fetchMembers(ResultCallback2<List<BoardUserGroup>> callback) {
        retrieveMembers("users", callback);
    }

    @Override
    public void fetchMembersFiltered(boolean pageBinder, ResultCallback2<List<BoardUserGroup>> callback) {
        // pageBinder is passed on as skipAnonymous.
        fetchBinderMembers(pageBinder, callback);
    }

    /**
     * The members of the loaded binder; with skipAnonymous the anonymous ones are left out.
     */
    @Override
    public void fetchBinderMembers(boolean skipAnonymous, ResultCallback2<List<BoardUserGroup>> callback) {
        if (binder == null) {
            noBinder(callback);
            return;
        }
        if (callback != null) {
            // Answered from the board held in memory; no request is sent.
            callback.onResult(binder.getUsers(skipAnonymous));
        }
    }

    @Override
    public void fetchBinders(ResultCallback2<List<BoardUserGroup>> callback) {
        retrieveMembers("teams", callback);
    }

    @Override
    public void fetchRecentMembers(ResultCallback2<List<BoardUserGroup>> callback) {
        if (binder == null) {
            noBinder(callback);
            return;
        }
        if (callback != null) {
            callback.onResult(binder.getActiveUsersAll());
        }
    }

    @Override
    public void fetchSubscribers(ResultCallback2<List<BoardUserGroup>> callback) {
        if (binder == null) {
            noBinder(callback);
            return;
        }
        if (callback != null) {
            callback.onResult(binder.getMembers());
        }
    }

    @Override
    public void loadMembers(SuccessCallback<List<BoardUserGroup>> callback) {
        if (callback != null) {
            // Never fails: an unbound interactor yields an empty list.
            callback.onSuccess(binder == null ? new ArrayList<>() : binder.getMembers());
        }
    }

    @Override
    public void fetchMemberDetails(BoardUserGroup member, boolean flag, ResultCallback2<BizGroupMember> callback) {
        if (member == null) {
            noBinder(callback);
            return;
        }
        JsonRequest req = newRequest("QUERY_BOARD_USER", member.getObjectId());
        req.setItemId(member.getId());
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            JsonWrapper data = rsp.getData();
            // The result is built rather than parsed: the current user's id becomes the object id,
            // and the returned user_id (else the member's own user id) becomes the id.
            String userId = data == null ? null : data.getString("user_id");
            BizGroupMember result = new BizGroupMember();
            result.setObjectId(client.getUserId());
            result.setId(TextUtils.isEmpty(userId) ? member.getUserId() : userId);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }

    @Override
    public void copyResource(Resource resource, UserBinder targetBinder, Folder folder, String newFileName, ResultCallback2<Void> callback) {
        // The meeting details' "copy recording to a workspace folder": BOARD_COPY_RESOURCE of the
        // resource (its board) into `folder` of `targetBinder`, named `newFileName` when set
        // (copyFeedResource's request, the resource id in place of the feed id).
        if (resource == null || targetBinder == null) {
            noBinder(callback);
            return;
        }
        JsonRequest req = newRequest("BOARD_COPY_RESOURCE", resource.getObjectId());
        req.putData("resource_id", resource.getId());
        req.putData("to_board_id", targetBinder.getBoardId());
        // The folder is optional; without one, to_folder_id is not sent.
        if (folder != null) {
            req.putData("to_folder_id", folder.getId());
        }
        if (!TextUtils.isEmpty(newFileName)) {
            req.putData("new_file_name", newFileName);
        }
        send(req, callback);
    }

    @Override
    public void inviteUsers(Invitees invitees, int cid, String binderId, boolean addEquals, ResultCallback2<Void> callback) {
        // cid is passed as the access type. No unlock is requested, and the notification e-mail
        // stays on.
        inviteUsersWithFlags(invitees, cid, binderId, addEquals, false, true, callback);
    }

    /**
     * BOARD_INVITE, in the form UserBindersInteractorImpl.inviteMembers sends it.
     */
    @Override
    public void inviteUsersWithFlags(Invitees invitees, int accessType, String binderId, boolean addEquals,
                                     boolean unlockToAll, boolean notify, ResultCallback2<Void> callback) {
        // An empty binderId falls back to the loaded binder. email_off is the inverse of notify,
        // and addEquals is sent as invite_directly.
        JsonRequest req = newRequest("BOARD_INVITE", TextUtils.isEmpty(binderId) ? this.binderId : binderId);
        req.putData("access_type", accessType);
        if (invitees != null) {
            putList(req, "emails", invitees.getEmails());
            putList(req, "user_ids", invitees.getUserIds());
            putList(req, "unique_ids", invitees.getUniqueIds());
            putList(req, "team_ids", invitees.getTeamIds());
        }
        if (unlockToAll) {
            req.putData("unlock_to_all", true);
        }
        req.putOption("email_off", !notify);
        req.putOption("invite_directly", addEquals);
        send(req, callback);
    }

    /**
     * Shares the binder with users by id (a BOARD_INVITE of user_ids): addDirectly adds them
     * without an invitation to accept, unlockToAll unlocks the binder's content for them, silent
     * sends no email. SignActionHelper adds a team member this way before signing.
     */
    @Override
    public void shareWithUsers(List<String> userIds, boolean addDirectly, boolean unlockToAll, boolean silent,
                               ResultCallback2<Void> callback) {
        // silent is inverted into notify for inviteUsersWithFlags, which in turn sends it as
        // email_off.
        Invitees invitees = new Invitees();
        invitees.setUserIds(userIds);
        inviteUsersWithFlags(invitees, 200, binderId, addDirectly, unlockToAll, !silent, callback); // 200: editor, as BinderActionUtil invites
    }

    /**
     * Sends the binder's invitation again to members still invited (a BOARD_INVITE of their
     * user_ids with option resend_invitation): by e-mail for type "email", by SMS for "sms".
     */
    public void resendInvitationToUsers(List<String> userIds, String type, ResultCallback2<Void> callback) {
        // An empty id list fails with 404, like a missing binder, and nothing is sent.
        if (TextUtils.isEmpty(binderId) || userIds == null || userIds.isEmpty()) {
            noBinder(callback);
            return;
        }
        JsonRequest req = newRequest("BOARD_INVITE", binderId);
        putList(req, "user_ids", userIds);
        req.putOption("resend_invitation", true);
        // At most one channel stays on: "email" leaves sms_off true, "sms" leaves email_off true,
        // and any other type turns both off.
        req.putOption("email_off", !"email".equals(type));
        req.putOption("sms_off", !"sms".equals(type));
        send(req, callback);
    }

    private static void putList(JsonRequest req, String name, List<String> values) {
        // Null or empty lists are left out of the request instead of being sent empty.
        if (values != null && !values.isEmpty()) {
            req.putData(name, values);
        }
    }

    @Override
    public void updateItemState(Invitees invitees, int accessType, String binderId, boolean addEquals, boolean unlockToAll, ResultCallback2<Void> callback) {
        // Always notifies, unlike inviteUsersWithFlags, where the caller chooses.
        inviteUsersWithFlags(invitees, accessType, binderId, addEquals, unlockToAll, true, callback);
    }

    @Override
    public void deleteBinderMember(BoardUserGroup item, ResultCallback2<Void> callback) {
        if (item == null) {
            noBinder(callback);
            return;
        }
        // The member is addressed by its own board and item id, and its removal is an UPDATE_BOARD
        // with is_deleted.
        JsonRequest req = newRequest("UPDATE_BOARD", item.getObjectId());
        req.setItemId(item.getId());
        req.putData("is_deleted", true);
        send(req, callback);
    }

    /**
     * Removes these members of the loaded binder (their member item ids: users, and org-type
     * members for teams): one UPDATE_BOARD is_deleted per member, as deleteBinderMember sends it;
     * the callback hears once, after the last answer (the first error if any failed).
     */
    public void removeTeamsAndUsers(List<String> userIds, List<String> teamIds, final ResultCallback2<Void> callback) {
        // User and team ids go into one list, since both are member item ids of the same board.
        final List<String> ids = new ArrayList<>();
        if (userIds != null) {
            ids.addAll(userIds);
        }
        if (teamIds != null) {
            ids.addAll(teamIds);
        }
        if (TextUtils.isEmpty(binderId) || ids.isEmpty()) {
            noBinder(callback);
            return;
        }
        // One-element arrays let the answer lambdas change the counters. Each answer counts down,
        // and the one that reaches zero answers the callback, with the first failure that arrived
        // if any. With three ids where the second fails, the callback gets that error after the
        // third answer.
        final int[] pending = {ids.size()};
        final JsonResponse[] firstError = {null};
        for (String id : ids) {
            JsonRequest req = newRequest("UPDATE_BOARD", binderId);
            req.setItemId(id);
            req.putData("is_deleted", true);
            client.sendRequest(req, (rsp, requestId) -> {
                if (!rsp.isSuccess() && firstError[0] == null) {
                    firstError[0] = rsp;
                }
                if (--pending[0] == 0 && callback != null) {
                    if (firstError[0] != null) {
                        fail(callback, firstError[0]);
                    } else {
                        callback.onResult(null);
                    }
                }
            });
        }
    }

    /** Sets the bound binder's dismissed time for the user (DISMISS_MEET, as dismissMeet sends it). */
    public void updateDismissedTime2(long timeMs, ResultCallback2<Void> callback) {
        if (TextUtils.isEmpty(binderId)) {
            noBinder(callback);
            return;
        }
        // Addressed to the current user's object, with the bound binder as board_id.
        JsonRequest req = newRequest("DISMISS_MEET", client.getUserId());
        req.putData("board_id", binderId);
        req.putData("dismissed_time", timeMs);
        send(req, callback);
    }

    @Override
    public void leaveBinder(BoardUserGroup item, ResultCallback2<Void> callback) {
        // A null item means the loaded binder. The request removes the user's link to that board,
        // addressed to the user's own object.
        String boardId = item != null ? item.getObjectId() : binderId;
        JsonRequest req = newRequest("DELETE_USERBOARD", client.getUserId());
        req.putData("board_id", boardId);
        send(req, callback);
    }

    @Override
    public void updateMember(BoardUserGroup member, int accessType, boolean flag, ResultCallback2<Void> callback) {
        if (member == null) {
            noBinder(callback);
            return;
        }
        JsonRequest req = newRequest("UPDATE_BOARD", member.getObjectId());
        req.setItemId(member.getId());
        req.putData("type", accessType);
        // The boolean flag is sent as is_owner_delegate.
        req.putData("is_owner_delegate", flag);
        send(req, callback);
    }

    @Override
    public void assignRole(String userId, String additionalRole, ResultCallback2<Void> callback) {
        JsonRequest req = newRequest("UPDATE_BOARD", binderId);
        req.putData("user_id", userId);
        req.putData("role", additionalRole);
        send(req, callback);
    }

    /**
     * The RSVP status of each given user on the (meet) binder, read from the board's users.
     */
    @Override
    public void countItemsByType(UserBinder binder, List<String> userIds, boolean extendedCount,
                                 ResultCallback2<Map<String, Integer>> callback) {
        // No request is sent: the statuses come from a fresh Board of the id and the client's
        // rsvp_status property for each member. A null userIds means every member that has a user
        // id; userIds [u1] keeps only u1.
        String boardId = binder != null ? binder.getBoardId() : binderId;
        if (TextUtils.isEmpty(boardId)) {
            noBinder(callback);
            return;
        }
        Map<String, Integer> statuses = new HashMap<>();
        for (BoardUserGroup user : new Board(boardId).getMembers()) {
            String userId = user.getUserId();
            if (userId != null && (userIds == null || userIds.contains(userId))) {
                statuses.put(userId, client.getIntProperty(boardId, user.getId(), "rsvp_status"));
            }
        }
        if (callback != null) {
            callback.onResult(statuses);
        }
    }

    /** The binder's transactions (actions); the same as fetchActivities. */
    public void fetchTransactions(ResultCallback2<List<Transaction>> callback) {
        fetchActivities(callback);
    }

    @Override
    public void fetchActivities(ResultCallback2<List<Transaction>> callback) {
        if (TextUtils.isEmpty(binderId)) {
            noBinder(callback);
            return;
        }
        // A one-off list that, unlike the subscription, leaves the activities cache untouched.
        JsonRequest req = newRequest("RETRIEVE_LIST", binderId);
        req.putData("property", "transactions");
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            List<Transaction> list = new ArrayList<>();
            JsonWrapper data = rsp.getData();
            if (data != null) {
                for (JsonWrapper item : data.getObjectList("transactions")) {
                    list.add(entity(new Transaction(), binderId, item.getString("id")));
                }
            }
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * The rosters (participants) of a meet binder.
     */
    @Override
    public void fetchPagesOf(String binderId, ResultCallback2<List<SessionRoster>> callback) {
        // An empty id means the loaded binder. Any other id is read from a fresh Board, without
        // subscribing.
        Board board = TextUtils.isEmpty(binderId) ? binder : new Board(binderId);
        if (board == null) {
            noBinder(callback);
            return;
        }
        if (callback != null) {
            callback.onResult(board.getRosters());
        }
    }

    @Override
    public void listAllPages(ResultCallback2<List<SessionRoster>> callback) {
        fetchPagesOf(binderId, callback);
    }

    /**
     * Sets the join status (admit, deny...) of waiting rosters.
     */
    @Override
    public void uploadPages(List<SessionRoster> pages, JoinStatus status, ResultCallback2<Void> callback) {
        JsonRequest req = newRequest("UPDATE_BOARD", binderId);
        List<String> ids = new ArrayList<>();
        if (pages != null) {
            for (SessionRoster r : pages) {
                ids.add(r.getId());
            }
        }
        req.putData("rosters", ids);
        // The roster ids go as one list, empty when pages is null. A null status is sent as 0.
        req.putData("join_status", status == null ? 0 : status.getValue());
        send(req, callback);
    }

    @Override
    public void fetchAllAttachments(ResultCallback2<List<BoardTag>> callback) {
        if (callback != null) {
            // Read from the board in memory, not from the tags subscription.
            callback.onResult(binder == null ? new ArrayList<>() : binder.getTags());
        }
    }

    @Override
    public void listRecipients(ResultCallback2<List<Bot>> callback) {
        if (TextUtils.isEmpty(binderId)) {
            noBinder(callback);
            return;
        }
        JsonRequest req = newRequest("RETRIEVE_LIST", binderId);
        req.putData("property", "bots");
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            List<Bot> list = new ArrayList<>();
            JsonWrapper data = rsp.getData();
            if (data != null) {
                for (JsonWrapper item : data.getObjectList("bots")) {
                    list.add(entity(new Bot(), binderId, item.getString("id")));
                }
            }
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    @Override
    public void fetchItemHistory(Feed2 activity, ResultCallback2<List<ItemState>> callback) {
        if (activity == null) {
            noBinder(callback);
            return;
        }
        JsonRequest req = newRequest("GET_COMMENT_ROSTER", activity.getObjectId());
        req.setItemId(activity.getId());
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            List<ItemState> list = new ArrayList<>();
            JsonWrapper data = rsp.getData();
            if (data != null) {
                for (JsonWrapper item : data.getObjectList("users")) {
                    ItemState s = new ItemState();
                    // Each user in the comment roster becomes an ItemState: is_read goes into
                    // isPinned and timestamp into version.
                    s.item = new BoardUserGroup(activity.getObjectId(), item.getString("id"));
                    s.isPinned = item.getBoolean("is_read");
                    s.version = item.getLong("timestamp");
                    list.add(s);
                }
            }
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    @Override
    public void uploadSocialStreamToNotes(Feed2 activity, ResultCallback2<Void> callback) {
        if (activity == null) {
            noBinder(callback);
            return;
        }
        // The file is created from the feed, in the feed's own board.
        JsonRequest req = newRequest("CREATE_FILE", activity.getObjectId());
        req.putData("feed_id", activity.getId());
        send(req, callback);
    }

    /**
     * Its callers (page view, Files tab, e-sign details) decline a signature file with a reason
     * here; any other file is renamed.
     */
    @Override
    public void renameItem(File2 item, String newName, ResultCallback2<Void> callback) {
        if (item instanceof SignatureFile) {
            // newName is passed on as the decline reason.
            declineSignatureFile((SignatureFile) item, newName, callback);
            return;
        }
        updateFile(item, "name", newName, false, callback);
    }

    /**
     * The current user submits her signing (UPDATE_BOARD_SIGNATURE: the user's signee marked
     * is_submitted), as declineSignatureFile marks it declined.
     */
    public void submitSignatureFile(SignatureFile file, ResultCallback2<Void> callback) {
        // Only the user's own signee is sent, flagged is_submitted.
        updateSignees(file, signees -> signees.put(mySignee(file).put("is_submitted", true)), callback);
    }

    /**
     * The current user declines to sign (UPDATE_BOARD_SIGNATURE: the user's signee marked
     * is_declined with the reason as its "msg").
     */
    public void declineSignatureFile(SignatureFile file, String reason, ResultCallback2<Void> callback) {
        if (file == null) {
            noBinder(callback);
            return;
        }
        // A null reason is sent as an empty msg.
        updateSignees(file, signees -> signees.put(mySignee(file).put("is_declined", true)
                .put("msg", reason == null ? "" : reason)), callback);
    }

    @Override
    public void updateFile(File2 item, String name, String value, boolean flag, ResultCallback2<Void> callback) {
        if (item == null) {
            noBinder(callback);
            return;
        }
        JsonRequest req = newRequest("UPDATE_PAGE", item.getObjectId());
        req.setItemId(item.getId());
        // name is the field key and value its value: ("name", "Q3.pdf") sets the name. flag adds
        // notify.
        req.putData(name, value);
        if (flag) {
            req.putData("notify", true);
        }
        send(req, callback);
    }

    @Override
    public void setItemFlag(File2 item, String uriPath, boolean serverDownloadUri, ResultCallback2<Void> callback) {
        if (item == null) {
            noBinder(callback);
            return;
        }
        if (item instanceof SignatureFile) {
            // PagerPresenter's submitSignatureFile: the signer submits the fields she filled.
            submitSignatureFile((SignatureFile) item, callback);
            return;
        }
        // Any other file gets its path and whether that path is a server download uri.
        JsonRequest req = newRequest("UPDATE_PAGE", item.getObjectId());
        req.setItemId(item.getId());
        req.putData("path", uriPath);
        req.putData("is_server_uri", serverDownloadUri);
        send(req, callback);
    }

    /** Its callers delete a signature file (DELETE_BOARD_SIGNATURE) or any other file (DELETE_FILE). */
    @Override
    public void removeItem(File2 item, ResultCallback2<Void> callback) {
        if (item == null) {
            noBinder(callback);
            return;
        }
        if (item instanceof SignatureFile) {
            deleteSignatureFile(item, callback);
            return;
        }
        JsonRequest req = newRequest("DELETE_FILE", item.getObjectId());
        List<String> ids = new ArrayList<>();
        ids.add(item.getId());
        // DELETE_FILE takes a list of ids; this sends a list with one.
        req.putData("files", ids);
        send(req, callback);
    }

    @Override
    public void createSignatureReference(File2 file, boolean outbound, String vaultId, ResultCallback2<SignatureFile> callback) {
        if (file == null) {
            noBinder(callback);
            return;
        }
        JsonRequest req = newRequest("CREATE_SIGNATURE_REFERENCE", file.getObjectId());
        req.setItemId(file.getId());
        req.putData("is_outbound", outbound);
        if (!TextUtils.isEmpty(vaultId)) {
            req.putData("vault_id", vaultId);
        }
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            JsonWrapper data = rsp.getData();
            String id = data == null ? null : data.getString("item_id");
            if (callback != null) {
                // Only item_id is read; without it, success is answered with null.
                callback.onResult(TextUtils.isEmpty(id) ? null : entity(new SignatureFile(), file.getObjectId(), id));
            }
        });
    }

    /** The loaded binder's item of that kind (BinderLoadPresenter: "transaction", "todo", "signature") with that sequence. */
    @Override
    public void fetchItem(String id, long sequence, ResultCallback2<ApiObject> callback) {
        // The id argument is the object type, so "file" also searches folder by folder. The entity
        // callback is adapted to an ApiObject one.
        fetchEntityBySequence(id, sequence, new ResultCallback2<EntityBase>() {
            @Override
            public void onResult(EntityBase entity) {
                if (callback != null) {
                    callback.onResult(entity);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void fetchNameById(String binderId, ResultCallback2<String> callback) {
        if (TextUtils.isEmpty(binderId)) {
            noBinder(callback);
            return;
        }
        if (callback != null) {
            // Read from a fresh Board of that id, without a request; the board need not be the
            // loaded one.
            callback.onResult(new Board(binderId).getName());
        }
    }

    @Override
    public void fetchCurrentUserName(ResultCallback2<String> callback) {
        BoardUserGroup me = getCurrentMember();
        if (callback != null) {
            // Null when unbound or when the board has no self member.
            callback.onResult(me == null ? null : me.getName());
        }
    }

    @Override
    public void fetchSettingsMap(ResultCallback2<Map<String, Object>> callback) {
        if (binder == null) {
            noBinder(callback);
            return;
        }
        Map<String, Object> settings = new HashMap<>();
        // For properties that share a name, the later one overwrites the earlier.
        for (BoardProperty p : binder.getProperties()) {
            settings.put(p.getName(), p.getValue());
        }
        if (callback != null) {
            callback.onResult(settings);
        }
    }

    /**
     * Puts the user in the waiting room of the meet board binderId under the name and email given
     * (its callers: MeetingLinkUtils.enterWaitingRoom, FetchWaitingRoomCallback,
     * JoinMeetingViewModel.createWaitingRoomUser), as createWaitingRoomUserWithSessionCode does.
     */
    @Override
    public void createWaitingRoomUser(String binderId, String name, String email, ResultCallback2<Void> callback) {
        // An empty binderId falls back to the loaded binder.
        JsonRequest req = newRequest("CREATE_WAITING_ROOM_USER", TextUtils.isEmpty(binderId) ? this.binderId : binderId);
        req.putData("name", name);
        req.putData("email", email);
        send(req, callback);
    }

    @Override
    public void updateDescription(String binderId, String desc, ResultCallback2<Void> callback) {
        JsonRequest req = newRequest("UPDATE_BOARD", TextUtils.isEmpty(binderId) ? this.binderId : binderId);
        req.putData("description", desc);
        send(req, callback);
    }

    /**
     * Puts the user in the waiting room of the meet with this session code (meet_key), under the
     * name and email given (its callers: JoinMeetingViewModel.createWaitingRoomUserWithSessionCode,
     * QueryMeetingCallback): a roster of the meet waiting for the host.
     */
    @Override
    public void createWaitingRoomUserWithSessionCode(String sessionCode, String name, String email, ResultCallback2<Void> callback) {
        // With no object id the meet is found by meet_key alone, and newRequest skips the silent
        // check.
        JsonRequest req = newRequest("CREATE_WAITING_ROOM_USER", null);
        req.putData("meet_key", sessionCode);
        req.putData("name", name);
        req.putData("email", email);
        send(req, callback);
    }

    @Override
    public void updateSettings(int cid, String eventName, String format, boolean b, ResultCallback2<Void> callback) {
        JsonRequest req = newRequest("UPDATE_BOARD", binderId);
        // cid is sent as acd_status. A null name or format is left out, while notify is always
        // sent.
        req.putData("acd_status", cid);
        if (eventName != null) {
            req.putData("name", eventName);
        }
        if (format != null) {
            req.putData("description", format);
        }
        req.putData("notify", b);
        send(req, callback);
    }

    @Override
    public void updateUserSettings(Map<String, String> properties, ResultCallback2<Void> callback) {
        updateProperties(properties, callback);
    }

    @Override
    public void saveProperties(Map<String, String> properties, boolean publish, ResultCallback2<Void> callback) {
        // The map is sent whole as properties. updateProperties and updateUserSettings send it
        // with publish false.
        JsonRequest req = newRequest("UPDATE_BOARD", binderId);
        req.putData("properties", properties);
        req.putData("publish", publish);
        send(req, callback);
    }

    @Override
    public void updateProperties(Map<String, String> properties, ResultCallback2<Void> callback) {
        saveProperties(properties, false, callback);
    }

    @Override
    public void addLabels(List<BoardProperty> labels, ResultCallback2<Void> callback) {
        JsonRequest req = newRequest("UPDATE_BOARD", binderId);
        // Only the label ids are sent, empty when labels is null.
        List<String> ids = new ArrayList<>();
        if (labels != null) {
            for (BoardProperty p : labels) {
                ids.add(p.getId());
            }
        }
        req.putData("labels", ids);
        send(req, callback);
    }

    @Override
    public void updateIdLists(List<String> ids, List<String> otherIds, ResultCallback2<Void> callback) {
        JsonRequest req = newRequest("UPDATE_BOARD", binderId);
        // ids are sent as pinned and otherIds as unpinned, both as given.
        req.putData("pinned", ids);
        req.putData("unpinned", otherIds);
        send(req, callback);
    }

    @Override
    public void updateItems(List<String> ids, boolean useScratchpad, boolean changeTitle, boolean showImage, ResultCallback2<Void> callback) {
        JsonRequest req = newRequest("UPDATE_BOARD", binderId);
        req.putData("items", ids);
        req.putData("use_scratchpad", useScratchpad);
        req.putData("change_title", changeTitle);
        req.putData("show_image", showImage);
        send(req, callback);
    }

    /** Its one caller, WorkspaceViewModel.saveWorkspace, saves the workspace's name, description and due date. */
    @Override
    public void updateLastSeen(String name, String description, long dueDate, ResultCallback2<Void> callback) {
        // All three values are always sent, including a null name or description.
        JsonRequest req = newRequest("UPDATE_BOARD", binderId);
        req.putData("name", name);
        req.putData("description", description);
        req.putData("due_date", dueDate);
        send(req, callback);
    }

    @Override
    public void createTransactionReference(String entityId, String entityBoardId, String entityType, String eventName, ResultCallback2<Void> callback) {
        // Addressed to the entity's own board and item, with the bound binder as board_id.
        JsonRequest req = newRequest("CREATE_TRANSACTION_REFERENCE", entityBoardId);
        req.setItemId(entityId);
        req.putData("type", entityType);
        req.putData("event", eventName);
        req.putData("board_id", binderId);
        send(req, callback);
    }

    @Override
    public void fetchAccessInfo(String vaultId, String workflowId, ResultCallback2<Workflow> callback) {
        JsonRequest req = newRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT", binderId);
        if (!TextUtils.isEmpty(vaultId)) {
            req.putData("vault_id", vaultId);
        }
        if (!TextUtils.isEmpty(workflowId)) {
            req.putData("workflow_id", workflowId);
        }
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            JsonWrapper data = rsp.getData();
            // The returned workflow_id is preferred; without it the loaded board's workflow is
            // used, else the answer is null.
            String id = data == null ? null : data.getString("workflow_id");
            Workflow w = null;
            if (!TextUtils.isEmpty(id)) {
                w = new Workflow(binderId, id);
            } else if (binder != null) {
                w = binder.getWorkflow();
            }
            if (callback != null) {
                callback.onResult(w);
            }
        });
    }

    @Override
    public void createBinder(ApiObject template, ResultCallback2<Activity2> callback) {
        // Its callers (the actions lists, overview, inbox, magic links, pages) pass the item they
        // open and go on with that item's flow.
        fetchFlow(template, callback);
    }

    @Override
    public void openBinder(ApiObject target, int type, ResultCallback2<Activity2> callback) {
        if (target == null) {
            noBinder(callback);
            return;
        }
        // Asks for the user's userboard of the target's board. The answer's data is not read:
        // success yields an Activity2 with the target's own board id and id.
        JsonRequest req = newRequest("USER_QUERY_USERBOARD_BY_BOARD_ID", client.getUserId());
        req.putData("board_id", target.getObjectId());
        req.putData("type", type);
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            if (callback != null) {
                callback.onResult(entity(new Activity2(), target.getObjectId(), target.getId()));
            }
        });
    }

    /**
     * Invites the given people (by e-mail, user id, unique id, team, or unique ids of another org)
     * into this binder at the access given: a BOARD_INVITE, as inviteUsersWithFlags sends it. The
     * meeting calls add their peer to the meeting's own binder so; name and the flags are not sent.
     */
    @Override
    public void createBinderWithDetails(List<String> emails, List<String> userIds, List<String> uniqueIds,
                                        List<String> teamIds, List<Map<String, Object>> groups, int accessType,
                                        String name, boolean title, boolean participants, boolean connectWorkflow,
                                        ResultCallback2<Void> callback) {
        JsonRequest req = newRequest("BOARD_INVITE", binderId);
        req.putData("access_type", accessType);
        putList(req, "emails", emails);
        putList(req, "user_ids", userIds);
        putList(req, "unique_ids", uniqueIds);
        putList(req, "team_ids", teamIds);
        // groups is sent as cross_org_unique_ids only when it is non-empty, as the other lists
        // are.
        if (groups != null && !groups.isEmpty()) {
            req.putData("cross_org_unique_ids", groups);
        }
        send(req, callback);
    }

    @Override
    public void createBinderFromTemplate(String templateId, String name, String transactionId, ResultCallback2<SyncState> callback) {
        JsonRequest req = newRequest("DUPLICATE_BOARD", templateId);
        if (!TextUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        if (!TextUtils.isEmpty(transactionId)) {
            req.putData("transaction_id", transactionId);
        }
        // On success the new board is loaded through fetchBinderById, which replaces the current
        // binder, and the callback hears that load's state. A missing board_id ends in
        // fetchBinderById's 404.
        client.sendRequest(req, (rsp, requestId) -> {
            if (!rsp.isSuccess()) {
                fail(callback, rsp);
                return;
            }
            JsonWrapper data = rsp.getData();
            String boardId = data == null ? null : data.getString("board_id");
            fetchBinderById(boardId, callback);
        });
    }

    @Override
    public void deleteBinder2(Activity2 binder, ResultCallback2<Void> callback) {
        // A null Activity2 means the loaded binder.
        deleteById(binder == null ? binderId : binder.getObjectId(), callback);
    }

    @Override
    public void deleteById(String binderId, ResultCallback2<Void> callback) {
        if (TextUtils.isEmpty(binderId)) {
            noBinder(callback);
            return;
        }
        // The workspace goes by data.object_id, as UserBindersInteractorImpl.deleteBinder sends it.
        JsonRequest req = newRequest("DELETE_BOARD", binderId);
        req.putData("object_id", binderId);
        send(req, callback);
    }

    @Override
    public void removeCachedBinder(String binderId, ResultCallback2<Void> callback) {
        // Disconnects only when the id is the loaded binder, and answers success either way
        // without a request.
        if (binderId != null && binderId.equals(this.binderId)) {
            disconnect();
        }
        if (callback != null) {
            callback.onResult(null);
        }
    }

    @Override
    public void clearLocalCache(ResultCallback2<Void> callback) {
        // Clears the member and activity caches but leaves the subscriptions running, so the next
        // board push reports every member as a first load.
        members.clear();
        activities.clear();
        if (callback != null) {
            callback.onResult(null);
        }
    }
}
